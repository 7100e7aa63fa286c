/*
 * Starts one app, adds post and comment tables to its stored database config and their APIs to
 * api.json, writes mix APIs to mix.json, reloads, and seeds fixed rows before any test runs. Every
 * test then checks answers over HTTP against that one shared app and seed. Some tests add posts
 * and comments, so their checks filter by a post id or compare counts taken before and after, not
 * totals.
 */
package com.eldatra;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sylemex.kit.EncryptKit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Merged calls, mix APIs (config/mix.json) and the answers of controllers (src/test com.example.notes).
 */
class CallsTest {

    /**
     * Two users seeded in start: Ann with key k1 and tag 4, Bob with key k2 and tag 2. The role
     * test logs in as each of them.
     */
    private static final String ANN = "5f0000000000000000000001", BOB = "5f0000000000000000000002";

    /**
     * P1 has Ann as author and two comments; P2 has no author and no comments. The mix tests
     * expect exactly that.
     */
    private static final String P1 = "6b0000000000000000000001", P2 = "6b0000000000000000000002";

    private static TestApp app;

    @BeforeAll
    static void start() throws Exception {
        app = TestApp.start(Map.of());
        // Splices the two new table definitions in before the final closing brackets of the notes
        // app's stored database config. This must happen before the reload picks up the schema.
        TestApp.sql("UPDATE template SET content = REPLACE(content, ']}]', ']}, {\"name\": \"post\", \"columns\": [{\"name\": \"_id\", \"type\": 9},"
                + " {\"name\": \"title\", \"type\": 2, \"length\": 64}, {\"name\": \"uid\", \"type\": 2, \"length\": 32}]},"
                + " {\"name\": \"comment\", \"columns\": [{\"name\": \"_id\", \"type\": 9}, {\"name\": \"post_id\", \"type\": 2, \"length\": 32},"
                + " {\"name\": \"text\", \"type\": 2, \"length\": 64}]}]') WHERE template_id = '_dbConfig_' AND app_name = 'notes'");
        // The list is reopened at its last closing bracket, the new definitions are appended, and
        // the bracket is restored.
        String api = Files.readString(app.home.resolve("config/api.json"));
        Files.writeString(app.home.resolve("config/api.json"), api.substring(0, api.lastIndexOf(']')) + ","
                + json("{'name': 'post', 'type': 'select', 'tableName': 'post', 'order': {'name': '_id', 'type': 1}}") + ","
                + json("{'name': 'post', 'type': 'get', 'tableName': 'post', 'where': {'values': [{'column': '_id', 'operator': 'Eq'}]}}") + ","
                + json("{'name': 'post', 'type': 'put', 'tableName': 'post', 'params': [{'name': '_id'}, {'name': 'title'}], 'outputs': ['_id']}") + ","
                + json("{'name': 'comment', 'type': 'select', 'tableName': 'comment', 'where': {'values': [{'column': 'post_id', 'operator': 'Eq'}]},"
                + " 'order': {'name': 'text', 'type': 1}, 'outputs': ['text']}") + ","
                + json("{'name': 'comment', 'type': 'put', 'tableName': 'comment', 'params': [{'name': '_id'}, {'name': 'post_id'}, {'name': 'text'}]}") + "]");
        // Child select shared by posts and post: it fills comments for each row, with its post_id
        // param taking that row's _id.
        String comments = "{'type': 'select', 'api': 'comment', 'varName': 'comments', 'params': [{'name': 'post_id', 'from': '2', 'value': '_id'}]}";
        // Child that puts the nick of the user named in uid under author. P2 has no uid, so it
        // gets no author.
        String nick = "{'type': 'nick', 'params': [{'name': 'uid', 'value': 'author'}]}";
        Files.writeString(app.home.resolve("config/mix.json"), "[" + String.join(",",
                json("{'name': 'posts', 'type': 'select', 'api': 'post', 'sons': [" + comments + ", " + nick
                        + ", {'type': 'select', 'api': 'note', 'mode': '1', 'varName': 'notes'}]}"),
                json("{'name': 'post', 'type': 'get', 'api': 'post', 'sons': [" + comments + ", " + nick + "]}"),
                json("{'name': 'thread', 'type': 'put', 'api': 'post', 'sons': [{'type': 'put', 'api': 'comment', 'varName': 'comments',"
                        + " 'params': [{'name': 'text', 'from': '1'}, {'name': 'post_id', 'from': '2', 'value': '_id'}]}]}"),
                json("{'name': 'reply', 'type': 'put', 'api': 'comment', 'relate': '1', 'sons': [{'varName': 'texts', 'mode': '1', 'behind': 'text'}]}"),
                json("{'name': 'tagged', 'type': 'put', 'api': 'post', 'sons': [{'type': 'put', 'api': 'comment', 'varName': 'labels', 'mode': '1', 'behind': 'text'}]}"))
                + "]");
        // The reload makes the new APIs and tables take effect. The inserts below need the comment
        // table, so the test waits for it first.
        Zen.reload();
        TestApp.awaitTable("comment");
        // Deleting before inserting keeps the seed the same on every run; only the two test users
        // are removed from user.
        TestApp.sql("DELETE FROM note; DELETE FROM post; DELETE FROM comment; DELETE FROM `user` WHERE _id IN ('" + ANN + "', '" + BOB + "');"
                + "INSERT INTO `user` (_id, nick, ukey, tag) VALUES ('" + ANN + "', 'Ann', 'k1', 4), ('" + BOB + "', 'Bob', 'k2', 2);"
                + "INSERT INTO note (_id, title) VALUES ('6b0000000000000000000009', 'n1');"
                + "INSERT INTO post (_id, title, uid) VALUES ('" + P1 + "', 'p1', '" + ANN + "'), ('" + P2 + "', 'p2', NULL);"
                + "INSERT INTO comment (_id, post_id, text) VALUES ('6b0000000000000000000011', '" + P1 + "', 'c1'), ('6b0000000000000000000012', '" + P1 + "', 'c2')");
    }

