package evdevan;

import java.util.HashMap;

/**
 * Every entry in EvdeVan.modules. refresh is called on each one at every timer tick with the
 * timer's parameters.
 */
public interface Module // interface for the modules to use modules.get
{
    public void refresh(HashMap<String,String> parms);
}
