/*
 * Loads an XML definition of analysis boards and a JSON document outline, runs each board's SQL to
 * build JSON audit results with alert markers, compares two results, carries edited comments
 * across, and renders everything into a Word file. load() unmarshals scripts/analyse.xml into the
 * static instance, parses its doc text into json_doc and indexes the comment objects inside it.
 * getJSONResult(audit_id) reloads, resets this audit's rows in public.audit_alert, runs the before
 * statements and then each Board.getJSONResult. compare, setComments, setComment and createDocx
 * all read the shared static instance, so a load must have happened before them; compare and
 * createDocx call load() themselves.
 */
package evdevan;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSimpleField;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STShd;

/**
 * JAXB binds the XML root element "root" to this class; the public fields are filled from the
 * file, while the transient json_doc and json_comments are built afterwards by load().
 */
@XmlRootElement(name = "root")
public class Analyse {

    /**
     * Statements run once per audit before any board is evaluated; only sql is executed by the
     * code shown here.
     */
    public static class Before {

        public String sql;
        public String psql;

    }

    /**
     * One table of the analysis: static when sql is null (header and row given in the XML),
     * otherwise filled from a query; check is an optional SQL statement run after the query with
     * $audit_id and $board substituted.
     */
    public static class Board {

        public static class Row {

            /**
             * Cell texts of one static row, in header order.
             */
            public List<String> cell = new ArrayList<>();
        }

        /**
         * The name comes from an XML attribute; lookups match it trimmed and lowercased, but the
         * alert query and decodeNode use it exactly as written.
         */
        @XmlAttribute
        public String name;
        public String desc;

        /**
         * Header names, matched case-insensitively, whose cell values are joined by mapHeader into
         * the identity of a row for alerts and comparison.
         */
        public List<String> key = new ArrayList<>();
        public String sql;
        public String check;
        public List<String> header;
        public List<Row> row;

