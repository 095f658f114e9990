/*
 * Exercises the inventory module through the HTTP API for one client: workbooks built by
 * Api.inventory are uploaded through import_inventory, then tables, history rows, downloads and
 * exports are read back. The class rule prepares that client once for all tests. first() and
 * second() are two successive inventories whose differences (srv1 changes OS, srv2 leaves, srv4
 * arrives) drive the history checks. rows() reads a table through list_data as JSON cells, while
 * history() queries the client's history tables directly in SQL. The tests share the client's
 * data, so each one imports its own inventory before it checks anything.
 */
package evdevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

public class InventoryTest {

    /**
     * Client name used by the class rule and by every Api and Query call below, so all three tests
     * work on the same client's schema.
     */
    static final String CLIENT = "test_inventory";

    /**
     * Built by Api.client and applied once around the whole class; every request in the tests
     * names the same client.
     */
    @ClassRule
    public static ExternalResource client = Api.client(CLIENT);

    /**
     * Passes four lists: servers (name, os, cores), databases (server, name, version, edition),
     * licence use per server (server, product, metric, CSI, nb) and licences held (CSI, product,
     * metric, count). srv3 has a database but no server, and Partitioning on srv1 has nb 0, which
     * the import derives from the Edition on srv1: used for the Edition is 2 + 4 = 6, for
     * Partitioning 2.
     */
    static File first() throws Exception {
        return Api.inventory("first",
                Arrays.<String[]>asList(new String[]{"srv1", "Linux", "8"}, new String[]{"srv2", "Linux", "4"}),
                Arrays.<String[]>asList(new String[]{"srv1", "db1", "19", "EE"}, new String[]{"srv2", "db2", "19", "EE"},
                        new String[]{"srv3", "db3", "12", "SE"}),
                Arrays.<String[]>asList(new String[]{"srv1", "Oracle Database Enterprise Edition", "Processor", "CSI1", "2"},
                        new String[]{"srv1", "Partitioning", "Processor", "CSI1", "0"},
                        new String[]{"srv2", "Oracle Database Enterprise Edition", "Processor", "CSI1", "4"}),
                Arrays.<String[]>asList(new String[]{"CSI1", "Oracle Database Enterprise Edition", "Processor", "4"},
                        new String[]{"CSI1", "Partitioning", "Processor", "8"}));
    }

    /**
     * Against first(): srv1 goes from Linux to AIX, srv2 disappears and srv4 is new, with no
     * licence use rows. Importing it after first() yields modify, delete and add.
     */
    static File second() throws Exception {
        return Api.inventory("second",
                Arrays.<String[]>asList(new String[]{"srv1", "AIX", "8"}, new String[]{"srv4", "Linux", "2"}),
                Arrays.<String[]>asList(new String[]{"srv1", "db1", "19", "EE"}, new String[]{"srv4", "db4", "19", "EE"}),
                Collections.<String[]>emptyList(),
                Arrays.<String[]>asList(new String[]{"CSI1", "Oracle Database Enterprise Edition", "Processor", "4"}));
    }

    /**
     * Returns the data array of list_data as JSON text, each cell an object whose value sits under
     * "v". Numeric columns come back as numbers and text as strings, hence {"v":4} next to
     * {"v":"19"} in the expected strings.
     */
    static String rows(String table) throws Exception {
        return new JSONObject(Api.get(CLIENT, "mod=system&fct=list_data&table=" + table)).getJSONArray("data").toString();
    }

    /**
     * Reads one import's rows straight from the table's _history companion, ordered by server
     * name, as a list of [name, action] pairs.
     */
    static String history(String table, int history_id) throws Exception {
        return Query.getRows(Query.setSchemaClient("select physical_srv_name,action from public." + table + "_history where history_id="
                + history_id + " order by 1", CLIENT)).toString();
    }

