package evdevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.time.LocalTime;
import java.util.Arrays;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AuditTest {

    static final String CLIENT = "test_audit";

    @ClassRule
    public static ExternalResource client = Api.client(CLIENT);

    // srv1 (db1, db2) with Enterprise Edition on 4 processors; the licences bought are the given rows
    static File inventory(String... licences) throws Exception {
        String[][] rows = new String[licences.length][];
        for (int i = 0; i < licences.length; i++) {
            rows[i] = licences[i].split(",");
        }
        return Api.inventory("audit", Arrays.<String[]>asList(new String[]{"srv1", "Linux", "8"}),
                Arrays.<String[]>asList(new String[]{"srv1", "db1", "19", "EE"}, new String[]{"srv1", "db2", "19", "EE"}),
                Arrays.<String[]>asList(new String[]{"srv1", "Oracle Database Enterprise Edition", "Processor", "CSI1", "4"}),
                Arrays.asList(rows));
    }

    static JSONObject board(JSONObject audit, String name) throws Exception {
        JSONArray boards = audit.getJSONArray("boards");
        for (int i = 0; i < boards.length(); i++) {
            if (boards.getJSONObject(i).getString("name").equals(name)) {
                return boards.getJSONObject(i);
            }
        }
        return null;
    }

    static String audit(String query) throws Exception {
        return Api.get(CLIENT, "mod=audit&" + query);
    }

    @Test
    public void auditBoardsAlertsReport() throws Exception {
        assertEquals("no_inventory", audit("fct=local_audit"));
        Api.upload(CLIENT, "mod=inventory&fct=import_inventory", inventory("CSI1,Oracle Database Enterprise Edition,Processor,2", "CSI1,Partitioning,Processor,2"));
        assertEquals("no_reviewlite", audit("fct=local_audit"));
        assertEquals("ok", Api.post(CLIENT, "mod=reviewlite&fct=launch_reviewlite", "[{\"v\":\"srv1\"}]"));
        assertEquals("ok", audit("fct=local_audit"));
        String id1 = Query.getResultString(Query.setSchemaClient("select max(id) from public.audit_history", CLIENT), "");
        assertTrue(new File(EvdeVan.app_dir + "data/" + CLIENT + "/audit/" + id1 + "/audit.json").exists());
        assertEquals("no_change", audit("fct=local_audit"));
        assertFalse(audit("fct=get_last_audit_check").isEmpty());

        JSONObject audit = new JSONObject(audit("fct=get_audit_json&id=" + id1));
        JSONObject licences = board(audit, "licences");
        assertTrue(licences.getBoolean("alert"));
        JSONArray row = licences.getJSONArray("rows").getJSONArray(0);
        assertEquals("[{\"v\":\"\"},{\"v\":\"CSI1\"},{\"v\":\"Oracle Database Enterprise Edition\"},{\"v\":\"Processor\"},{\"v\":2}]",
                new JSONArray(Arrays.asList(row.get(0), row.get(1), row.get(2), row.get(3), row.get(4))).toString().replace("\"e\":\"more licences used than bought\",", ""));
        assertEquals("more licences used than bought", row.getJSONObject(5).getString("e"));
        assertEquals(4, board(audit, "options").getJSONArray("rows").length());

        JSONArray alerts = new JSONObject(audit("fct=get_list_alert&id=" + id1)).getJSONArray("data");
        assertEquals(3, alerts.length());
        assertEquals("options", alerts.getJSONArray(1).getJSONObject(1).getString("v"));
        assertEquals("Advanced Compression", alerts.getJSONArray(1).getJSONObject(3).getString("v"));
        // acknowledging is for admins
        String user = new JSONObject(Api.get("", "mod=system&fct=login&user=anonymous&pass=&client=" + CLIENT)).getJSONObject("result").getString("session_id");
        assertEquals("ko", new String(Api.call("?mod=audit&fct=ack_alerts&id=" + id1 + "&session_id=" + user, null, null)));
        assertEquals("ok", audit("fct=ack_alerts&id=" + id1));
        assertEquals("superadmin", new JSONObject(audit("fct=get_list_alert&id=" + id1)).getJSONArray("data").getJSONArray(0).getJSONObject(5).getString("v"));

        // a comment is kept into the next audit; compare marks rows added, modified and deleted
        assertEquals("ok", Api.post(CLIENT, "mod=audit&fct=set_audit_comment&audit_id=" + id1 + "&id=intro", "Reviewed by the client"));
        Api.upload(CLIENT, "mod=inventory&fct=import_inventory", inventory("CSI1,Oracle Database Enterprise Edition,Processor,8", "CSI2,Advanced Compression,Processor,4"));
        assertEquals("ok", audit("fct=local_audit"));
        String id2 = Query.getResultString(Query.setSchemaClient("select max(id) from public.audit_history", CLIENT), "");
        audit = new JSONObject(audit("fct=get_audit_json&id=" + id2 + "&compare_id=" + id1));
        assertTrue(audit.getJSONArray("doc").toString().contains("\"text\":\"Reviewed by the client\""));
        String rows = board(audit, "licences").getJSONArray("rows").toString();
        assertTrue(rows, rows.contains("[{\"v\":\"modify\"},{\"v\":\"CSI1\"}"));
        assertTrue(rows, rows.contains("\"o\":\"2\""));
        assertTrue(rows, rows.contains("[{\"v\":\"add\"},{\"v\":\"CSI2\"}"));
        assertTrue(rows, rows.contains("[{\"v\":\"delete\"},{\"v\":\"CSI1\"},{\"v\":\"Partitioning\"}"));
        assertEquals(2, new JSONObject(audit("fct=get_list_alert&id=" + id2)).getJSONArray("data").length());

        JSONArray list = new JSONObject(audit("fct=get_list_audit")).getJSONArray("data");
        assertEquals(2, list.length());
        byte[] docx = Api.download(CLIENT, "audit.docx?download&mod=audit&fct=get_docx&id=" + id2);
        try (XWPFDocument document = new XWPFDocument(new ByteArrayInputStream(docx))) {
            assertEquals(4, document.getTables().size());
            assertEquals("Advanced Compression", document.getTables().get(0).getRow(2).getCell(1).getText());
        }

        // the audit's zip back, re-importing its inventory and Review Lite results
        byte[] zip = Api.download(CLIENT, list.getJSONArray(0).getJSONObject(5).getString("v"));
        File file = File.createTempFile("audit", ".zip");
        Files.write(file.toPath(), zip);
        Api.upload(CLIENT, "mod=inventory&fct=import_inventory", inventory("CSI3,Diagnostics Pack,Processor,1"));
        Utils.deleteDir(new File(EvdeVan.app_dir + "data/" + CLIENT + "/reviewlite"), true);
        assertEquals("ok", Api.upload(CLIENT, "mod=audit&fct=upload_audit&use_data=1", file));
        String id3 = Query.getResultString(Query.setSchemaClient("select max(id) from public.audit_history", CLIENT), "");
        assertTrue(new File(EvdeVan.app_dir + "data/" + CLIENT + "/audit/" + id3 + "/audit.json").exists());
        assertEquals("[CSI1, CSI2]", Query.getColumnRows(0, Query.setSchemaClient("select csi from public.licence order by 1", CLIENT)).toString());
        assertTrue(new File(EvdeVan.app_dir + "data/" + CLIENT + "/reviewlite/srv1_db1/srv1_db1-options.csv").exists());

        // renew: nothing changed, then analyse.xml changed
        assertEquals("no_change", audit("fct=renew_audit&id=" + id2));
        String analyse = Utils.readTextFile(EvdeVan.app_dir + "scripts/analyse.xml");
        try {
            assertEquals("ok", Api.post(CLIENT, "mod=admin&fct=update_script&script=analyse.xml", analyse.replace("Licence metrics", "Metrics of the licences")));
            assertEquals("ok", audit("fct=renew_audit&id=" + id2));
            audit = new JSONObject(audit("fct=get_audit_json&id=" + id2));
            assertEquals("Metrics of the licences", board(audit, "metrics").getString("desc"));
        } finally {
            Utils.writeTextFile(EvdeVan.app_dir + "scripts/analyse.xml", analyse, false);
        }
    }

    @Test
    public void dailyAuditOnce() throws Exception {
        Api.upload(CLIENT, "mod=inventory&fct=import_inventory", inventory("CSI1,Oracle Database Enterprise Edition,Processor,2"));
        Api.post(CLIENT, "mod=reviewlite&fct=launch_reviewlite", "[{\"v\":\"srv1\"}]");
        Query.executUpdate(Query.setSchemaClient("update public.audit_history set lastcheck=now() - interval '1 day'", CLIENT));
        int count = Query.getResultInt(Query.setSchemaClient("select count(*) from public.audit_history", CLIENT), 0);
        LocalTime time = LocalTime.ofSecondOfDay(Math.max(0, LocalTime.now().toSecondOfDay() - 60));
        assertEquals("ok", Api.config("client", CLIENT));
        try {
            assertEquals("ok", Api.config("audit_time", String.format("%02d:%02d", time.getHour(), time.getMinute())));
            String sql = Query.setSchemaClient("select count(*) from public.audit_history", CLIENT);
            for (int i = 0; i < 40 && Query.getResultInt(sql, 0) == count; i++) {
                Thread.sleep(500);
            }
            assertEquals(count + 1, Query.getResultInt(sql, 0));
            Timestamp checked = Query.getTimestamp(Query.setSchemaClient("select max(lastcheck) from public.audit_history", CLIENT));
            Thread.sleep(6000);
            assertEquals(checked, Query.getTimestamp(Query.setSchemaClient("select max(lastcheck) from public.audit_history", CLIENT)));
        } finally {
            Api.config("audit_time", "");
            Api.config("client", "");
        }
    }
}
