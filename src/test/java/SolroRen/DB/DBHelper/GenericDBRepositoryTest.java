package SolroRen.DB.DBHelper;

import static org.junit.Assert.*;

import SolroRen.DB.Servlet.GenericDBServletTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class GenericDBRepositoryTest {
    static class Books extends GenericDBRepository {
        Books() {
            super("books");
        }
    }

    @Test
    public void runsEveryCallOnItsTable() throws Exception {
        GenericDBServletTest.sql("DROP TABLE IF EXISTS books", "CREATE TABLE books(id INT AUTO_INCREMENT PRIMARY KEY, title VARCHAR(20), year INT)");
        Books books = new Books();
        try (GenericDBHelper helper = new GenericDBHelper(GenericDBServletTest.ConnectionString)) {
            // The helper is handed in directly before any call, and try-with-resources closes its
            // connection after the last assertion.
            books.dbHelper = helper;
            assertEquals(1L, ((Number) books.insert(new JSONObject("{\"title\":\"a\",\"year\":1}"))).longValue());
            // The keys continue from the first insert, giving 2 and 3.
            assertEquals("[2,3]", new JSONArray(books.insertArray(new JSONArray("[{\"title\":\"b\",\"year\":2},{\"title\":\"c\",\"year\":2}]"))).toString());
            assertEquals(1, books.update(new JSONObject("{\"title\":\"d\"}"), new JSONObject("{\"id\":3}")));
            assertEquals(2, books.findArrayWhere(new JSONObject("{\"year\":2}")).length());
            // Two rows have year 2, but the page limit of 1 leaves one.
            assertEquals(1, books.findArray(new JSONObject("{\"$where\":{\"year\":2},\"__pg_limit\":1}")).length());
            assertEquals("d", books.findOneObjectWhere(new JSONObject("{\"id\":3}")).getString("title"));
            // An empty query has no filter, so the first row comes back, with id 1.
            assertEquals(1, books.findOneObject(new JSONObject()).getInt("id"));
            assertEquals(2, books.delete(new JSONObject("{\"$where\":{\"year\":2}}")));
            // Both year-2 rows were deleted just above, so finding no match gives null.
            assertNull(books.findOneObjectWhere(new JSONObject("{\"year\":2}")));
        }
    }
}
