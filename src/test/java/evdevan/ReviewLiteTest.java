/*
 * Exercises the reviewlite module for its own client: per-server launch settings, launching
 * collection, uploading result archives, matching results to inventory servers, and the daily
 * scheduled launch. Before each test the client's reviewlite folder is wiped, an inventory of two
 * servers and three databases is imported, and the timestamps and start hours in
 * reviewlite_servers are reset, so each test starts with no results and no earlier try. list()
 * returns the data array of a reviewlite listing as JSON text, whose rows begin with a present or
 * missing status.
 */
package evdevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Timestamp;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

public class ReviewLiteTest {

    static final String CLIENT = "test_reviewlite";

    @ClassRule
    public static ExternalResource client = Api.client(CLIENT);

    @Before
    public void importInventory() throws Exception {
        // Removes results left by earlier tests, so a present status can only come from this
        // test's launch or uploads.
        Utils.deleteDir(new File(EvdeVan.app_dir + "data/" + CLIENT + "/reviewlite"), true);
        File inventory = Api.inventory("inventory",
                Arrays.<String[]>asList(new String[]{"srv1", "Linux", "8"}, new String[]{"srv2", "Linux", "4"}),
                Arrays.<String[]>asList(new String[]{"srv1", "db1", "19", "EE"}, new String[]{"srv1", "db2", "19", "EE"},
                        new String[]{"srv2", "db3", "19", "EE"}),
                Collections.<String[]>emptyList(), Collections.<String[]>emptyList());
        Api.upload(CLIENT, "mod=inventory&fct=import_inventory", inventory);
        // Clears the try and result timestamps and sets start_hour to 0 on every server, leaving
        // each row as if never launched.
        Query.executUpdate(Query.setSchemaClient("update public.reviewlite_servers set timestamp_try=null, timestamp_result=null, start_hour=0", CLIENT));
    }

    static String list(String fct) throws Exception {
        return new JSONObject(Api.get(CLIENT, "mod=reviewlite&fct=" + fct)).getJSONArray("data").toString();
    }

    @Test
    public void launchCollectsAndUploads() throws Exception {
        // A start hour given as hh:mm is stored as minutes after midnight: 01:30 gives 1 * 60 + 30
        // = 90. The same value without a colon is refused with bad parameter.
        assertEquals(90, new JSONObject(
                Api.get(CLIENT, "mod=reviewlite&fct=update_server_config&physical_srv_name=srv1&start_hour=01:30&sqlplus_port=1522")).getInt("start_hour"));
        assertEquals("{\"error\":\"bad parameter\"}", Api.get(CLIENT, "mod=reviewlite&fct=update_server_config&physical_srv_name=srv1&start_hour=0130&sqlplus_port=1522"));
        // The server row carries the name, the start hour in minutes and the port as text.
        assertTrue(list("get_reviewlite_server_list").contains("{\"v\":\"srv1\"},{\"v\":90},{\"v\":\"1522\"}"));

        // The body is a JSON array of cells naming the servers to launch; only srv1 is named, so
        // srv2 stays missing.
        assertEquals("ok", Api.post(CLIENT, "mod=reviewlite&fct=launch_reviewlite", "[{\"v\":\"srv1\"}]"));
        // the Oracle password is not on the command line, which the log shows
        String log = Utils.readTextFile(EvdeVan.app_dir + "logs/EvdeVan.log");
        // The log holds the sqlplus command, but never in the user/password@ form.
        assertTrue(log.contains("sqlplus ") && !log.contains("/" + Config.instance.oracle_password + "@"));
        String servers = list("get_reviewlite_server_list");
        assertTrue(servers, servers.contains("{\"v\":\"present\"},{\"v\":\"srv1\"}"));
        assertTrue(servers, servers.contains("{\"v\":\"missing\"},{\"v\":\"srv2\"}"));
        // Only srv1 was launched, so only its two databases are listed, both present.
        assertEquals("[[{\"v\":\"present\"},{\"v\":\"srv1\"},{\"v\":\"db1\"}],[{\"v\":\"present\"},{\"v\":\"srv1\"},{\"v\":\"db2\"}]]",
                list("get_reviewlite_database_list"));

        // Archive names are reviewlite_ followed by 12 digits and .zip.
        assertTrue(Api.get(CLIENT, "mod=reviewlite&fct=get_last_archive_name").matches("reviewlite_\\d{12}\\.zip"));
        byte[] zip = Api.download(CLIENT, "reviewlite.zip?download&mod=reviewlite&fct=download");
        Set<String> entries = Api.unzip(zip).keySet();
        // Each database gets a server_database folder holding its instance and options files.
        assertTrue(entries.toString(), entries.containsAll(Arrays.asList("srv1_db1/srv1_db1-instance.csv", "srv1_db1/srv1_db1-options.csv",
                "srv1_db2/srv1_db2-instance.csv", "srv1_db2/srv1_db2-options.csv")));

        // a zip of one result folder, of results under one top folder, then one without: a database not in the inventory is missing
        Api.upload(CLIENT, "mod=reviewlite&fct=upload_reviewlite", Api.zip("one", new String[]{"srv1_db1/srv1_db1-instance.csv", "srv1;db1"}));
        // An upload replaces the earlier results: after this archive only db1 is listed, and db2
        // from the launch is gone.
        assertEquals("[[{\"v\":\"present\"},{\"v\":\"srv1\"},{\"v\":\"db1\"}]]", list("get_reviewlite_database_list"));
        // The top folder results/ is skipped, so srv2_db3 is still matched.
        Api.upload(CLIENT, "mod=reviewlite&fct=upload_reviewlite", Api.zip("top", new String[]{"results/srv2_db3/srv2_db3-instance.csv", "srv2;db3"}));
        assertEquals("[[{\"v\":\"present\"},{\"v\":\"srv2\"},{\"v\":\"db3\"}]]", list("get_reviewlite_database_list"));
        Api.upload(CLIENT, "mod=reviewlite&fct=upload_reviewlite", Api.zip("flat", new String[]{"srv2_db3/srv2_db3-instance.csv", "srv2;db3"},
                new String[]{"srv9_db9/srv9_db9-instance.csv", "srv9;db9"}));
        // srv9 is not in the inventory, so its database is listed as missing.
        assertEquals("[[{\"v\":\"present\"},{\"v\":\"srv2\"},{\"v\":\"db3\"}],[{\"v\":\"missing\"},{\"v\":\"srv9\"},{\"v\":\"db9\"}]]",
                list("get_reviewlite_database_list"));
    }

