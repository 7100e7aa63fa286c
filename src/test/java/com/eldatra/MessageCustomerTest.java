/*
 * Starts a stub RocketMQ broker and starts the app with the aliyunKey, aliyunSecret and ons
 * settings pointing at that broker's address. Each test publishes JSON messages on the topic
 * "pangu" with the tag "notes" and waits until the app shows the effect of the messageType: config
 * sets a setting, template makes the next page read its file again, api removes a cached API
 * definition, and db reloads the schema from the template table. deliver repeats a message until
 * the effect is seen, because the consumer may not have subscribed when the first one is sent.
 */
package com.eldatra;

import com.eldatra.cache.ApiCache;
import com.eldatra.dal.TemplateMapper;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.ons.OnsBroker;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Platform messages through ONS: the app started with the settings aliyunKey, aliyunSecret and ons
 * pointing at a RocketMQ broker (stubs/ons) consumes the messages tagged with its name.
 */
class MessageCustomerTest {

    private static OnsBroker broker;

    private static TestApp app;

    @BeforeAll
    static void start() throws Exception {
        broker = new OnsBroker("pangu", 0, 0);
        // Only these three settings are added; the consumer picks up messages tagged with the
        // app's name, notes.
        app = TestApp.start(Map.of("aliyunKey", "key", "aliyunSecret", "secret", "ons", broker.address));
    }

    /** sends the message until the app shows its effect (the consumer may still be joining) */
    private static void deliver(String tag, String body, BooleanSupplier done) throws Exception {
        // Runs at most 100 × 100 ms = 10 s and sends at i = 0, 20, 40, 60 and 80, which is one
        // send every 2 s and five at most.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            if (i % 20 == 0) broker.send("pangu", tag, body);
            Thread.sleep(100);
        }
        // The message body is the failure text, so a timeout shows which message had no effect.
        assertTrue(done.getAsBoolean(), body);
    }

    @Test
    void configMessageSetsASettingAndMessagesOfOtherAppsChangeNothing() throws Exception {
        deliver("notes", "{\"messageType\":\"config\",\"key\":\"color\",\"content\":\"blue\"}",
                () -> "blue".equals(ZenEnvironment.get("color")));
        // Tagged for another app; it is sent between the two notes messages so that, by the time
        // red is seen, the broker has had the chance to hand it over, and greeting must still be
        // unset.
        broker.send("pangu", "other", "{\"messageType\":\"config\",\"key\":\"greeting\",\"content\":\"other\"}");
        deliver("notes", "{\"messageType\":\"config\",\"key\":\"color\",\"content\":\"red\"}",
                () -> "red".equals(ZenEnvironment.get("color")));
        assertNull(ZenEnvironment.get("greeting"));
    }

    /**
     * Wraps the checked exceptions of app.get so that page can be called inside a BooleanSupplier
     * lambda.
     */
    private static String page(String path) {
        try {
            return app.get(path);
        } catch (IOException | InterruptedException e) {
            throw new UncheckedIOException(new IOException(e));
        }
    }

    @Test
    void templateMessageMakesTheNextPageRequestReadTheTemplateAgain() throws Exception {
        assertTrue(page("/home.html").contains("<h1>Notes</h1>"));
        // The file on disk changes, but the page served stays the same until the template message
        // arrives.
        Files.writeString(app.home.resolve("res/home.html"), "changed");
        // online, the template engine keeps the page it read
        assertTrue(page("/home.html").contains("<h1>Notes</h1>"));
        deliver("notes", "{\"messageType\":\"template\",\"templates\":\"home.html\"}",
                () -> "changed".equals(page("/home.html")));
    }

    @Test
    void apiMessageRemovesTheApiDefinition() throws Exception {
        // ApiCache entries are keyed by app, API name and type; the message names the same three.
        assertNotNull(ApiCache.get("notes", "note", "get"));
        deliver("notes", "{\"messageType\":\"api\",\"appName\":\"notes\",\"name\":\"note\",\"type\":\"get\"}",
                () -> ApiCache.get("notes", "note", "get") == null);
    }

    @Test
    void dbMessageReloadsTheSchema() throws Exception {
        // Replaces the notes app's schema definition with a single memo table, which only shows up
        // after the db message makes the app read it again.
        TestApp.sql("UPDATE template SET content = '[{\"name\": \"memo\", \"columns\": [{\"name\": \"_id\", \"type\": 9, \"length\": 32}]}]'"
                + " WHERE template_id = '_dbConfig_' AND app_name = 'notes'");
        deliver("notes", "{\"messageType\":\"db\"}", () -> ZenEnvironment.getTable("memo") != null);
    }
}
