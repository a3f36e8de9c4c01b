/*
 * Turns JSON requests into parameterized SQL on a single JDBC connection and turns result sets
 * back into JSON. Select, update and delete share where(), which builds an AND of column = ? tests
 * from the request's $where object and appends the matching values to a list. prepare() then binds
 * that list by position, so the clause text and the value list must be built in the same order.
 * Insert builds its column and placeholder lists from the row's own keys. Stored procedures are
 * called with parameters collected beforehand by addParameter and bound by name, and close()
 * closes the connection.
 */
package SolroRen.DB.DBHelper;

import SolroRen.DB.Config;
import SolroRen.DB.DBHelper.Model.CommandTypeInfo;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.json.JSONArray;
import org.json.JSONObject;

/// Runs JSON queries on one database connection
public class GenericDBHelper implements AutoCloseable {
    /**
     * Opened in the constructor and used by every statement; close() is the only place that closes
     * it.
     */
    private final Connection connection;
    /**
     * LinkedHashMap keeps parameters in the order they were added, and executeToJson generates one
     * ? per entry from it.
     */
    private final Map<String, Object> parameters = new LinkedHashMap<>();

    public GenericDBHelper(String connectionString) throws SQLException {
        connection = DriverManager.getConnection(connectionString);
    }

    /// Rows matching query's $where, paged when it holds Config.keyPageLimit
    public JSONObject selectToJson(String tableName, JSONObject query) throws SQLException {
        List<Object> values = new ArrayList<>();
        // tableName goes into the SQL text as given, and only the $where values are bound. The
        // same FROM ... WHERE tail and value list serve both the count query and the row query.
        String sql = " FROM " + tableName + where(query, values);
        JSONObject result = new JSONObject();
        // The count query is prepared before LIMIT and OFFSET are added, so it counts every
        // matching row and binds only the $where values. For example, a $where of {name: ann} with
        // limit 1 and offset 1 counts 2 rows, then selects with the values [ann, 1, 1].
        if (query.has(Config.keyPageLimit)) {
            JSONObject page = new JSONObject();
            try (PreparedStatement statement = prepare("SELECT COUNT(*)" + sql, values);
                 ResultSet count = statement.executeQuery()) {
                count.next();
                page.put(Config.keyTotalCount, count.getLong(1));
            }
            // getInt throws a JSONException when the limit is not an integer, while a missing
            // offset reads as 0.
            page.put(Config.keyPageLimit, query.getInt(Config.keyPageLimit));
            page.put(Config.keyPageOffset, query.optInt(Config.keyPageOffset));
            result.append("page", page);
            sql += " LIMIT ? OFFSET ?";
            values.add(page.get(Config.keyPageLimit));
            values.add(page.get(Config.keyPageOffset));
        }
        try (PreparedStatement statement = prepare("SELECT *" + sql, values)) {
            // append wraps each value in an array, so page and data each come back as a
            // one-element array.
            result.append("data", read(statement.executeQuery()));
        }
        return result;
    }

    /// First row matching query, or null
    public JSONObject selectOneToJson(String tableName, JSONObject query) throws SQLException {
        // data holds the single row array from selectToJson, hence getJSONArray(0). A paging key
        // in query limits the rows before the first one is picked.
        JSONArray rows = selectToJson(tableName, query).getJSONArray("data").getJSONArray(0);
        return rows.isEmpty() ? null : rows.getJSONObject(0);
    }

    /// Inserts one row, returns its generated key
    public Object insert(String tableName, JSONObject row) throws SQLException {
        List<Object> values = new ArrayList<>();
        StringJoiner columns = new StringJoiner(", ", "(", ")");
        StringJoiner marks = new StringJoiner(", ", "(", ")");
        // Column names and values are gathered in one pass over the keys, so each ? lines up with
        // its value whatever order keySet yields.
        for (String key : row.keySet()) {
            columns.add(key);
            marks.add("?");
            values.add(row.get(key));
        }
        try (PreparedStatement statement = prepare("INSERT INTO " + tableName + columns + " VALUES " + marks, values)) {
            statement.executeUpdate();
            // This works because prepare always asks the driver for generated keys. The method
            // returns null when the driver reports none.
            ResultSet keys = statement.getGeneratedKeys();
            return keys.next() ? keys.getObject(1) : null;
        }
    }