    @Test
    public void serverNamesMatchWholeInAnyCase() throws Exception {
        // Srv7 is a prefix of srv70, and the two differ in case.
        Api.upload(CLIENT, "mod=inventory&fct=import_inventory", Api.inventory("names",
                Arrays.<String[]>asList(new String[]{"Srv7", "Linux", "8"}, new String[]{"srv70", "Linux", "4"}),
                Arrays.<String[]>asList(new String[]{"Srv7", "db1", "19", "EE"}, new String[]{"srv70", "db1", "19", "EE"}),
                Collections.<String[]>emptyList(), Collections.<String[]>emptyList()));
        // srv70's results are not Srv7's
        Api.upload(CLIENT, "mod=reviewlite&fct=upload_reviewlite", Api.zip("srv70", new String[]{"srv70_db1/srv70_db1-instance.csv", "srv70;db1"}));
        String servers = list("get_reviewlite_server_list");
        assertTrue(servers, servers.contains("{\"v\":\"missing\"},{\"v\":\"Srv7\"}") && servers.contains("{\"v\":\"present\"},{\"v\":\"srv70\"}"));
        // Lower-case srv7 matches Srv7, while the database listing keeps the spelling from the
        // archive.
        Api.upload(CLIENT, "mod=reviewlite&fct=upload_reviewlite", Api.zip("srv7", new String[]{"srv7_db1/srv7_db1-instance.csv", "srv7;db1"}));
        servers = list("get_reviewlite_server_list");
        assertTrue(servers, servers.contains("{\"v\":\"present\"},{\"v\":\"Srv7\"}"));
        assertEquals("[[{\"v\":\"present\"},{\"v\":\"srv7\"},{\"v\":\"db1\"}]]", list("get_reviewlite_database_list"));
    }

    @Test
    public void dailyLaunchOnce() throws Exception {
        // One minute before now, clamped to 0 in the first minute of the day, so srv2 is already
        // due when the client is configured.
        int minutes = Math.max(0, LocalTime.now().toSecondOfDay() / 60 - 1);
        Query.executUpdate(Query.setSchemaClient("update public.reviewlite_servers set start_hour=" + minutes + " where physical_srv_name='srv2'", CLIENT));
        String try_sql = Query.setSchemaClient("select timestamp_try from public.reviewlite_servers where physical_srv_name='srv2'", CLIENT);
        String result_sql = Query.setSchemaClient("select timestamp_result from public.reviewlite_servers where physical_srv_name='srv2'", CLIENT);
        // Naming the client in the configuration is what starts its scheduled launches here; the
        // finally block clears it so other tests are not launched behind their backs.
        assertEquals("ok", Api.config("client", CLIENT));
        try {
            // the launch's result: timestamp_result is set once the result folders are in place
            for (int i = 0; i < 30 && Query.getTimestamp(result_sql) == null; i++) {
                // Polls for up to 30 * 500 ms = 15 s until the run records its result.
                Thread.sleep(500);
            }
            Timestamp tried = Query.getTimestamp(try_sql);
            // The run put srv2_db3's options file in the client's reviewlite folder.
            assertTrue(new File(EvdeVan.app_dir + "data/" + CLIENT + "/reviewlite/srv2_db3/srv2_db3-options.csv").exists());
            Thread.sleep(6000);
            // After 6 s more the try timestamp is unchanged, so srv2 was not launched a second
            // time, and srv1 was never tried.
            assertEquals(tried, Query.getTimestamp(try_sql));
            assertEquals(null, Query.getTimestamp(Query.setSchemaClient("select timestamp_try from public.reviewlite_servers where physical_srv_name='srv1'", CLIENT)));
        } finally {
            Api.config("client", "");
        }
    }
}
