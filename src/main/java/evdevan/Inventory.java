package evdevan;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method is static and reads the session from EvdeVan.current_session. The loops run over
 * Config.instance.tables.table, so the order of that list is the order in which tables are
 * processed.
 */
public class Inventory implements Module
{

    @Override
    public void refresh(HashMap<String, String> parms)
    {

    }

    /**
     * Applies one row change from the editor and records it in history. parms carries action,
     * table and data, a JSON object of column name to string value. The reply is {"error":"error"}
     * when any check fails. Once the checks pass, the reply is an empty object and the database
     * has been rewritten. The change is delete when action is delete; otherwise it is an update of
     * the row matching the keys, or an insert when no row matches.
     */
    public static String edit_history(HashMap<String,String> parms) throws JSONException, SQLException
    {
        JSONObject res=new JSONObject();
        // The error entry is set first and removed only after every check has passed, so each
        // early return reports failure without any extra code.
        res.put("error","error");
        if (!EvdeVan.hasRole("superuser"))
        {
            return res.toString();
        }
        String action = parms.getOrDefault("action","");
        String table = parms.getOrDefault("table","");
        if (action.isEmpty()||table.isEmpty())
        {
            return res.toString();
        }
        TableConfig table_config = Config.getTableConfig(table);
        if (table_config == null)
        {
            return res.toString();
        }
        // The id returned is always the highest inventory_history id. This matters because
        // updateHistoryTable tags the rows it writes with max(id), so the recomputed history for
        // this edit lands under this same id.
        int id = getLastEditHistoryId();
        if(id <=0)
            return res.toString();
        JSONObject json = new JSONObject(parms.get("data"));
        
        int count_key=0;
        String where ="";
        Iterator iterator = json.keys();
        while(iterator.hasNext())
        {
            Object next = iterator.next();
          
            // Only columns listed as keys in the table config go into the where clause, each as a
            // quoted literal with doubled single quotes. For keys srv and metric and data
            // {"srv":"a","metric":"m","nb":"2"}, the loop builds "srv='a'  and metric='m' ".
            if (table_config.db_key.contains(next))
            {
                if(!where.isEmpty())
                    where +=" and ";
                where+=next.toString()+"='"+json.getString(next.toString()).replace("'", "''")+"' ";
                count_key++;
            }
        }
        // Every configured key must be present in data, otherwise nothing is written. JSON object
        // keys are unique, so count_key can only reach db_key.size() when each key was found.
        if(count_key < table_config.db_key.size())
            return res.toString();
        res.remove("error");
        // Rebuilding the live tables up to this id includes earlier edits made under the same
        // entry. Their history rows are then removed, and updateHistory records all differences
        // again. Repeated edits inside one entry therefore merge into a single set of history
        // rows.
        fillInventoryTable(String.valueOf(id));
        // delete last history entry for this inventory id
        for(TableConfig tb:Config.instance.tables.table)
        {
            // Rows for this id are cleared in every configured table, not only the edited one,
            // because updateHistory re-derives them for all tables from the live data.
            Query.executUpdate(Query.setSchemaClient("delete from public."+tb.db_name+"_history where history_id="+id));
        }
        if (action.equals("delete"))
        {
            Query.executUpdate(Query.setSchemaClient("delete from public."+table+" where "+where));
        }
        else
        {
            // Column names come from the metadata of a one-row query. Entries in data that are not
            // real columns of the table are ignored.
            JSONArray cols = Query.getColumns(Query.setSchemaClient("select * from public."+table+" limit 1"));
            // A match on all keys decides between updating the existing row and inserting a new
            // one.
            int count =Query.getResultInt(Query.setSchemaClient("select count(*) from public."+table+" where "+where),0);
            if (count > 0)
            {
                String update = "";
                for (int i=0;i<cols.length();i++)
                {
                    JSONObject col = cols.getJSONObject(i);
                    String name = col.getString("name");
                    // Key columns are left out of the set list because they only locate the row.
                    // An empty string becomes null, so data {"nb":"","comment":"x"} gives
                    // "nb=null,comment='x'" when the table lists nb before comment.
                    if (json.has(name) && table_config.db_key.indexOf(name)<0)
                    {
                        String value = json.getString(name);
                        if (!update.isEmpty())
                            update+=",";
                        if(value.isEmpty())
                            update+=name+"=null";
                        else    // a quoted literal: the database reads it as the column's type
                            update+=name+"='"+value.replace("'", "''")+"'";
                        
                    }
                }
               
                Query.executUpdate(Query.setSchemaClient("update public."+table+" set "+update+" where "+where));
                
            }
            else
            {
                String names=null;
                String values=null;
                for (int i=0;i<cols.length();i++)
                {
                    JSONObject col = cols.getJSONObject(i);
                    String name = col.getString("name");
                    if (json.has(name))
                    {
                        String value = json.getString(name);
                        // Empty values are skipped, so the column is simply left out of the
                        // insert.
                        if (value.isEmpty())
                            continue;
                        value="'"+value.replace("'", "''")+"'";   // a quoted literal, whatever the column's type
                        if(names==null)
                            names=name;
                        else
                            names+=","+name;
                        if(values==null)
                            values=value;
                        else
                            values+=","+value;
                    }
                }
                // names and values are built in the same column order, so each value lines up with
                // its column.
                Query.executUpdate(Query.setSchemaClient("insert into public."+table+" ("+names+") values ("+values+")" ));
                
            }
        }
        // delete inventory_history if no history table change
        // fill again inventory tables and history tables (recalc modify)
        updateHistory();
        // If the edit left the live tables equal to the previous history, no rows carry this id,
        // and the now-empty inventory_history entry is removed.
        checkHistoryDelete(String.valueOf(id));
        // update reviewlite
        update_reviewlite();
        return res.toString();
    }
    
