package com.eldatra;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The example app as a local app on SQLite: the tables of its definition are made in
 * <home>/notes.db, a column added to the definition is added on restart, the data API runs there.
 */
class SqliteAppTest {

    /**
     * NOTE leaves its columns array and object open, so a caller can append a column before
     * closing them with "]}".
     */
    private static final String NOTE = "{\"name\": \"note\", \"columns\": [{\"name\": \"_id\", \"type\": 9, \"length\": 32},"
            + " {\"name\": \"title\", \"type\": 2, \"length\": 64}, {\"name\": \"content\", \"type\": 2, \"length\": 2000}";

    private static final String TAG = "{\"name\": \"tag\", \"columns\": [{\"name\": \"_id\", \"type\": 9, \"length\": 32}, {\"name\": \"stars\", \"type\": 1}]}";

    private static TestApp app;

    @BeforeAll
    static void start() throws Exception {
        app = TestApp.start(Map.of("db", "sqlite"));
        // The supplier gives null while the tag table has no columns and true once it has them;
        // tag comes last in the definition.
        define(NOTE + "]}, " + TAG);
        Await.value(() -> columns("tag").isEmpty() ? null : true);
    }

    // writes the definition, then restarts the app's state
    private static void define(String tables) throws Exception {
        // The one parameter is the table list wrapped in [] as a JSON array.
        query("REPLACE INTO template (template_id, app_name, content) VALUES ('_dbConfig_', 'notes', ?)", "[" + tables + "]");
        // Reloading makes the app read the new definition and sync the schema.
        Zen.reload();
    }

    private static List<String> query(String sql, String param) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + app.home.resolve("notes.db"));
             PreparedStatement statement = connection.prepareStatement(sql)) {
            if (param == null) {
                try (ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) rows.add(rs.getString(2) + " " + rs.getString(3));
                }
            } else {
                // Otherwise the parameter fills the single ? and the statement runs as an update;
                // rows stays empty.
                statement.setString(1, param);
                statement.executeUpdate();
            }
        }
        return rows;
    }

    private static List<String> columns(String table) throws Exception {
        return query("PRAGMA table_info(`" + table + "`)", null);
    }

    @Test
    void definedTablesAreCreatedAndAnAddedColumnAppearsOnRestart() throws Exception {
        // Per these lists, types 9 and 2 become TEXT and type 1 becomes INTEGER on SQLite.
        assertEquals(List.of("_id TEXT", "title TEXT", "content TEXT"), columns("note"));
        assertEquals(List.of("_id TEXT", "stars INTEGER"), columns("tag"));

        // views is appended after content, so it becomes index 3 once the sync that follows the
        // reload adds it.
        define(NOTE + ", {\"name\": \"views\", \"type\": 1}]}, " + TAG);
        Await.value(() -> columns("note").size() == 4 ? true : null);
        assertEquals("views INTEGER", columns("note").get(3));
    }

    @Test
    void dataApiStoresAndSearchesNotes() throws Exception {
        String id = JSON.parseObject(app.post("/put/note.json", Map.of("title", "first", "content", "one")))
                .getJSONObject("data").getString("_id");
        app.post("/put/note.json", Map.of("title", "second"));

        assertEquals("first", JSON.parseObject(app.get("/get/note.json?_id=" + id)).getJSONObject("data").getString("title"));
        assertEquals(2, JSON.parseObject(app.get("/select/note.json")).getJSONArray("data").size());

        // lk_ is a contains search: on SQLite too the condition must be the SQL one
        JSONObject found = JSON.parseObject(app.get("/select/note.json?_z_=1&lk_title=irs")).getJSONObject("data");
        assertEquals(1, found.getIntValue("total"));
        assertEquals(id, found.getJSONArray("list").getJSONObject(0).getString("_id"));
    }
}
