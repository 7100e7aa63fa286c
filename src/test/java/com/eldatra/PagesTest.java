/*
 * Starts the example app with default settings (env online) and seeds one note. It then writes an
 * app config and three page templates into the app's home folder and requests them over HTTP. One
 * page uses each directive: datasources from a data API and from a controller, date formats, cdn
 * and lib paths, a config value and an empty block. The cloud test changes ZenEnvironment values
 * that the whole running app shares, and it puts them back in finally.
 */
package com.eldatra;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Pages of the example app (env online: templates and app configs from its home folder).
 */
class PagesTest {

    private static TestApp app;

    @BeforeAll
    static void start() throws Exception {
        app = TestApp.start(Map.of());
        TestApp.awaitTable("note");
        TestApp.sql("DELETE FROM note; INSERT INTO note (_id, title) VALUES ('6b0000000000000000000001', 'first')");
        // The title config holds one value per env: the page shows "My Notes" under online and "D"
        // under daily, as the cloud test checks.
        Files.writeString(app.home.resolve("config/app.config"),
                "[{\"name\": \"title\", \"type\": 0, \"value\": {\"daily\": \"D\", \"online\": \"My Notes\"}}]");
        // The config file is written after the app has started, so it is reloaded here before any
        // page reads it.
        ZenEnvironment.refreshAppConfig();
        // hi comes from the hello controller with name=Bob, which gives "Hello, Bob". t is a fixed
        // epoch millisecond value, so the test can build the expected dates from the same number.
        Files.writeString(app.home.resolve("res/page.html"), String.join("\n",
                "#datasource(notes, \"select/note\")#datasource(hi, \"hello/greet.do?name=Bob\")#set(t = 1700000000000L)",
                "json=#(notes[0].title) do=#(hi.greeting)",
                "date=#date(t) short=#shortdate(t) none=[#date(nothing)]",
                "cdn=[#cdn()] [#cdn(\"a.css\")] lib=[#lib(\"x.js\")] #lib()",
                "config=#config(\"title\") block=[#block(main)]"));
        // Both templates print their path variable, which shows which file answered a request by
        // its extension.
        Files.writeString(app.home.resolve("res/xhtml.html"), "ext-named #(path)");
        Files.writeString(app.home.resolve("res/wap.html"), "ext-named #(path)");
    }

    @Test
    void pageRendersEveryDirective() throws Exception {
        String page = app.get("/page.html");
        assertTrue(page.contains("json=first do=Hello, Bob"), page);
        // The expected strings are formatted in this JVM's default time zone, the same one the app
        // runs in.
        assertTrue(page.contains("date=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1700000000000L))
                + " short=" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(1700000000000L)) + " none=[]"), page);
        // a local app takes nothing from the CDN
        assertTrue(page.contains("cdn=[] [] lib=[/zeto/lib/x.js] <link rel=\"stylesheet\" href=\"/zeto/lib/bootstrap.min.css\">"), page);
        assertTrue(page.contains("config=My Notes block=[]"), page);
    }

    @Test
    void cdnAndLibFollowTheEnvOfACloudApp() throws Exception {
        // Setting app makes this a cloud app, so cdn and lib switch from local paths to CDN hosts,
        // and tag v7 enters the app's asset paths.
        ZenEnvironment.set("app", "cloud");
        ZenEnvironment.set("tag", "v7");
        try {
            String page = app.get("/page.html");
            assertTrue(page.contains("cdn=[//a.static-cdn.example] [//a.static-cdn.example/notes/v7/a.css]"
                    + " lib=[//a.static-cdn.example/zeto/lib/x.js] <link rel=\"stylesheet\" href=\"//a.static-cdn.example/zeto/lib/bootstrap.min.css\">"), page);
            assertTrue(page.contains("config=My Notes"), page);
            // Under daily the host changes and the tag drops out of the asset path; config
            // switches to the daily value D.
            ZenEnvironment.set("env", "daily");
            page = app.get("/page.html");
            assertTrue(page.contains("cdn=[//cdn-daily.static-cdn.example] [//cdn-daily.static-cdn.example/notes/a.css]"), page);
            assertTrue(page.contains("config=D"), page);
        } finally {
            // Puts back env online and no app, so the other tests see a local online app again.
            ZenEnvironment.set("env", "online");
            ZenEnvironment.set("app", null);
        }
    }

    @Test
    void extNamedPagesAndPathsOutsideTheBase() throws Exception {
        // Any name ending in .xhtml is served from xhtml.html, whatever its base name.
        assertEquals("ext-named xhtml.html", app.get("/any.xhtml"));
        assertEquals("ext-named wap.html", app.get("/any.wap"));
        // An encoded .. segment must not reach res/home.html outside the page base; the app
        // answers 404.
        assertEquals(404, app.send("GET", "/%2e%2e/res/home.html", Map.of()).statusCode());
    }
}