        /**
         * Builds {"type","name","desc","headers","rows"} and, for SQL boards, marks alert cells;
         * errors never propagate but are stored under "error". SQL cells are objects {"v": value},
         * with an empty column 0 reserved for a row status, so for a query returning host and port
         * the headers become ["", "host", "port"] and a row becomes
         * [{"v":""},{"v":"srv1"},{"v":80}].
         */
        public JSONObject getJSONResult(String audit_id) {
            StringBuilder err = new StringBuilder();
            JSONObject result = new JSONObject();
            JSONArray headers = new JSONArray();
            JSONArray rows = new JSONArray();
            // Static path: cells stay plain strings with no status column. A null header or row
            // list throws inside the loop and ends up as the "error" entry.
            if (sql == null) {
                try {
                    result.put("type", "static");
                    result.put("name", name);
                    result.put("desc", desc);
                    result.put("headers", headers);
                    result.put("rows", rows);
                    for (String s : header) {
                        headers.put(s);
                    }
                    for (Row r : row) {
                        JSONArray values = new JSONArray();
                        for (String c : r.cell) {
                            values.put(c);
                        }
                        rows.put(values);
                    }
                } catch (Exception ex) {
                    Utils.logger.log(Level.SEVERE, ex.getMessage());
                    try {
                        result.put("error", ex.toString());
                    } catch (JSONException ex1) {
                        Utils.logger.log(Level.SEVERE, null, ex1);
                    }
                }
                return result;
            }

            // err collects the query's error text; the second argument is true only when "$s$"
            // occurs after the first character of sql.
            Query query = new Query(Query.setSchemaClient(sql), sql.indexOf("$s$") > 0, err);
            try {
                result.put("type", "sql");
                result.put("name", name);
                result.put("desc", desc);
                // On a query error the result has no headers or rows and alert processing is
                // skipped.
                if (err.length() > 0) {
                    result.put("error", err.toString());
                    query.close();
                    return result;
                }

                result.put("headers", headers);
                result.put("rows", rows);
                // The empty first header keeps SQL column i at JSON index i; index 0 is the status
                // slot that alerts and compare write into.
                headers.put("");
                for (int i = 1; i <= query.meta.getColumnCount(); i++) {
                    headers.put(query.meta.getColumnName(i));
                }
                while (query.rs.next()) {
                    JSONArray values = new JSONArray();
                    JSONObject value = new JSONObject();
                    // Placeholder status cell for this row.
                    value.put("v", "");
                    values.put(value);
                    for (int i = 1; i <= query.meta.getColumnCount(); i++) {
                        value = new JSONObject();
                        Object v = query.rs.getObject(i);
                        // SQL NULL becomes an empty string so every cell has a "v" value.
                        value.put("v", v == null ? "" : v);
                        values.put(value);
                    }
                    rows.put(values);
                }
            } catch (Exception ex) {
                Utils.logger.log(Level.SEVERE, ex.getMessage());
                try {
                    result.put("error", ex.toString());
                } catch (JSONException ex1) {
                    Utils.logger.log(Level.SEVERE, null, ex1);
                }
            }
            // Closed after the loop whether or not reading the rows threw.
            query.close();

            // Without a check statement the board produces no alerts.
            if (check == null || check.isEmpty()) {
                return result;
            }

            try {
                // Normalises the id so only a parsed long is placed into SQL text; a non-numeric
                // id ends processing with an "error" entry but keeps the rows already read.
                audit_id = auditId(audit_id);
            } catch (NumberFormatException ex) {
                Utils.logger.log(Level.SEVERE, ex.getMessage());
                try {
                    result.put("error", ex.toString());
                } catch (JSONException ex1) {
                    Utils.logger.log(Level.SEVERE, null, ex1);
                }
                return result;
            }

            // Replaces the placeholders in the check field itself, so the stored statement now
            // holds this audit id and board name.
            check = check.replace("$audit_id", audit_id).replace("$board", name);
            // The check is run only for its side effects; its outcome is seen through the
            // audit_alert rows read next.
            Query.executUpdate(Query.setSchemaClient(check));

            // get all alerts of this board for this audit
            JSONArray alerts = Query.getJSONArray(Query.setSchemaClient("select * from public.audit_alert where board='" + name + "' and audit_id=" + audit_id));
            // No alerts leaves the result exactly as the query built it.
            if (alerts.length() == 0) {
                return result;
            }

            Map<String, Integer> header_index = new HashMap<>();
            Map<String, JSONArray> map_row = new HashMap<>();

            // Indexes the result's own headers (trimmed, lowercased) and rows by key value, so
            // alerts can be matched to cells.
            mapHeader(result, key, map_row, header_index);

            try {
                for (int i = 0; i < alerts.length(); i++) {
                    JSONObject alert = alerts.getJSONObject(i);
                    // The stored keys must equal mapHeader's format exactly: with key [host, port]
                    // and a row srv1/80 the row key is "_srv1_80_"; alerts whose keys or target
                    // match nothing are ignored.
                    String key = alert.getString("keys");
                    if (map_row.containsKey(key)) {
                        JSONArray row = map_row.get(key);
                        if (alert.has("target")) {
                            // The target column is compared trimmed and lowercased, the same way
                            // mapHeader indexes the headers.
                            String target = alert.getString("target").toLowerCase().trim();
                            if (header_index.containsKey(target)) {
                                int col_index = header_index.get(target);
                                JSONObject o = row.getJSONObject(col_index);
                                String comment = "";
                                if (alert.has("comment")) {
                                    comment = alert.getString("comment");
                                }
                                // "e" holds the alert comment (empty if none) and "id" the alert
                                // row id; copying "e" to column 0 flags the whole row, and "alert"
                                // flags the whole board.
                                o.put("e", comment);
                                o.put("id", alert.getString("id"));
                                row.getJSONObject(0).put("e", comment);
                                result.put("alert", true);
                            }
                        }
                    }
                }
            } catch (JSONException ex) {
                Utils.logger.log(Level.SEVERE, ex.getMessage());
                try {
                    result.put("error", ex.toString());
                } catch (JSONException ex1) {
                    Utils.logger.log(Level.SEVERE, null, ex1);
                }
            }

            return result;
        }
    }

