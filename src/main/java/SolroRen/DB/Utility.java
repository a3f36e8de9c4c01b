package SolroRen.DB;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/// Shared helpers
public class Utility {
    /// List as JSON array text
    public static String toJson(List<Object> list) {
        return new JSONArray(list).toString();
    }

    /// Text escaped to stand between JSON quotes
    public static String JsonQuote(String text) {
        String quoted = JSONObject.quote(text);
        return quoted.substring(1, quoted.length() - 1);
    }
}
