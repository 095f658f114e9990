/*
 * Root tables element whose repeated table children bind to TableConfig objects.
 */
package evdevan;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="tables")
public class TableConfigArray {
  public List<TableConfig> table = new ArrayList<>();
  
  
}
