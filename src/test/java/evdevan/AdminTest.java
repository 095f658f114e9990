package evdevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.bind.JAXBContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdminTest {

    static final String CLIENT = "test_admin";

    @ClassRule
    public static ExternalResource client = Api.client(CLIENT);

    static String admin(String query) throws Exception {
        return Api.get(CLIENT, "mod=admin&" + query);
    }

    static String count(String sql) {
        return Query.getResultString(Query.setSchemaClient(sql, CLIENT), "");
    }

    @Test
    public void clients() throws Exception {
        assertEquals("ok", Api.get(CLIENT, "mod=system&fct=check_client"));
        assertEquals("ko", Api.get("test_admin_none", "mod=system&fct=check_client"));
        assertTrue(admin("fct=get_list_client").contains("{\"v\":\"" + CLIENT + "\"}"));
        assertEquals("ok", admin("fct=select_client&client=" + CLIENT));
        assertEquals("ko", admin("fct=select_client&client=test_admin_none"));
        assertEquals("[[1, superadmin, superadmin], [2, anonymous, user]]",
                Query.getRows(Query.setSchemaClient("select id,name,role from public.inventory_user where id<=2 order by id", CLIENT)).toString());
        assertEquals("0", count("select count(*) from public.inventory_servers_history"));

        assertEquals("ok", Api.get("test_admin_gone", "mod=admin&fct=add_client"));
        assertEquals("ok", Api.get("test_admin_gone", "mod=system&fct=check_client"));
        assertEquals("ok", Api.get("test_admin_gone", "mod=admin&fct=remove_client"));
        assertEquals("ko", Api.get("test_admin_gone", "mod=system&fct=check_client"));
        assertFalse(new File(EvdeVan.app_dir + "data/test_admin_gone").exists());

        assertEquals("ko", new String(Api.call("?mod=system&fct=list_data&table=unknown&session_id=test&client=" + CLIENT, null, null)));
        assertEquals("[]", new JSONObject(Api.get(CLIENT, "mod=system&fct=list_data&table=licence")).getJSONArray("data").toString());
        String check = Api.get(CLIENT, "mod=audit&fct=check");
        assertTrue(check, check.contains(CLIENT + " | inventory_user"));
    }

    @Test
    public void usersAndTablesKeepRows() throws Exception {
        JSONArray users = new JSONObject(admin("fct=get_list_user")).getJSONArray("data");
        assertEquals(2, users.length());
        assertEquals("ok", admin("fct=add_update_user&id=0&user=Alice&role=admin&pass=secret"));
        String id = count("select id from public.inventory_user where name='alice'");
        assertEquals("0", count("select count(*) from public.inventory_user where password like '%secret%'"));
        assertEquals("ok", admin("fct=add_update_user&id=" + id + "&user=alice&role=superuser&pass=secret2"));
        assertEquals("ko", admin("fct=add_update_user&id=1&user=root&role=user&pass="));
        assertEquals("ko", admin("fct=delete_user&id=1"));
        assertEquals("ko", admin("fct=delete_user&id=2"));
        JSONObject login = new JSONObject(Api.get(CLIENT, "mod=system&fct=login&user=alice&pass=secret2"));
        assertEquals("superuser", login.getJSONObject("result").getString("role"));
        assertEquals("{\"result\":\"ko\"}", Api.get(CLIENT, "mod=system&fct=login&user=alice&pass=secret"));
        assertEquals("0", count("select count(*) from public.inventory_user where password like '%secret%'"));

        // a column added to create_tables.sql: the tables follow and keep their rows, sequences go on
        String script = Utils.readTextFile(EvdeVan.app_dir + "scripts/create_tables.sql");
        // a row whose first value is null, and a value that holds ; and a line break
        Query.executUpdate(Query.setSchemaClient("insert into public.licence (product,quantity) values ('Diagnostics;\nTuning Pack',2)", CLIENT));
        try {
            assertEquals("ok", Api.post(CLIENT, "mod=admin&fct=update_script&script=create_tables.sql",
                    script.replace("    password character varying(100)\n", "    password character varying(100),\n    email character varying(100)\n")));
            assertEquals("[[1, superadmin, null], [2, anonymous, null], [" + id + ", alice, null]]",
                    Query.getRows(Query.setSchemaClient("select id,name,email from public.inventory_user order by id", CLIENT)).toString());
            assertEquals("[[null, Diagnostics;\nTuning Pack, null, 2, null]]",
                    Query.getRows(Query.setSchemaClient("select * from public.licence", CLIENT)).toString());
            assertEquals("ok", admin("fct=create_tables"));
            assertEquals("ok", admin("fct=add_update_user&id=0&user=bob&role=user&pass="));
            assertEquals(String.valueOf(Integer.parseInt(id) + 1), count("select id from public.inventory_user where name='bob'"));
        } finally {
            Utils.writeTextFile(EvdeVan.app_dir + "scripts/create_tables.sql", script, false);
            admin("fct=update_tables");
        }
        assertEquals("4", count("select count(*) from public.inventory_user"));
        assertEquals("ok", admin("fct=delete_user&id=" + id));
        assertEquals("3", count("select count(*) from public.inventory_user"));
    }

    @Test
    public void configuration() throws Exception {
        String password = Config.instance.oracle_password;
        try {
            assertEquals("ok", Api.config("oracle_password", "a<b&c]]>d"));
            // ini/config.xml read back as Config.load reads it
            Config config = (Config) JAXBContext.newInstance(Config.class).createUnmarshaller().unmarshal(new File(EvdeVan.app_dir + "ini/config.xml"));
            assertEquals("a<b&c]]>d", config.oracle_password);
            JSONArray rows = new JSONObject(admin("fct=get_list_config")).getJSONArray("data");
            assertEquals("[{\"v\":\"oracle_password\"},{\"v\":\"a<b&c]]>d\"}]", rows.getJSONArray(6).toString());
        } finally {
            Api.config("oracle_password", password);
        }
    }

    @Test
    public void scripts() throws Exception {
        assertTrue(admin("fct=get_list_script").contains("{\"v\":\"create_tables.sql\"}"));
        JSONObject check = new JSONObject(admin("fct=get_script&script=check.sql"));
        assertEquals(Utils.readTextFile(EvdeVan.app_dir + "scripts/check.sql"), check.getString("script"));
        assertTrue(check.getString("log"), check.getString("log").contains("RESULT:\n"));
        assertEquals("no_file", new JSONObject(admin("fct=get_script&script=none.sql")).getString("script"));
        try {
            File sql = File.createTempFile("upload", ".sql");
            Utils.writeTextFile(sql.getPath(), "select 1;\n", false);
            assertEquals("ok", Api.upload(CLIENT, "mod=admin&fct=upload_script&file=test_one.sql", sql));
            assertEquals("select 1;\n", new JSONObject(admin("fct=get_script&script=test_one.sql")).getString("script"));
            assertEquals("ok", Api.upload(CLIENT, "mod=admin&fct=upload_script&file=scripts.zip",
                    Api.zip("scripts", new String[]{"test_two.sql", "select 2;\n"}, new String[]{"test_three.sh", "echo 3\n"})));
            assertEquals("echo 3\n", Utils.readTextFile(EvdeVan.app_dir + "scripts/test_three.sh"));
            assertEquals("ok", Api.post(CLIENT, "mod=admin&fct=update_script&script=test_two.sql", "select 22;"));
            byte[] zip = Api.download(CLIENT, "scripts.zip?download&mod=admin&fct=download_script");
            TreeMap<String, byte[]> entries = Api.unzip(zip);
            assertEquals("select 22;", new String(entries.get("test_two.sql"), StandardCharsets.UTF_8));
            Set<String> names = entries.keySet();
            assertTrue(names.toString(), names.contains("create_tables.sql") && names.contains("test_one.sql") && !names.contains("logs"));
        } finally {
            for (String name : new String[]{"test_one.sql", "test_two.sql", "test_three.sh"}) {
                new File(EvdeVan.app_dir + "scripts/" + name).delete();
            }
        }
    }

    @Test
    public void lowRoleRefused() throws Exception {
        String user = new JSONObject(Api.get("", "mod=system&fct=login&user=anonymous&pass=&client=" + CLIENT)).getJSONObject("result").getString("session_id");
        for (String fct : new String[]{"create_database", "add_client", "remove_client", "create_tables", "update_tables", "add_update_user&user=x",
            "delete_user&id=9", "update_config", "update_script&script=x.sql", "upload_script", "upload_app", "restart_app", "download_app"}) {
            assertEquals(fct, "ko", new String(Api.call("?mod=admin&fct=" + fct + "&client=" + CLIENT + "&session_id=" + user, null, null)));
        }
        assertEquals("ok", Api.get(CLIENT, "mod=system&fct=check_client"));
    }

    @Test
    public void createDatabase() throws Exception {
        String connexion = Config.instance.connexion_string;
        String pgpass_file = Config.instance.pgpass_path + "/pgpass.conf";
        String pgpass = Utils.readTextFile(pgpass_file);
        try {
            Api.config("connexion_string", "jdbc:postgresql://localhost:5432/evdevan_created?user=evdevan&password=evdevan");
            assertEquals("ok", Api.get("", "mod=admin&fct=create_database"));
            assertTrue(Utils.readTextFile(pgpass_file).endsWith("\r\nlocalhost:5432:evdevan_created:evdevan:evdevan"));
            Api.get("", "mod=system&fct=refresh_modules");
            assertEquals("evdevan_created", Query.getResultString("select current_database()", ""));
            assertEquals("true", Query.getResultString("select rolsuper from pg_roles where rolname='evdevan_created'", ""));
            assertEquals("1", Query.getResultString("select count(*) from pg_extension where extname='tablefunc'", ""));
        } finally {
            Api.config("connexion_string", connexion);
            Utils.writeTextFile(pgpass_file, pgpass, false);
            try (Connection con = ConnectionPool.getConnDb()) {
                con.setAutoCommit(true);    // drop database runs outside a transaction
                con.createStatement().execute("drop database if exists evdevan_created");
                con.createStatement().execute("drop role if exists evdevan_created");
            }
        }
    }
}