    /**
     * Rebuilds every configured live table from its history. The rows used are the latest version
     * per key with history_id at or below the given id, or the latest version overall when the id
     * is null. For a key with rows (add,1), (modify,3) and (delete,5), id 4 restores the version
     * from 3. Id 5 or null leaves the key out.
     */
    public static void fillInventoryTable(String history_id)
    {
                
        String where = (history_id==null)?"":" where history_id <= "+history_id;
        //truncate table
        for (TableConfig tb:Config.instance.tables.table)
        { 
            // The select list names only the live table's columns. The history table has those
            // same columns plus action and history_id, which must not be copied back.
            List<String> cols = Query.getColumnNames(Query.setSchemaClient("select * from public."+tb.db_name+" limit 1"));
            String select = null;
            for (String col:cols)
            {
                if (select==null)
                    select=col;
                else
                    select+=","+col; 
            }
            String distinct =null;
            for (String key:tb.db_key)
            {
                if (distinct==null)
                    distinct=key;
                else
                    distinct+=","+key; 
            }
            Query.executUpdate(Query.setSchemaClient("truncate table public."+tb.db_name));
            // distinct on the keys with history_id desc keeps the newest row per key. The outer
            // filter on action then drops keys whose newest version is a delete, so an older add
            // cannot bring a deleted row back.
            Query.executUpdate(Query.setSchemaClient("insert into public."+tb.db_name+"( select "
            + select + " from( select distinct on(" +distinct+") "+select+",action from public."+tb.db_name+"_history "
            + where + " order by "+ distinct + ",history_id desc)t where action<>'delete')"));
        }
    }
    /**
     * Removes the inventory_history entry only when no configured history table has a row with
     * that id. One non-empty table is enough to keep it.
     */
    static void checkHistoryDelete(String id)
    {
        boolean delete_history=true;
        for (TableConfig tc : Config.instance.tables.table)
        {
            if(Query.getResultInt(Query.setSchemaClient("select count(*) from public."+ tc.db_name+"_history where history_id="+id),0)!=0)
                delete_history=false;
        }
        if(delete_history)
        {
            Query.executUpdate(Query.setSchemaClient("delete from public.inventory_history where id="+id));
        }
    }
    /**
     * Returns an edit_inventory entry that can take a new edit, and creates one when needed. The
     * newest edit entry is reused only when it is also the newest entry overall, and only when it
     * is newer than the latest audit_history timestamp. For example, with edit entry 7 followed by
     * import entry 8, 7 is less than 8, so a new entry 9 is inserted and returned.
     */
    static int getLastEditHistoryId()
    {
        Timestamp ts =Query.getTimestamp(Query.setSchemaClient("select max(timestamp)\n" +"from public.audit_history"));
        String sql ="select max(id) from public.inventory_history where action='edit_inventory'";
        // When audit_history is empty the timestamp is null, and any edit entry qualifies.
        if(ts!=null)
            sql +=" and timestamp>'"+ts.toString()+"'";
        int id = Query.getResultInt(Query.setSchemaClient(sql), 0);
         //if id is null or not max history para, add new entry
        if (id == 0 || id < Query.getResultInt(Query.setSchemaClient("select max(id) from public.inventory_history"),0))
        {
            Query.executUpdate(Query.setSchemaClient("insert into public.inventory_history (user_id,action) values ("
                + EvdeVan.current_session.user_id+ ",'edit_inventory')"));
            // After the insert, the newest edit_inventory id is the row just created.
            id = Query.getResultInt(Query.setSchemaClient("select max(id) from public.inventory_history where action='edit_inventory'"),0);
            
        }
        return id;
    }

    /**
     * Makes the _history table of a live table match its current column definitions, keeping
     * existing history data. The history table matches when it has exactly two more columns than
     * the live table and its leading definitions equal the live ones in order. In that case the
     * method returns "ok" and changes nothing. Otherwise it returns the DROP and CREATE text it
     * ran. After an exception, it returns whatever text was built before the failure.
     */
    public static String createHistoryTable(String tablename)
    {
        String script = "";
        String script_name = tablename + "_history.sql";
        String csv_name = tablename + "_history.csv";
        try
        {
            boolean need_create = false;
            String history_table = tablename + "_history";
            List<String> columns = Utils.getColumnListDef(tablename);
            List<String> history_columns = Utils.getColumnListDef(history_table);
            // check if columns change
            if (history_columns.size() > 0)
            {
                // The two extra columns are action and history_id, always created last below, so
                // the positional comparison covers only the live columns.
                if (history_columns.size() == columns.size() + 2)    // + action, history_id
                {
                    for (int i = 0; i < columns.size(); i++)
                    {
                        if (!columns.get(i).equals(history_columns.get(i)))
                        {
                            need_create = true;
                            break;
                        }
                    }
                }
                else
                    need_create = true;
            }
            else
                need_create = true;
            if (!need_create)
                return "ok";

            boolean need_reload = false;
            // backup existing table on csv file
            if (history_columns.size() > 0)
            {
                File dir = new File(EvdeVan.current_session.temp_dir);
                if (!dir.exists())
                    dir.mkdirs();
                // DROP is added only when a history table exists. It runs in the second psql run,
                // after the export below has finished.
                script += "DROP TABLE public." + history_table + ";\n";
                String copy_column = "";
                HashSet<String> history_set = new HashSet<>();
                for (String col : history_columns)
                {
                    String[] col_info = col.split(" ");
                    history_set.add(col_info[0]);
                }
                // The export follows the new live column order, putting null for columns history
                // never had and skipping history columns that are gone. Live columns (a,b,c)
                // against history (a,c,action,history_id) give "a,null,c,action,history_id".
                for (String col : columns)
                {
                    String[] col_info = col.split(" ");
                    String col_name = col_info[0];
                    if (history_set.contains(col_name))
                        copy_column += col_name + ",";
                    else
                        copy_column += "null,";
                }
                copy_column += "action,history_id";
                // The same script file is overwritten for up to three psql runs: export to CSV,
                // drop and create, then reload. Each write must be closed before it runs.
                PrintWriter writer = new PrintWriter(EvdeVan.current_session.temp_dir + script_name, "UTF-8");
                writer.write(Query.setSchemaClient(
                        "\\COPY (select " + copy_column + " from public." + history_table + ") TO '" + EvdeVan.current_session.temp_dir + csv_name + "' WITH CSV DELIMITER ';'"));
                writer.close();
                Utils.execPsqlScript(script_name);
                need_reload = true;
            }
            // The new table takes the live definitions verbatim and appends action and history_id,
            // so the next call finds the two tables equal.
            script += "CREATE TABLE public." + history_table + "\n(\n";
            for (String col : columns)
            {
                script += "    " + col + ",\n";
            }
            script += "    action  character varying(30) NULL,\n";
            script += "    history_id   BIGINT  NULL\n);";
            PrintWriter writer = new PrintWriter(EvdeVan.current_session.temp_dir + script_name, "UTF-8");
            writer.write(Query.setSchemaClient(script));
            writer.close();
            Utils.execPsqlScript(script_name);
            // The CSV was written in the new column order, so COPY can load it without a column
            // list.
            if (need_reload)
            {
                writer = new PrintWriter(EvdeVan.current_session.temp_dir + script_name, "UTF-8");
                writer.write(Query.setSchemaClient(
                        "COPY public." + history_table + " FROM '" + EvdeVan.current_session.temp_dir + csv_name + "' WITH CSV DELIMITER ';'"));
                writer.close();
                Utils.execPsqlScript(script_name);
            }

        }
        catch (Exception ex)
        {
            Utils.logger.log(Level.SEVERE, ex.getMessage());
        }
        return script;
    }

