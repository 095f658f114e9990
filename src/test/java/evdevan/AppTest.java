package evdevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

// a second program, installed from admin/download_app in a folder of its own, updated and restarted over HTTP
public class AppTest {

    static final String CLIENT = "test_app";

    // the zip's entries, create_tables.sql changed by add_column when it is not null
    static File rewrite(byte[] zip, String add_column, TreeSet<String> names) throws Exception {
        File file = File.createTempFile("app", ".zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, byte[]> entry : Api.unzip(zip).entrySet()) {
                names.add(entry.getKey());
                byte[] bytes = entry.getValue();
                if (add_column != null && entry.getKey().equals("scripts/create_tables.sql")) {
                    bytes = new String(bytes, StandardCharsets.UTF_8).replace("    password character varying(100)\n",
                            "    password character varying(100),\n    " + add_column + "\n").getBytes(StandardCharsets.UTF_8);
                }
                zos.putNextEntry(new ZipEntry(entry.getKey()));
                zos.write(bytes);
                zos.closeEntry();
            }
        }
        return file;
    }

    static boolean answers(String base) {
        try {
            String old_base = Api.base;
            Api.base = base;
            try {
                return new String(Api.call("?mod=system&fct=version", null, null), StandardCharsets.UTF_8).equals(EvdeVan.version);
            } finally {
                Api.base = old_base;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    static void waitFor(String base, boolean up) throws Exception {
        for (int i = 0; i < 120 && answers(base) != up; i++) {
            Thread.sleep(500);
        }
        assertEquals(base, up, answers(base));
    }

    @Test
    public void downloadUploadRestartExit() throws Exception {
        Api.start();
        String main_base = Api.base;
        HashMap<String, String> main_sessions = new HashMap<>(Api.sessions);
        File dir = Files.createTempDirectory("evdevan_app").toFile();
        String base = "http://localhost:8091/", moved_base = "http://localhost:8092/";
        TreeSet<String> names = new TreeSet<>();
        try {
            File install = rewrite(Api.download("", "licence_conformity.zip?download&mod=admin&fct=download_app"), null, names);
            assertTrue(names.toString(), names.containsAll(java.util.Arrays.asList("EvdeVan.jar", "start.sh", "restart.sh", "ini/audit_template.docx",
                    "scripts/create_tables.sql", "lib/nanohttpd-2.1.1.jar")));
            Utils.unzip(install, dir);
            Utils.writeTextFile(dir + "/ini/config.xml", "<config><http_server_port>8091</http_server_port></config>", false);
            new ProcessBuilder("bash", "start.sh").directory(dir).redirectErrorStream(true)
                    .redirectOutput(new File(dir, "out.log")).start();
            waitFor(base, true);

            Api.base = base;
            Api.sessions.clear();
            Api.addClient(CLIENT);
            assertEquals("ok", Api.get(CLIENT, "mod=admin&fct=add_update_user&id=0&user=carol&role=user&pass="));
            // its own zip back with a column added to create_tables.sql, then a restart
            byte[] zip = Api.download(CLIENT, "licence_conformity.zip?download&mod=admin&fct=download_app");
            assertEquals("ok", Api.upload(CLIENT, "mod=admin&fct=upload_app", rewrite(zip, "email character varying(100)", names)));
            try {
                Api.get(CLIENT, "mod=admin&fct=restart_app");
            } catch (Exception ex) {
                // the program exits during the answer
            }
            String column = Query.setSchemaClient("select count(*) from information_schema.columns where table_schema='"
                    + CLIENT + "' and table_name='inventory_user' and column_name='email'", CLIENT);
            for (int i = 0; i < 120 && Query.getResultInt(column, 0) == 0; i++) {
                Thread.sleep(500);
            }
            assertEquals(1, Query.getResultInt(column, 0));
            waitFor(base, true);
            assertTrue(Utils.readTextFile(dir + "/scripts/create_tables.sql").contains("email character varying(100)"));
            assertEquals("[carol]", Query.getColumnRows(0, Query.setSchemaClient("select name from public.inventory_user where id>2", CLIENT)).toString());

            // a new port from update_config is taken up by refresh_modules, without a restart
            Api.sessions.clear();
            assertEquals(moved_base, Api.config("http_server_port", 8092));
            waitFor(moved_base, true);
            Api.base = moved_base;
            // only a superadmin stops it
            assertEquals("ko", new String(Api.call("?mod=system&fct=exit", null, null), java.nio.charset.StandardCharsets.UTF_8));
            try {
                Api.get("", "mod=system&fct=exit");
            } catch (Exception ex) {
                // no answer: the program has stopped
            }
            waitFor(moved_base, false);
        } finally {
            for (String url : new String[]{base, moved_base}) {
                Api.base = url;
                Api.sessions.clear();
                try {
                    Api.get("", "mod=system&fct=exit");
                } catch (Exception ex) {
                    // already stopped
                }
            }
            Api.base = main_base;
            Api.sessions.clear();
            Api.sessions.putAll(main_sessions);
            Api.removeClient(CLIENT);
            Utils.deleteDir(dir, true);
        }
    }
}