    @Test
    public void importTracksHistoryAndExports() throws Exception {
        File first = first();
        // A successful import answers with the new history id as plain text.
        int id1 = Integer.parseInt(Api.upload(CLIENT, "mod=inventory&fct=import_inventory", first));
        // srv3 has no server: its database is dropped
        assertEquals("[[{\"v\":\"srv1\"},{\"v\":\"db1\"},{\"v\":\"19\"},{\"v\":\"EE\"}],[{\"v\":\"srv2\"},{\"v\":\"db2\"},{\"v\":\"19\"},{\"v\":\"EE\"}]]",
                rows("inventory_databases"));
        // Partitioning takes nb of the Edition on srv1; used = sum of nb
        assertEquals("[[{\"v\":\"CSI1\"},{\"v\":\"Oracle Database Enterprise Edition\"},{\"v\":\"Processor\"},{\"v\":4},{\"v\":6}],"
                + "[{\"v\":\"CSI1\"},{\"v\":\"Partitioning\"},{\"v\":\"Processor\"},{\"v\":8},{\"v\":2}]]", rows("licence"));
        // reviewlite_servers is filled from the imported servers, so it lists exactly srv1 and
        // srv2.
        assertEquals("[srv1, srv2]", Query.getColumnRows(0, Query.setSchemaClient("select physical_srv_name from public.reviewlite_servers order by 1", CLIENT)).toString());

        // The history table's oid is read before the second import; seeing the same oid afterwards
        // proves the table was not dropped and recreated.
        String history_oid = Query.setSchemaClient("select 'public.inventory_servers_history'::regclass::oid", CLIENT);
        String oid = Query.getResultString(history_oid, "");
        File second = second();
        int id2 = Integer.parseInt(Api.upload(CLIENT, "mod=inventory&fct=import_inventory", second));
        // History ids grow with each import.
        assertTrue(id2 > id1);
        assertEquals("[[srv1, modify], [srv2, delete], [srv4, add]]", history("inventory_servers", id2));
        // the history table matches its table: it is kept, not made again
        assertEquals(oid, Query.getResultString(history_oid, ""));
        // The same workbook imported again answers no_change instead of an id, and
        // reviewlite_servers now follows the second inventory.
        assertEquals("no_change", Api.upload(CLIENT, "mod=inventory&fct=import_inventory", second));
        assertEquals("[srv1, srv4]", Query.getColumnRows(0, Query.setSchemaClient("select physical_srv_name from public.reviewlite_servers order by 1", CLIENT)).toString());

        // the stored workbook and an attached document, through the history's download links
        File doc = File.createTempFile("contract", ".pdf");
        Files.write(doc.toPath(), "contract".getBytes());
        // The document is attached to history entry id2 under the file name given in the query.
        assertEquals("ok", Api.upload(CLIENT, "mod=inventory&fct=import_doc&file=contract.pdf&history_id=" + id2, doc));
        JSONArray entries = new JSONObject(Api.get(CLIENT, "mod=inventory&fct=inventory_history")).getJSONArray("data");
        // Entries come newest first, so entry 0 is id2. Cell 0 holds the id, 4 the function, 5 the
        // link to the stored workbook and 6 the link to the attached document.
        JSONArray last = entries.getJSONArray(0);
        assertEquals(String.valueOf(id2), last.getJSONObject(0).getString("v"));
        assertEquals("import_inventory", last.getJSONObject(4).getString("v"));
        // The stored workbook comes back byte for byte as it was uploaded.
        assertArrayEquals(Files.readAllBytes(second.toPath()), Api.download(CLIENT, last.getJSONObject(5).getString("v")));
        assertArrayEquals("contract".getBytes(), Api.download(CLIENT, last.getJSONObject(6).getString("v")));

        // the workbook rebuilt from the history, at an earlier id
        assertEquals("[srv1, srv2]", servers(Api.download(CLIENT, "inventory.xlsx?download&mod=inventory&fct=get_xlsx_inventory&id=" + id1)));
        // Without an id the export reflects the current state (srv1, srv4); with id1 it is rebuilt
        // as it was after the first import (srv1, srv2).
        assertEquals("[srv1, srv4]", servers(Api.download(CLIENT, "inventory.xlsx?download&mod=inventory&fct=get_xlsx_inventory")));

        // actions and old values at a history id
        JSONObject detail = new JSONObject(Api.get(CLIENT, "mod=inventory&fct=detail_history&table=inventory_servers&history_id=" + id2));
        // Rows follow the history order. Cell 0 is the action and cell 2 the OS, whose new value
        // is under "v" and old value under "o". Cell 3 (cores, 8 both times) has no "o", so "o"
        // appears only on changed cells.
        JSONArray data = detail.getJSONArray("data");
        assertEquals(3, data.length());
        assertEquals("modify", data.getJSONArray(0).getJSONObject(0).getString("v"));
        assertEquals("AIX", data.getJSONArray(0).getJSONObject(2).getString("v"));
        assertEquals("Linux", data.getJSONArray(0).getJSONObject(2).getString("o"));
        assertFalse(data.getJSONArray(0).getJSONObject(3).has("o"));
        assertEquals("delete", data.getJSONArray(1).getJSONObject(0).getString("v"));
        assertEquals("add", data.getJSONArray(2).getJSONObject(0).getString("v"));
        // Number of history rows per history table for the given id: three in each of the two
        // tables checked.
        JSONObject counts = new JSONObject(Api.get(CLIENT, "mod=inventory&fct=check_history_update&history_id=" + id2));
        assertEquals("3", counts.getString("inventory_servers_history"));
        assertEquals("3", counts.getString("inventory_servers_licences_history"));
    }