    /**
     * Writes the differences between a live table and its newest history version per key into the
     * history table, tagged with the current highest inventory_history id. An empty
     * inventory_history gives 0, and nothing is written.
     */
    private static void updateHistoryTable(String table_name, ArrayList<String> column_key)
    {

        Connection con = ConnectionPool.getConnDb();
        try
        {
            BigDecimal history_id = new BigDecimal(
                    Query.getResultString(Query.setSchemaClient("select max(id) from public.inventory_history"), "0"));
            if (history_id.compareTo(BigDecimal.ZERO) == 0)
                return;
            Utils.logger.log(Level.SEVERE, table_name);

            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery(Query.setSchemaClient("select * from public." + table_name + " limit 1"));
            // The live table's metadata fixes the column order. That order is used for the insert
            // column list and for reading values back from the union query below.
            ResultSetMetaData meta = rs.getMetaData();
            HashSet<String> column_value = new HashSet<>();
            int col_count = meta.getColumnCount();
            String insert_column = "";
            for (int i = 1; i <= col_count; i++)
            {
                String column_name = meta.getColumnName(i);
                // Non-key columns are compared to detect modifications; key columns only join the
                // live row to its history.
                if (!column_key.contains(column_name))
                    column_value.add(column_name);
                insert_column += column_name +",";
            }
            rs.close();
            st.close();
            ArrayList<String> insert_queries = new ArrayList<>();
            String keys = "";
            String where = "";
            String first_key=null;
            for (String key : column_key)
            {
                if (first_key==null)
                    first_key=key;
                if (!keys.isEmpty())
                {
                    keys += ",";

                }
                keys += key;
                if (!where.isEmpty())
                {
                    where += " and ";
                }
                where += "t1." + key + "=t2." + key;
            }
            String where_test = "";
            String update_column = "";
            for (String key : column_value)
            {
                if (!where_test.isEmpty())
                {
                    where_test += " or ";
                }
                // is distinct from treats two nulls as equal and a null against a value as
                // different, so setting or clearing a value counts as a modification.
                where_test += "t1." + key + " is distinct from t2." + key;
                update_column += key + ",";
            }
            // modify takes live rows whose newest history version is not a delete and differs in
            // at least one non-key column.
            String sql = "select 'modify',t1.*,t2.* from public." + table_name + " t1, \n"
                    + "(SELECT DISTINCT ON (" + keys + ") *\n"
                    + "FROM public." + table_name + "_history\n"
                    + "ORDER BY " + keys + ",history_id desc) t2\n"
                    + "where " + where + "\n"
                    + "and (" + where_test + ")\n"
                    + "and t2.action<>'delete'";
            sql+="union \n";
            // add takes live rows with no history for their key, or whose newest version is a
            // delete, so a re-created row is recorded again.
            sql+="select 'add',t1.*,t2.* from public."+table_name+" t1 \n" +
                 "left join (SELECT DISTINCT ON ("+keys+") *\n" +
                 "FROM public."+table_name+"_history\n" +
                 "ORDER BY "+keys+",history_id desc) t2\n" +
                 "on "+where+"\n"+
                 "where t2.history_id is null or t2.action='delete'\n";
            sql+="union \n";
            // delete takes newest history versions not already deleted that have no live row. The
            // values must then be read from the history side.
            sql+="select 'delete',t1.*,t2.* from (SELECT DISTINCT ON ("+keys+") *\n" +
                 "FROM public."+table_name+"_history\n" +
                 "ORDER BY "+keys+",history_id desc) t2\n" +
                 "left join public."+table_name+" t1\n" +
                 "on "+where+"\n" +
                 "where t1."+first_key+" is null\n" +
                 "and t2.action<>'delete'";
            st = con.createStatement();
            rs = st.executeQuery(Query.setSchemaClient(sql));
            while (rs.next())
            {
                // Each result row has the action in column 1, the live columns (t1.*) next, then
                // the history columns. With 3 live columns, t1 sits in 2–4 and t2 starts at 5. For
                // delete, the offset col_count moves the reads from 2–4 to 5–7.
                String action = rs.getString(1);
                int inc = 0;
                if (action.equals("delete"))
                {
                    inc = col_count;
                }
                String values = "";
                for (int i = 2; i <= col_count + 1; i++)
                {

                    Object o = rs.getObject(i + inc);
                    // The type comes from the live table's metadata. Strings and timestamps are
                    // quoted with doubled single quotes; other values are written as their text.
                    String column_class = meta.getColumnClassName(i-1);
                    if (o == null)
                    {
                        values += "null,";
                    }
                    else if (column_class.equals("java.lang.String")||column_class.equals("java.sql.Timestamp"))
                    {
                        values += "'" + String.valueOf(o).replace("'", "''") + "',";
                    }
                    else
                    {
                        values += String.valueOf(o) + ",";
                    }

                }
                String insert_query = "insert into public." + table_name + "_history (" + insert_column + "action,history_id) values (" + values + "'" + action + "'," + String.valueOf(history_id) + ")";
                insert_queries.add(insert_query);
            }
            rs.close();
            st.close();
            // The inserts are collected first and run only after the reading result set is closed.
            // A single commit then covers them all.
            for (String insert_query : insert_queries)
            {
                st = con.createStatement();
                Utils.logger.log(Level.INFO, insert_query);
                st.executeUpdate(Query.setSchemaClient(insert_query));
                st.close();
            }
            con.commit();
        }
        catch (Exception ex)
        {
            Utils.logger.log(Level.SEVERE, ex.getMessage());
        }
        ConnectionPool.closeConnection(con);

    }

