/*
 * Runs and tracks review-lite collections on the servers listed in the client's reviewlite_servers
 * table. execute_review marks the chosen servers as tried, runs two sqlplus scripts against each
 * of their inventory databases from the session temp folder, copies that folder into the client
 * data folder and zips it. upload_reviewlite instead fills that folder from an uploaded archive.
 * Either way, update_reviewlite then matches result folders named <server>_<database> against the
 * inventory and rewrites the status columns and the reviewlite_databases table. refresh launches
 * collections on schedule. All SQL passes through Query.setSchemaClient, so public tables resolve
 * to the client schema.
 */
package evdevan;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewLite implements Module {

    /**
     * Does nothing without a configured client. start_hour holds minutes after midnight, as
     * written by update_server_config. A server is due when now lies strictly inside the ten
     * minutes after that time of day and its last try is older than that start. For example,
     * start_hour 90 gives a window from 01:30 to 01:40, and at 01:35 a server last tried the
     * previous day is picked. Because execute_review stamps timestamp_try with the current time, a
     * later refresh in the same window skips it. A NULL try time counts as never tried.
     */
    @Override
    public void refresh(HashMap<String, String> parms) {
        if (Config.instance.client == null || Config.instance.client.isEmpty()) {
            return;
        }
        Query query = new Query(Query.setSchemaClient(""
                + "select physical_srv_name, start_hour, timestamp_try\n"
                + "from public.reviewlite_servers order by physical_srv_name",
                Config.instance.client
        ));
        List<String> servers = new ArrayList<>();
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime date = now.toLocalDate().atStartOfDay();
        String server;
        LocalDateTime time, from, to;
        Timestamp ts;
        int start_hour;
        try {
            // servers whose start time (minutes after midnight) fell within the last 10 minutes and not yet tried
            while (query.rs.next()) {
                server = query.getString(1);
                ts = query.rs.getTimestamp(3);
                start_hour = query.rs.getInt(2);
                time = (ts == null) ? LocalDateTime.MIN : ts.toLocalDateTime();
                from = date.plusMinutes(start_hour);
                to = from.plusMinutes(10);
                if (now.isAfter(from) && now.isBefore(to) && time.isBefore(from)) {
                    servers.add(server);
                }
            }
        } catch (SQLException ex) {
            Utils.logger.log(Level.SEVERE, null, ex);
        }
        query.close();
        
        // update_reviewlite runs whatever execute_review returns, syncing the tables with the
        // folders now on disk.
        if(servers.size()>0){            
            ReviewLite.execute_review(servers);
            ReviewLite.update_reviewlite("Daily launch");
        }
    }

    /**
     * parms "data" must be a JSON array of objects holding a server name under "v", for example
     * [{"v":"srv1"}], the same cell shape getJSONTable produces. Returns execute_review's "ok" or
     * "ko", and the tables are synced in both cases. This method requires superuser, while
     * execute_review itself checks for superadmin.
     */
    static String launch_reviewlite(HashMap<String, String> parms) throws JSONException {
        if (!EvdeVan.hasRole("superuser")) {
            return "ko";
        }
        List<String> servers = new ArrayList<>();
        String data = parms.get("data");
        JSONArray arr = new JSONArray(data);
        for (int i = 0; i < arr.length(); i++) {
            servers.add(arr.getJSONObject(i).getString("v"));
        }
        String res = execute_review(servers);
        update_reviewlite("Manual lauch");
        return res;
    }

    /**
     * Builds the download name from the newest result time. "YYYY-MM-DD hh:mm:ss..." loses its
     * dashes, colons and spaces and keeps the first 12 characters, giving
     * reviewlite_YYYYMMDDhhmm.zip. When no server has a result, the "" default gives
     * reviewlite.zip.
     */
    static String get_last_archive_name(HashMap<String, String> parms) {
        String timestamp = Query.getResultString(Query.setSchemaClient("select max(timestamp_result) from public.reviewlite_servers"), "");
        if (timestamp.isEmpty()) {
            return "reviewlite.zip";
        }
        return "reviewlite_" + timestamp.replace(":", "").replace("-", "").replace(" ", "").substring(0, 12) + ".zip";
    }

    /**
     * Returns only the path of the current archive, not its content.
     */
    static String download(HashMap<String, String> parms) {
        return EvdeVan.current_session.data_dir + "reviewlite/reviewlite.zip";
    }

    /**
     * start_hour arrives as "HH:MM" and is stored as minutes after midnight: "07:30" gives
     * 7*60+30=450. A value without a colon or with non-digit parts is refused as "bad parameter",
     * and parts after the second are ignored. Single quotes in the text values are doubled for the
     * SQL literals. Since executUpdate reports false when no row matches, an unknown server name
     * also gives "update failed". On success the stored values are echoed back.
     */
    public static String update_server_config(HashMap<String, String> parms) throws JSONException {
        JSONObject res = new JSONObject();
        if (!EvdeVan.hasRole("superuser")) {
            return "ko";
        }
        String physical_srv_name = parms.getOrDefault("physical_srv_name", "");
        String sqlplus_port = parms.getOrDefault("sqlplus_port", "");
        String start_hour[] = parms.getOrDefault("start_hour", "").split(":");
        int hour;
        if (start_hour.length < 2 || !start_hour[0].matches("\\d+") || !start_hour[1].matches("\\d+")) {
            res.put("error", "bad parameter");
            return res.toString();
        }
        hour = Integer.parseInt(start_hour[0]) * 60 + Integer.parseInt(start_hour[1]);
        if (!Query.executUpdate(Query.setSchemaClient("update public.reviewlite_servers set sqlplus_port='" + sqlplus_port.replace("'", "''")
                + "',start_hour=" + hour + " where physical_srv_name='" + physical_srv_name.replace("'", "''") + "'"))) {
            res.put("error", "update failed");
        } else {
            res.put("start_hour", hour);
            res.put("sqlplus_port", sqlplus_port);
        }
        return res.toString();
    }

    /**
     * Builds table JSON for the server list, with an empty first column named select ahead of the
     * data columns and the user name joined from inventory_user. A server with no matching user
     * gets a null name.
     */
    public static String get_reviewlite_server_list(HashMap<String, String> parms) {
        return Query.getJSONTable(Query.setSchemaClient(""
                + "select '' as select,status,physical_srv_name,start_hour,sqlplus_port,\n"
                + "timestamp_try,timestamp_result,iu.name,action\n"
                + "from public.reviewlite_servers rs\n"
                + "left join public.inventory_user iu on iu.id= rs.user_id\n"
                + "order by physical_srv_name"));
    }

    /**
     * Reads the rows that update_reviewlite rebuilds on each sync.
     */
    public static String get_reviewlite_database_list(HashMap<String, String> parms) {
        return Query.getJSONTable(Query.setSchemaClient(""
                + "select status,physical_srv_name,db_name\n"
                + "from public.reviewlite_databases\n"
                + "order by physical_srv_name,db_name"));
    }

    /**
     * Below superuser this returns "ko" at once. Otherwise it clears the client's reviewlite
     * folder, stores the upload there as reviewlite.zip and unzips it in place. After syncing the
     * tables it returns "ok".
     */
    public static String upload_reviewlite(HashMap<String, String> parms) {
        if (!EvdeVan.hasRole("superuser")) {
            return "ko";
        }
        File dir = new File(EvdeVan.current_session.data_dir + "reviewlite");
        dir.mkdirs();
        Utils.clearDir(dir);
        File dst_file = new File(EvdeVan.current_session.data_dir + "reviewlite/reviewlite.zip");
        Utils.copyFile(parms.get("uploaded_file"), dst_file.getAbsolutePath());
        Utils.unzip(dst_file, dir);
        // a single top-level folder in the archive that holds folders itself is flattened into dir, then deleted

        try {
            File[] contents = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.isDirectory();
                }
            });
            // An archive holding only top/srv1_db1/... has one folder, top, which itself holds
            // folders, so its content is copied up to give reviewlite/srv1_db1 and top is removed.
            // A lone srv1_db1 folder is flattened the same way if it has subfolders of its own.
            if (contents.length == 1 && Utils.getDirectoriesList(contents[0]).length > 0) {
                File src = contents[0];
                Utils.copyFolder(src, dir);
                Utils.deleteDir(src, true);
            }
            
        } catch (IOException ex) {
            Utils.logger.log(Level.SEVERE, ex.getMessage());
        }
        ReviewLite.update_reviewlite("Manual Upload");
        return "ok";
    }

    /**
     * Refreshes the inventory tables first, so both passes compare against current servers and
     * databases. All statements share one connection and are committed together at the end, so an
     * exception anywhere skips the commit. The comment text is written to the action column.
     */
    public static void update_reviewlite(String comment) {
        Inventory.fillInventoryTable(null);
        String physical_srv_name;
        String server;
        String db;
        Statement st;
        Connection con = ConnectionPool.getConnDb();
        try {
            File dir = new File(EvdeVan.current_session.data_dir + "reviewlite");
            String[] dirs = Utils.getDirectoriesList(dir);
            List<String> servers = Arrays.asList(dirs);
            List<Object> rows = Query.getColumnRows(0, Query.setSchemaClient(""
                    + "select physical_srv_name from public.inventory_servers"));
            String server_db;
            File server_file;
            String status;
            Timestamp ts;
            // First pass: each inventory server is marked present, with the last-modified time of
            // its first matching folder as timestamp_result, or it is marked missing. A null
            // comment leaves action untouched. The prefix match ignores case and needs the
            // underscore, so server srv1 matches srv1_ORCL but not srv10_ORCL.
            for (Object row : rows) {
                physical_srv_name = row.toString();
                st = con.createStatement();
                ts = null;
                for (int i = 0; i < dirs.length; i++) {
                    server_db = dirs[i].toLowerCase();
                    if (server_db.startsWith(physical_srv_name.toLowerCase() + "_")) {    // <server>_<database>
                        server_file = new File(EvdeVan.current_session.data_dir + "reviewlite/" + dirs[i]);
                        ts = new Timestamp(server_file.lastModified());
                        break;
                    }
                }
                if (ts != null) {
                    st.executeUpdate(Query.setSchemaClient(""
                            + "update public.reviewlite_servers\n"
                            + " set timestamp_result='" + ts.toString() + "',status='present',user_id=" + EvdeVan.current_session.user_id
                            + ((comment == null) ? "" : ",action='" + comment + "'")
                            + "\nwhere physical_srv_name='" + physical_srv_name.replace("'", "''") + "'"));
                } else {
                    st.executeUpdate(Query.setSchemaClient(""
                            + "update public.reviewlite_servers\n"
                            + " set status='missing',user_id=" + EvdeVan.current_session.user_id
                            + " where physical_srv_name='" + physical_srv_name.replace("'", "''") + "'"));
                }
                st.close();
            }
            // Second pass: reviewlite_databases is emptied and refilled with one row per result
            // folder. A row is present when the lowercased folder name equals an inventory
            // server_database pair.
            st = con.createStatement();
            st.executeUpdate(Query.setSchemaClient("truncate table public.reviewlite_databases"));
            st.close();
            rows = Query.getColumnRows(0, Query.setSchemaClient(""
                    + "select  lower(physical_srv_name||'_'|| db_name) from public.inventory_databases"));
            String ss[];
            Statement st1;
            // result directories are named <server>_<database>
            for (String server_db_ : servers) {
                server_db = server_db_;
                ss = server_db.split("_", 2);     // the database name may hold _
                // With a limit of 2 the split stops at the first underscore, so srv1_db_a gives
                // srv1 and db_a. A folder name with no underscore is skipped.
                if (ss.length < 2) {
                    continue;
                }
                server = ss[0];
                db = ss[1];
                status = rows.contains(server_db.toLowerCase()) ? "present" : "missing";
                st1 = con.createStatement();
                st1.executeUpdate(Query.setSchemaClient(""
                        + "insert into public.reviewlite_databases\n"
                        + " (physical_srv_name,db_name,status) values("
                        + "'" + server.replace("'", "''") + "','" + db.replace("'", "''") + "','" + status + "')"));
                st1.close();
            }
            con.commit();
        } catch (Exception ex) {
            Utils.logger.log(Level.SEVERE, ex.getMessage());
        }
        ConnectionPool.closeConnection(con);
    }

    /**
     * Runs only for superadmin. timestamp_try is set on each named server before any database is
     * reached, with the time truncated to whole seconds, so refresh counts a server as tried even
     * if the run later fails. The names are also gathered into a quoted IN list: srv1 and o'x give
     * 'srv1','o''x'.
     */
    public static String execute_review(List<String> servers) {
        if (!EvdeVan.hasRole("superadmin")) {
            return "ko";
        }
        Instant instant = Instant.now();
        Timestamp ts = new Timestamp(instant.getEpochSecond() * 1000);
        String host;
        String database;
        String sqlplus;

        Inventory.fillInventoryTable(null);

        String where_in = "";
        for (String server : servers) {
            if (!where_in.isEmpty()) {
                where_in += ",";
            }
            where_in += "'" + server.replace("'", "''") + "'";
            Query.executUpdate(Query.setSchemaClient(""
                    + "update public.reviewlite_servers\n"
                    + " set timestamp_try='" + ts.toString() + "',user_id=" + EvdeVan.current_session.user_id
                    + "\nwhere physical_srv_name='" + server.replace("'", "''") + "'"));
        }

        Query query = new Query(Query.setSchemaClient(""
                + "select physical_srv_name,db_name\n"
                + "from public.inventory_databases where physical_srv_name\n"
                + "in (" + where_in + ") order by physical_srv_name"));
        Utils.logger.log(Level.INFO, Query.last_sql);
        String res = "ko";
        try {
            // The temp folder is emptied and receives both scripts. Each sqlplus call runs with it
            // as working directory, so @review_lite.sql and @review_lite_extra.sql resolve to
            // those copies.
            File tempDir = new File(EvdeVan.current_session.temp_dir);
            Utils.clearDir(tempDir);
            Utils.copyFile(EvdeVan.app_dir + "scripts/review_lite.sql", EvdeVan.current_session.temp_dir);
            Utils.copyFile(EvdeVan.app_dir + "scripts/review_lite_extra.sql", EvdeVan.current_session.temp_dir);
            StringBuilder err = new StringBuilder();
            // Each database row gets one run of each script. The error text of all runs collects
            // in err, which is written once to the script log after the loop.
            while (query.rs.next()) {
                host = query.rs.getString(1);
                database = query.rs.getString(2);
                // no password on the command line: sqlplus asks for it on its standard input
                sqlplus = String.format("sqlplus %s@\"(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=%s)(PORT=1521))(CONNECT_DATA=(SID=%s)))\" as sysdba ",
                        Config.instance.oracle_user, host, database);
                Shell.exec(sqlplus + "@review_lite.sql", EvdeVan.current_session.temp_dir, err, Config.instance.oracle_password + "\n");
                Shell.exec(sqlplus + "@review_lite_extra.sql", EvdeVan.current_session.temp_dir, err, Config.instance.oracle_password + "\n");
            }
            Utils.writeScriptLog("review_lite.sql", null, err.toString());
            // The whole temp folder, the two scripts included, is copied into the data folder. The
            // old archive is deleted before zipping so the new one does not contain it. The new
            // zip is built in the temp folder, outside the folder being zipped, and then copied in
            // as reviewlite.zip.
            File dstDir = new File(EvdeVan.current_session.data_dir + "reviewlite");
            Utils.copyFolder(tempDir, dstDir);
            File zip = new File(dstDir, "reviewlite.zip");
            if (zip.exists()) {
                zip.delete();
            }
            File new_zip = new File(EvdeVan.current_session.temp_dir + "reviewlite.zip");
            Utils.zip(dstDir, new_zip);
            Utils.copyFile(new_zip.getPath(), zip.getPath());
            res = "ok";
        } catch (Exception ex) {
            Utils.logger.log(Level.SEVERE, ex.getMessage());
        }
        query.close();
        return res;
    }
}
