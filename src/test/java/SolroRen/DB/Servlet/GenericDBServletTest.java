/*
 * Starts an embedded Jetty server with two GenericDBServlet instances, one with every operation
 * enabled and one with them off, and drives them over HTTP against a MariaDB database. Most tests
 * first rebuild the people table through people(), which inserts Rows with PUT, so ids 1, 2 and 3
 * hold ann 30, bob null and ann 50. call() checks on every response that the API header is present
 * and that the body's code equals the HTTP status. sql() is also used by the repository test for
 * its setup.
 */
package SolroRen.DB.Servlet;

import static org.junit.Assert.*;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class GenericDBServletTest {
    /**
     * Both test classes connect with this string, so the database it names must be reachable
     * before any test runs.
     */
    public static final String ConnectionString = "jdbc:mariadb://localhost:3306/solroren?user=solroren&password=solroren";
    /**
     * Port 0 lets the server pick a free port, which call() reads back through getURI.
     */
    static Server server = new Server(0);

    @BeforeClass
    public static void start() throws Exception {
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder on = context.addServlet(GenericDBServlet.class, "/api/db/*");
        on.setInitParameter("DBConnectionString", ConnectionString);
        ServletHolder off = context.addServlet(GenericDBServlet.class, "/off/*");
        for (String key : new String[]{"enableSelect", "enableInsert", "enableUpdate", "enableDelete"})
            on.setInitParameter(key, "true");
        // Update and delete are left unset, so off by default
        off.setInitParameter("enableSelect", "false");
        off.setInitParameter("enableInsert", "false");
        server.setHandler(context);
        server.start();
        // The procedure returns the ids of people rows with the given name and an age above the
        // given one. It reads the table at call time.
        sql("DROP PROCEDURE IF EXISTS olderThan", "CREATE PROCEDURE olderThan(IN pName TEXT, IN pAge INT) SELECT id FROM people WHERE name = pName AND age > pAge");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * Runs each statement in order on one short-lived connection.
     */
    public static void sql(String... statements) throws Exception {
        try (Connection connection = DriverManager.getConnection(ConnectionString)) {
            for (String sql : statements) connection.createStatement().execute(sql);
        }
    }

    /// Fresh people table holding rows, their keys as PUT answers them
    static JSONArray people(String rows) throws Exception {
        sql("DROP TABLE IF EXISTS people", "CREATE TABLE people(id INT AUTO_INCREMENT PRIMARY KEY, name TEXT, age INT)");
        // PUT with an array body inserts every row, and the response holds their generated keys.
        return call("PUT", "/api/db/people", rows).getJSONArray("response");
    }

    static JSONObject call(String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + server.getURI().getPort() + path))
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertTrue(response.headers().firstValue("x-solroren-db-api").isPresent());
        JSONObject answer = new JSONObject(response.body());
        assertEquals(response.statusCode(), answer.getInt("code"));
        return answer;
    }

    static JSONObject query(String method, String query) throws Exception {
        // The query JSON is URL-encoded into the q parameter, and the body is empty.
        return call(method, "/api/db/people?q=" + URLEncoder.encode(query, StandardCharsets.UTF_8), "");
    }

    static JSONObject get(String query) throws Exception {
        return query("GET", query).getJSONObject("response");
    }

    static final String Rows = "[{\"name\":\"ann\",\"age\":30},{\"name\":\"bob\",\"age\":null},{\"name\":\"ann\",\"age\":50}]";

    @Test
    public void selectsRowsMatchingEveryWhereColumn() throws Exception {
        people(Rows);
        assertEquals(3, call("GET", "/api/db/people", "").getJSONObject("response").getJSONArray("data").length());
        // Both columns must match: ann has ids 1 and 3, and only id 3 has age 50.
        JSONArray data = get("{\"$where\":{\"name\":\"ann\",\"age\":50}}").getJSONArray("data");
        assertEquals(1, data.length());
        assertEquals(3, data.getJSONObject(0).getInt("id"));
    }

    @Test
    public void pagesAndCountsAllMatchingRows() throws Exception {
        people(Rows);
        // Of ann's two rows, offset 1 with limit 1 returns the second, age 50, while the total
        // count still covers both.
        JSONObject response = get("{\"$where\":{\"name\":\"ann\"},\"__pg_limit\":1,\"__pg_offset\":1}");
        assertEquals(50, response.getJSONArray("data").getJSONObject(0).getInt("age"));
        assertTrue(new JSONObject("{\"__pg_total_count\":2,\"__pg_limit\":1,\"__pg_offset\":1}").similar(response.getJSONObject("page")));
    }

    @Test
    public void callsStoredProcedureWithNamedParameters() throws Exception {
        people(Rows);
        // The parameters are given out of declared order and PNAME in a different case, so the
        // call relies on binding by name. Of the ann rows, only id 3 is older than 30.
        JSONArray data = call("GET", "/api/db/sp/olderThan?pAge=30&PNAME=ann", "").getJSONObject("response").getJSONArray("data");
        assertEquals("[{\"id\":3}]", data.toString());
    }

    @Test
    public void insertsRowsReturningKeysAndNulls() throws Exception {
        // bob's null age is stored as SQL NULL and read back as a JSON null.
        assertEquals("[1,2,3]", people(Rows).toString());
        assertTrue(get("{\"$where\":{\"id\":2}}").getJSONArray("data").getJSONObject(0).isNull("age"));
    }

    @Test
    public void updatesMatchingRows() throws Exception {
        people(Rows);
        // Both ann rows match, so 2 rows are updated and both become cid, 7.
        assertEquals(2, call("POST", "/api/db/people", "{\"age\":7,\"name\":\"cid\",\"$where\":{\"name\":\"ann\"}}").getInt("response"));
        assertEquals(2, get("{\"$where\":{\"name\":\"cid\",\"age\":7}}").getJSONArray("data").length());
    }

    @Test
    public void deletesMatchingRows() throws Exception {
        people(Rows);
        // Only id 1 matches both columns, which leaves bob and the second ann.
        assertEquals(1, query("DELETE", "{\"$where\":{\"name\":\"ann\",\"age\":30}}").getInt("response"));
        assertEquals(2, get("{}").getJSONArray("data").length());
    }

    @Test
    public void refusesSwitchedOffMethods() throws Exception {
        for (String method : new String[]{"GET", "PUT", "POST", "DELETE"})
            assertEquals("Invalid method", call(method, "/off/people", "[]").getString("message"));
    }

    @Test
    public void reportsFailuresAsJson() throws Exception {
        // A non-integer limit fails while the query is read, and the message names the key. The
        // other two messages come from the database, for a missing table and a missing procedure.
        assertTrue(query("GET", "{\"__pg_limit\":\"x\"}").getString("message").contains("[\"__pg_limit\"]"));
        assertTrue(call("GET", "/api/db/nosuch", "").getString("message").contains("'solroren.nosuch' doesn't exist"));
        assertTrue(call("GET", "/api/db/sp/nosuch", "").getString("message").contains("nosuch does not exist"));
    }
}