    /**
     * Refreshes history after the live tables changed, and always returns "ok". It first deletes
     * rows whose foreign columns have no match in the referenced table. It then recalculates
     * licence totals, and finally records differences for each configured table.
     */
    static String updateHistory()
    {
        for (TableConfig table_config : Config.instance.tables.table)
        {
            if (table_config.table_foreign.size() == 0)
                continue;
            
            for (Map.Entry<TableConfig, HashSet<String>> tf : table_config.table_foreign.entrySet())
            {
                String where = "";
                // table_foreign maps a referenced table to the shared column names. With {csi} the
                // statement ends "where  a.csi=b.csi", and a relation with no columns is skipped.
                for (String foreign_key : tf.getValue())
                {
                    if (!where.isEmpty())
                    {
                        where += " and";
                    }
                    where += " a." + foreign_key + "=b." + foreign_key;
                }
                if (where.isEmpty())
                    continue;
                String sql = "delete from public." + table_config.db_name + " as a"
                        + " where not exists (select * from public." + tf.getKey().db_name + " as b "
                        + "where " + where + ")";
                Query.executUpdate(Query.setSchemaClient(sql));
            }
        }
        // This runs before the history pass, so values it changes in a configured table are
        // recorded as modifications under the same entry.
        checkInventory();
        
        for (TableConfig table_config : Config.instance.tables.table)
        {
            updateHistoryTable(table_config.db_name, table_config.db_key);
        }
        return "ok";
    }

    /**
     * Empties every configured history table, and only for superadmin. inventory_history entries
     * are kept.
     */
    public static String clear_history(HashMap<String, String> parms)
    {
        if (!EvdeVan.hasRole("superadmin"))
            return "ko";
        Connection con = ConnectionPool.getConnDb();
        for (TableConfig table_config : Config.instance.tables.table)
        {
            String table_history = table_config.db_name + "_history";
            try
            {
                Statement st = con.createStatement();
                st.executeUpdate(Query.setSchemaClient("truncate table public." + table_history));
                // Each truncate is committed on its own, so a failure on one table is logged and
                // the remaining tables are still cleared.
                con.commit();
            }
            catch (Exception ex)
            {
                Utils.logger.log(Level.SEVERE, ex.getMessage());
            }

        }
        ConnectionPool.closeConnection(con);
        return "ok";
    }

    /**
     * Inserts an inventory_history entry for the session user and returns its id as text. It
     * returns "0" if the insert or the read fails. A null comment is stored as an empty string.
     */
    private static String addInventoryHistory(String action,String comment)
    {
        String res = "0";
        Connection con = ConnectionPool.getConnDb();
        try
        {
            if(comment==null)
                comment="";
            Statement st = con.createStatement();
            st.executeUpdate(Query.setSchemaClient("insert into public.inventory_history (user_id,action,comment) values ("
                    + EvdeVan.current_session.user_id+ ",'" + String.valueOf(action).replace("'", "''") + "','"+comment.replace("'", "''")+"')"));
            con.commit();
            st = con.createStatement();
            // The new id is read back as max(id) after the commit.
            ResultSet rs = st.executeQuery(Query.setSchemaClient("select max(id) from public.inventory_history"));
            if (rs.next())
                res = String.valueOf(rs.getObject(1));
        }
        catch (Exception ex)
        {
            Utils.logger.log(Level.SEVERE, ex.getMessage());
        }
        ConnectionPool.closeConnection(con);
        return res;
    }

