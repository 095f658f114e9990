/*
 * Runs SQL over a connection taken from ConnectionPool and exposes the open Statement, ResultSet
 * and metadata of one read query. The constructors execute at once. On any failure they log the
 * SQL and the error and call close(), so rs and meta can stay null; later reads in the helpers
 * then throw inside the helpers' own catch blocks, which log and fall back to their default. Each
 * static helper builds a Query, reads what it needs and calls close() to hand the connection back,
 * and a Query made directly must be closed by its caller the same way. Every path that runs SQL
 * records it in the shared static last_sql.
 */
package evdevan;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class Query {

    /**
     * Shared by all instances and threads, it holds the SQL last passed to a constructor,
     * executUpdate, getColumnNames or setSchemaClient(String), so callers can log it.
     */
    public static String last_sql = "";
    public Statement st;
    public ResultSet rs;
    public ResultSetMetaData meta;
    Connection con;

    public Query() {
    }

    public Query(String sql) {
        last_sql = sql;
        con = ConnectionPool.getConnDb();

        try {
            st = con.createStatement();
            rs = st.executeQuery(sql);
            meta = rs.getMetaData();
        } catch (Exception ex) {
            Utils.logger.log(Level.SEVERE, sql);
            Utils.logger.log(Level.SEVERE, ex.getMessage());
            close();
        }
    }

    /**
     * With build true, sql is a generator. Column 1 of every row of every result set it returns is
     * concatenated with nothing added between pieces, and that text is then run as the real query:
     * rows "select a " and "from t" give "select a from t". On failure the original sql and the
     * message are also appended to err when err is not null.
     */
    public Query(String sql, boolean build, StringBuilder err) {
        last_sql = sql;
        con = ConnectionPool.getConnDb();
        boolean isResultSet;
        String build_sql = "";

        try {
            st = con.createStatement();
            if (build) {
                // the first query produces the text of the query to run
                isResultSet = st.execute(sql);
                while (isResultSet) {
                    rs = st.getResultSet();
                    while (rs.next()) {
                        build_sql += rs.getString(1);
                    }
                    // getMoreResults closes the current result set and moves on, and the loop ends
                    // at the first update count or when no results remain.
                    isResultSet = st.getMoreResults();
                }
                // A fresh statement runs the built text, and its result set becomes rs.
                st.close();
                st = con.createStatement();
                st.executeQuery(build_sql);
                rs = st.getResultSet();
            } else {
                rs = st.executeQuery(sql);
            }
            meta = rs.getMetaData();
        } catch (Exception ex) {
            Utils.logger.log(Level.SEVERE, sql);
            Utils.logger.log(Level.SEVERE, ex.getMessage());
            if (err != null) {
                err.append("\n" + sql + "\n");
                err.append(ex.getMessage());
            }
            close();
        }
    }

    /**
     * True once close() has run, since close() sets con to null.
     */
    public Boolean isClose() {
        return con == null;
    }

    /**
     * Builds one JSON object per column with "name" and "type", where type is the Java class name
     * JDBC maps the column to. Returns an empty array when the query failed and meta is null.
     */
    public JSONArray getColumns() {
        JSONArray column = new JSONArray();
        JSONObject c;
        try {
            if (meta == null) {
                return column;
            }
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                c = new JSONObject();
                c.put("name", meta.getColumnName(i));
                c.put("type", meta.getColumnClassName(i));
                column.put(c);
            }
        } catch (Exception ex) {
            Utils.logger.log(Level.SEVERE, null, ex);
        }
        return column;
    }

    /**
     * Runs the whole query only to read its column descriptions, then releases the connection.
     */
    public static JSONArray getColumns(String sql) {
        Query query = new Query(sql);
        JSONArray cols = query.getColumns();
        query.close();
        return cols;
    }

    /**
     * Works like getColumns(String) but returns the plain names; a failed query yields an empty
     * list.
     */
    public static List<String> getColumnNames(String sql) {
        last_sql = sql;
        Query query = new Query(sql);
        List<String> names = new ArrayList<>();
        try {
            if (query.meta != null) {
                for (int i = 1; i <= query.meta.getColumnCount(); i++) {
                    names.add(query.meta.getColumnName(i));
                }
            }
        } catch (Exception ex) {
            Utils.logger.log(Level.SEVERE, sql);
            Utils.logger.log(Level.SEVERE, ex.getMessage());
        }
        query.close();
        return names;
    }

    /**
     * Reads column 1 of the first row; the result is null when there is no row, the value is SQL
     * NULL or the query failed.
     */
    public static Timestamp getTimestamp(String sql) {
        Timestamp ts = null;
        Query query = new Query(sql);
        try {
            if (query.rs.next()) {
                ts = query.rs.getTimestamp(1);
            }
        } catch (Exception ex) {
            Utils.logger.log(Level.SEVERE, sql);
            Utils.logger.log(Level.SEVERE, ex.getMessage());
        }
        query.close();
        return ts;
    }

    public static boolean executUpdate(String sql) {
        return executUpdate(sql, null);
    }

    /**
     * Returns true only when the statement changed at least one row, so an update that matches
     * nothing reports false just like an error. The connection is committed explicitly before it
     * goes back to the pool. On SQLException the SQL and message are logged and appended to err
     * when it is given.
     */
    public static boolean executUpdate(String sql, StringBuilder err) {
        last_sql = sql;
        boolean res = true;
        Connection con = ConnectionPool.getConnDb();
        try {
            Statement st = con.createStatement();
            res = st.executeUpdate(sql) > 0;
            st.close();
            con.commit();
        } catch (SQLException ex) {
            res = false;
            Utils.logger.log(Level.SEVERE, sql);
            Utils.logger.log(Level.SEVERE, ex.getMessage());
            if (err != null) {
                err.append("\n" + sql + "\n");
                err.append(ex.getMessage());
            }
        }
        ConnectionPool.closeConnection(con);
        return res;
    }

    /**
     * Rewrites every "public." in the text, including any inside string literals, into the
     * client's quoted schema: with client c1, "select * from public.t" becomes "select * from
     * \"c1\".t". A null client leaves the SQL unchanged.
     */
    public static String setSchemaClient(String sql, String client) {
        if (sql == null) {
            return null;
        }
        if (client != null) {
            sql = sql.replace("public.", "\"" + client + "\".");
        }
        return sql;
    }

    /**
     * Uses the client of EvdeVan.current_session when a session exists, and records the resulting
     * SQL in last_sql.
     */
    public static String setSchemaClient(String sql) {
        if (EvdeVan.current_session != null) {
            sql = setSchemaClient(sql, EvdeVan.current_session.client);
        }
        last_sql = sql;
        return sql;
    }

    /**
     * Returns the current row's value as String.valueOf of the JDBC object, or "" when there is no
     * result set or the value is SQL NULL.
     */
    public String getString(int col) throws SQLException {
        if (rs == null) {
            return "";
        }
        Object o = rs.getObject(col);
        if (o == null) {
            return "";
        }
        return String.valueOf(o);
    }

    /**
     * Reads rs directly and returns null for SQL NULL.
     */
    public Timestamp getTimestamp(int col) throws SQLException {
        return rs.getTimestamp(col);
    }

    /**
     * The default travels through getResultString as text and comes back through parseInt. A
     * result such as "12.5" or "abc" fails to parse and yields def, as do no row and SQL NULL.
     */
    public static int getResultInt(String sql, int def) {
        String res = getResultString(sql, String.valueOf(def));
        try {
            return Integer.parseInt(res);
        } catch (NumberFormatException ex) {
            Utils.logger.log(Level.SEVERE, sql);
            Utils.logger.log(Level.SEVERE, ex.getMessage());
        }
        return def;
    }

    /**
     * Reads only column 1 of the first row, as toString of the JDBC object. Returns def when there
     * is no row, the value is NULL or the query fails.
     */
    public static String getResultString(String sql, String def) {
        String res = def;
        Query query = new Query(sql);
        try {
            if (query.rs.next()) {
                Object o = query.rs.getObject(1);
                if (o == null) {
                    res = def;
                } else {
                    res = o.toString();
                }
            }
        } catch (Exception ex) {
            Utils.logger.log(Level.SEVERE, sql);
            Utils.logger.log(Level.SEVERE, ex.getMessage());
        }
        query.close();
        return res;
    }

    /**
     * col_index is zero-based, unlike JDBC columns, so 0 picks the first column. Rows too short
     * for the index are skipped, so the list can be shorter than the row count.
     */
    public static List<Object> getColumnRows(int col_index, String sql) {
        List<List<Object>> rows = getRows(sql);
        List<Object> col_rows = new ArrayList<>(rows.size());

        for (List<Object> row : rows) {
            if (col_index < row.size()) {
                col_rows.add(row.get(col_index));
            }
        }
        return col_rows;
    }

    /**
     * Loads every row into memory as a list of JDBC objects in column order, keeping SQL NULL as
     * null. If a failure happens midway, the rows read so far are returned.
     */
    public static List<List<Object>> getRows(String sql) {
        Query query = new Query(sql);
        List<List<Object>> rows = new ArrayList<>();
        try {
            while (query.rs.next()) {
                List<Object> cols = new ArrayList<>();
                for (int i = 1; i <= query.meta.getColumnCount(); i++) {
                    cols.add(query.rs.getObject(i));
                }
                rows.add(cols);
            }
        } catch (Exception ex) {
            Utils.logger.log(Level.SEVERE, sql);
            Utils.logger.log(Level.SEVERE, ex.getMessage());
        }
        query.close();
        return rows;
    }

    /**
     * Reads the first row only, one entry per column; the list is empty when there is no row.
     */
    public static List<Object> getObjects(String sql) {
        Query query = new Query(sql);
        List<Object> res = new ArrayList<>();
        try {
            if (query.rs.next()) {
                for (int i = 1; i <= query.meta.getColumnCount(); i++) {
                    res.add(query.rs.getObject(i));
                }
            }
        } catch (Exception ex) {
            Utils.logger.log(Level.SEVERE, sql);
            Utils.logger.log(Level.SEVERE, ex.getMessage());
        }
        query.close();
        return res;
    }

    /**
     * Keys the first row by column name. Columns that share a name overwrite each other, and
     * org.json drops a key whose value is null, so NULL columns are absent.
     */
    public static JSONObject getJSON(String sql) {
        Query query = new Query(sql);
        JSONObject res = new JSONObject();
        try {
            if (query.rs.next()) {
                for (int i = 1; i <= query.meta.getColumnCount(); i++) {
                    res.put(query.meta.getColumnName(i), query.rs.getObject(i));
                }
            }
        } catch (Exception ex) {
            Utils.logger.log(Level.SEVERE, sql);
            Utils.logger.log(Level.SEVERE, ex.getMessage());
        }
        query.close();
        return res;
    }

    /**
     * Works like getJSON for every row, with one object per row.
     */
    public static JSONArray getJSONArray(String sql) {
        Query query = new Query(sql);
        JSONArray res = new JSONArray();
        try {
            while (query.rs.next()) {
                JSONObject row = new JSONObject();
                for (int i = 1; i <= query.meta.getColumnCount(); i++) {
                    row.put(query.meta.getColumnName(i), query.rs.getObject(i));
                }
                res.put(row);
            }
        } catch (Exception ex) {
            Utils.logger.log(Level.SEVERE, sql);
            Utils.logger.log(Level.SEVERE, ex.getMessage());
        }
        query.close();
        return res;
    }

    /**
     * Produces {"columns":[{"name","type"},...],"data":[[{"v":value},...],...]}, with each cell
     * wrapped in its own object. A NULL cell becomes {} because org.json drops null values. If the
     * query fails before anything is added, the result is "{}".
     */
    public static String getJSONTable(String sql) {
        JSONObject json = new JSONObject();
        JSONArray rows = new JSONArray();
        Query query = new Query(sql);
        try {
            JSONArray datas;
            JSONObject v;
            while (query.rs.next()) {
                datas = new JSONArray();
                for (int i = 1; i <= query.meta.getColumnCount(); i++) {
                    v = new JSONObject();
                    v.put("v", query.rs.getObject(i));
                    datas.put(v);
                }
                rows.put(datas);
            }
            // Columns are added after the rows are read; meta stays readable while the result set
            // is open.
            json.put("columns", query.getColumns());
            json.put("data", rows);
        } catch (Exception ex) {
            Utils.logger.log(Level.SEVERE, sql);
            Utils.logger.log(Level.SEVERE, ex.getMessage());
        }
        query.close();
        return json.toString();
    }

    /**
     * Uses the same data layout for rows already in memory, without a "columns" entry.
     */
    public static String getJSONTable(List<List<Object>> query_rows) {
        JSONObject json = new JSONObject();
        JSONArray rows = new JSONArray();
        try {
            for (List<Object> query_cols : query_rows) {
                JSONArray cols = new JSONArray();

                for (Object obj : query_cols) {
                    JSONObject v = new JSONObject();
                    v.put("v", obj);
                    cols.put(v);
                }
                rows.put(cols);
            }
            json.put("data", rows);
        } catch (Exception ex) {
            Utils.logger.log(Level.SEVERE, ex.getMessage());
        }
        return json.toString();
    }

    /**
     * Closes the statement, then the result set, and returns the connection to the pool. con is
     * set to null so isClose() reports true. A SQLException from either close is logged, and the
     * connection is still returned.
     */
    public void close() {
        try {
            if (st != null) {
                st.close();
            }
            if (rs != null) {
                rs.close();
            }
        } catch (SQLException ex) {
            Utils.logger.log(Level.SEVERE, ex.getMessage());
        }
        ConnectionPool.closeConnection(con);
        con = null;
    }

}
