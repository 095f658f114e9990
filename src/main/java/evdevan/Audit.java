/*
 * Runs and serves client audits, each kept as a numbered folder under the session data directory's
 * audit folder. A folder holds audit.json and the inputs it was built from: inventory.xlsx,
 * reviewlite.zip, the analysis shell script, import_reviewlite.sql and analyse.xml. refresh starts
 * local_audit only inside a ten-minute window after the configured audit time. local_audit and
 * renew_audit stage their work in the session temp directory, run the shell script and the psql
 * import, and build audit.json through Analyse, carrying comments over from the earlier audit.
 * Handlers that read a folder pass the id through isAuditDir first, and several of them clear the
 * shared temp directory before use.
 */
package evdevan;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

import static evdevan.EvdeVan.app_dir;
import static evdevan.EvdeVan.current_session;
import static evdevan.EvdeVan.hasRole;
import static evdevan.Utils.logger;

public class Audit implements Module {

    /**
     * Calls local_audit only when now lies between the audit time and ten minutes later, and the
     * newest lastcheck in audit_history is earlier than that audit time. With audit_time "02:30",
     * a call at 02:35 whose newest lastcheck is from the previous day runs the audit. A call at
     * 02:45 returns at once. Once a lastcheck at or after 02:30 is recorded, for example by the
     * no_change update in local_audit, later calls in the same window skip.
     */
    @Override
    public void refresh(HashMap<String, String> parms) {
        // Without a client there is no schema for setSchemaClient to target, so nothing is
        // checked.
        if (Config.instance.client == null || Config.instance.client.isEmpty()) {
            return;
        }
        LocalDateTime now = LocalDateTime.now();
        // An unset or non-numeric audit_time gives LocalDateTime.MIN. The window then ends ten
        // minutes after MIN, so now is after it and the method returns.
        LocalDateTime from = Config.instance.getAuditTime();
        LocalDateTime to = from.plusMinutes(10);
        if (now.isBefore(from) || now.isAfter(to)) {
            return;
        }
        Timestamp ts = Query.getTimestamp(Query.setSchemaClient("select max(lastcheck) from public.audit_history", Config.instance.client));
        // An empty audit_history yields a null max. MIN then counts as older than any window, so
        // the first audit runs.
        LocalDateTime time = ts == null ? LocalDateTime.MIN : ts.toLocalDateTime();
        if (time.isBefore(from)) {
            local_audit(parms);
        }
    }