    /** An API definition as a string of the JSON list api.json and mix.json hold. */
    private static String json(String definition) {
        // Swaps single quotes for double, then encodes the whole definition as one JSON string, so
        // each entry lands in the list as a string rather than an object.
        return JSON.toJSONString(definition.replace('\'', '"'));
    }

    private static HttpResponse<String> merged(String calls) throws Exception {
        // The list of calls travels URL-encoded in the _ parameter of a single GET to /_all.do.
        return app.send("GET", "/_all.do?_=" + URLEncoder.encode(calls.replace('\'', '"'), StandardCharsets.UTF_8), Map.of());
    }

    private static String as(String uid, String key, String path) throws Exception {
        // Logs in by headers: Uid carries the user id and Ukey the MD5 of the key, not the key
        // itself.
        return app.get(path, "Uid", uid, "Ukey", EncryptKit.md5(key));
    }

    @Test
    void mergedCallAnswersEachUnderItsName() throws Exception {
        JSONObject data = JSON.parseObject(merged("[{'name': 'hi', 'url': '/hello/greet.do', 'params': {'name': 'Ann'}},"
                + " {'name': 'list', 'url': '/select/note.json'}]").body()).getJSONObject("data");
        assertEquals("Hello, Ann", data.getJSONObject("hi").getString("greeting"));
        assertEquals("n1", data.getJSONArray("list").getJSONObject(0).getString("title"));
    }

    @Test
    void mergedCallStopsAtGologinRedirectFatalAndGoto() throws Exception {
        // Call a succeeds, then b decides how the merged answer ends: a gologin action, a 302 with
        // Location, a fatal action for an unknown path, or a goto page.
        String first = "[{'name': 'a', 'url': '/select/note.json'}, {'name': 'b', 'url': '";
        assertEquals("gologin", JSON.parseObject(merged(first + "/select/mine.json'}]").body()).getString("action"));
        assertEquals("/home.html", merged(first + "/answers/go.do'}]").headers().firstValue("Location").orElse(null));
        assertEquals("fatal", JSON.parseObject(merged(first + "/nobody/here.do'}]").body()).getString("action"));
        assertTrue(merged(first + "/answers/jump.do'}]").body().contains("win.location = '/next.html"));
    }

    @Test
    void mixSelectFillsPerRowSyncAndNickChildren() throws Exception {
        // The notes child is not filled per row. Its list sits beside the rows under data, while
        // comments and author sit in each row.
        JSONObject data = JSON.parseObject(app.get("/mix/posts.json")).getJSONObject("data");
        assertEquals("n1", data.getJSONArray("notes").getJSONObject(0).getString("title"));
        JSONArray rows = data.getJSONArray("data");
        assertEquals("[{\"text\":\"c1\"},{\"text\":\"c2\"}]", rows.getJSONObject(0).getString("comments"));
        assertEquals("Ann", rows.getJSONObject(0).getString("author"));
        // P2 has no comments and no uid, so it gets an empty list and no author.
        assertEquals(0, rows.getJSONObject(1).getJSONArray("comments").size());
        assertEquals(null, rows.getJSONObject(1).get("author"));
    }

    @Test
    void mixGetAndPutWithSubFormAndRelateChildren() throws Exception {
        JSONObject post = JSON.parseObject(app.get("/mix/post.json?_id=" + P1)).getJSONObject("data");
        assertEquals("Ann", post.getString("author"));
        assertEquals(2, post.getJSONArray("comments").size());

        // comments arrives as a JSON list. Each element becomes a comment whose post_id is the new
        // post's _id, the only output of the put.
        JSONObject made = JSON.parseObject(app.post("/mix/thread.json", Map.of("title", "p3", "comments", "[{\"text\": \"x\"}, {\"text\": \"y\"}]")));
        String id = made.getJSONObject("data").getString("_id");
        assertEquals("[{\"text\":\"x\"},{\"text\":\"y\"}]", JSON.parseObject(app.get("/select/comment.json?post_id=" + id)).getString("data"));

        // reply points at a post that does not exist, and each text in texts is still stored as a
        // comment of its own.
        assertTrue(JSON.parseObject(app.post("/mix/reply.json", Map.of("post_id", "6b0000000000000000000003", "texts", "[\"r1\", \"r2\"]"))).getBooleanValue("success"));
        assertEquals("[{\"text\":\"r1\"},{\"text\":\"r2\"}]", JSON.parseObject(app.get("/select/comment.json?post_id=6b0000000000000000000003")).getString("data"));
        // Without texts, the call fails with the app's message naming the missing parameter.
        assertEquals("texts参数找不到", JSON.parseObject(app.post("/mix/reply.json", Map.of())).getString("message"));
    }