    /**
     * Current configuration; replaced on every load, and set to an empty Analyse when loading
     * fails.
     */
    public static Analyse instance;
    /**
     * Modification time of analyse.xml at the last load.
     */
    static long last_modified = 0;

    /**
     * Returns the canonical decimal form of the trimmed id, e.g. " 042" gives "42"; non-numeric or
     * out-of-range text throws NumberFormatException, and null is returned unchanged.
     */
    private static String auditId(String audit_id) {
        return audit_id == null ? null : Long.toString(Long.parseLong(audit_id.trim()));
    }
    static String doc_header_color="7c489e";

    /**
     * Finds a configured board by trimmed, case-insensitive name; null or empty input returns
     * null, as does no match.
     */
    static Board getAnalyseBoard(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        name = name.trim().toLowerCase();
        for (Board as : instance.board) {
            if (as.name.trim().toLowerCase().equals(name)) {
                return as;
            }
        }
        return null;
    }

    /**
     * Annotates r1 in place against an earlier result r2, matching SQL boards by exact name and
     * rows by the configured key columns; static boards are ignored. A board missing from r2 gets
     * status "add", one no longer configured gets "obsolete". Row status goes into column 0: "add"
     * for rows missing in r2, "modify" when any cell differs (the cell also gets "o" with the old
     * value and "oe" with the old alert comment), and rows found only in r2 are appended with
     * "delete".
     */
    public static void compare(JSONObject r1, JSONObject r2) {
        if (r1 == null || r2 == null) {
            return;
        }
        try {

            // Reloads so key lists and board names reflect the current configuration.
            load();
            JSONArray boards = r1.getJSONArray("boards");
            Map<String, JSONObject> map_board1 = new HashMap<>();
            for (int i = 0; i < boards.length(); i++) {
                JSONObject board = boards.getJSONObject(i);
                if (board.getString("type").equals("static")) {
                    continue;
                }
                map_board1.put(board.getString("name"), board);
            }

            boards = r2.getJSONArray("boards");
            Map<String, JSONObject> map_board2 = new HashMap<>();
            for (int i = 0; i < boards.length(); i++) {
                JSONObject board = boards.getJSONObject(i);
                if (board.getString("type").equals("static")) {
                    continue;
                }
                map_board2.put(board.getString("name"), board);
            }

            // Board-level pass: anything absent from r2 is new and needs no row comparison.
            for (JSONObject s : map_board1.values()) {
                if (!map_board2.containsKey(s.getString("name"))) {
                    s.put("status", "add");
                }
            }

            for (JSONObject s1 : map_board1.values()) {
                if (s1.has("status") && s1.getString("status").equals("add")) {
                    continue;
                }
                String board_name = s1.getString("name").trim().toLowerCase();
                Board as = null;
                for (Board b : instance.board) {
                    if (b.name.trim().toLowerCase().equals(board_name)) {
                        as = b;
                        break;
                    }
                }
                // Board still in both results but removed from the XML, so no keys exist to match
                // its rows.
                if (as == null) {
                    s1.put("status", "obsolete");
                    continue;
                }

                Map<String, JSONArray> map_row1 = new HashMap<>();
                Map<String, Integer> header_index1 = new HashMap<>();
                mapHeader(s1, as.key, map_row1, header_index1);

                Map<String, JSONArray> map_row2 = new HashMap<>();
                Map<String, Integer> header_index2 = new HashMap<>();
                JSONObject s2 = map_board2.get(s1.getString("name"));
                mapHeader(s2, as.key, map_row2, header_index2);

                Utils.logger.log(Level.SEVERE, s1.getString("name"));
                for (Map.Entry<String, JSONArray> e : map_row1.entrySet()) {
                    String key = e.getKey();
                    JSONArray values1 = e.getValue();
                    JSONArray values2 = map_row2.get(key);
                    if (values2 == null) {
                        // add line
                        JSONObject value = new JSONObject();
                        value.put("v", "add");
                        // Overwrites the empty status placeholder at index 0.
                        values1.put(0, value);
                        continue;
                    }
                    // Columns are paired by lowercased header name, so a column that moved between
                    // results is still compared; columns missing in r2 are skipped.
                    for (Map.Entry<String, Integer> ee : header_index1.entrySet()) {
                        JSONObject v1 = (JSONObject) values1.get(ee.getValue());
                        Integer index2 = header_index2.get(ee.getKey());
                        if (index2 != null) {
                            JSONObject v2 = (JSONObject) values2.get(index2);
                            String old = v2.getString("v");
                            if (!old.equals(v1.getString("v"))) {
                                v1.put("o", old);
                                if (v2.has("e")) {
                                    v1.put("oe", v2.getString("e"));
                                }
                                JSONObject value = new JSONObject();
                                value.put("v", "modify");
                                // Several differing cells just rewrite the same "modify" status.
                                values1.put(0, value);
                            }
                        }
                    }
                }

                // rows only present in the second result are appended as deleted
                JSONArray rows = s1.getJSONArray("rows");
                // The appended array is the one held inside r2, so r2's row also receives the
                // "delete" marker.
                for (Map.Entry<String, JSONArray> e : map_row2.entrySet()) {
                    String key = e.getKey();
                    JSONArray values1 = map_row1.get(key);
                    if (values1 == null) {
                        JSONArray values2 = e.getValue();
                        JSONObject value = new JSONObject();
                        value.put("v", "delete");
                        values2.put(0, value);
                        rows.put(values2);
                    }
                }
            }

        } catch (JSONException ex) {
            Utils.logger.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Fills header_index1 with trimmed lowercased header name to position and map_row1 with row
     * key to row array. The key starts with "_" and adds each key column's "v" plus "_"; key names
     * absent from the headers are skipped, so with no matching keys every row maps to "_" and the
     * last one wins, as with any duplicate key. Cells must be objects with "v"; an exception is
     * logged and the maps keep what was built so far.
     */
    static void mapHeader(JSONObject s, List<String> keys, Map<String, JSONArray> map_row1, Map<String, Integer> header_index1) {
        try {
            JSONArray headers = s.getJSONArray("headers");
            for (int i = 0; i < headers.length(); i++) {
                header_index1.put(headers.getString(i).trim().toLowerCase(), i);
            }
            JSONArray rows = s.getJSONArray("rows");
            for (int i = 0; i < rows.length(); i++) {
                JSONArray values = rows.getJSONArray(i);
                String key = "_";
                for (String k : keys) {
                    String lk = k.toLowerCase();
                    if (header_index1.containsKey(lk)) {
                        key += values.getJSONObject(header_index1.get(lk)).getString("v") + "_";
                    }
                }
                map_row1.put(key, values);
            }
        } catch (Exception e) {
            Utils.logger.log(Level.SEVERE, null, e);
        }
    }

    /**
     * Parsed form of doc, built by load and not read from the XML.
     */
    @XmlTransient
    JSONArray json_doc;
    /**
     * JSON array text of the document outline: objects carrying title, comment or board, where a
     * nested array goes one heading level deeper.
     */
    public String doc = "";
    public List<Before> before = new ArrayList<>();
    public List<Board> board = new ArrayList<>();
    /**
     * Comment id to default text from the XML, copied into json_doc by load.
     */
    public Map<String, String> xml_comments = new HashMap<>();
    /**
     * Comment id to the comment object inside json_doc; these are the same objects, so changing
     * one changes json_doc.
     */
    @XmlTransient
    HashMap<String, JSONObject> json_comments = new HashMap<>();

    /**
     * When the file is missing, lastModified is 0, so the first branch installs an empty instance
     * and returns false; an existing file is parsed on every call. Any parse or JSON error also
     * leaves an empty instance and returns false.
     */
    public static boolean load() {

        try {
            File file = new File(EvdeVan.app_dir + "scripts/analyse.xml");
            if (!file.exists() && file.lastModified() <= last_modified) {
                instance = new Analyse();
                return false;
            }
            last_modified = file.lastModified();

            JAXBContext jaxbContext = JAXBContext.newInstance(Analyse.class);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            Analyse analyse = (Analyse) jaxbUnmarshaller.unmarshal(file);
            instance = analyse;
            // A doc value that is not a JSON array throws here and falls into the failure path.
            instance.json_doc = new JSONArray(instance.doc);
            instance.json_comments.clear();
            // XML default texts override the texts written inside doc for matching comment ids.
            getComments(instance.json_doc, instance.json_comments);
            for (String key : instance.json_comments.keySet()) {
                if (instance.xml_comments.containsKey(key)) {
                    JSONObject json_comment = instance.json_comments.get(key);
                    json_comment.put("text", instance.xml_comments.get(key));
                }
            }

            return true;
        } catch (Exception ex) {
            Utils.logger.log(Level.SEVERE, ex.getMessage());
            instance = new Analyse();
        }
        return false;
    }

    /**
     * Order matters: alerts of older audits are acknowledged and this audit's alerts deleted
     * before the boards run, because each board's check statement recreates alerts for this audit.
     * Returns {"doc": json_doc, "boards": [...]}, or only "error" when loading fails or the id is
     * not a number.
     */
    public static JSONObject getJSONResult(String audit_id) {
        JSONObject result = new JSONObject();

        if (!load()) {
            try {
                result.put("error", "Can't load analyse.xml file");
            } catch (JSONException ex) {
                Utils.logger.log(Level.SEVERE, null, ex);
            }
            return result;
        }

        try {
            audit_id = auditId(audit_id);
        } catch (NumberFormatException ex) {
            try {
                result.put("error", "Invalid audit id");
            } catch (JSONException ex1) {
                Utils.logger.log(Level.SEVERE, null, ex1);
            }
            return result;
        }

        JSONArray boards = new JSONArray();
        // mask as viewed for all other past audit_id
        Query.executUpdate(Query.setSchemaClient("update public.audit_alert set ackuser=1 where audit_id<" + audit_id + " and ackuser is null"));

        // remove alerts of this audit_id
        Query.executUpdate(Query.setSchemaClient("delete from public.audit_alert where audit_id=" + audit_id));

        // Run in XML order; entries without sql are skipped.
        for (Before b : instance.before) {
            if (b.sql != null) {
                Query.executUpdate(Query.setSchemaClient(b.sql));
            }
        }

        try {
            // write document (as JSON)
            result.put("doc", instance.json_doc);

            // write all boards in JSON
            result.put("boards", boards);
            // Board results keep the XML order.
            for (Board s : instance.board) {
                boards.put(s.getJSONResult(audit_id));
            }

        } catch (Exception ex) {
            Utils.logger.log(Level.SEVERE, null, ex);
        }

        //log Errors
        String err = "";
        // Collects "name\nERROR:\n..." blocks from boards whose result carries an error.
        for (int i = 0; i < boards.length(); i++) {
            try {
                JSONObject board = boards.getJSONObject(i);
                if (board.has("error")) {
                    err += board.getString("name") + "\nERROR:\n" + board.getString("error") + "\n";
                }
            } catch (JSONException ex) {
                Utils.logger.log(Level.SEVERE, null, ex);
            }
        }
        // Written on every run, with an empty error text when no board failed.
        Utils.writeScriptLog("analyse.xml", "", err);

        return result;
    }

    /**
     * Copies comment texts edited in audit_src into audit_dst: only comments flagged "update",
     * present in both by id, and whose text differs from the configured default. For example, a
     * source comment id c1 with text "ok", flagged update, while the default is "n/a", sets dst's
     * c1 text to "ok" and flags it update; if the default were "ok" it would be skipped. Errors
     * are logged and stop further copying.
     */
    static void setComments(JSONObject audit_src, JSONObject audit_dst) {
        if (audit_src == null || audit_dst == null || !audit_src.has("doc") || !audit_dst.has("doc")) {
            return;
        }
        HashMap<String, JSONObject> src_comments = new HashMap<>();
        HashMap<String, JSONObject> dst_comments = new HashMap<>();
        try {
            getComments(audit_src.getJSONArray("doc"), src_comments);
            getComments(audit_dst.getJSONArray("doc"), dst_comments);

            for (String id_src : src_comments.keySet()) {
                if (!dst_comments.containsKey(id_src)) {
                    continue;
                }
                JSONObject src_comment = src_comments.get(id_src);
                if (!src_comment.has("update")) {
                    continue;
                }
                String src_text = src_comment.getString("text");
                if (instance.json_comments.containsKey(id_src)) {
                    JSONObject def_comment = instance.json_comments.get(id_src);
                    if (def_comment.has("text")) {
                        String def_text = def_comment.getString("text");
                        if (def_text.equals(src_text)) {
                            continue;
                        }
                    }
                }
                JSONObject dst_comment = dst_comments.get(id_src);
                dst_comment.put("text", src_text);
                dst_comment.put("update", true);
            }
        } catch (Exception ex) {
            Utils.logger.log(Level.SEVERE, ex.getMessage());
        }
    }

    /**
     * Walks the outline depth-first, recording each comment object that has an id; any non-object
     * element is cast to an array, and a repeated id keeps the last one found. The stored objects
     * are references into the walked document.
     */
    static void getComments(JSONArray parent_node, HashMap<String, JSONObject> comments) throws JSONException {
        for (int i = 0; i < parent_node.length(); i++) {
            Object node = parent_node.get(i);
            if (node instanceof JSONObject) {
                JSONObject json = (JSONObject) node;
                if (json.has("comment")) {
                    JSONObject comment = json.getJSONObject("comment");
                    if (comment.has("id")) {
                        comments.put(comment.getString("id"), comment);
                    }
                }
            } else {
                getComments((JSONArray) node, comments);
            }
        }
    }

    /**
     * Finds the first comment with this id depth-first and sets its text, returning true once
     * found and false if no comment matches. The update flag is added only when the text differs
     * from the configured default.
     */
    static boolean setComment(JSONArray parent_node, String id, String text) throws JSONException {
        for (int i = 0; i < parent_node.length(); i++) {
            Object node = parent_node.get(i);
            if (node instanceof JSONObject) {
                JSONObject json = (JSONObject) node;
                if (json.has("comment")) {
                    JSONObject comment = json.getJSONObject("comment");
                    if (comment.has("id") && comment.getString("id").equals(id)) {
                        comment.put("text", text);
                        if (instance.json_comments.containsKey(id)) {
                            JSONObject def_comment = instance.json_comments.get(id);
                            if (def_comment.has("text")) {
                                String def_text = def_comment.getString("text");
                                if (def_text.equals(text)) {
                                    return true;
                                }
                            }
                        }
                        // update with json provide (only if it's differant than json default)
                        comment.put("update", true);
                        return true;
                    }
                }
            } else if (setComment((JSONArray) node, id, text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Renders the outline into the document depth-first: a title becomes a paragraph with style
     * "Titre" plus deep, a comment becomes a paragraph of text lines, and a board becomes a table
     * followed by an empty paragraph. Nested arrays are rendered with deep + 1, so createDocx's
     * call at depth 1 gives top-level titles "Titre1".
     */
    static void decodeNode(JSONObject audit, XWPFDocument document, JSONArray parent_node, int deep) throws JSONException {
        for (int i = 0; i < parent_node.length(); i++) {
            Object node = parent_node.get(i);
            if (node instanceof JSONObject) {
                JSONObject json = (JSONObject) node;
                if (json.has("title")) {
                    String value = json.getString("title");
                    XWPFParagraph p = document.createParagraph();
                    p.setStyle("Titre" + deep);
                    XWPFRun run = p.createRun();
                    run.setText(value);
                } else if (json.has("comment")) {
                    JSONObject comment = json.getJSONObject("comment");
                    if (comment.has("text")) {
                        String text = comment.getString("text");
                        if (!text.isEmpty()) {
                            XWPFParagraph p = document.createParagraph();
                            p.setStyle("normal");
                            XWPFRun run = p.createRun();
                            // Each line supports one <b>...</b> span: "Total: <b>12</b> hosts"
                            // gives a plain run "Total: ", a bold run "12" and a plain run "
                            // hosts". Without a closing tag the remainder stays in the plain run,
                            // and empty lines only add a line break.
                            String[] values = text.split("\n");
                            for (String value : values) {
                                if (value.isEmpty()) {
                                    run.addCarriageReturn();
                                } else {
                                    int b = value.indexOf("<b>");
                                    if (b >= 0) {
                                        String before = value.substring(0, b);
                                        run.setText(before);
                                        value = value.substring(b + 3);
                                        int bb = value.indexOf("</b>");
                                        if (bb >= 0) {
                                            run = p.createRun();
                                            run.setBold(true);
                                            String after = value.substring(0, bb);
                                            run.setText(after);
                                            value = value.substring(bb + 4);
                                            run = p.createRun();
                                        }
                                    }
                                    run.setText(value);
                                    run.addCarriageReturn();
                                }
                            }
                        }
                    }
                } else if (json.has("board")) {
                    Object o = json.get("board");
                    if (o instanceof String) {
                        String value = json.getString("board");
                        // The table is created before the lookup, so it is removed again when no
                        // board has this exact name.
                        XWPFTable table = document.createTable();
                        table.setStyleID("Grilledutableau");
                        XWPFTableRow row = table.getRow(0);
                        JSONArray boards = audit.getJSONArray("boards");
                        JSONObject board = null;
                        for (int k = 0; k < boards.length(); k++) {
                            JSONObject b = boards.getJSONObject(k);
                            if (b.has("name") && b.getString("name").equals(value)) {
                                board = b;
                                break;
                            }
                        }
                        if (board == null) {
                            document.removeBodyElement(document.getPosOfTable(table));   // no such board: no table
                            continue;
                        }
                        JSONArray headers = board.getJSONArray("headers");
                        XWPFTableCell cell;
                        // SQL boards skip the status column 0 and static boards have none: headers
                        // ["", "host", "port"] give table columns host and port.
                        int start = board.getString("type").equals("static")?0:1;
                        for (int k = start; k < headers.length(); k++) {
                            // A new table already has one cell in its first row, so only the
                            // remaining headers need new cells.
                            if (k == start) {
                                cell = row.getCell(0);
                            } else {
                                cell = row.addNewTableCell();
                            }
                            cell.setText(headers.getString(k));
                            cell.setColor("0000FF");
                        }

                        JSONArray rows = board.getJSONArray("rows");
                        for (int j = 0; j < rows.length(); j++) {
                            // New rows get as many cells as the header row; each data row is
                            // expected to supply that many visible values.
                            row = table.createRow();
                            JSONArray cols = rows.getJSONArray(j);
                            for (int k = start; k < cols.length(); k++) {
                                XWPFTableCell cell1 = row.getCell(k-start);
                                // Rows alternate between two fills; a SQL cell carrying an alert
                                // comment "e" gets a distinct color instead.
                                cell1.setColor(j % 2 == 0 ? "FFFFFF" : "efe9ef");
                                String v = "";
                                if(start==0)
                                    v = cols.getString(k);
                                else{
                                JSONObject col = cols.getJSONObject(k);
                                    v = col.getString("v");
                                if (col.has("e")) {
                                    cell1.setColor("FF0000");
                                }
                                }
                                // The first visible column is bold and left-aligned, replacing the
                                // cell's default empty paragraph.
                                if (k == start) {
                                    cell1.removeParagraph(0);
                                    XWPFParagraph p = cell1.addParagraph();
                                    p.setAlignment(ParagraphAlignment.LEFT);
                                    XWPFRun run = p.createRun();
                                    run.setBold(true);
                                    run.setText(v);
                                } else {
                                    cell1.setText(v);
                                }
                            }
                        }
                    } else {
                        // Board written inline in the outline as an object: headers and string
                        // rows rendered in full, with no status column to skip.
                        XWPFTable table = document.createTable();
                        table.setStyleID("Grilledutableau");
                        XWPFTableRow row = table.getRow(0);
                        JSONObject board = json.getJSONObject("board");
                        JSONArray headers = board.getJSONArray("headers");
                        XWPFTableCell cell;
                        for (int k = 0; k < headers.length(); k++) {
                            if (k == 0) {
                                cell = row.getCell(0);
                            } else {
                                cell = row.addNewTableCell();
                            }
                            cell.setText(headers.getString(k));
                            cell.setColor("0000FF");
                        }
                        JSONArray rows = board.getJSONArray("rows");
                        for (int j = 0; j < rows.length(); j++) {
                            row = table.createRow();
                            JSONArray cols = rows.getJSONArray(j);
                            for (int k = 0; k < cols.length(); k++) {
                                String col = cols.getString(k);
                                XWPFTableCell cell1 = row.getCell(k);
                                cell1.setColor(j % 2 == 0 ? "FFFFFF" : "efe9ef");
                                if (k == 0) {
                                    cell1.removeParagraph(0);
                                    XWPFRun run = cell1.addParagraph().createRun();
                                    run.setBold(true);
                                    run.setText(col);
                                } else {
                                    cell1.setText(col);
                                }
                            }
                        }
                    }
                    // Empty paragraph after each board table, whether it came from the audit or
                    // inline.
                    XWPFParagraph p = document.createParagraph();
                    p.setStyle("normal");
                    XWPFRun run = p.createRun();
                    run.addCarriageReturn();
                }
            } else {
                // A nested array is a sub-level, rendered with the next heading style.
                decodeNode(audit, document, (JSONArray) node, deep + 1);
            }
        }
    }

    /**
     * create *.docx version file of audit
     *
     * @param file target name of the new docx file
     * @param audit JSONObject of audit to decode into docx file
     * @return true if successfull
     */
    public static boolean createDocx(String file, JSONObject audit) {
        // Builds on the template: a title page with the session's client name and a page break, a
        // shaded "Sommaire" banner, a table of contents field, then the outline. Outline, titles
        // and comment texts come from the freshly loaded instance.json_doc, while board tables are
        // looked up in audit's boards.
        try (FileInputStream template = new FileInputStream(EvdeVan.app_dir + "ini/audit_template.docx");
            XWPFDocument document = new XWPFDocument(template)) {
            load();

            XWPFParagraph p = document.createParagraph();
            p.setStyle("Titre");
            XWPFRun run = p.createRun();
            run.setFontSize(36);
            run.setText("Audit licence");
            run.addCarriageReturn();
            run.addCarriageReturn();
            run.setText(EvdeVan.current_session.client);
            run.addBreak(BreakType.PAGE);

            p = document.createParagraph();
            run = p.createRun();
            run.setFontSize(15);
            run.setColor("FFFFFF");
            CTShd cTShd = run.getCTR().addNewRPr().addNewShd();
            cTShd.setVal(STShd.CLEAR);
            cTShd.setColor("auto");
            cTShd.setFill("7a02c9");
            run.setText(".                                                  Sommaire                                                    .");

            p = document.createParagraph();
            CTP ctP = p.getCTP();
            CTSimpleField toc = ctP.addNewFldSimple();
            // The \h switch makes the table of contents entries hyperlinks, and marking the field
            // dirty asks Word to update it when the file is opened.
            toc.setInstr("TOC \\h");
            toc.setDirty(STOnOff.TRUE);

            decodeNode(audit, document, instance.json_doc, 1);

            // The file is written only after rendering succeeded; an exception before this point
            // leaves no output file and returns false.
            try (FileOutputStream out = new FileOutputStream(new File(file))) {
                document.write(out);
            }
            return true;
        } catch (Exception ex) {
            Utils.logger.log(Level.SEVERE, null, ex);
        }
        return false;
    }
}