    /**
     * Accepts id only if it resolves to a strict subfolder of the canonical audit folder. "12"
     * resolves to audit/12 and is accepted. "..", "12/.." and an absolute path outside the base
     * are rejected. The folder does not have to exist. A canonicalization IOException counts as a
     * rejection.
     */
    private static boolean isAuditDir(String id) {
        if (id == null || id.isEmpty()) {
            return false;
        }
        try {
            File base = new File(current_session.data_dir + "audit").getCanonicalFile();
            File dir = new File(base, id).getCanonicalFile();
            return !dir.equals(base) && dir.toPath().startsWith(base.toPath());
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Rebuilds temp_dir/audit.docx from the audit's audit.json on every call and returns its path.
     * Returns null when the id is rejected, the JSON can't be read, or createDocx reports failure.
     */
    static String get_docx(HashMap<String, String> parms) {

        String id = parms.get("id");
       
        if (id == null || !isAuditDir(id)) {
            return null;
        }

        JSONObject audit = Utils.readJSONFile(current_session.data_dir + "audit/" + id + "/audit.json");
        if (audit == null) {
            return null;
        }

        if (!Analyse.createDocx(current_session.temp_dir + "audit.docx", audit)) {
            return null;
        }
        return current_session.temp_dir + "audit.docx";
    }

    /**
     * Sets the comment of entry id inside the audit's "doc" array. The whole JSON is written to
     * temp_dir and then copied over the stored audit.json. Any exception, including a "doc" that
     * is not an array, is logged and gives "ko".
     */
    static String set_audit_comment(HashMap<String, String> parms) {
        String audit_id = parms.get("audit_id");
        String id = parms.get("id");
        String text = parms.get("data");
        if (text == null || id == null || audit_id == null || !isAuditDir(audit_id)) {
            return "ko";
        }
        JSONObject audit = Utils.readJSONFile(current_session.data_dir + "audit/" + audit_id + "/audit.json");
        if (audit == null || !audit.has("doc")) {
            return "ko";
        }
        try {
            Analyse.setComment(audit.getJSONArray("doc"), id, text);
            PrintWriter writer = new PrintWriter(current_session.temp_dir + "audit.json", "UTF-8");
            writer.write(audit.toString());
            writer.close();
            Utils.copyFile(current_session.temp_dir + "audit.json", current_session.data_dir + "audit/" + audit_id + "/audit.json");
            return "ok";
        } catch (Exception ex) {
            Utils.logger.log(Level.SEVERE, ex.getMessage());
            return "ko";
        }
    }

    static String get_last_audit_check(HashMap<String, String> parms) {
        // Yields an empty string when audit_history has no rows.
        return Query.getResultString(Query.setSchemaClient("select max(lastcheck) from public.audit_history"), "");
    }

    /**
     * Admin only. Stamps every still-unacknowledged alert of the audit with the current user and
     * time. A rejected id becomes SQL null, and "audit_id=null" matches no row.
     */
    static String ack_alerts(HashMap<String, String> parms) {
        if (!hasRole("admin")) {
            return "ko";
        }
        String id = parms.get("id");
        // only numeric ids go into the query
        if (id == null || !id.matches("\\d+")) {
            id = "null";
        }
        Instant instant = Instant.now();
        // Millisecond precision is dropped: an instant at 12.345 s gives 12000 ms.
        Timestamp ts = new Timestamp(instant.getEpochSecond() * 1000);

        Query.executUpdate(Query.setSchemaClient("update public.audit_alert set ackuser=" + current_session.user_id + ",acktime='" + ts.toString() + "' where audit_id=" + id + " and ackuser is null"));
        return "ok";
    }

    /**
     * A rejected id becomes null, so the query returns no rows. Alerts come back with the name of
     * the user who acknowledged them, or null.
     */
    static String get_list_alert(HashMap<String, String> parms) {
        String id = parms.get("id");
        // only numeric ids go into the query
        if (id == null || !id.matches("\\d+")) {
            id = "null";
        }

        return Query.getJSONTable(Query.setSchemaClient("select aa.id,board,target,aa.current_value,aa.expected_value,iu.name,aa.acktime,aa.comment "
                + "from public.audit_alert aa "
                + "left join public.inventory_user iu on iu.id=aa.ackuser "
                + "where audit_id=" + id
                + " order by id"));
    }

    static String get_list_audit(HashMap<String, String> parms) {

        // The two '' columns are placeholders that the loop overwrites with file times.
        List<List<Object>> rows = Query.getRows(Query.setSchemaClient("select ah.id,'','',name,ah.comment\n"
                + "from public.audit_history ah\n"
                + "left join public.inventory_user iu on iu.id=ah.user_id order by ah.id desc"));
        List<List<Object>> valid_rows = new ArrayList<>();

        for (List<Object> cols : rows) {
            String id = String.valueOf(cols.get(0));
            String audit_dir = current_session.data_dir + "audit/" + id + "/";
            // Audit rows whose folder is empty are left out of the result.
            if (Utils.isEmptyDir(audit_dir)) {
                continue;
            }

            long inventory_last_modified = Utils.getLastModified(audit_dir + "inventory.xlsx");
            long reviewlite_last_modified = Utils.getLastModified(audit_dir + "reviewlite.zip");
            long audit_last_modified = Utils.getLastModified(audit_dir + "audit.json");

            // Column 1 gets the modification time of audit.json. Column 2 gets the later of the
            // inventory and reviewlite times.
            Timestamp ts = new Timestamp(audit_last_modified);
            cols.set(1, ts.toString());
            ts = new Timestamp(Math.max(inventory_last_modified, reviewlite_last_modified));
            cols.set(2, ts.toString());

            // Timestamp.toString gives the shape "yyyy-mm-dd hh:mm:ss.f". Stripping '-', ':' and
            // spaces leaves "yyyymmddhhmmss.f", and the first 14 characters keep the date and time
            // to the second.
            String timestamp = ts.toString().replace("-", "").replace(":", "").replace(" ", "").substring(0, 14);
            String download_file = "audit_" + current_session.client + "_" + timestamp + ".zip";
            // Appends a download link that routes back to download for this id within the current
            // session.
            cols.add(download_file + "?download&mod=audit&fct=download&session_id=" + current_session.id + "&id=" + id);
            valid_rows.add(cols);
        }

        return Query.getJSONTable(valid_rows);
    }

    /**
     * Returns {"error":"no_data"} when the id is rejected or its audit.json can't be read. Returns
     * the audit unchanged when compare_id is empty or equals id. Otherwise it returns the audit
     * after Analyse.compare has marked it against the second audit.
     */
    public static String get_audit_json(HashMap<String, String> parms) {
        JSONObject res = new JSONObject();
        try {
            // org.json declares a checked JSONException on put, so it has to be caught here.
            res.put("error", "no_data");
        } catch (JSONException ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        String compare_id = parms.getOrDefault("compare_id", "");
        String id = parms.getOrDefault("id", "");
        if (id.isEmpty() || !isAuditDir(id)) {
            return res.toString();
        }
        JSONObject audit1 = Utils.readJSONFile(current_session.data_dir + "audit/" + id + "/audit.json");
        if (audit1 == null) {
            return res.toString();
        }

        if (compare_id.isEmpty() || compare_id.equals(id)) {
            return audit1.toString();
        }

        if (!isAuditDir(compare_id)) {
            return res.toString();
        }

        JSONObject audit2 = Utils.readJSONFile(current_session.data_dir + "audit/" + compare_id + "/audit.json");

        Analyse.compare(audit1, audit2);
        return audit1.toString();
    }

    /**
     * Runs check.sql from the application scripts folder and returns what execPsqlScript yields.
     */
    public static String check(HashMap<String, String> parms) {
        return Utils.execPsqlScript(app_dir + "scripts/", "check.sql");
    }

    /**
     * Superuser only. Rebuilds an existing audit in its own folder from the stored inventory and
     * reviewlite. Returns "no_data", "no_reviewlite", "no_inventory" or "no_change" on those
     * paths, "ok" on success, the error text from Analyse, or "error" when an exception is logged.
     */
    static String renew_audit(HashMap<String, String> parms) {
        if (!hasRole("superuser")) {
            return "ko";
        }
        String res = "error";
        try {
            String id = parms.get("id");
            if (id == null || id.isEmpty() || !isAuditDir(id)) {
                return "no_data";
            }

            String audit_dir = current_session.data_dir + "audit/" + id + "/";
            File file = new File(audit_dir + "reviewlite.zip");
            if (!file.exists()) {
                return "no_reviewlite";
            }

            file = new File(audit_dir + "inventory.xlsx");
            if (!file.exists()) {
                return "no_inventory";
            }

            // Set whenever one of the three compareAndCopyBinaryFile calls returns true.
            boolean launch_audit = false;

            Utils.clearDir(current_session.temp_dir);
            // Only this branch unzips reviewlite and reruns the shell script in the audit folder.
            // Otherwise the .txt outputs already in that folder are reused at the copy below.
            if (Utils.compareAndCopyBinaryFile(app_dir + "scripts/analyse_audit4.sh", audit_dir + "analyse_audit4.sh")) {
                launch_audit = true;
                Utils.unzip(new File(audit_dir + "reviewlite.zip"), new File(audit_dir));
                Shell.exec("bash ./analyse_audit4.sh", audit_dir);
            }

            Utils.copyScriptPsqlToTempForClient("import_reviewlite.sql");
            if (Utils.compareAndCopyBinaryFile(current_session.temp_dir + "import_reviewlite.sql", audit_dir + "import_reviewlite.sql")) {
                launch_audit = true;
            }

            if (Utils.compareAndCopyBinaryFile(app_dir + "scripts/analyse.xml", audit_dir + "analyse.xml")) {
                launch_audit = true;
            }

            File audit_file = new File(audit_dir + "audit.json");
            // A missing audit.json forces a rebuild even when no script changed.
            if (!launch_audit && audit_file.exists()) {
                return "no_change";
            }

            Inventory.importInventory(new File(audit_dir + "inventory.xlsx"));
            // The text outputs are copied into temp_dir, next to the import script, before it
            // runs.
            Utils.copyFile(audit_dir + "*.txt", current_session.temp_dir);
            Utils.execPsqlScript("import_reviewlite.sql");
            Utils.deleteOnlyDirIn(audit_dir);

            JSONObject audit = Analyse.getJSONResult(id);
            // The previous audit.json is read before it is overwritten, so its comments can be
            // copied onto the new result.
            JSONObject prev_audit = Utils.readJSONFile(audit_dir + "audit.json");
            Analyse.setComments(prev_audit, audit);

            // On an error result the old audit.json stays in place.
            if (!audit.has("error")) {
                PrintWriter writer = new PrintWriter(audit_dir + "audit.json", "UTF-8");
                writer.write(audit.toString());
                writer.close();
                res = "ok";
            } else {
                res = audit.getString("error");
            }

 
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }

        return res;
    }

    /**
     * Superuser only. Builds a new audit when its inputs differ from the latest stored audit;
     * otherwise it only refreshes lastcheck. launch_audit means re-import and create a new audit.
     * launch_analyse also means rerun the shell script on the reviewlite.
     */
    static String local_audit(HashMap<String, String> parms) {
        if (!hasRole("superuser")) {
            return "ko";
        }

        // relance l'audit si les scripts, l'inventaire ou le reviewlite ont changé depuis le dernier audit
        boolean launch_audit = false;
        boolean launch_analyse = false;
        // At least one inventory must exist before any audit is built.
        String last_inventory_id = Query.getResultString(Query.setSchemaClient("select  max(id) from public.inventory_history"), "");
        if (last_inventory_id.isEmpty()) {
            return "no_inventory";
        }

        Utils.clearDir(current_session.temp_dir);

        // Later steps read the current inventory from temp_dir/inventory.xlsx.
        Inventory.get_xlsx_inventory(parms);
        String last_audit_id = Query.getResultString(Query.setSchemaClient("select  max(id) from public.audit_history"), "");
        String last_audit_dir = "";
        // With no earlier audit, everything runs. last_audit_dir stays empty, which also skips the
        // comment carry-over further down.
        if (last_audit_id.isEmpty()) {
            launch_audit = true;
            launch_analyse = true;
        } else {
            last_audit_dir = current_session.data_dir + "audit/" + last_audit_id + "/";
        }

        // Each check runs only while nothing has triggered yet, so the first difference found
        // decides whether launch_analyse is set. Changes to the shell script or the reviewlite set
        // it; changes to the import script or the inventory do not.
        if (!launch_audit && !Utils.isEqualsBinaryFile(last_audit_dir + "analyse_audit4.sh", app_dir + "scripts/analyse_audit4.sh")) {
            launch_audit = true;
            launch_analyse = true;
        }

        Utils.copyScriptPsqlToTempForClient("import_reviewlite.sql");
        if (!launch_audit && !Utils.isEqualsBinaryFile(last_audit_dir + "import_reviewlite.sql", current_session.temp_dir + "import_reviewlite.sql")) {
            launch_audit = true;
        }

        if (!launch_audit && !Inventory.compareInventory(new File(current_session.temp_dir + "inventory.xlsx"), new File(last_audit_dir + "inventory.xlsx"))) {
            launch_audit = true;
        }

        // The reviewlite is required even when no comparison has triggered.
        File reviewlite = new File(current_session.data_dir + "reviewlite/reviewlite.zip");
        if (!reviewlite.exists()) {
            return "no_reviewlite";
        }

        if (!launch_audit && !Utils.isEqualsBinaryFile(last_audit_dir + "reviewlite.zip", current_session.data_dir + "reviewlite/reviewlite.zip")) {
            launch_audit = true;
            launch_analyse = true;
        }
        if (!launch_audit) {
            // Recording lastcheck makes refresh skip further runs in the current window.
            Query.executUpdate(Query.setSchemaClient("update public.audit_history set lastcheck=now() where id=" + last_audit_id));
            return "no_change";
        }

        // Both scripts go into temp_dir so they are saved with the new audit and compared on the
        // next run.
        Utils.copyFile(app_dir + "scripts/analyse.xml", current_session.temp_dir + "analyse.xml");
        Utils.copyFile(app_dir + "scripts/analyse_audit4.sh", current_session.temp_dir + "analyse_audit4.sh");

        if (!Inventory.importInventory(new File(current_session.temp_dir + "inventory.xlsx"))) {
            return "ko";
        }

        Utils.copyFile(reviewlite.getPath(), current_session.temp_dir + "reviewlite.zip");
        if (launch_analyse) {
            Utils.unzip(new File(current_session.temp_dir + "reviewlite.zip"), new File(current_session.temp_dir));
            StringBuilder err = new StringBuilder();
            // stdout is returned and stderr is collected in err, and both go to the script log.
            String res = Shell.exec("bash ./analyse_audit4.sh", current_session.temp_dir, err);
            Utils.writeScriptLog("analyse_audit4.sh", res, err.toString());
        } else {
            // copie les fichiers .txt du dernier audit
            Utils.copyFile(last_audit_dir + "*.txt", current_session.temp_dir);
        }

        // The import reads the .txt files that are now in temp_dir, either fresh from the script
        // or copied from the last audit.
        Utils.execPsqlScript("import_reviewlite.sql");

        try {
            // The new audit's id is taken as max(id) right after the insert.
            Query.executUpdate(Query.setSchemaClient("insert into public.audit_history (user_id) values (" + current_session.user_id + ")"));
            String id = Query.getResultString(Query.setSchemaClient("select max(id) from public.audit_history"), "0");

            JSONObject audit = Analyse.getJSONResult(id);

            if (!last_audit_dir.isEmpty()) {
                JSONObject prev_audit = Utils.readJSONFile(last_audit_dir + "audit.json");
                Analyse.setComments(prev_audit, audit);
            }

            PrintWriter writer = new PrintWriter(current_session.temp_dir + "audit.json", "UTF-8");
            writer.write(audit.toString());
            writer.close();

            File dst = new File(current_session.data_dir + "audit/" + id + "/");
            dst.mkdirs();
            // Subfolders are removed from temp_dir, and the rest is copied into audit/<id>/, which
            // becomes the baseline for the next comparison.
            Utils.deleteOnlyDirIn(current_session.temp_dir);
            Utils.copyFolder(new File(current_session.temp_dir), dst);

        } catch (IOException ex) {
            logger.log(Level.SEVERE, null, ex);
            return "ko";
        }

        return "ok";
    }

    /**
     * Clears temp_dir and zips the audit folder into temp_dir/audit.zip. Returns that path, or
     * null when the id is rejected.
     */
    static String download(HashMap<String, String> parms) {
        String id = parms.get("id");
        if (!isAuditDir(id)) {
            return null;
        }
        File dir = new File(current_session.data_dir + "/audit/" + id + "/");
        Utils.clearDir(current_session.temp_dir);
        Utils.zip(dir, new File(current_session.temp_dir + "audit.zip"));

        return current_session.temp_dir + "audit.zip";
    }

    /**
     * Superuser only. Creates a new audit_history row and unpacks the uploaded zip into its
     * folder. When use_data is "1", the unpacked inventory.xlsx and reviewlite.zip are imported by
     * pointing uploaded_file at each one in turn.
     */
    static String upload_audit(HashMap<String, String> parms) {
        if (!hasRole("superuser")) {
            return "ko";
        }

        String file = parms.get("uploaded_file");
        String use_data = parms.get("use_data");

        Query.executUpdate(Query.setSchemaClient("insert into public.audit_history (user_id) values (" + current_session.user_id + ")"));
        String id = Query.getResultString(Query.setSchemaClient("select max(id) from public.audit_history"), "0");
        File dst = new File(current_session.data_dir + "audit/" + id + "/");
        dst.mkdirs();
        Utils.unzip(new File(file), dst);
        if (use_data.equals("1")) {
            parms.put("uploaded_file", dst.getPath() + "/inventory.xlsx");
            Inventory.import_inventory(parms);
            parms.put("uploaded_file", dst.getPath() + "/reviewlite.zip");
            ReviewLite.upload_reviewlite(parms);
        }

        return "ok";
    }

}
