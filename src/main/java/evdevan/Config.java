/*
 * Holds the application settings as one JAXB-bound instance. load reads bundled defaults from the
 * classpath once, then overlays ini/config.xml whenever its modification time advances; copy keeps
 * a current value wherever the file leaves a field unset. It also reloads scripts/table_config.xml
 * when that file changes, and works out which tables hold the key columns that each table
 * references. save writes ini/config.xml and records its time, so the next load doesn't read it
 * back.
 */
package evdevan;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.logging.Level;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import static evdevan.EvdeVan.app_dir;

@XmlRootElement(name = "config")
public class Config {

    /**
     * Modification time of the last ini/config.xml applied. Zero means the bundled defaults have
     * not been read yet.
     */
    static long last_modified = 0;
    static long table_last_modified = 0;

    static Config instance;

    public String connexion_string;
    public int http_server_port;
    public String client;
    public String psql_path;
    public String pgpass_path;
    public String oracle_user;
    public String oracle_password;
    public int login_timeout;
    public String audit_time;
    public String superadmin_password;    // password of the built-in superadmin account
    /**
     * Not part of config.xml; filled by load from scripts/table_config.xml.
     */
    @XmlTransient
    public TableConfigArray tables = new TableConfigArray();

    /**
     * Reads audit_time as "HH:MM" from fixed positions and returns that time today. "02:30" gives
     * 2*60+30 = 150 minutes after midnight. Returns MIN when the value is empty or not numeric.
     */
    public LocalDateTime getAuditTime() {
        if (audit_time == null || audit_time.isEmpty()) {
            return LocalDateTime.MIN;
        }
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime date = now.toLocalDate().atStartOfDay();
        try {
            int start_hour = Integer.parseInt(audit_time.substring(0, 2)) * 60 + Integer.parseInt(audit_time.substring(3, 5));
            return date.plusMinutes(start_hour);
        } catch (NumberFormatException e) {
            return LocalDateTime.MIN;
        }
    }

    /**
     * Linear search on db_name. Returns null for a blank name or when no table matches.
     */
    public static TableConfig getTableConfig(String table) {
        if (table == null || table.isEmpty()) {
            return null;
        }

        for (TableConfig table_config : instance.tables.table) {
            if (table_config.db_name.equals(table)) {
                return table_config;
            }
        }
        return null;
    }

    public static void load() {

        try {
            File file = new File(app_dir + "ini/config.xml");
            // Defaults are read only while last_modified is still zero.
            if (last_modified == 0) {
                JAXBContext jaxbContext = JAXBContext.newInstance(Config.class);
                Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
                InputStream in = ClassLoader.getSystemClassLoader().getResourceAsStream("evdevan/config.xml");
                instance = (Config) jaxbUnmarshaller.unmarshal(in);
                in.close();
            }

            // File.lastModified returns 0 for a missing file, so a missing ini file is never
            // applied.
            if (file.lastModified() > last_modified) {
                Utils.logger.log(Level.INFO, "file.lastModified() > last_modified");
                last_modified = file.lastModified();
                JAXBContext jaxbContext = JAXBContext.newInstance(Config.class);
                Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
                Config config = (Config) jaxbUnmarshaller.unmarshal(file);
                instance.copy(config);
            }
        } catch (Exception ex) {
            Utils.logger.log(Level.SEVERE, ex.getMessage());
            if (instance == null) {     // a bad file keeps the settings already loaded
                instance = new Config();
            }
        }

        String err = null;
        try {
            File file = new File(app_dir + "scripts/table_config.xml");
            if (file.lastModified() <= table_last_modified) {
                return;
            }
            Utils.logger.log(Level.INFO, "file.lastModified()>table_last_modified");
            table_last_modified = file.lastModified();
            // A nonzero last_modified stops the bundled defaults being read again on later calls.
            if (last_modified == 0) {
                last_modified = table_last_modified;
            }
            JAXBContext jaxbContext = JAXBContext.newInstance(TableConfigArray.class);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            instance.tables = (TableConfigArray) jaxbUnmarshaller.unmarshal(file);
            
            // For each table with foreign columns, every other table is tested. If it lists a
            // column in db_key but not in db_foreign, the column maps to that table in
            // foreign_tables, and the table maps to the set of such columns in table_foreign. With
            // orders having foreign {customer_id} and customers having key {customer_id},
            // foreign_tables gets customer_id → customers. When several tables match one column,
            // the last one tested wins.
            for(TableConfig table_config:instance.tables.table){
                if (table_config.db_foreign.size() == 0) {
                    continue;
                }

                for (TableConfig tc : instance.tables.table) {
                    if (tc.db_name.equals(table_config.db_name)) {
                        continue;
                    }
                    HashSet<String> fks = new HashSet<>();
                     for (String foreign_key : table_config.db_foreign) {
                         if(tc.db_key.contains(foreign_key) && !tc.db_foreign.contains(foreign_key)){
                             fks.add(foreign_key);
                             table_config.foreign_tables.put(foreign_key, tc.db_name);
                         }
                                
                     }
                     if(fks.size() == 0)continue;
                     table_config.table_foreign.put(tc, fks);
                }
                
            }
        } catch (Exception ex) {
            Utils.logger.log(Level.SEVERE, ex.getMessage());
           err =  ex.toString();
        }
        // Logs err as null after a successful load.
        Utils.writeScriptLog("table_config.xml","",err);
    }

    /**
     * Null strings and non-positive ints count as unset, so only the fields given in the file
     * replace current values. tables is never copied.
     */
    public void copy(Config config) {
        if (config.audit_time != null) {
            this.audit_time = config.audit_time;
        }
        if (config.client != null) {
            this.client = config.client;
        }
        if (config.connexion_string != null) {
            this.connexion_string = config.connexion_string;
        }
        if (config.http_server_port > 0) {
            this.http_server_port = config.http_server_port;
        }
        if (config.login_timeout > 0) {
            this.login_timeout = config.login_timeout;
        }
        if (config.oracle_password != null) {
            this.oracle_password = config.oracle_password;
        }
        if (config.oracle_user != null) {
            this.oracle_user = config.oracle_user;
        }
        if (config.pgpass_path != null) {
            this.pgpass_path = config.pgpass_path;
        }
        if (config.psql_path != null) {
            this.psql_path = config.psql_path;
        }
        if (config.superadmin_password != null) {
            this.superadmin_password = config.superadmin_password;
        }
    }

    public void save() {

        try {
            JAXBContext context = JAXBContext.newInstance(Config.class);
            Marshaller m = context.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            File ini = new File(app_dir + "ini");
            ini.mkdir();
            PrintWriter writer = new PrintWriter(app_dir + "ini/config.xml", "UTF-8");
            // The marshaller writes through this handler, not directly to the writer.
            CDataContentHandler cdataHandler = new CDataContentHandler(writer, "utf-8");
            m.marshal(this, cdataHandler);
            writer.close();
            File file = new File(app_dir + "ini/config.xml");
            // Only the shared instance records the new time, so load won't reapply a file it has
            // just written.
            if(Config.instance == this){
                last_modified = file.lastModified();
            }
        } catch (Exception ex) {
            Utils.logger.log(Level.SEVERE, ex.getMessage());
        }
    }

}
