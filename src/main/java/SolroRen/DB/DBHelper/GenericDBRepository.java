/*
 * Wraps an injected GenericDBHelper around one fixed table name so subclasses can read and write
 * that table with JSON objects. The "Where" variants nest the given filter under a "$where" key
 * before delegating to the helper.
 */
package SolroRen.DB.DBHelper;

import java.util.List;

import javax.annotation.Resource;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class GenericDBRepository {
    @Resource
    GenericDBHelper dbHelper;
    protected String tableName;

    public GenericDBRepository(String tableName) {
        this.tableName = tableName;
    }

    public JSONArray findArrayWhere(JSONObject where) throws Exception {
        JSONObject query = new JSONObject();
        query.put("$where", where);

        return findArray(query);
    }

    /**
     * Returns null when the helper returns null; otherwise only index 0 of the "data" array, the
     * first result set, is returned.
     */
    public JSONArray findArray(JSONObject query) throws Exception {
        JSONObject results = dbHelper.selectToJson(tableName, query);
        if (results != null) {
            return results.getJSONArray("data").getJSONArray(0);
        } else return null;
    }

    public JSONObject findOneObject(JSONObject query) throws Exception {
        return dbHelper.selectOneToJson(tableName, query);
    }

    public JSONObject findOneObjectWhere(JSONObject where) throws Exception {
        JSONObject query = new JSONObject();
        query.put("$where", where);
        return dbHelper.selectOneToJson(tableName, query);
    }

    public Object insert(JSONObject obj) throws Exception {
        return dbHelper.insert(tableName, obj);
    }

    public List<Object> insertArray(JSONArray list) throws Exception {
        return dbHelper.insert(tableName, list);
    }

    public int delete(JSONObject obj) throws Exception {
        return dbHelper.delete(tableName, obj);
    }

    /**
     * The filter is written into obj under "$where", so the caller's object is changed and any
     * "$where" it already held is replaced.
     */
    public int update(JSONObject obj, JSONObject where) throws Exception {
        obj.put("$where", where);
        return dbHelper.update(tableName, obj);
    }
}