    /// Inserts rows, returns their generated keys in order
    public List<Object> insert(String tableName, JSONArray rows) throws SQLException {
        // Keys are added in the same order as the rows, one INSERT per row on the same connection.
        List<Object> keys = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++)
            keys.add(insert(tableName, rows.getJSONObject(i)));
        return keys;
    }

    /// Sets every key of obj but $where on the rows matching its $where
    public int update(String tableName, JSONObject obj) throws SQLException {
        List<Object> values = new ArrayList<>();
        // $where is skipped here and where() runs afterwards, so the SET values come before the
        // WHERE values, matching the order of the ? marks. For example, {age: 7, name: cid,
        // $where: {name: ann}} gives SET age = ?, name = ? WHERE name = ? with [7, cid, ann], with
        // the SET order following keySet.
        StringJoiner set = new StringJoiner(", ", " SET ", "");
        for (String key : obj.keySet()) {
            if (key.equals("$where")) continue;
            set.add(key + " = ?");
            values.add(obj.get(key));
        }
        return execute("UPDATE " + tableName + set + where(obj, values), values);
    }

    /// Deletes the rows matching query's $where
    public int delete(String tableName, JSONObject query) throws SQLException {
        List<Object> values = new ArrayList<>();
        // Without a $where there is no WHERE clause, and the statement deletes every row of the
        // table. The method returns the count of deleted rows.
        return execute("DELETE FROM " + tableName + where(query, values), values);
    }

    /// Parameter bound by name on the next executeToJson
    public void addParameter(String name, Object value) {
        // A repeated name replaces its earlier value but keeps its first position.
        parameters.put(name, value);
    }

    /// Calls a stored procedure, returns every result set it gives
    public JSONObject executeToJson(String name, CommandTypeInfo commandType) throws SQLException {
        // One ? is added per collected parameter; for example, two parameters give {call name(?,
        // ?)}.
        StringJoiner call = new StringJoiner(", ", "{call " + name + "(", ")}");
        parameters.keySet().forEach(k -> call.add("?"));
        JSONObject result = new JSONObject();
        try (CallableStatement statement = connection.prepareCall(call.toString())) {
            for (Map.Entry<String, Object> parameter : parameters.entrySet())
                statement.setObject(parameter.getKey(), parameter.getValue());
            boolean isResultSet = statement.execute();
            // Under JDBC, results are exhausted only when getMoreResults returns false and
            // getUpdateCount is -1. Update counts are stepped over, and each result set is
            // appended as its own array under data.
            while (isResultSet || statement.getUpdateCount() != -1) {
                if (isResultSet)
                    result.append("data", read(statement.getResultSet()));
                isResultSet = statement.getMoreResults();
            }
        }
        return result;
    }

    @Override
    public void close() throws SQLException {
        connection.close();
    }

    //Builds the WHERE clause of query's $where, adding its values
    private String where(JSONObject query, List<Object> values) {
        // setEmptyValue makes a missing or empty $where yield no WHERE clause at all, instead of a
        // bare WHERE.
        StringJoiner where = new StringJoiner(" AND ", " WHERE ", "").setEmptyValue("");
        JSONObject filter = query.optJSONObject("$where");
        if (filter != null)
            for (String key : filter.keySet()) {
                where.add(key + " = ?");
                // Each value joins the caller's list after any values already there, which is why
                // update adds its SET values first.
                values.add(filter.get(key));
            }
        return where.toString();
    }

    private int execute(String sql, List<Object> values) throws SQLException {
        try (PreparedStatement statement = prepare(sql, values)) {
            return statement.executeUpdate();
        }
    }

    private PreparedStatement prepare(String sql, List<Object> values) throws SQLException {
        // Generated keys are requested for every statement so that insert can read them; the other
        // callers ignore them.
        PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        for (int i = 0; i < values.size(); i++)
            statement.setObject(i + 1, values.get(i) == JSONObject.NULL ? null : values.get(i));
        return statement;
    }

    private JSONArray read(ResultSet resultSet) throws SQLException {
        JSONArray rows = new JSONArray();
        ResultSetMetaData meta = resultSet.getMetaData();
        while (resultSet.next()) {
            JSONObject row = new JSONObject();
            for (int i = 1; i <= meta.getColumnCount(); i++)
                row.put(meta.getColumnLabel(i), JSONObject.wrap(resultSet.getObject(i)));
            rows.put(row);
        }
        // The result set is closed here, so callers can pass it in without a try block.
        resultSet.close();
        return rows;
    }
}
