package SolroRen.DB.Servlet;

import SolroRen.DB.Config;
import SolroRen.DB.DBHelper.GenericDBHelper;
import SolroRen.DB.DBHelper.Model.CommandTypeInfo;
import SolroRen.DB.DBHelper.Model.Operation;
import SolroRen.DB.Debugger;
import SolroRen.DB.Utility;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.json.JSONArray;
import org.json.JSONObject;

@WebServlet(name = "GenericDBServlet", urlPatterns = {"/api/db/*"})
public class GenericDBServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // A missing flag reads as false, so this verb answers 500 with "Invalid method" unless
        // enableSelect is set to true.
        if (!enableSelect()) {
            buildErrorResponse(resp, new Exception("Invalid method"));
            return;
        }
        responseFactory(req, resp, new Operation<String>() {
            @Override
            public String call() throws Exception {
                // params holds what responseFactory stored, in the order helper then table name,
                // so these casts depend on that order.
                GenericDBHelper dbHelper = (GenericDBHelper) this.params[0];
                String tableName = (String) this.params[1];
                // A slash after the first character marks a stored procedure: for "sp/getUser"
                // indexOf gives 2 and the name becomes "getUser".
                boolean isSP = tableName.indexOf("/") > 0;
                if (isSP)
                    tableName = tableName.split("/")[1];

                CaseInsensitiveMap params = readParameters(req);
                JSONObject result = null;

                if (isSP) {
                    // Every request parameter, including any named q, is bound as a procedure
                    // parameter before the call.
                    params.forEach((k, v) ->
                    {
                        dbHelper.addParameter(k.toString(), v);
                    });
                    result = dbHelper.executeToJson(tableName, CommandTypeInfo.StoredProcedure);
                } else {
                    JSONObject selectQuery = new JSONObject();
                    // The q parameter, matched without regard to case, must hold the select query
                    // as JSON text; without it an empty query object is sent.
                    if (params.containsKey("q"))
                        selectQuery = new JSONObject(params.get("q").toString());

                    result = dbHelper.selectToJson(tableName, selectQuery);
                }

                // Data and page arrive as arrays of result sets, and only the first element of
                // each is kept. A result without data yields null, which the envelope writes as a
                // null response.
                if (result != null && result.has("data")) {
                    if (result.has("data")) {
                        JSONArray data = (JSONArray) result.getJSONArray("data").get(0);
                        result.put("data", data);
                    }
                    if (result.has("page")) {
                        JSONObject page = (JSONObject) result.getJSONArray("page").get(0);
                        result.put("page", page);
                    }
                    return result.toString();
                } else return null;
            }
        });
    }

    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (!enableInsert()) {
            buildErrorResponse(resp, new Exception("Invalid method"));
            return;
        }
        responseFactory(req, resp, new Operation<String>() {
            @Override
            public String call() throws Exception {
                GenericDBHelper dbHelper = (GenericDBHelper) this.params[0];
                String tableName = (String) this.params[1];

                // The whole body must parse as a JSON array of records; a parse error ends in the
                // error envelope.
                String payLoad = req.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
                JSONArray content = new JSONArray(payLoad);
                List<Object> response = dbHelper.insert(tableName, content);
                return Utility.toJson(response);
            }
        });

    }

    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (!enableDelete()) {
            buildErrorResponse(resp, new Exception("Invalid method"));
            return;
        }
        responseFactory(req, resp, new Operation<String>() {
            @Override
            public String call() throws Exception {
                GenericDBHelper dbHelper = (GenericDBHelper) this.params[0];
                String tableName = (String) this.params[1];
                CaseInsensitiveMap params = readParameters(req);
                JSONObject selectQuery = new JSONObject();
                if (params.containsKey("q"))
                    selectQuery = new JSONObject(params.get("q").toString());
                // The deleted-row count is returned as text, which the envelope embeds as a bare
                // JSON number.
                Integer deletedCount = dbHelper.delete(tableName, selectQuery);
                return deletedCount.toString();
            }
        });
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        if (!enableUpdate()) {
            buildErrorResponse(resp, new Exception("Invalid method"));
            return;
        }
        responseFactory(req, resp, new Operation<String>() {
            @Override
            public String call() throws Exception {
                GenericDBHelper dbHelper = (GenericDBHelper) this.params[0];
                String tableName = (String) this.params[1];
                String payLoad = req.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
                // The body goes to the helper as one JSON object, the same form
                // GenericDBRepository.update builds with its filter under "$where".
                JSONObject content = new JSONObject(payLoad);
                Integer updatedCount = dbHelper.update(tableName, content);
                return updatedCount.toString();
            }
        });

    }

    private void responseFactory(HttpServletRequest req, HttpServletResponse resp, Operation<String> operation) throws IOException {
        String dbString = getDBConnectionString();
        // try-with-resources closes the helper whether the operation returns or throws. Any
        // exception, including one from getTableName, becomes a 500 error envelope.
        try (GenericDBHelper dbHelper = new GenericDBHelper(dbString)) {
            String tableName = getTableName(req);
            operation.params = new Object[]{dbHelper, tableName};
            buildSuccessResponse(resp, operation.call());
        } catch (Exception ex) {
            buildErrorResponse(resp, ex);
        }
    }

    private void buildSuccessResponse(HttpServletResponse resp, String response) throws IOException {
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentType("application/json");
        resp.setCharacterEncoding("UTF-8");
        resp.setHeader("x-solroren-db-api", Config.Version);
        PrintWriter out = resp.getWriter();
        out.print(generateJson(HttpServletResponse.SC_OK, "success", response));
    }

    private void buildErrorResponse(HttpServletResponse resp, Exception ex) throws IOException {
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        resp.setContentType("application/json");
        resp.setCharacterEncoding("UTF-8");
        resp.setHeader("x-solroren-db-api", Config.Version);
        PrintWriter out = resp.getWriter();
        // The message goes through Utility.JsonQuote because generateJson places it between quotes
        // without escaping it.
        out.print(generateJson(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Utility.JsonQuote(ex.getMessage()), null));
    }

    private String generateJson(int statusCode, String errorMessage, String response) {
        // A null response becomes the JSON literal null, and any other response is embedded raw,
        // so it must already be valid JSON. For example, 200, "success" and "3" give
        // {"code":200,"message":"success","response":3}.
        if (response == null) response = "null";
        return String.format("{\"code\":%s,\"message\":\"%s\",\"response\":%s}", statusCode, errorMessage, response);
    }

    //Get table Name from request
    private String getTableName(HttpServletRequest request) {
        String requestURI = request.getRequestURI();
        // Strips the context path, the servlet path and a slash: with context "/app" and servlet
        // path "/api/db", "/app/api/db/users" yields "users".
        String contextPath = request.getContextPath().concat(request.getServletPath()) + "/";
        return requestURI.substring(contextPath.length());
    }

    //Read request parameters
    private CaseInsensitiveMap readParameters(HttpServletRequest request) {
        Enumeration list = request.getParameterNames();
        CaseInsensitiveMap passedParameters = new CaseInsensitiveMap();
        while (list.hasMoreElements()) {
            String key = (String) list.nextElement();
            // getParameter keeps only the first value of a repeated name, and names differing only
            // in case overwrite each other in this map.
            passedParameters.put(key, request.getParameter(key));
        }
        return passedParameters;
    }

    //Reads web.xml configuration
    private String getDBConnectionString() {
        return getServletConfig().getInitParameter("DBConnectionString");
    }

    private boolean enableSelect() {
        return readBool("enableSelect");
    }

    private boolean enableDelete() {
        return readBool("enableDelete");
    }

    private boolean enableUpdate() {
        return readBool("enableUpdate");
    }

    private boolean enableInsert() {
        return readBool("enableInsert");
    }

    private boolean readBool(String key) {

        // parseBoolean is true only for "true" in any letter case, and an absent parameter gives
        // false, so each verb is off by default.
        String enable = getServletConfig().getInitParameter(key);
        if (enable != null) {
            try {
                return Boolean.parseBoolean(enable);
            } catch (Exception e) {
                Debugger.LogFactory.trace("invalid parameter{}={}", key, enable);
                return true;
            }
        }
        return false;
    }
}