    /**
     * Stores a document attached to a history entry as data_dir/inventory/<history_id><ext>. The
     * extension keeps its dot, so file report.pdf with history_id 12 becomes 12.pdf, and a name
     * with no dot gets no extension.
     */
    public static String import_doc(HashMap<String, String> parms)
    {
        if (!EvdeVan.hasRole("superuser"))
            return "ko";
        String history_id = parms.get("history_id");
        String file = parms.get("file");
        String ext = file.lastIndexOf('.') < 0 ? "" : file.substring(file.lastIndexOf('.'));
        String dst = EvdeVan.current_session.data_dir+"inventory/"+history_id+ext;
        // Destinations that resolve outside the inventory directory are refused with "ko" before
        // anything is copied.
        if (!Utils.isInside(EvdeVan.current_session.data_dir+"inventory", dst))
            return "ko";
        Utils.copyFile(parms.get("uploaded_file"), dst);
        return "ok";
    }
    /**
     * Loads an uploaded spreadsheet into the live tables and records the result as a new history
     * entry. It returns "ko" when the role, the upload or the load fails. It returns "no_change"
     * when the spreadsheet matched the current history; otherwise it returns the new entry id.
     */
    public static String import_inventory(HashMap<String, String> parms) 
    {

        String res = "ko";
        if (!EvdeVan.hasRole("superuser"))
            return res;
        Connection con = ConnectionPool.getConnDb();
        try
        {
           
            File src_file = new File(parms.get("uploaded_file"));
            if(!src_file.exists()) return res;
            File file = new File(EvdeVan.current_session.temp_dir+"inventory.xlsx");
            Files.copy(src_file.toPath(),file.toPath(),StandardCopyOption.REPLACE_EXISTING);
            if (file.exists() && importInventory(file))
            {
                // The request's fct value is stored as the entry's action. The returned id also
                // names the saved copy of the spreadsheet below.
                res = Inventory.addInventoryHistory(parms.get("fct"),null);
                
                File dst_file = new File(EvdeVan.current_session.data_dir+"inventory/"+res+".xlsx");
                dst_file.getParentFile().mkdirs();
                Files.copy(file.toPath(),dst_file.toPath(),StandardCopyOption.REPLACE_EXISTING);
                // Each history table is brought in line with its live table's columns first,
                // because updateHistoryTable inserts using the live column list.
                for (TableConfig table_config : Config.instance.tables.table)
                {
                    Inventory.createHistoryTable(table_config.db_name);
                }
                Inventory.updateHistory();

                // No history rows under the new id means the import changed nothing. The entry and
                // any rows are deleted, and the caller gets "no_change".
                if (!is_history_update(res))
                {
                    Statement st = con.createStatement();
                    st.executeUpdate(Query.setSchemaClient("delete from public.inventory_history where id=" + res));
                    st.close();
                    for (TableConfig table_config : Config.instance.tables.table)
                    {
                        st = con.createStatement();
                        st.executeUpdate(Query.setSchemaClient("delete from public." + table_config.db_name + "_history where history_id=" + res));
                        st.close();
                    }
                    con.commit();
                    res = "no_change";
                }
                else
                {
                    update_reviewlite();
                    ReviewLite.update_reviewlite(null);
                }
            }
          
        }
        catch (Exception ex)
        {
            Utils.logger.log(Level.SEVERE, ex.getMessage());
        }
        ConnectionPool.closeConnection(con);
        return res;
    }
    /**
     * Copies nb from an Edition product row to the other products on the same physical server and
     * metric. It then recalculates licence.used as the summed nb per csi, metric and product.
     */
    static void checkInventory()
    {
        Query.executUpdate(Query.setSchemaClient(
                 "update public.inventory_servers_licences i1\n" +
                 "set nb=i2.nb\n" +
                 "from (select "+
                 " *  from public.inventory_servers_licences " + 
                 "where product like '%Edition%' ) i2\n" +
                 "where i1.physical_srv_name = i2.physical_srv_name and" +
                 "\n i1.metric = i2.metric  and i1.product not like '%Edition%'"
        ));
        // Clearing first makes licences with no matching inventory rows end up null instead of
        // keeping an old total.
        Query.executUpdate(Query.setSchemaClient("update public.licence set used=null"));
        Query.executUpdate(Query.setSchemaClient("update public.licence l set used=i.nb\n" + 
                "from (select csi,metric,product,sum(nb) as nb\n" + 
                "from public.inventory_servers_licences\n" +
                "group by csi,metric,product) i\n" +
                "where i.csi=l.csi and i.metric=l.metric and i.product=l.product"));
        
    }
    /**
     * Writes the inventory, as of history id id or the latest state when id is absent, to
     * inventory.xlsx in the session's temp directory. Each configured table becomes one sheet,
     * with a header row from the sheet mapping labels. The path is returned even when writing
     * failed.
     */
    public static String get_xlsx_inventory(HashMap<String, String> parms)
    {
        try
        {
            String id=parms.get("id");
            if (id!=null && !id.matches("\\d+"))     // a history id is a number
                return "ko";
            // Create a Workbook
            XSSFWorkbook workbook = new XSSFWorkbook();
         
            for (TableConfig table_config : Config.instance.tables.table)
            {
                Sheet sheet = workbook.createSheet(table_config.sheet_name);

                Font headerFont = workbook.createFont();
                headerFont.setBold(true);
                headerFont.setColor(IndexedColors.BLUE.getIndex());
                CellStyle headerCellStyle = workbook.createCellStyle();
                headerCellStyle.setFont(headerFont);
                Row headerRow = sheet.createRow(0);
                int index = 0;
                // action is selected first so the outer query can drop deleted keys. The cell loop
                // below then skips that first column.
                String sql = "action";
                for (TableConfig.SheetMapping.Entry entry : table_config.sheet_mapping.entry)
                {
                    Cell cell = headerRow.createCell(index++);
                    cell.setCellValue(entry.value);
                    cell.setCellStyle(headerCellStyle);
                    sql+=","+entry.key;
                }
                sql+=" from public."+table_config.db_name+ "_history " ;
                String order_by = "";
                String where=(id==null)?"":" \nwhere history_id<="+id;
                for(String key:table_config.db_key)
                {
                    if(!order_by.isEmpty())
                        order_by+=",";
                    order_by+=key;
                }
                // For keys srv,metric this becomes select * from (select distinct
                // on(srv,metric)action,... order by srv,metric,history_id desc) t where
                // action<>'delete', which is the newest non-deleted version per key.
                sql = "select * from (\n"+
                "select distinct on("+order_by+")"+sql+where+"\n"+
                " order by " + order_by+",history_id desc\n"+
                ") t where action<>'delete'";
                List<List<Object>> rows = Query.getRows(Query.setSchemaClient(sql));
                
                File file = new File(EvdeVan.current_session.temp_dir+table_config.db_name+".csv");
                FileWriter writer = new FileWriter(file);
                //data
                int rowNum = 1;
                for (List<Object> row : rows)
                {
                    Row r = sheet.createRow(rowNum++);
                    int cellNum = 0;
                    for (Object cell : row){
                        // Column 0 is action, so value n goes to cell n-1, and cells line up with
                        // the header labels. Null values become empty strings.
                        if(cellNum>0)
                        {
                            String value =(cell==null)?"":cell.toString();
                            r.createCell(cellNum-1).setCellValue(value);
                        }
                        cellNum++;
                    }
                }
                writer.close();
                
                // Only the mapped columns are auto-sized, matching the number of header cells.
                for(int i=0;i<table_config.sheet_mapping.entry.size();i++)
                {
                    sheet.autoSizeColumn(i);
                }
            }
            
            FileOutputStream fileOut = new FileOutputStream(EvdeVan.current_session.temp_dir+"inventory.xlsx");
            workbook.write(fileOut);
            fileOut.close();
            
        }
        catch (Exception ex)
        {
            Utils.logger.log(Level.SEVERE, null, ex);
        }
        return EvdeVan.current_session.temp_dir+"inventory.xlsx";
    }
    /**
     * Tells whether two spreadsheets hold the same data for every configured sheet. Rows are
     * compared in order, and each row's header-to-value map must be equal. A sheet missing from
     * both files counts as equal. Any exception gives false, and both workbooks are closed in
     * every case.
     */
    public static boolean compareInventory(File src,File dst) 
    {
        
        Workbook src_workbook=null;
        Workbook dst_workbook=null;
        try
        {
            
            // Files are opened read-only with no password.
            src_workbook = WorkbookFactory.create(src,null,true);
            dst_workbook  = WorkbookFactory.create(dst,null,true);
            
            for (TableConfig table_config : Config.instance.tables.table)
            {
                List<HashMap<String,String>> src_datas = readSheet(src_workbook,table_config.sheet_name);
                List<HashMap<String,String>> dst_datas = readSheet(dst_workbook,table_config.sheet_name);
                if (src_datas.size() != dst_datas.size())
                    return false;
                for(int i=0;i<src_datas.size();i++)
                {
                    HashMap<String,String> src_map = src_datas.get(i);
                    HashMap<String,String> dst_map = dst_datas.get(i);
                    if (src_map.size() != dst_map.size())
                        return false;
                    for (String key:src_map.keySet())
                    {
                        if(!dst_map.containsKey(key))   
                            return false;
                        if(!dst_map.get(key).equals(src_map.get(key) ))
                            return false;
                    }
                }
            }
            return true;
        } catch (Exception ex)
        {
            Utils.logger.log(Level.SEVERE, ex.getMessage());
            return false;
        }
        finally
        {
            if(src_workbook!=null)
                try
                {
                    src_workbook.close();
                }
                catch(Exception e)
                {
                    
                }
            if(dst_workbook!=null)
                try
                {
                    dst_workbook.close();
                }
                catch(Exception e)
                {
                    
                }
        }
    }
    /**
     * Loads every configured sheet of a workbook into its live table through one psql script. Each
     * sheet becomes a CSV, and the script truncates the table and copies the CSV in. Statements
     * are only written to the script and run at the end, so a sheet that fails stops the import
     * before any table is touched. The method returns false in that case.
     */
    public static boolean importInventory(File file)
    {
        
        PrintWriter writer =null;
        try
        {
            
            Workbook workbook = WorkbookFactory.create(file,null,true);
            writer = new PrintWriter(EvdeVan.current_session.temp_dir+"import_inventory.sql","UTF-8");
            // The script first connects to the pool's database, so the statements after it run
            // there.
            writer.write("\\c "+ConnectionPool.database+"\n");
            for (TableConfig table_config : Config.instance.tables.table)
            {
                try
                {
                    
                    List<HashMap<String,String>> datas = readSheet(workbook,table_config.sheet_name);
                    String file_name = sheetToCSV(table_config.db_name,table_config.sheet_mapping,datas);
                    writer.write(Query.setSchemaClient("truncate table public."+table_config.db_name+";\n"));
                    // psql concatenates the four parts of \set. If chemin were /work,
                    // quoted_chemin would become '/work/t.csv' with the quotes included. chemin is
                    // not set in this script, so it has to come from how psql is run.
                    writer.write("\\set quoted_chemin '\\'' :chemin '/"+file_name+"' '\\''\n");
                    // Delimiter ; and CSV format match the file sheetToCSV writes.
                    writer.write(Query.setSchemaClient("copy public."+table_config.db_name+" from :quoted_chemin WITH DELIMITER ';' CSV ;\n"));
                    
                    
                }
                catch(Exception ex)
                {
                     Utils.logger.log(Level.SEVERE, ex.getMessage());
                     throw ex;      // a sheet that can't be read fails the import
                }

            }
            workbook.close();
            writer.close();
            Utils.execPsqlScript("import_inventory.sql");
            return true;
        } catch (Exception ex)
        {
            Utils.logger.log(Level.SEVERE, null, ex);
            
        }
        return false;
    }
    /**
     * Writes sheet rows to <table>.csv in the temp directory, one line per row and one field per
     * column of the table in the client schema. Each field holds the value whose sheet header
     * contains the column's mapped label in lower case. The method returns the file name even if
     * writing failed.
     */
    private static String sheetToCSV(String table,TableConfig.SheetMapping mapping,List<HashMap<String,String>> lines)
    {
        String file_name = table+".csv";
        Query query = new Query("select column_name from INFORMATION_SCHEMA.COLUMNS\n"
                + "where table_name='" + table + "' "
                + "and table_schema='" + EvdeVan.current_session.client + "'");
        try
        {
            ArrayList<String> xls_headers=new ArrayList<>();
            while (query.rs.next())
            {
                String col = query.rs.getString(1);
                // Header matching is case-insensitive because readSheet also lower-cases the sheet
                // headers.
                String xls_header = mapping.get(col).toLowerCase();
                xls_headers.add(xls_header);
            }
            File file = new File(EvdeVan.current_session.temp_dir+file_name);
            FileWriter fw = new FileWriter(file);
         
            for (HashMap<String,String> line : lines)
            {
                int index = 0;
                String csv_line="";
                for(String xls_header:xls_headers)
                {
                    String val ="";
                    if (!xls_header.isEmpty())
                    {
                        for(String key : line.keySet())
                        {
                            // The match is by substring, so a sheet header "server name" serves
                            // the mapped label "name".
                            if (key.indexOf(xls_header) >=0)
                            {
                                val = line.get(key);
                                break;
                            }
                        }
                    }
                    // Values a;b, empty and x"y give the line "a;b";;"x""y".
                    if (!val.isEmpty())    // quoted: a ; or a line break stays in the value; empty stays null
                        val = "\"" + val.replace("\"", "\"\"") + "\"";
                    if (index++ ==0)
                    {
                        csv_line = val;
                    }
                    else
                    {
                        csv_line+=";"+val;
                    }
                }
                fw.write(csv_line+"\n");
            }
            fw.close();
        }
        catch (Exception ex)
        {
            Utils.logger.log(Level.SEVERE, ex.getMessage());
        }
        query.close();
        return file_name;
    }
    /**
     * Reads a sheet into one map per data row, keyed by the lower-cased text of the first row. A
     * missing sheet gives an empty list. Reading stops at the first row that does not exist, so a
     * gap ends the sheet. When two columns share a header, the later column's value wins.
     */
    private static List<HashMap<String,String>> readSheet(Workbook workbook,String sheet_name)
    {
        List<HashMap<String,String>> lines = new ArrayList<HashMap<String,String>>();
        Sheet sheet = workbook.getSheet(sheet_name);
        if (sheet==null)
            return lines;
        Row row;
        int row_index = 0;
        int cell_index;
        Cell cell;
        Map<Integer, String> headers = new HashMap<Integer,String>();
        while ((row = sheet.getRow(row_index++)) != null)
        {
           
            HashMap<String,String> line = new HashMap<String,String>();
            boolean isEmpty = true;
            // getLastCellNum is one past the last cell, so the loop reads one extra absent cell,
            // which becomes an empty string.
            for (cell_index = 0; cell_index <= row.getLastCellNum(); cell_index++)
            {
               
                cell =row.getCell(cell_index);
                
                String val;
                if (cell==null)
                {
                    val="";
                }
                else
                {
                    CellType type = cell.getCellTypeEnum();
                    if (type == CellType.FORMULA)      // a formula is read as the type of its result
                        type = cell.getCachedFormulaResultTypeEnum();
                    // Whole numbers lose the decimal part, so 42.0 reads as "42" and 2.5 as "2.5".
                    // A value outside the int range, such as 3e9, fails the cast test and reads as
                    // "3.0E9".
                    if (type == CellType.NUMERIC)
                    {
                        double v =cell.getNumericCellValue();
                        if ((int)v==v)
                            val = String.valueOf((int)v);
                        else
                            val = String.valueOf(v);
                    }
                    else 
                        val = cell.getStringCellValue();
                    
                }
                // row_index is incremented in the loop condition, so it is 1 while the first row
                // is handled. That row only fills the headers.
                if (row_index ==1) 
                {
                    headers.put(cell_index,val.toLowerCase());

                }
                else
                {
                    // Cells in columns without a header are ignored. A blank header cell still
                    // maps its column, under the empty name.
                    String header = headers.get(cell_index);
                    if (header != null)
                    {
                        line.put(header, val);
                        if (val != null &&!val.isEmpty())
                            isEmpty=false;
                    }
                }
            }
            // Rows whose cells are all empty are dropped, so blank formatted rows do not become
            // data.
            if(row_index>1 && !isEmpty)
            {
                lines.add(line);
            }
        }
        return lines;
    }
    /**
     * Makes reviewlite_servers hold exactly the physical server names in inventory_servers. It
     * merges the two sorted lists in one pass, collects the inserts and deletes, and commits them
     * together. Inventory [a,c] against reviewlite [b,c,d] inserts a and deletes b and d.
     */
    private static void update_reviewlite()
    {
        Connection con = ConnectionPool.getConnDb();
        List<Object> inventory_rows = Query.getColumnRows(0, Query.setSchemaClient("select physical_srv_name from public.inventory_servers order by physical_srv_name"));
        List<Object> reviewlite_rows = Query.getColumnRows(0, Query.setSchemaClient("select physical_srv_name from public.reviewlite_servers order by physical_srv_name"));
        List<String> inserts = new ArrayList<>();
        List<String> deletes = new ArrayList<>();
        try
        {
            int reviewlite_index=0;
            for (int inventory_index =0;inventory_index<inventory_rows.size();inventory_index++)
            {
                String inventory_server = inventory_rows.get(inventory_index).toString();
                // compare starts at 1, so when the reviewlite list is exhausted the inventory
                // server counts as new and is inserted.
                int compare = 1;
                // both lists are sorted: drop reviewlite servers before this one, stop at the first one after it
                while (reviewlite_index<reviewlite_rows.size())
                {
                    String reviewlite_server =reviewlite_rows.get(reviewlite_index).toString();
                    compare = reviewlite_server.compareToIgnoreCase(inventory_server);
                    if (compare > 0)
                    {
                        break;
                    }
                    reviewlite_index++;
                    // An equal name is consumed and neither inserted nor deleted.
                    if (compare == 0)
                    {
                        break;
                    }
                    deletes.add(reviewlite_server);
                }
                if (compare != 0)
                    inserts.add(inventory_server);
            }
            // Reviewlite names after the last inventory name have no counterpart and are all
            // deleted.
            while(reviewlite_index<reviewlite_rows.size())
            {
                deletes.add(reviewlite_rows.get(reviewlite_index++).toString());
            }
           
            for(String insert:inserts)
            {
                // New servers get start hour 0, port 1521 and the session user.
                Statement st = con.createStatement();
                st.executeUpdate(Query.setSchemaClient("insert into public.reviewlite_servers\n"+
                "(physical_srv_name,start_hour,sqlplus_port,user_id) values ('"+insert.replace("'", "''")+"',0,1521,"+EvdeVan.current_session.user_id+")"));
                st.close();
            }
            for(String delete:deletes)
            {
                Statement st = con.createStatement();
                st.executeUpdate(Query.setSchemaClient("delete from public.reviewlite_servers where physical_srv_name='"+delete.replace("'", "''")+"'"));
                st.close();
            }
            con.commit();
        }
        catch (SQLException ex)
        {
            Utils.logger.log(Level.SEVERE, null, ex);
        }
        ConnectionPool.closeConnection(con);
    }
    /**
     * Maps a history id and an extension to a file under the inventory data directory. It returns
     * "ko" for any path that resolves outside that directory.
     */
    static String download(HashMap<String, String> parms)
    {
        String id= parms.get("id");
        String ext =parms.get("ext");
        String file = EvdeVan.current_session.data_dir+"/inventory/"+id+"."+ext;
        return Utils.isInside(EvdeVan.current_session.data_dir+"inventory", file) ? file : "ko";
    }
    