    @Test
    void mixPutStoresEachSingleFieldValueInARowOfItsOwn() throws Exception {
        String post = "6b0000000000000000000004";
        // The comments are found under the post_id sent with the request, one row per label.
        assertTrue(JSON.parseObject(app.post("/mix/tagged.json", Map.of("title", "p4", "post_id", post, "labels", "[\"a\", \"b\"]"))).getBooleanValue("success"));
        assertEquals("[{\"text\":\"a\"},{\"text\":\"b\"}]", JSON.parseObject(app.get("/select/comment.json?post_id=" + post)).getString("data"));

        // a post that is not stored (its _id is taken) stores none of its children
        long comments = Zen.getStorageEngine().count("comment");
        // P1's _id is taken, so the put fails and the comment count must stay as it was.
        assertFalse(JSON.parseObject(app.post("/mix/tagged.json", Map.of("_id", P1, "title", "again", "labels", "[\"c\"]"))).getBooleanValue("success"));
        assertEquals(comments, Zen.getStorageEngine().count("comment"));
    }

    @Test
    void redirectAndGotoAnswers() throws Exception {
        HttpResponse<String> go = app.send("GET", "/answers/go.do", Map.of());
        assertEquals(302, go.statusCode());
        assertEquals("/home.html", go.headers().firstValue("Location").orElse(null));
        String page = app.get("/answers/jump.do");
        // jump answers an HTML page that stores the token and then moves the window to the next
        // page.
        assertTrue(page.contains("win.localStorage['token'] = 't1';") && page.contains("win.location = '/next.html"), page);
    }

    @Test
    void resultCookiesAndTheSessionCookie() throws Exception {
        // A cookie set by the result comes back with its path.
        assertEquals("flavour=oat; Path=/", app.send("GET", "/answers/bake.do", Map.of()).headers().firstValue("Set-Cookie").orElse(null));
        HttpResponse<String> first = app.send("GET", "/answers/keep.do?v=7", Map.of());
        // Only the name=value part is kept to send back; it must be _session with 24 hex
        // characters.
        String session = first.headers().firstValue("Set-Cookie").orElse("").split(";")[0];
        assertTrue(session.matches("_session=[0-9a-f]{24}"), session);
        HttpResponse<String> again = app.send("GET", "/answers/keep.do", Map.of(), "Cookie", session);
        assertEquals("7", JSON.parseObject(again.body()).getJSONObject("data").getString("v"));
        // With the session cookie sent back, the value stored by the first call is read, and no
        // new cookie is set.
        assertTrue(again.headers().firstValue("Set-Cookie").isEmpty());
    }

    @Test
    void jsonpOnGetOnly() throws Exception {
        // On a GET with callback, the JSON result is wrapped as a call to cb.
        assertEquals("cb({\"success\":true,\"message\":null,\"action\":\"normal\",\"data\":{\"greeting\":\"Hello, Ann\"}})",
                app.get("/hello/greet.do?name=Ann&callback=cb"));
        // On a POST, callback is ignored and plain JSON comes back.
        assertTrue(app.post("/hello/echo.do?callback=cb", Map.of("text", "hi")).startsWith("{"));
    }

    @Test
    void optionsReachesOnlyMethodsAllowingAll() throws Exception {
        // go.do answers OPTIONS with its redirect, while greet.do refuses it with a message naming
        // GET.
        assertEquals(302, app.send("OPTIONS", "/answers/go.do", Map.of()).statusCode());
        assertTrue(JSON.parseObject(app.send("OPTIONS", "/hello/greet.do", Map.of()).body()).getString("message").contains("GET"));
    }

    @Test
    void rolesOfAccessRoleValueAndRoles() throws Exception {
        // The expected refusal is built from the same result the server gives, so its text is
        // compared whole.
        String refused = ZenResult.noPermision().toJSON();
        // No login or a wrong key gives gologin, and a right key without the role gives the
        // refusal. Ann passes admins and Bob passes staff.
        assertEquals("gologin", JSON.parseObject(app.get("/admins/me.do")).getString("action"));
        assertEquals("gologin", JSON.parseObject(as(ANN, "wrong", "/admins/me.do")).getString("action"));
        assertEquals("Ann", JSON.parseObject(as(ANN, "k1", "/admins/me.do")).getJSONObject("data").getString("nick"));
        assertEquals(refused, as(BOB, "k2", "/admins/me.do"));
        assertEquals("gologin", JSON.parseObject(app.get("/staff/list.do")).getString("action"));
        assertTrue(JSON.parseObject(as(BOB, "k2", "/staff/list.do")).getBooleanValue("success"));
        assertEquals(refused, as(ANN, "k1", "/staff/list.do"));
    }
}
