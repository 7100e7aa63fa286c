/*
 * Starts a local HTTP server on a free port that records each request (method, URI and body) in
 * asked and answers 204 while answer is null, or 200 with answer as the body. It then starts the
 * app with updateURL pointing at that server and version 1.0. The tests check the pid file, the
 * upgrade and version check against that server, reloading of a changed api.json and
 * app.properties, and shutdown. asked and answer are shared by the server thread and the test
 * thread. The upgrade test leaves answer set for whatever runs after it. distoryClosesThePool
 * carries @Order(Integer.MAX_VALUE) so that it runs after the unannotated tests, which still need
 * the open pool.
 */
package com.eldatra;

import com.alibaba.fastjson.JSON;
import com.eldatra.dal.DBHelper;
import com.eldatra.eventbus.EventBiz;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Upgrade check, pid file, reload and shutdown of the example app. The setting updateURL points
 * the update server at a local one that gives an empty answer (204), or the answer set.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LifecycleTest {

    /**
     * Handle on the running app; its home path is where the pid file, app.properties, upgrade.sh
     * and config/api.json are read and written.
     */
    private static TestApp app;

    /**
     * Appended to by the HttpServer handler thread and read and cleared by the test thread, so it
     * uses a copy-on-write list.
     */
    private static final List<String> asked = new CopyOnWriteArrayList<>();

    /**
     * Set by the test thread and read by the handler thread; null means "reply 204", anything else
     * is sent as a 200 body.
     */
    private static volatile String answer;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A recorded entry looks like "POST /home/download.do <body>", which is the form the
            // upgrade test matches with startsWith and contains.
            asked.add(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + " " + new String(exchange.getRequestBody().readAllBytes()));
            if (answer == null) {
                // A length of -1 sends 204 with no body, which the app treats as "no newer
                // version".
                exchange.sendResponseHeaders(204, -1);
            } else {
                // A length of 0 selects chunked transfer, so a body of any size can be written
                // afterwards.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(answer.getBytes());
            }
            // Closing ends the exchange; without it the client would keep waiting for the response
            // to finish.
            exchange.close();
        });
        server.start();
        // The URL is built from the port actually bound, because it is only known after the server
        // is created.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/home/download.do";
        app = TestApp.start(Map.of("updateURL", url, "version", "1.0"));
        TestApp.awaitTable("note");
    }

    @Test
    void pidFileHoldsTheProcessId() throws Exception {
        Path pid = app.home.resolve("notes.pid");
        // Waits up to 50 × 100 ms = 5 s, because the file may appear only after start returns.
        for (int i = 0; i < 50 && !Files.exists(pid); i++) Thread.sleep(100);
        // readString is not trimmed, so the file must hold the bare process id with no trailing
        // newline.
        assertEquals(Long.toString(ProcessHandle.current().pid()), Files.readString(pid));
    }

    @Test
    void upgradeAsksTheUpdateServerOnceAndAnEmptyAnswerIsNoUpgrade() throws Exception {
        // Two calls in a row, but exactly one request is expected below.
        Zen.upgrade();
        Zen.upgrade();
        // Waits up to 5 s for the first request, then 200 ms more so that a second request, if one
        // were made, would be recorded before the count is checked.
        for (int i = 0; i < 50 && asked.isEmpty(); i++) Thread.sleep(100);
        Thread.sleep(200);
        assertEquals(1, asked.size());
        assertTrue(asked.get(0).startsWith("POST /home/download.do"), asked.get(0));
        assertTrue(asked.get(0).contains("app=notes"), asked.get(0));
        // With the 204 answer the recorded version stays 1.0.
        assertTrue(Files.readString(app.home.resolve("app.properties")).contains("version=1.0"));

        // Cleared so that index 0 is the request made by checkVersion.
        asked.clear();
        assertFalse(Zen.checkVersion());
        // checkVersion uses GET with the query lang, app, type=upgrade and the current version,
        // where upgrade used POST with a body.
        assertTrue(asked.get(0).startsWith("GET /home/download.do?lang=zh_CN&app=notes&type=upgrade&version=1.0"), asked.get(0));
        assertFalse(ZenEnvironment.isUpgrade());

        // a new version: it is recorded, and the upgrade script runs without arguments
        Path script = app.home.resolve("upgrade.sh");
        // The script writes its argument count ($#) into a file named upgraded beside itself, so
        // "0" proves it ran without arguments.
        Files.writeString(script, "#!/bin/sh\necho $# > \"$(dirname \"$0\")/upgraded\"\n");
        script.toFile().setExecutable(true);
        answer = "{\"success\": true, \"data\": \"1.1\"}";
        // Called so that the next Zen.upgrade asks the server again; the two calls above showed
        // that it asks only once otherwise.
        EventBiz.upgradeEnd();
        Zen.upgrade();
        Path ran = app.home.resolve("upgraded");
        for (int i = 0; i < 50 && !Files.exists(ran); i++) Thread.sleep(100);
        // The extra 100 ms lets the script finish writing before the file is read.
        Thread.sleep(100);
        assertEquals("0", Files.readString(ran).trim());
        assertTrue(Files.readString(app.home.resolve("app.properties")).contains("version=1.1"));
    }

    @Test
    void reloadServesAChangedApiJson() throws Exception {
        Path api = app.home.resolve("config/api.json");
        // api.json holds the definition as an escaped string, hence the backslashed quotes. After
        // the replace, the role changes from 1 to 0, and mine.json then succeeds without a user
        // once reloaded.
        Files.writeString(api, Files.readString(api).replace("\\\"role\\\": 1", "\\\"role\\\": 0"));
        // Appends a new setting so that the reload can be seen re-reading app.properties too.
        Files.writeString(app.home.resolve("app.properties"), "motto=again\n", StandardOpenOption.APPEND);
        // Before Zen.reload the old definition is still served and asks for a login.
        assertEquals("gologin", JSON.parseObject(app.get("/select/mine.json")).getString("action"));
        Zen.reload();
        assertTrue(JSON.parseObject(app.get("/select/mine.json")).getBooleanValue("success"));
        assertEquals("again", ZenEnvironment.get("motto"));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void distoryClosesThePool() {
        Zen.distory();
        assertTrue(DBHelper.getDatasource().isClosed());
    }
}
