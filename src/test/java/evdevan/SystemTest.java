/*
 * Runs system-level checks against a server started once by Api.start: login roles and session
 * expiry, the console of the last task, the translations file, a broken configuration file, a
 * connection string, and a shell command with a large error output. call() sends a system-module
 * query with no body and decodes the reply as UTF-8. Some tests change shared static state
 * (Config.instance, session times, config.xml, the connection pool) and set it back in finally
 * blocks, so later tests see the original settings.
 */
package evdevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class SystemTest {

    @BeforeClass
    public static void setUp() throws Exception {
        Api.start();
    }

    static String call(String query) throws Exception {
        return new String(Api.call("?mod=system&" + query, null, null), StandardCharsets.UTF_8);
    }

    @Test
    public void loginPingVersion() throws Exception {
        // With an empty configured password, superadmin logs in with an empty pass and gets id 1;
        // anonymous gets the user role and id 2.
        JSONObject superadmin = new JSONObject(call("fct=login&user=superadmin&pass=")).getJSONObject("result");
        assertEquals("superadmin", superadmin.getString("role"));
        assertEquals("1", superadmin.getString("id"));
        JSONObject anonymous = new JSONObject(call("fct=login&user=anonymous&pass=")).getJSONObject("result");
        assertEquals("user", anonymous.getString("role"));
        assertEquals("2", anonymous.getString("id"));
        assertEquals("{\"result\":\"ko\"}", call("fct=login&user=superadmin&pass=wrong"));
        // the superadmin password is a setting, and session_id=test is no superadmin session
        Config.instance.superadmin_password = "s3cret";
        try {
            assertEquals("{\"result\":\"ko\"}", call("fct=login&user=superadmin&pass="));
            assertEquals("superadmin", new JSONObject(call("fct=login&user=superadmin&pass=s3cret")).getJSONObject("result").getString("role"));
        } finally {
            Config.instance.superadmin_password = "";
        }
        // A request with session_id=test is not a superadmin session and is refused with ko.
        assertEquals("ko", new String(Api.call("?mod=admin&fct=remove_client&session_id=test&client=no_such_client", null, null), StandardCharsets.UTF_8));

        String session_id = anonymous.getString("session_id");
        assertEquals("ok", call("fct=ping&session_id=" + session_id));
        // login_timeout is in minutes: last_access is moved back timeout + 1 minutes in
        // milliseconds, so the session looks expired. The second ko shows that a failed ping does
        // not bring it back.
        EvdeVan.sessions.get(session_id).last_access -= (Config.instance.login_timeout + 1) * 60000L;
        assertEquals("ko", call("fct=ping&session_id=" + session_id));
        assertEquals("ko", call("fct=ping&session_id=" + session_id));

        assertEquals("1.0.1", call("fct=version"));
    }

    @Test
    public void stateShowsTheLastTaskConsole() throws Exception {
        String check = Api.get("", "mod=audit&fct=check");
        assertTrue(check, check.contains("table_name"));
        // another time: index starts again at 0
        String[] lines = call("fct=state&index=3&time=0").split("\n", -1);
        String[] head = lines[0].split(":");
        int count = Integer.parseInt(head[1]);
        assertEquals(count + 2, lines.length);
        assertTrue(check.startsWith(lines[1]));
        // same time: only the lines from index on
        assertEquals(head[0] + ":" + count + "\n", call("fct=state&index=" + count + "&time=" + head[0]));
    }

    @Test
    public void translationsFile() throws Exception {
        File trads = new File(EvdeVan.app_dir + "www/trads.js");
        // Deleted first, so the file is built only from these posted strings.
        trads.delete();
        assertEquals("ok", Api.post("", "mod=system&fct=trad&src=html", "[\"Hello\",\"Say \\\"hi\\\"\"]"));
        String text = Utils.readTextFile(trads.getPath());
        // Keys are lower-cased and keep their escaped quotes, with an empty translation each.
        assertTrue(text, text.contains("\"hello\":\"\"") && text.contains("\"say \\\"hi\\\"\":\"\""));
        Utils.writeTextFile(trads.getPath(), text.replace("\"hello\":\"\"", "\"hello\":\"bonjour\""), false);
        // The edited file gets a later modification time; the next post keeps "bonjour" and only
        // adds "world".
        trads.setLastModified(System.currentTimeMillis() + 2000);
        assertEquals("ok", Api.post("", "mod=system&fct=trad&src=html", "[\"Hello\",\"World\"]"));
        text = Utils.readTextFile(trads.getPath());
        assertTrue(text, text.contains("\"hello\":\"bonjour\"") && text.contains("\"world\":\"\""));
        trads.delete();
    }

    @Test
    public void badConfigFileKeepsSettings() throws Exception {
        File ini = new File(EvdeVan.app_dir + "ini/config.xml");
        String before = ini.exists() ? Utils.readTextFile(ini.getPath()) : null;
        try {
            // Malformed XML with a later modification time; after refresh_modules the old settings
            // remain (port 8090, 4 tables).
            Utils.writeTextFile(ini.getPath(), "<config>", false);
            ini.setLastModified(System.currentTimeMillis() + 5000);
            assertEquals("ok", Api.get("", "mod=system&fct=refresh_modules"));
            assertEquals(8090, Config.instance.http_server_port);
            assertEquals(4, Config.instance.tables.table.size());
        } finally {
            if (before == null) {
                ini.delete();
            } else {
                // The original file goes back with a still later time.
                Utils.writeTextFile(ini.getPath(), before, false);
                ini.setLastModified(System.currentTimeMillis() + 10000);
            }
        }
        // a connection string without a query part
        try {
            // The database name is taken from the URL path even with no ? part; the finally block
            // reopens the configured pool.
            ConnectionPool.open("jdbc:postgresql://localhost:5432/evdevan");
            assertEquals("evdevan", ConnectionPool.database);
        } finally {
            ConnectionPool.open(Config.instance.connexion_string);
        }
    }

    @Test(timeout = 60000)
    public void commandWithLargeErrorOutput() throws Exception {
        File script = File.createTempFile("noisy", ".sh");
        // Writes 100 lines to stderr, each a number zero-padded to 1000 digits plus a newline, 100
        // * 1001 = 100100 characters in all, then prints done. The timeout ends the test if the
        // command hangs.
        Utils.writeTextFile(script.getPath(), "for i in $(seq 100); do printf '%01000d\\n' $i >&2; done\necho done\n", false);
        StringBuilder err = new StringBuilder();
        assertEquals("done\n", Shell.exec("bash " + script.getPath(), null, err));
        assertEquals(100 * 1001, err.length());
        script.delete();
    }
}
