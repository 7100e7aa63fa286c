/*
 * Starts the example app with env dev and seeds one note, then checks two things read from
 * database tables. Pages come from the template table on each request, so an edit shows up without
 * a restart. A mix API defined in the api table runs its main step and a son step. Each test
 * writes its rows through TestApp.sql before making its HTTP call.
 */
package com.eldatra;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The example app in dev: pages from the template table, mix APIs from the api table.
 */
class PagesDevTest {

    private static TestApp app;

    @BeforeAll
    static void start() throws Exception {
        app = TestApp.start(Map.of("env", "dev"));
        TestApp.awaitTable("note");
        // DELETE first leaves exactly one note, 'first', which both tests expect to get back.
        TestApp.sql("DELETE FROM note; INSERT INTO note (_id, title) VALUES ('6b0000000000000000000001', 'first')");
    }

    @Test
    void pagesComeFromTheTemplateTableAndShowEditsAtOnce() throws Exception {
        // REPLACE lets the test run again on the same database; the assertion shows that #(mode)
        // renders as the env, "dev".
        TestApp.sql("REPLACE INTO template (template_id, app_name, content) VALUES ('dev.html', 'notes', 'v1 #(mode)')");
        assertEquals("v1 dev", app.get("/dev.html"));
        // The next request must already see v2, so in dev the page is not held from one request to
        // the next.
        TestApp.sql("UPDATE template SET content = 'v2' WHERE template_id = 'dev.html'");
        assertEquals("v2", app.get("/dev.html"));
    }

    @Test
    void mixComesFromTheApiTable() throws Exception {
        // The mix 'both' runs pagenote as its main step into key data, and again as a son under
        // varName again, so both arrays hold the one note.
        TestApp.sql("REPLACE INTO api (app_name, name, type, content) VALUES "
                + "('notes', 'pagenote', 'select', '{\"name\": \"pagenote\", \"type\": \"select\", \"tableName\": \"note\", \"outputs\": [\"title\"]}'),"
                + "('notes', 'both', 'mix', '{\"name\": \"both\", \"type\": \"select\", \"api\": \"pagenote\","
                + " \"sons\": [{\"type\": \"select\", \"api\": \"pagenote\", \"mode\": \"1\", \"varName\": \"again\"}]}')");
        JSONObject data = JSON.parseObject(app.get("/mix/both.json")).getJSONObject("data");
        assertEquals("first", data.getJSONArray("data").getJSONObject(0).getString("title"));
        assertEquals("first", data.getJSONArray("again").getJSONObject(0).getString("title"));
    }
}
