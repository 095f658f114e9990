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
        JSONObject superadmin = new JSONObject(call("fct=login&user=superadmin&pass=")).getJSONObject("result");
        assertEquals("superadmin", superadmin.getString("role"));
        assertEquals("1", superadmin.getString("id"));
        JSONObject anonymous = new JSONObject(call("fct=login&user=anonymous&pass=")).getJSONObject("result");
        assertEquals("user", anonymous.getString("role"));
        assertEquals("2", anonymous.getString("id"));
        assertEquals("{\"result\":\"ko\"}", call("fct=login&user=superadmin&pass=wrong"));

        String session_id = anonymous.getString("session_id");
        assertEquals("ok", call("fct=ping&session_id=" + session_id));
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
        trads.delete();
        assertEquals("ok", Api.post("", "mod=system&fct=trad&src=html", "[\"Hello\"]"));
        String text = Utils.readTextFile(trads.getPath());
        assertTrue(text, text.contains("\"hello\":\"\""));
        Utils.writeTextFile(trads.getPath(), text.replace("\"hello\":\"\"", "\"hello\":\"bonjour\""), false);
        trads.setLastModified(System.currentTimeMillis() + 2000);
        assertEquals("ok", Api.post("", "mod=system&fct=trad&src=html", "[\"Hello\",\"World\"]"));
        text = Utils.readTextFile(trads.getPath());
        assertTrue(text, text.contains("\"hello\":\"bonjour\"") && text.contains("\"world\":\"\""));
        trads.delete();
    }
}
