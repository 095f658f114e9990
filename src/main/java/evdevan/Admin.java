/*
 * Administrative request handlers: each takes a parameter map and returns a string reply, which is
 * "ok" or "ko", a file path, or JSON text. Most of them first check EvdeVan.hasRole for
 * "superadmin" or "admin". They package and unpack the application, write psql scripts into temp
 * folders and run them through Utils.execPsqlScript, manage client schemas and user rows, and read
 * and replace Config.instance. EvdeVan.current_session is shared state: its client and temp_dir
 * steer Query.setSchemaClient and the script paths. update_tables moves the session through every
 * schema, calling create_tables, which exports rows, reruns create_tables.sql and reloads the rows
 * by column name.
 */
package evdevan;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Admin implements Module {

    /**
     * Does nothing; the handlers below are static and take their input from parms on each call.
     */
    @Override
    public void refresh(HashMap<String, String> parms) {

    }

    // Escapes a value for use inside a single-quoted SQL literal.
    private static String sql_string(String value) {
        // Doubles each single quote, so it's becomes it''s; null passes through unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    // Escapes a value for use inside a double-quoted SQL identifier.
    private static String sql_identifier(String value) {
        // Doubles each double quote, so a"b becomes a""b; null passes through unchanged.
        return value == null ? null : value.replace("\"", "\"\"");
    }

    /**
     * Builds a zip of the deployable application in temp_dir and returns its path, or "ko" without
     * the superadmin role.
     */
    static String download_app(HashMap<String, String> parms) {

        if (!EvdeVan.hasRole("superadmin")) {
            return "ko";
        }

        // Empties temp_dir first so the archive holds only the files copied below.
        Utils.clearDir(EvdeVan.temp_dir);
        String dir = "";

        File dist = new File(EvdeVan.app_dir + "dist");
        // When a dist folder exists, the jar and lib are taken from dist/, while ini, www, scripts
        // and the shell scripts still come from the root of app_dir.
        if (dist.exists()) {
            dir = "dist/";
        }
        Utils.copyFile(EvdeVan.app_dir + dir + "EvdeVan.jar", EvdeVan.temp_dir + "zip/EvdeVan.jar");
        Utils.copyFile(EvdeVan.app_dir + "ini/audit_template.docx", EvdeVan.temp_dir + "zip/ini/audit_template.docx");
        Utils.copyFile(EvdeVan.app_dir + "start.sh", EvdeVan.temp_dir + "zip/start.sh");
        Utils.copyFile(EvdeVan.app_dir + "restart.sh", EvdeVan.temp_dir + "zip/restart.sh");

        Utils.copyFolder(EvdeVan.app_dir + dir + "lib", EvdeVan.temp_dir + "zip/lib");
        Utils.copyFolder(EvdeVan.app_dir + "www", EvdeVan.temp_dir + "zip/www");
        Utils.copyFolder(EvdeVan.app_dir + "scripts", EvdeVan.temp_dir + "zip/scripts");

        String zip = EvdeVan.temp_dir + "licence_conformity.zip";
        Utils.zip(new File(EvdeVan.temp_dir + "zip"), new File(zip));

        return zip;
    }

    /**
     * Copies the uploaded file into temp_dir under the zip name and unpacks it there; files land
     * in temp_dir, not in app_dir.
     */
    static String upload_app(HashMap<String, String> parms) {

        if (!EvdeVan.hasRole("superadmin")) {
            return "ko";
        }

        String file = parms.get("uploaded_file");

        Utils.clearDir(EvdeVan.temp_dir);

        Utils.logger.log(Level.INFO, "upload_app " + file);
        File file_dst = Utils.copyFile(file, EvdeVan.temp_dir + "licence_conformity.zip");
        Utils.unzip(file_dst, new File(EvdeVan.temp_dir));
        // Removes the copied archive so only the unpacked content stays in temp_dir.
        file_dst.delete();
        return "ok";
    }

    static String restart_app(HashMap<String, String> parms) {

        if (!EvdeVan.hasRole("superadmin")) {
            return "ko";
        }

        // Runs restart.sh from app_dir, then ends the JVM with status 0, so the caller gets no
        // reply.
        Shell.exec("bash ./restart.sh", EvdeVan.app_dir);
        System.exit(0);

        return "ok";
    }

    /**
     * Writes a psql script that creates the database named ConnectionPool.database, switches to
     * it, enables tablefunc and creates a login role with the same name, then runs it.
     */
    static String create_database(HashMap<String, String> parms) {

        if (!EvdeVan.hasRole("superadmin")) {
            return "ko";
        }

        String create_database = "CREATE DATABASE " + ConnectionPool.database + "\n";
        create_database += "    WITH \n";
        create_database += "    OWNER = postgres\n";
        create_database += "    ENCODING = 'UTF8'\n";
        create_database += "    TABLESPACE = pg_default\n";
        create_database += "    CONNECTION LIMIT = -1;\n\n";
        // \c is a psql meta-command, so this script must run through psql rather than a JDBC
        // statement.
        create_database += "\\c " + ConnectionPool.database + "\n";
        create_database += "CREATE EXTENSION tablefunc;\n";

        create_database += "CREATE USER " + ConnectionPool.database + " WITH\n";
        create_database += "  LOGIN\n";
        create_database += "  SUPERUSER\n";
        create_database += "  INHERIT\n";
        create_database += "  CREATEDB\n";
        create_database += "  CREATEROLE\n";
        create_database += "  NOREPLICATION;\n";

        Utils.writeTextFile(EvdeVan.app_dir + "temp/create_database.sql", create_database, false);

        Utils.execPsqlScript(EvdeVan.app_dir + "temp/", "create_database.sql", null);

        // Appends a hostname:port:database:username:password line to pgpass.conf so later psql
        // runs can connect without a password prompt.
        String pg_pass_file = Config.instance.pgpass_path + "/pgpass.conf";
        String pgpass = Utils.readTextFile(pg_pass_file);

        pgpass += "\r\nlocalhost:5432:" + ConnectionPool.database + ":" + ConnectionPool.user + ":" + ConnectionPool.password;
        Utils.writeTextFile(pg_pass_file, pgpass, false);

        return "ok";
    }

    /**
     * Replaces the configuration from a JSON object in parms "data" and returns "ok", a rewritten
     * URL, or "ko".
     */
    static String update_config(HashMap<String, String> parms) {

        if (!EvdeVan.hasRole("superadmin")) {
            return "ko";
        }

        String res = "ok";
        try {
            JSONObject json = new JSONObject(parms.get("data"));

            String url = json.getString("url");

            Config new_config = new Config();

            new_config.http_server_port = json.getInt("http_server_port");
            if (new_config.http_server_port != DebugServer.port) {

                if (Utils.testPort(new_config.http_server_port)) {
                    res = url.replace(String.valueOf(DebugServer.port), String.valueOf(new_config.http_server_port));
                } else {
                    new_config.http_server_port = DebugServer.port;
                }

            }
            new_config.connexion_string = json.getString("connexion_string");
            new_config.oracle_user = json.getString("oracle_user");
            new_config.oracle_password = json.getString("oracle_password");
            new_config.login_timeout = json.getInt("login_timeout");
            new_config.audit_time = json.getString("audit_time");
            new_config.client = json.getString("client");
            new_config.psql_path = json.getString("psql_path");
            new_config.pgpass_path = json.getString("pgpass_path");

            // Read before the copy so a changed connection string can be detected afterwards.
            String old_connexion_string = Config.instance.connexion_string;

            // Every key is read above before this copy, so a missing or mistyped key throws and
            // leaves Config.instance untouched.
            Config.instance.copy(new_config);
            Config.instance.save();
            // The pool is reopened only when the connection string changed and the port did not,
            // since a port change makes res a URL.
            if (!Objects.equals(old_connexion_string, Config.instance.connexion_string) && res.equals("ok")) {
                ConnectionPool.open(new_config.connexion_string);
            }

        } catch (JSONException ex) {
            Logger.getLogger(Admin.class.getName()).log(Level.SEVERE, null, ex);
            res = "ko";
        }

        return res;
    }

    /**
     * Returns name/value rows for the settings; no role is needed, but the connection string and
     * Oracle password come back empty for anyone without the superadmin role.
     */
    static String get_list_config(HashMap<String, String> parms) {

        List<List<Object>> rows = new ArrayList<>();
        rows.add(Arrays.asList("connexion_string", EvdeVan.hasRole("superadmin") ? Config.instance.connexion_string : ""));
        rows.add(Arrays.asList("http_server_port", Config.instance.http_server_port));
        rows.add(Arrays.asList("client", Config.instance.client));
        rows.add(Arrays.asList("psql_path", Config.instance.psql_path));
        rows.add(Arrays.asList("pgpass_path", Config.instance.pgpass_path));

        rows.add(Arrays.asList("oracle_user", Config.instance.oracle_user));
        rows.add(Arrays.asList("oracle_password", EvdeVan.hasRole("superadmin") ? Config.instance.oracle_password : ""));

        rows.add(Arrays.asList("login_timeout", Config.instance.login_timeout));
        rows.add(Arrays.asList("audit_time", Config.instance.audit_time));

        return Query.getJSONTable(rows);
    }

    /**
     * Drops the client's schema with everything in it and deletes its data/<client> folder; an
     * empty name gives "ko".
     */
    static String remove_client(HashMap<String, String> parms) {

        if (!EvdeVan.hasRole("superadmin")) {
            return "ko";
        }

        String client = parms.getOrDefault("client", "");

        if (client.isEmpty()) {
            return "ko";
        }

        // The name goes inside double quotes, so sql_identifier doubles any double quote in it.
        Query.executUpdate("drop schema \"" + sql_identifier(client) + "\" cascade");

        Utils.deleteDir(new File(EvdeVan.app_dir + "data/" + client), true);

        return "ok";

    }

    /**
     * Selects a client for the current session only if a schema with that name exists, owned by
     * the role named like the database; no role check is made.
     */
    static String select_client(HashMap<String, String> parms) {

        String client = parms.getOrDefault("client", "");
        if (client.isEmpty()) {
            return "ko";
        }

        if (Query.getResultInt("select count(*) \n"
                + "from information_schema.schemata \n"
                + "where schema_owner='" + ConnectionPool.database + "' \n"
                + "and schema_name='" + sql_string(client) + "'", 0) > 0) {

            EvdeVan.current_session.setClient(client);
            return "ok";
        } else {
            return "ko";
        }
    }

    /**
     * Creates a schema for a new client and builds its tables; needs superadmin and a non-empty
     * name.
     */
    static String add_client(HashMap<String, String> parms) {

        if (!EvdeVan.hasRole("superadmin")) {
            return "ko";
        }

        String client = parms.get("client");
        if (client == null || client.isEmpty()) {
            return "ko";
        }

        // Set first so the session temp_dir and setSchemaClient point at the new client; the
        // session keeps this client even when the method returns "ko".
        EvdeVan.current_session.setClient(client);

        try {

            PrintWriter writer = new PrintWriter(EvdeVan.current_session.temp_dir + "/create_schema.sql", "UTF-8");
            writer.write("\\c " + ConnectionPool.database + "\n");
            // IF NOT EXISTS lets an existing schema pass, and create_tables then migrates it.
            writer.write("create schema IF NOT EXISTS \"" + sql_identifier(client) + "\" authorization " + ConnectionPool.database);
            // Closed before psql reads the file, so the written text is complete on disk.
            writer.close();

            Utils.execPsqlScript(EvdeVan.current_session.temp_dir, "create_schema.sql", null);

            if (!create_tables(parms).equals("ok")) {
                return "ko";
            }

        } catch (Exception ex) {
            Utils.logger.log(Level.SEVERE, null, ex);
            return "ko";
        }

        return "ok";
    }

    /**
     * Rebuilds the current client's tables from scripts/create_tables.sql while keeping their
     * rows: export each existing table, rerun the script, then reload the rows mapped by column
     * name.
     */
    public static String create_tables(HashMap<String, String> parms) {

        if (!EvdeVan.hasRole("superadmin")) {
            return "ko";
        }

        try {
            File file = new File(EvdeVan.app_dir + "scripts/create_tables.sql");
            List<String> lines = Files.readAllLines(file.toPath(), Charset.forName("UTF-8"));

            PrintWriter writer = new PrintWriter(EvdeVan.current_session.temp_dir + "create_tables.sql", "UTF-8");
            writer.write("\\c " + ConnectionPool.database + "\n");
            Set<String> tables = new HashSet<>();

            for (String line : lines) {

                // Lower-cases the line and strips spaces, so "CREATE TABLE public.Foo (" becomes
                // "createtablepublic.foo(" and the name starts 18 characters after the match,
                // giving "foo".
                String s = line.toLowerCase().replace(" ", "");
                int p = s.indexOf("createtablepublic.");
                if (p >= 0) {
                    String table = s.substring(p + 18);
                    p = table.indexOf("(");
                    // With no "(" on the line, the rest of the line is kept as the table name.
                    if (p > 0) {
                        table = table.substring(0, p);
                    }

                    // The set keeps each table once even if the script names it twice.
                    tables.add(table);
                }

                // Every line, table or not, is written after setSchemaClient rewrites it for the
                // client.
                writer.write(Query.setSchemaClient(line) + "\n");
            }
            writer.close();

            Map<String, List<String>> table_columns = new HashMap<String, List<String>>();

            // Export existing data before the tables are recreated
            for (String table : tables) {
                String table_client = Query.setSchemaClient("public." + table);
                // An empty column list means the table does not exist yet, so there are no rows to
                // export.
                List<String> columns = Utils.getColumnList(table_client);
                
                if(columns.size()==0){
                    continue;
                }

                table_columns.put(table, columns);

                // Each table gets its own \COPY TO script that exports its rows to
                // <table>_before.csv with ';' as the separator.
                writer = new PrintWriter(EvdeVan.current_session.temp_dir + "copy_" + table + "_before.sql", "UTF-8");
                writer.write("\\COPY " + table_client + " TO '" + EvdeVan.current_session.temp_dir + table + "_before.csv' WITH CSV DELIMITER ';'\n");
                writer.close();

                Utils.execPsqlScript(EvdeVan.current_session.temp_dir, "copy_" + table + "_before.sql");
            }

            // Runs only after all exports, so each export still reads the old tables.
            Utils.execPsqlScript(EvdeVan.current_session.temp_dir, "create_tables.sql", null);

            for (String table : tables) {
                String table_client = Query.setSchemaClient("public." + table);
                // Read after the script ran, so each entry is the new [name, type] of a column.
                List<String[]> new_columns = Utils.getColumnNameAndTypeList(table_client);

                // Tables that had no columns before were not exported and keep whatever the script
                // made.
                if (!table_columns.containsKey(table)) {
                    continue;
                }

                File table_csv = new File(EvdeVan.current_session.temp_dir + table + "_before.csv");
                if (!table_csv.exists()) {
                    continue;
                }

                List<String> old_columns = table_columns.get(table);

                // Map each new column to its position in the old export, -1 if absent
                int[] col_indexes = new int[new_columns.size()];

                // Example: old columns [id, name, role] and new [id, role, email, name] give [0,
                // 2, -1, 1].
                for (int i = 0; i < new_columns.size(); i++) {
                    String new_column = new_columns.get(i)[0];
                    col_indexes[i] = -1;
                    for (int j = 0; j < old_columns.size(); j++) {

                        if (old_columns.get(j).equals(new_column)) {
                            col_indexes[i] = j;
                            break;
                        }
                    }
                }

                PrintWriter data_writer = new PrintWriter(EvdeVan.current_session.temp_dir + table + "_after.csv", "UTF-8");
                lines = Files.readAllLines(table_csv.toPath(), Charset.forName("UTF-8"));
                String record = "";

                for (String line : lines) {

                    // a quoted value may hold line breaks: the record goes on while a quote is open
                    record += line;
                    // An odd count of quotes means a quoted value is still open, so the line break
                    // is put back and the next line is added; `1;"a` followed by `b";x` becomes
                    // one record.
                    if ((record.length() - record.replace("\"", "").length()) % 2 == 1) {
                        record += "\n";
                        continue;
                    }
                    // the separators outside quotes
                    String[] cols = record.split(";(?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1);
                    record = "";
                    String new_line = "";

                    // Writes values in the new column order and leaves a gap for new columns: with
                    // [0, 2, -1, 1] and values 7, x, admin the line is "7;admin;;x", and CSV reads
                    // an unquoted empty field as NULL.
                    for (int i = 0; i < new_columns.size(); i++) {

                        if (i > 0) {
                            new_line += ";";
                        }
                        if (col_indexes[i] >= 0) {
                            new_line += (cols[col_indexes[i]]);
                        }
                    }
                    data_writer.write(new_line + "\n");
                }
                data_writer.close();

                writer = new PrintWriter(EvdeVan.current_session.temp_dir + "copy_" + table + "_after.sql", "UTF-8");
                // Loads the rebuilt CSV back into the new table.
                writer.write("\\COPY " + table_client + " FROM '" + EvdeVan.current_session.temp_dir + table + "_after.csv' WITH CSV DELIMITER ';'");
                writer.close();
                Utils.execPsqlScript(EvdeVan.current_session.temp_dir, "copy_" + table + "_after.sql");

                // Restart the serial sequence after the highest reloaded value
                for (String[] name_and_type : new_columns) {

                    if (name_and_type[1].toLowerCase().contains("serial")) {

                        int next_seq = Query.getResultInt(Query.setSchemaClient("select max(" + name_and_type[0] + ") from public." + table), 0) + 1;

                        Query.executUpdate(Query.setSchemaClient("ALTER SEQUENCE public." + table + "_" + name_and_type[0] + "_seq RESTART " + next_seq));
                        break;
                    }
                }

            }

            // When the user table is empty, two rows are added: superadmin with role superadmin
            // and anonymous with role user.
            if (Query.getResultString(Query.setSchemaClient("select count(*) from public.inventory_user"), "0").equals("0")) {
                Query.executUpdate(Query.setSchemaClient("insert into public.inventory_user (name,role) values ('superadmin','superadmin')"));
                Query.executUpdate(Query.setSchemaClient("insert into public.inventory_user (name,role) values ('anonymous','user')"));
            }

            Utils.logger.log(Level.INFO, "createHistoryTable " + Config.instance.tables.table.size());
            // Asks Inventory to create a history table for each configured table.
            for (TableConfig table_config : Config.instance.tables.table) {
                Utils.logger.log(Level.INFO, table_config.db_name);
                Inventory.createHistoryTable(table_config.db_name);
            }

            return "ok";

        } catch (Exception ex) {
            Utils.logger.log(Level.SEVERE, "interupt create_tables");
            Utils.logger.log(Level.SEVERE, null, ex);

            return "ko";
        }

    }

    /**
     * Lists schema names owned by the role named like the database, with no role check.
     */
    static String get_list_client(HashMap<String, String> parms) {
        return Query.getJSONTable("select schema_name\n"
                + "from information_schema.schemata \n"
                + "where schema_owner='" + ConnectionPool.database + "' \n"
                + "order by schema_name ");
    }

    static String get_list_user(HashMap<String, String> parms) {
        // For non-admins the password column is replaced by an empty literal, so the row shape
        // stays the same.
        boolean read_only = !EvdeVan.hasRole("admin");

        return Query.getJSONTable(
                Query.setSchemaClient("select  id,name,role,"
                        + (read_only ? "''" : "password")
                        + "\n"
                        + "from public.inventory_user \n"
                        + "order by name "));
    }

    /**
     * Deletes a user by id; needs admin, and ids 1 and 2 are refused.
     */
    static String delete_user(HashMap<String, String> parms) {

        if (!EvdeVan.hasRole("admin")) {
            return "ko";
        }

        // A missing id defaults to "0".
        String id = parms.getOrDefault("id", "0");

        if (id.equals("1") || id.equals("2")) {
            return "ko";
        }

        Query.executUpdate(Query.setSchemaClient("delete from public.inventory_user where id='" + sql_string(id) + "'"));

        return "ok";
    }

    /**
     * Updates the user with the given id if it exists and inserts a new user otherwise; the name
     * is lower-cased and trimmed and must not end up empty.
     */
    static String add_update_user(HashMap<String, String> parms) {

        if (!EvdeVan.hasRole("admin")) {
            return "ko";
        }

        String user = parms.get("user");
        if (user == null) {
            return "ko";
        }

        user = user.toLowerCase().trim();
        if (user.isEmpty()) {
            return "ko";
        }

        String id = parms.getOrDefault("id", "0");
        String role = parms.getOrDefault("role", "user");
        String pass = parms.getOrDefault("pass", "");

        if (Query.getResultInt(Query.setSchemaClient("select count(*) from public.inventory_user where id='" + sql_string(id) + "'"), 0) > 0) {

            // Ids 1 and 2 cannot be changed through an update.
            if (id.equals("1") || id.equals("2")) {
                return "ko";
            }

            // the password is stored as a salted hash; the stored hash sent back (from get_list_user) keeps it
            Query.executUpdate(Query.setSchemaClient("update public.inventory_user set name='" + sql_string(user) + "', "
                    + "role='" + sql_string(role) + "',password=case when password='" + sql_string(pass) + "' then password else crypt('" + sql_string(pass) + "',gen_salt('bf')) end where id='" + sql_string(id) + "'"));

        } else {
            // A new user's password, empty by default, is hashed with pgcrypto's crypt and a
            // Blowfish salt.
            Query.executUpdate(Query.setSchemaClient("insert into public.inventory_user (name,role,password) values("
                    + "'" + sql_string(user) + "', '" + sql_string(role) + "',crypt('" + sql_string(pass) + "',gen_salt('bf')))"));
        }

        return "ok";
    }

    /**
     * Takes an uploaded .sql or .sh file, or an archive, puts its files into scripts/, and
     * migrates every schema if create_tables.sql changed.
     */
    static String upload_script(HashMap<String, String> parms) {

        if (!EvdeVan.hasRole("admin")) {
            return "ko";
        }

        String file = parms.get("uploaded_file");
        File temp = new File(EvdeVan.app_dir + "temp");

        if (!temp.exists()) {
            temp.mkdirs();
        } else {
            Utils.clearDir(temp);
        }

        String file_name = parms.getOrDefault("file", "");
        int p = file_name.lastIndexOf(".");
        // The name needs a dot after its first character, so "a.sql" passes and ".sql" or "sql"
        // gives "ko".
        if (p <= 0) {
            return "ko";
        }

        String ext = file_name.substring(file_name.lastIndexOf(".")).toLowerCase();

        if (ext.equals(".sql") || ext.equals(".sh")) {
            Utils.copyFile(file, EvdeVan.app_dir + "temp/" + file_name);
        } else {
            // Any other extension is treated as an archive and unpacked into temp.
            Utils.unzip(new File(file), temp);
        }

        boolean need_update = false;

        // Only files at the top level of temp are compared and copied; subfolders are skipped.
        for (File f : temp.listFiles()) {
            if (!f.isDirectory()) {

                // Only files that differ from the copy in scripts/ are overwritten.
                if (!Utils.isEqualsBinaryFile(f.getPath(), EvdeVan.app_dir + "scripts/" + f.getName())) {

                    String script = f.getName().toLowerCase();
                    if (script.equals("create_tables.sql")) {
                        need_update = true;
                    }
                    Utils.copyFile(f.getPath(), EvdeVan.app_dir + "scripts/" + f.getName());

                }

            }
        }

        // One changed create_tables.sql triggers a single migration after all files are copied.
        if (need_update) {
            update_tables(parms);
        }

        return "ok";
    }

    /**
     * Runs create_tables once for each schema owned by the role named like the database, then sets
     * the session client back; the result of each run is not checked.
     */
    static String update_tables(HashMap<String, String> parms) {
        if (!EvdeVan.hasRole("admin")) {
            return "ko";
        }

        List<Object> rows = Query.getColumnRows(0, "select schema_name,'remove','edit' ,row_number() over( order by schema_name) as index\n"
                + "from information_schema.schemata \n"
                + "where schema_owner='" + ConnectionPool.database + "' \n");

        String current_client = EvdeVan.current_session.client;

        for (Object row : rows) {

            // setClient points setSchemaClient and the temp paths at this schema before
            // create_tables runs.
            EvdeVan.current_session.setClient(row.toString());
            create_tables(parms);
        }

        // Puts the saved name back by direct assignment, not through setClient.
        EvdeVan.current_session.client = current_client;

        return "ok";
    }

    /**
     * Zips the scripts folder into temp/scripts.zip and returns its path, or an empty string if an
     * exception occurs; no role check is made.
     */
    static String download_script(HashMap<String, String> parms) {

        try {
            File temp = new File(EvdeVan.app_dir + "temp");
            if (!temp.exists()) {
                temp.mkdirs();
            }
            File script = new File(temp.getPath() + "/scripts.zip");
            Utils.zip(new File(EvdeVan.app_dir + "scripts"), script, true);

            return script.getPath();

        } catch (Exception ex) {
            Utils.logger.log(Level.SEVERE, null, ex);
        }

        return "";
    }

    /**
     * Overwrites one script in scripts/ with parms "data"; needs superadmin, a name and non-empty
     * text.
     */
    static String update_script(HashMap<String, String> parms) {

        if (!EvdeVan.hasRole("superadmin")) {
            return "ko";
        }

        String res = "ko";

        String script = parms.getOrDefault("script", "");
        if (script.isEmpty()) {
            return "ko";
        }

        File file = new File(EvdeVan.app_dir + "scripts/" + script);
        // Refuses any name whose path lands outside the scripts folder.
        if (!Utils.isInside(EvdeVan.app_dir + "scripts", file.getPath())) {
            return "ko";
        }

        String text = parms.getOrDefault("data", "");
        if (text.isEmpty()) {
            return "ko";
        }

        // A new create_tables.sql migrates every client schema through update_tables.
        if (Utils.writeTextFile(EvdeVan.app_dir + "scripts/" + script, text, true)) {
            if (script.toLowerCase().equals("create_tables.sql")) {
                update_tables(parms);
            }
        } else if (!text.equals(Utils.readTextFile(file.getPath()))) {    // not written
            return "ko";
        }

        return "ok";
    }

    /**
     * Returns JSON holding a script's text and its log from scripts/logs/<script>.log; a missing
     * script or a path outside scripts/ gives "no_file" for both.
     */
    static String get_script(HashMap<String, String> parms) {

        JSONObject json = new JSONObject();
        try {

            String script = parms.getOrDefault("script", "");

            File file = new File(EvdeVan.app_dir + "scripts/" + script);
            if (!file.exists() || !Utils.isInside(EvdeVan.app_dir + "scripts", file.getPath())) {
                json.put("script", "no_file");
                json.put("log", "no_file");
                return json.toString();
            }

            json.put("script", Utils.readTextFile(file.getPath()));
            json.put("log", Utils.readTextFile(EvdeVan.app_dir + "scripts/logs/" + script + ".log"));

        } catch (JSONException ex) {
            Utils.logger.log(Level.SEVERE, null, ex);
        }

        return json.toString();
    }

    /**
     * Lists the files in scripts/ as rows of name, last-modified time and an empty third value;
     * names containing ".bak" are skipped, and a missing folder gives an empty table.
     */
    static String get_list_script(HashMap<String, String> parms) {
        File dir_scripts = new File(EvdeVan.app_dir + "scripts");
        List<List<Object>> rows = new ArrayList<>();

        if (!dir_scripts.exists()) {
            return Query.getJSONTable(rows);
        }

        for (File file : dir_scripts.listFiles()) {
            if (!file.isDirectory()) {
                if (file.getName().toLowerCase().contains(".bak")) {
                    continue;
                }
                List<Object> cols = new ArrayList<>();
                cols.add(file.getName());
                Timestamp ts = new Timestamp(Utils.getLastModified(file.getPath()));
                // Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.f…", so the first 16 characters
                // keep the time up to the minute.
                cols.add(ts.toString().substring(0, 16));
                cols.add("");
                rows.add(cols);
            }
        }

        return Query.getJSONTable(rows);
    }

}
