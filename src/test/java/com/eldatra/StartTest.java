/*
 * Starts the example app with default settings, waits for the note table and empties it, then acts
 * as an HTTP client. It covers the home page, the put/select/get data API, a controller with HTTP
 * method checks, a UTF-8 post through HttpKit, a role-guarded API and unknown paths. Errors come
 * back as JSON with success false and an action string, except a path without an extension, which
 * gets a plain 404.
 */
package com.eldatra;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sylemex.kit.HttpKit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The example app started through Zen.start, used over HTTP as a client would.
 */
class StartTest {

    private static TestApp app;

    @BeforeAll
    static void start() throws Exception {
        app = TestApp.start(Map.of());
        TestApp.awaitTable("note");
        // Emptying the table makes the count of 2 in putSelectAndGetNotes exact; no other test
        // here adds notes.
        TestApp.sql("DELETE FROM note");
    }

    @Test
    void homePageRendersHomeHtml() throws Exception {
        HttpResponse<String> response = app.send("GET", "/", Map.of());
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("<h1>Notes</h1>"));
        // The home page reports the env, which is online by default.
        assertTrue(response.body().contains("Served in online mode."));
    }

    @Test
    void putSelectAndGetNotes() throws Exception {
        JSONObject first = JSON.parseObject(app.post("/put/note.json", Map.of("title", "first", "content", "one")));
        assertTrue(first.getBooleanValue("success"));
        String id = first.getJSONObject("data").getString("_id");
        // Ids made by put are 24 characters long.
        assertEquals(24, id.length());
        app.post("/put/note.json", Map.of("title", "second", "content", "two"));

        JSONObject list = JSON.parseObject(app.get("/select/note.json"));
        assertEquals(2, list.getJSONArray("data").size());
        // The note put last, "second", comes first in the plain select.
        assertEquals("second", list.getJSONArray("data").getJSONObject(0).getString("title"));

        JSONObject one = JSON.parseObject(app.get("/get/note.json?_id=" + id));
        assertEquals("first", one.getJSONObject("data").getString("title"));
        assertEquals("one", one.getJSONObject("data").getString("content"));
    }

    @Test
    void controllerAnswersAndChecksTheHttpMethod() throws Exception {
        JSONObject greet = JSON.parseObject(app.get("/hello/greet.do?name=Ann"));
        assertEquals("Hello, Ann", greet.getJSONObject("data").getString("greeting"));

        JSONObject echo = JSON.parseObject(app.post("/hello/echo.do", Map.of("text", "hi")));
        assertEquals("hi", echo.getJSONObject("data").getString("text"));

        // echo accepts POST only, so the same call over GET answers success false.
        JSONObject refused = JSON.parseObject(app.get("/hello/echo.do?text=hi"));
        assertFalse(refused.getBooleanValue("success"));
    }

    @Test
    void httpKitPostsUtf8() {
        // HttpKit sends the ZenData as a form; the mixed-script text must come back unchanged, so
        // both directions must use UTF-8.
        String echo = HttpKit.post("http://127.0.0.1:" + app.port + "/hello/echo.do", ZenData.create("text", "Ø 中文"));
        assertEquals("Ø 中文", JSON.parseObject(echo).getJSONObject("data").getString("text"));
    }

    @Test
    void apiWithRoleNeedsALogin() throws Exception {
        // No session is sent, so an API with a role tells the client to log in.
        JSONObject result = JSON.parseObject(app.get("/select/mine.json"));
        assertFalse(result.getBooleanValue("success"));
        assertEquals("gologin", result.getString("action"));
    }

    @Test
    void unknownPathsAreNotFound() throws Exception {
        assertEquals(404, app.send("GET", "/noextension", Map.of()).statusCode());
        // An unknown controller answers with action fatal, while an unknown data API only reports
        // success false.
        JSONObject result = JSON.parseObject(app.get("/nobody/nothing.do"));
        assertEquals("fatal", result.getString("action"));
        assertFalse(JSON.parseObject(app.get("/select/nothing.json")).getBooleanValue("success"));
    }
}