    /**
     * Collects column A of the "Servers" sheet below its "Physical server" header and returns the
     * names as a list string, e.g. "[srv1, srv2]".
     */
    static String servers(byte[] xlsx) throws Exception {
        List<String> names = new ArrayList<>();
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(xlsx))) {
            Sheet sheet = workbook.getSheet("Servers");
            assertEquals("Physical server", sheet.getRow(0).getCell(0).getStringCellValue());
            // getLastRowNum is the zero-based index of the last row, so the loop bound is
            // inclusive.
            for (int i = 1; i <= sheet.getLastRowNum(); i++) {
                names.add(sheet.getRow(i).getCell(0).getStringCellValue());
            }
        }
        return names.toString();
    }

    @Test
    public void formulasAndSeparatorsInCells() throws Exception {
        // One OS holds a semicolon and one is empty; the empty cell is overwritten with a formula
        // below.
        File file = Api.inventory("cells", Arrays.<String[]>asList(new String[]{"srv1", "Linux; RHEL 8", "8"}, new String[]{"srv2", "", "4"}),
                Collections.<String[]>emptyList(), Collections.<String[]>emptyList(), Collections.<String[]>emptyList());
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(Files.readAllBytes(file.toPath())))) {
            // Row 0 is the header, so row 2 is srv2. evaluateAll stores the formula's result "AIX"
            // in the file, and the import then sees that value.
            workbook.getSheet("Servers").getRow(2).getCell(1).setCellFormula("\"AI\"&\"X\"");
            workbook.getCreationHelper().createFormulaEvaluator().evaluateAll();
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
                workbook.write(out);
            }
        }
        Api.upload(CLIENT, "mod=inventory&fct=import_inventory", file);
        // The semicolon stays inside the cell, the formula arrives as its computed value and cores
        // as a number.
        assertEquals("[[{\"v\":\"srv1\"},{\"v\":\"Linux; RHEL 8\"},{\"v\":8}],[{\"v\":\"srv2\"},{\"v\":\"AIX\"},{\"v\":4}]]", rows("inventory_servers"));
    }

    @Test
    public void editAndClearHistory() throws Exception {
        Api.upload(CLIENT, "mod=inventory&fct=import_inventory", first());
        String edit = "mod=inventory&fct=edit_history&table=inventory_servers&action=";
        // An update naming an unknown server adds it (srv9, recorded as add), delete removes srv2,
        // and an update without physical_srv_name answers with an error and changes nothing.
        assertEquals("{}", Api.post(CLIENT, edit + "update", "{\"physical_srv_name\":\"srv1\",\"os\":\"Solaris\"}"));
        assertEquals("{}", Api.post(CLIENT, edit + "update", "{\"physical_srv_name\":\"srv9\",\"os\":\"Linux\",\"cores\":\"16\"}"));
        assertEquals("{}", Api.post(CLIENT, edit + "delete", "{\"physical_srv_name\":\"srv2\"}"));
        assertEquals("{\"error\":\"error\"}", Api.post(CLIENT, edit + "update", "{\"os\":\"Linux\"}"));
        assertEquals("[[{\"v\":\"srv1\"},{\"v\":\"Solaris\"},{\"v\":8}],[{\"v\":\"srv9\"},{\"v\":\"Linux\"},{\"v\":16}]]", rows("inventory_servers"));
        // Edits are recorded under the latest inventory_history entry, read here as max(id).
        int id = Query.getResultInt(Query.setSchemaClient("select max(id) from public.inventory_history", CLIENT), 0);
        assertEquals("[[srv1, modify], [srv2, delete], [srv9, add]]", history("inventory_servers", id));
        // the database of the deleted server goes with it; reviewlite_servers follows
        assertEquals("[[{\"v\":\"srv1\"},{\"v\":\"db1\"},{\"v\":\"19\"},{\"v\":\"EE\"}]]", rows("inventory_databases"));
        // Deleting srv2 also removed db2, and reviewlite_servers now lists the edited servers.
        assertEquals("[srv1, srv9]", Query.getColumnRows(0, Query.setSchemaClient("select physical_srv_name from public.reviewlite_servers order by 1", CLIENT)).toString());

        // After clear_history the count is 0; the default -1 would show up if the query returned
        // no row.
        assertEquals("ok", Api.get(CLIENT, "mod=inventory&fct=clear_history"));
        assertEquals(0, Query.getResultInt(Query.setSchemaClient("select count(*) from public.inventory_servers_history", CLIENT), -1));
    }
}
