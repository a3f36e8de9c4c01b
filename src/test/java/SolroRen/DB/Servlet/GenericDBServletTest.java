package SolroRen.DB.Servlet;

import static org.junit.Assert.*;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.sql.Statement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class GenericDBServletTest {
    public static final String ConnectionString = "jdbc:mariadb://localhost:3306/solroren?user=solroren&password=solroren";
    static Server server;

    @BeforeClass
    public static void start() throws Exception {
        server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(GenericDBServlet.class, "/api/db/*").setInitParameter("DBConnectionString", ConnectionString);
        ServletHolder off = context.addServlet(GenericDBServlet.class, "/off/*");
        for (String key : new String[]{"enableSelect", "enableInsert", "enableUpdate", "enableDelete"})
            off.setInitParameter(key, "false");
        server.setHandler(context);
        server.start();
        sql("DROP TABLE IF EXISTS people", "CREATE TABLE people(id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20), age INT, note VARCHAR(20))",
                "INSERT INTO people(name, age, note) VALUES ('ann', 30, NULL), ('bob', 40, 'x'), ('ann', 50, 'y'), ('cid', 60, 'z')",
                "DROP PROCEDURE IF EXISTS olderThan", "CREATE PROCEDURE olderThan(IN pName VARCHAR(20), IN pAge INT) SELECT id FROM people WHERE name = pName AND age > pAge");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    public static void sql(String... statements) throws Exception {
        try (Statement statement = DriverManager.getConnection(ConnectionString).createStatement()) {
            for (String sql : statements) statement.execute(sql);
        }
    }

    static JSONObject call(String method, String path, String body, int code) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + server.getURI().getPort() + path))
                .method(method, HttpRequest.BodyPublishers.ofString(body)).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(code, response.statusCode());
        assertTrue(response.headers().firstValue("x-solroren-db-api").isPresent());
        JSONObject answer = new JSONObject(response.body());
        assertEquals(code, answer.getInt("code"));
        return answer;
    }

    static String q(String query) {
        return "?q=" + URLEncoder.encode(query, StandardCharsets.UTF_8);
    }

    static void assertSimilar(String expected, Object actual) {
        assertTrue(String.valueOf(actual), new JSONArray("[" + expected + "]").similar(new JSONArray().put(actual)));
    }

    static JSONArray items(String rows) throws Exception {
        sql("DROP TABLE IF EXISTS items", "CREATE TABLE items(id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(20), size INT)");
        return call("PUT", "/api/db/items", rows, 200).getJSONArray("response");
    }

    @Test
    public void selectsRowsMatchingEveryWhereColumn() throws Exception {
        assertEquals(4, call("GET", "/api/db/people", "", 200).getJSONObject("response").getJSONArray("data").length());
        assertSimilar("[{\"id\":1,\"name\":\"ann\",\"age\":30,\"note\":null}]", call("GET", "/api/db/people" + q("{\"$where\":{\"name\":\"ann\",\"age\":30}}"), "", 200)
                .getJSONObject("response").getJSONArray("data"));
    }

    @Test
    public void pagesAndCountsAllMatchingRows() throws Exception {
        JSONObject response = call("GET", "/api/db/people" + q("{\"$where\":{\"name\":\"ann\"},\"__pg_limit\":1,\"__pg_offset\":1}"), "", 200).getJSONObject("response");
        assertSimilar("[{\"id\":3,\"name\":\"ann\",\"age\":50,\"note\":\"y\"}]", response.getJSONArray("data"));
        assertSimilar("{\"__pg_total_count\":2,\"__pg_limit\":1,\"__pg_offset\":1}", response.getJSONObject("page"));
    }

    @Test
    public void callsStoredProcedureWithNamedParameters() throws Exception {
        assertSimilar("[{\"id\":3}]", call("GET", "/api/db/sp/olderThan?pAge=30&PNAME=ann", "", 200)
                .getJSONObject("response").getJSONArray("data"));
    }

    @Test
    public void insertsRowsReturningKeysAndNulls() throws Exception {
        assertSimilar("[1,2]", items("[{\"name\":\"a\",\"size\":null},{\"name\":\"b\",\"size\":2}]"));
        assertSimilar("[{\"id\":1,\"name\":\"a\",\"size\":null},{\"id\":2,\"name\":\"b\",\"size\":2}]", call("GET", "/api/db/items", "", 200)
                .getJSONObject("response").getJSONArray("data"));
    }

    @Test
    public void updatesMatchingRows() throws Exception {
        items("[{\"name\":\"a\"},{\"name\":\"b\"},{\"name\":\"b\"}]");
        assertEquals(2, call("POST", "/api/db/items", "{\"size\":7,\"name\":\"c\",\"$where\":{\"name\":\"b\"}}", 200).getInt("response"));
        assertEquals(2, call("GET", "/api/db/items" + q("{\"$where\":{\"name\":\"c\",\"size\":7}}"), "", 200)
                .getJSONObject("response").getJSONArray("data").length());
    }

    @Test
    public void deletesMatchingRows() throws Exception {
        items("[{\"name\":\"a\",\"size\":1},{\"name\":\"a\",\"size\":2},{\"name\":\"b\",\"size\":2}]");
        assertEquals(1, call("DELETE", "/api/db/items" + q("{\"$where\":{\"name\":\"a\",\"size\":2}}"), "", 200).getInt("response"));
        assertEquals(2, call("GET", "/api/db/items", "", 200).getJSONObject("response").getJSONArray("data").length());
    }

    @Test
    public void refusesSwitchedOffMethods() throws Exception {
        for (String method : new String[]{"GET", "PUT", "POST", "DELETE"})
            assertEquals("Invalid method", call(method, "/off/people", "[]", 500).getString("message"));
    }

    @Test
    public void reportsFailuresAsJson() throws Exception {
        assertTrue(call("GET", "/api/db/people" + q("{\"__pg_limit\":\"x\"}"), "", 500).getString("message").contains("[\"__pg_limit\"]"));
        assertTrue(call("DELETE", "/api/db/people" + q("{\"$where\":"), "", 500).getString("message").contains("Missing value"));
        assertTrue(call("GET", "/api/db/nosuch", "", 500).getString("message").contains("'solroren.nosuch' doesn't exist"));
        assertTrue(call("GET", "/api/db/sp/nosuch", "", 500).getString("message").contains("nosuch does not exist"));
    }
}