    /**
     * Lists inventory_history entries, newest first, with user name and role. Three columns are
     * appended to each row: a link to the stored spreadsheet, a link to an attached document, and
     * an empty column. A link is an empty string when no file exists.
     */
    static String inventory_history(HashMap<String, String> parms)
    {
        List<List<Object> > rows =  Query.getRows(Query.setSchemaClient("select ah.id,timestamp,name,role,action \n"+
               "from public.inventory_history ah,public.inventory_user iu\n" +
               "where ah.user_id=iu.id \n" +
               "order by id desc"));
        File data_dir = new File(EvdeVan.current_session.data_dir+"/inventory/");
        // Creating the directory first ensures listFiles below has a directory to scan.
        data_dir.mkdirs();
        for (List<Object> cols : rows)
        {
            String id = String.valueOf(cols.get(0));
            // A timestamp shaped YYYY-MM-DD hh:mm:ss.fff becomes YYYYMMDDhhmmss, which is used in
            // the suggested download name.
            String timestamp = String.valueOf(cols.get(1)).replace("-", "").replace(":","").replace(" ", "").substring(0, 14);
            File file = new File(data_dir.getPath()+"/"+id+".xlsx");
            String download_file = "inventory_" + EvdeVan.current_session.client + "_"+ timestamp+ ".xlsx";
            if (file.exists())
            {
                // The query part targets this module's download function with the id and extension
                // that download resolves back to a file.
                cols.add(download_file+"?download&mod=inventory&fct=download&session_id=" + EvdeVan.current_session.id + "&id=" + id +"&ext=xlsx");
            }
            else
            {
                cols.add("");
            }
            // Matches files named <id>.<ext> other than the spreadsheet, such as 12.pdf for id 12.
            // Only the first match found gets a link.
            File[] list =data_dir.listFiles(new FileFilter(){
                @Override
                public boolean accept(File pathname)
                {
                   String [] ss = pathname.getName().split("[.]");
                   if (ss.length<2) 
                       return false;
                   return (ss[0].equals(id) && !ss[1].toLowerCase().equals("xlsx"));
                }
            });
            if (list.length> 0)
            {
                // The extension is taken after the last dot, while the filter checked the text
                // after the first dot. For 12.tar.gz the filter sees tar and the link gets gz.
                String ext = list[0].getName().substring(list[0].getName().lastIndexOf(".") + 1);
                download_file = "inventory_" + EvdeVan.current_session.client + "_"+ timestamp+ "."+ext;
                cols.add(download_file+"?download&mod=inventory&fct=download&session_id=" + EvdeVan.current_session.id + "&id=" + id +"&ext="+ext);
                
                
            }
            else
            {
                cols.add("");
            }
            cols.add("");
        }
        return  Query.getJSONTable(rows);
    }

