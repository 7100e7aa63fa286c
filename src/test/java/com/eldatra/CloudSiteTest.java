package com.eldatra;

import com.alibaba.fastjson.JSON;
import com.eldatra.dal.SiteMapper;
import com.eldatra.driver.mongodb.MClient;
import de.bwaldvogel.mongo.MongoServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.mongo.MongoStandIn;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A cloud app in multi-site mode: each site, named by the first label of the Host, keeps its data in
 * a MongoDB database of its own.
 */
class CloudSiteTest {

    static {
        // the sites are told apart by the Host header, which the HTTP client must be let to set
        System.setProperty("jdk.httpclient.allowRestrictedHeaders", "host");
    }

    private static MongoServer mongo;
    private static TestApp app;

    @BeforeAll
    static void start() throws Exception {
        mongo = MongoStandIn.start(0, "pw");
        app = TestApp.start(Map.of("app", "cloud", "mongoDB", "127.0.0.1", "privateDomain", "zen.test",
                "mongoPort", String.valueOf(mongo.getLocalAddress().getPort()), "superDB", "pw"), "multi");
        TestApp.sql("REPLACE INTO site (_id, app, name) VALUES ('s1', 'notes', 'one'), ('s2', 'notes', 'two')");
    }

    @AfterAll
    static void stop() {
        mongo.shutdownNow();
    }

    @Test
    void eachSiteReadsItsOwnDatabase() throws Exception {
        assertTrue(JSON.parseObject(app.post("/put/note.json", Map.of("title", "mine"), "Host", "one.zen.test")).getBooleanValue("success"));

        assertEquals(1, JSON.parseObject(app.get("/select/note.json", "Host", "one.zen.test")).getJSONArray("data").size());
        assertEquals(0, JSON.parseObject(app.get("/select/note.json", "Host", "two.zen.test")).getJSONArray("data").size());

        // dropping a site's database, named as getCollection names it, empties that site
        MClient.drop(SiteMapper.i().getByName("one"));
        assertEquals(0, JSON.parseObject(app.get("/select/note.json", "Host", "one.zen.test")).getJSONArray("data").size());
    }
}
