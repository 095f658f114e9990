/*
 * Plain public fields describing one table for JAXB binding: a database name with key and foreign
 * column names, a sheet name with key-to-value pairs, and option lists per field. The two maps
 * marked XmlTransient are left out of the XML.
 */
package evdevan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.xml.bind.annotation.XmlTransient;

public class TableConfig {
    public String db_name;
    public ArrayList<String> db_key = new ArrayList<> ();
    public HashSet<String> db_foreign = new HashSet<> ();
    public String sheet_name;
    public SheetMapping sheet_mapping = new SheetMapping();
    
    
    @XmlTransient
    public HashMap<TableConfig, HashSet<String> > table_foreign = new HashMap<>();
    @XmlTransient
    public HashMap<String, String> foreign_tables = new HashMap<> ();
    
    public static class SheetMapping {
        public static class Entry {
            
           public String key;
           public String value;
        }
        
        public ArrayList<Entry>  entry = new ArrayList<>();
        
        /**
         * Returns the value of the first entry whose key equals the argument, or "" when none
         * does.
         */
        public String get(String key) {
            for (int i=0; i<entry.size(); i++) {
                if (entry.get(i).key.equals(key)) {
                    return entry.get(i).value;
                }
            }
            return "";
        }
    }
    
    public static class Option {
        public ArrayList<String> option = new ArrayList<>();
        
        
    }
    
    public HashMap<String, Option> field_value = new HashMap<>();
}