    /**
     * True as soon as any configured history table has a row with the given id.
     */
    static boolean is_history_update(String history_id) throws SQLException, JSONException
    {
        for (TableConfig table_config : Config.instance.tables.table)
        {
            String history_table = table_config.db_name + "_history";
            String count = Query.getResultString(Query.setSchemaClient("select count(*) from public." + history_table + " where history_id= " + history_id), "0");
            if (!count.equals("0"))
                return true;
        }
        return false;
    }
    /**
     * Returns a JSON object of history table name to row count for the given id. It returns an
     * empty object when the id is not all digits.
     */
    static String check_history_update(HashMap<String, String> parms) throws SQLException, JSONException
    {
        JSONObject res=new JSONObject();
        String history_id=parms.getOrDefault("history_id","0");
        if (!history_id.matches("\\d+"))     // a history id is a number
            return res.toString();
        for (TableConfig table_config : Config.instance.tables.table)
        {
            String history_table = table_config.db_name + "_history";
            String count = Query.getResultString(Query.setSchemaClient("select count(*) from public." + history_table + " where history_id= " + history_id), "0");
            res.put(history_table, count);
        }
        return res.toString();
    }
   
    /**
     * Compares a table's state at a history entry with its state at the previous entry. It returns
     * column descriptions and one row per key, as JSON. Keys changed at this entry carry their
     * action, and modified cells also carry the old value under o. Keys deleted earlier are left
     * out.
     */
    static String detail_history(HashMap<String,String> parms) throws SQLException, JSONException
    {
        JSONObject res = new JSONObject();
        JSONArray rows = new JSONArray();
        res.put("data", rows);
        String history_id =parms.getOrDefault("history_id", "0");
        String table=parms.getOrDefault("table","");
        
        TableConfig table_config = Config.getTableConfig(table);
        if(table_config==null)
        {
            Utils.logger.log(Level.SEVERE,"table_config null for table "+table);
            return res.toString();
        }
        if (!history_id.matches("\\d+"))     // a history id is a number
            return res.toString();
        String history_table = table + "_history";
        // get previous history_id 
        String prev_history_id = Query.getResultString(Query.setSchemaClient("select max(id) from public.inventory_history where id<"+history_id), "0");
        
        String on_clause="";
        String order_by="";
        String distinct="";
        for(String key:table_config.db_key)
        {
            if (!on_clause.isEmpty())
                on_clause+=" and ";
            on_clause+="t1."+key+"=t2."+key;
            if (!order_by.isEmpty())
                order_by+=", ";
            order_by+=" t1."+key+" ";
            if (!distinct.isEmpty())
                distinct+=", ";
            distinct+=key;
        }
        String select=" ";
        String select1="";
        String select2="";
        
        for (TableConfig.SheetMapping.Entry entry : table_config.sheet_mapping.entry)
        {
            select +=entry.key+",";
            select1+="t1."+entry.key+",";
            select2 +="t2."+entry.key+",";
        }
        select+="action,history_id ";
        select1 +="t1.action,t1.history_id, ";
        select2 +="t2.action,t2.history_id ";
      
        // t1 includes keys whose newest version is a delete, so rows deleted at this entry can
        // still be shown. t2 is the same selection at the previous entry, joined on the keys.
        Query query = new Query(Query.setSchemaClient("select "+select1+select2+" from\n" + 
        "(select distinct on("+distinct+") "+select+" from public."+history_table+"\n" + 
        "where history_id<="+history_id + 
		" order by " + distinct + ",history_id desc) t1\n" + 
        "left join (select distinct on(" + distinct + ") "+select+" from public." + history_table+"\n" +
		"where history_id<="+prev_history_id + " order by "+distinct+",history_id desc ) t2\n" +
		"on "+on_clause + " order by " + order_by));

        try
        {
            
            // Each side selects the mapped columns plus action and history_id. With mapped columns
            // name and cpu, each side has 4 columns. col_count is 4, action is column 3 and
            // history_id column 4, and t2's name and cpu are columns 5 and 6.
            int col_count = query.meta.getColumnCount()/2;
            JSONArray columns = new JSONArray();
            JSONObject c= new JSONObject();
            c.put("name","action");
            columns.put(c);
            res.put("columns",columns);
            res.put("name",table);
            for (int i=1;i<=col_count-2;i++)
            {
                c= new JSONObject();
                String name = query.meta.getColumnName(i);
                c.put("name",name);
                c.put("label",table_config.sheet_mapping.get(name));
                c.put("type", query.meta.getColumnClassName(i));
                
                if (table_config.db_key.contains(name))
                    c.put("key", true);
                if (table_config.db_foreign.contains(name))
                {
                    c.put("link",table_config.foreign_tables.get(name));
                }
                    
                if (table_config.field_value.containsKey(name))
                {
                    JSONArray values= new JSONArray();
                    for (String value : table_config.field_value.get(name).option)
                    {
                        values.put(value);
                    }
                    c.put("values", values);
                }
                columns.put(c);
            }
            while (query.rs.next())
            {
                JSONArray cols = new JSONArray();
                String action= query.rs.getString(col_count-1);
                String inventory_history_id = query.getString(col_count);
                boolean isModify=false;
                JSONObject o = new JSONObject();
                // A row whose newest version was written at this entry changed here and shows its
                // action. Any other row is unchanged and shows an empty action, unless it was
                // deleted earlier, in which case it is skipped.
                if (inventory_history_id.equals(history_id))
                {
                    o.put("v",action);
                    isModify = action.equals("modify");
                }
                else
                {
                    if(action.equals("delete"))
                        continue;
                    o.put("v","");
                }
                cols.put(o);
                
                
                
                for (int i=1;i<=col_count-2;i++)
                {
                    o = new JSONObject();
                    
                    String v1 = query.getString(i);
                    o.put("v",v1);
                   
                    String v2 = query.getString(i+col_count);
                    // The old value is added only for modify rows and only where the cell differs
                    // from the previous entry.
                    if(isModify &&!(v1.equals(v2)))
                        o.put("o",v2);
                    cols.put(o);
               
                }
                rows.put(cols);

            }
        }
        catch (Exception ex)
        {
            Utils.logger.log(Level.SEVERE, ex.getMessage());
        }
        query.close();
        return res.toString();
    }
}
