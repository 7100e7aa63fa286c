/*
 * Runs the notes app as a cloud app against an in-process MongoDB server on a free port, with the
 * superDB setting matching the server's password. Start adds count, patch and delete note APIs to
 * the copied api.json and re-initialises the API mapper for notes before any test runs. Each test
 * starts from an empty note collection, posts notes through /put and reads them back through
 * select, get and count. Other tests drive user lookups and the storage engine's sum directly.
 */
package com.eldatra;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.eldatra.dal.ApiMapper;
import com.eldatra.domain.ZenUser;
import com.eldatra.driver.mongodb.MClient;
import com.eldatra.kit.TagKit;
import com.sylemex.kit.EncryptKit;
import com.sylemex.kit.StringKit;
import de.bwaldvogel.mongo.MongoServer;
import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stubs.mongo.MongoStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A cloud app (app=cloud) keeping its data in the MongoDB stand-in, through the data API.
 */
class CloudAppTest {

    private static MongoServer mongo;
    private static TestApp app;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server pick a free port, which is read back below for mongoPort.
        mongo = MongoStandIn.start(0, "pw");
        app = TestApp.start(Map.of("app", "cloud", "mongoDB", "127.0.0.1",
                "mongoPort", String.valueOf(mongo.getLocalAddress().getPort()), "superDB", "pw"));
        // count, patch and delete APIs of the test's own copy of config/api.json
        Path apis = app.home.resolve("config/api.json");
        // A where clause matching a single _id, shared by the patch and delete definitions.
        String where = ", \"where\": {\"values\": [{\"column\": \"_id\", \"operator\": \"Eq\"}]}";
        String more = String.join(",\n", JSON.toJSONString("{\"name\": \"note\", \"type\": \"count\", \"tableName\": \"note\"}"),
                JSON.toJSONString("{\"name\": \"note\", \"type\": \"patch\", \"tableName\": \"note\", \"params\": [{\"name\": \"title\"}]" + where + "}"),
                JSON.toJSONString("{\"name\": \"note\", \"type\": \"delete\", \"tableName\": \"note\"" + where + "}"));
        String list = Files.readString(apis).trim();
        // Drops the list's final bracket, appends the three definitions and closes the list again;
        // each definition is a JSON string, the form the list already holds.
        Files.writeString(apis, list.substring(0, list.length() - 1) + ",\n" + more + "\n]");
        // The mapper is re-initialised so the new APIs are known before the first request.
        ApiMapper.i().init("notes");
    }

    @AfterAll
    static void stop() {
        mongo.shutdownNow();
    }

    @BeforeEach
    void clear() {
        // Empties the collection so the counts and orders each test checks hold from a clean
        // start.
        MClient.getCollection("note").deleteMany(new Document());
    }

    private String put(String title, String content) throws Exception {
        JSONObject result = JSON.parseObject(app.post("/put/note.json", Map.of("title", title, "content", content)));
        assertTrue(result.getBooleanValue("success"));
        // Returns the stored _id so tests can get, patch or delete that note.
        return result.getJSONObject("data").getString("_id");
    }

    @Test
    void putSelectGetAndCount() throws Exception {
        String first = put("first", "one");
        put("second", "two");

        // Page 1 of size 1 holds only the note put first.
        JSONArray page = JSON.parseObject(app.get("/select/note.json?page=1&size=1")).getJSONArray("data");
        assertEquals(1, page.size());
        assertEquals("first", page.getJSONObject(0).getString("title"));
        assertEquals(2, JSON.parseObject(app.get("/select/note.json")).getJSONArray("data").size());

        JSONObject one = JSON.parseObject(app.get("/get/note.json?_id=" + first)).getJSONObject("data");
        assertEquals("one", one.getString("content"));
        assertEquals(2, JSON.parseObject(app.get("/count/note.json")).getIntValue("data"));
    }

    @Test
    void listFiltersAndPages() throws Exception {
        put("alpha", "a");
        put("beta", "b");
        put("gamma", "c");

        // With _z_=1, data becomes an object holding total and list. lk_title=et matches only
        // beta, the one title containing et.
        JSONObject liked = JSON.parseObject(app.get("/select/note.json?_z_=1&lk_title=et")).getJSONObject("data");
        assertEquals(1, liked.getIntValue("total"));
        assertEquals("beta", liked.getJSONArray("list").getJSONObject(0).getString("title"));
        // gt_title=b keeps beta and gamma, and ls_title=b keeps alpha, so titles are compared as
        // strings.
        assertEquals(2, JSON.parseObject(app.get("/select/note.json?_z_=1&gt_title=b")).getJSONObject("data").getIntValue("total"));
        JSONObject lesser = JSON.parseObject(app.get("/select/note.json?_z_=1&ls_title=b")).getJSONObject("data");
        assertEquals("alpha", lesser.getJSONArray("list").getJSONObject(0).getString("title"));

        JSONObject page = JSON.parseObject(app.get("/select/note.json?_z_=1&page=1&size=2")).getJSONObject("data");
        // total counts every match, not just the page of two.
        assertEquals(3, page.getIntValue("total"));
        assertEquals("alpha", page.getJSONArray("list").getJSONObject(0).getString("title"));
    }

    @Test
    void patchSetsOnlyTheGivenParams() throws Exception {
        String id = put("draft", "body");
        // Only title is sent and the patch API lists title alone, so content stays as it was.
        assertTrue(JSON.parseObject(app.post("/patch/note.json", Map.of("_id", id, "title", "final"))).getBooleanValue("success"));

        JSONObject one = JSON.parseObject(app.get("/get/note.json?_id=" + id)).getJSONObject("data");
        assertEquals("final", one.getString("title"));
        assertEquals("body", one.getString("content"));
    }

    @Test
    void mapperUserLogsInWithUidAndUkeyAndDeletes() throws Exception {
        ZenUser user = new ZenUser();
        user.setUid(StringKit.objectId());
        user.setUsername("ann");
        user.setUkey("k1");
        ZenUserKit.i().insert(user);
        // Sending the plain key instead of its MD5 gets gologin.
        String[] login = {"Uid", user.getUid(), "Ukey", EncryptKit.md5("k1")};

        String id = put("gone", "soon");
        assertTrue(JSON.parseObject(app.get("/select/mine.json", login)).getBooleanValue("success"));
        assertEquals("gologin", JSON.parseObject(app.get("/select/mine.json", "Uid", user.getUid(), "Ukey", "k1")).getString("action"));

        // a cloud app deletes a stored record for a logged-in user only
        assertFalse(JSON.parseObject(app.post("/delete/note.json", Map.of("_id", id))).getBooleanValue("success"));
        // The data of a delete is the number of records removed, here one.
        assertEquals(1, JSON.parseObject(app.post("/delete/note.json", Map.of("_id", id), login)).getIntValue("data"));
        assertNull(JSON.parseObject(app.get("/get/note.json?_id=" + id)).get("data"));
    }

    @Test
    void userIsFoundByTheUnionIdItWasInsertedOrUpdatedWith() {
        ZenUser user = new ZenUser();
        user.setUid(StringKit.objectId());
        user.setUnionId("union-1");
        ZenUserKit.i().insert(user);
        // After the update, only the new union id finds the user.
        assertEquals(user.getUid(), ZenUserKit.i().getByUnionId("union-1", 0).getUid());
        ZenUserKit.i().updateUionId("union-2", user.getUid());
        assertTrue(ZenUserKit.i().existByUnionId("union-2", 0));
        assertFalse(ZenUserKit.i().existByUnionId("union-1", 0));

        ZenUser tagged = new ZenUser();
        tagged.setUid(StringKit.objectId());
        tagged.setMobile("13800000042");
        // Tag 3 is set on an empty tag, so a lookup by mobile with 3 finds the user and one with 5
        // does not.
        tagged.setTag(TagKit.set(0L, 3));
        ZenUserKit.i().insert(tagged);
        assertEquals(tagged.getUid(), ZenUserKit.i().getByMobile("13800000042", 3).getUid());
        assertNull(ZenUserKit.i().getByMobile("13800000042", 5), "the user lacks tag 5");
    }

    @Test
    void sumAddsWholeNumbers() {
        // These documents go straight into the collection, past the APIs; summing n gives 2 + 3 =
        // 5.
        MClient.getCollection("note").insertMany(List.of(new Document("_id", "s1").append("n", 2), new Document("_id", "s2").append("n", 3)));
        assertEquals(5, Zen.getStorageEngine().sum("n", "note"));
    }
}
