/*
 * Starts the app as a cloud app with the memcache setting, after reserving a free port and
 * pointing MongoDB at it, so nothing listens where MongoDB is expected. memcached reads an item
 * straight from memcached with the meta-get command, and rows counts the cache table rows for an
 * id. Together they show that ZenCache values live in memcached with a time to live, while unit
 * cache entries live only in the database table.
 */
package com.eldatra;

import com.eldatra.driver.cache.Memcache;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A cloud app online with the memcache setting keeps ZenCache in memcached (127.0.0.1:11211) and
 * its unit cache in the cache table. MongoDB is pointed at a free port: nothing here reads it.
 */
class OnlineCacheTest {

    @BeforeAll
    static void start() throws Exception {
        String mongoPort;
        // The socket is closed at once, releasing the port while leaving nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            mongoPort = String.valueOf(socket.getLocalPort());
        }
        TestApp.start(Map.of("app", "cloud", "memcache", "127.0.0.1:11211",
                "mongoDB", "127.0.0.1", "mongoPort", mongoPort, "superDB", "unused"));
    }

    // the item as memcached itself holds it: "<value> t<seconds left>", or EN when it has none
    private static String memcached(String key) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 11211)) {
            // Meta-get asking for the value (v) and the seconds left (t); memcached answers "VA
            // <size> t<seconds>" followed by the data line, or "EN" on a miss.
            socket.getOutputStream().write(("mg " + key + " v t\r\n").getBytes(StandardCharsets.US_ASCII));
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String head = in.readLine();
            // Field 2 of the header is the t flag, so "VA 4 t60" followed by "kept" gives "kept
            // t60".
            return head.startsWith("VA") ? in.readLine() + " " + head.split(" ")[2] : head;
        }
    }

    private static int rows(String cacheId) throws Exception {
        try (Connection connection = DriverManager.getConnection(TestApp.JDBC, "zen", "zen");
             PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM cache WHERE cache_id = ?")) {
            statement.setString(1, cacheId);
            try (ResultSet rs = statement.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    @Test
    void valuesLiveInMemcachedAndExpire() throws Exception {
        ZenCache.set("online-item", "kept", 1);
        String item = memcached("online-item");
        // ZenCache.set with 1 gives memcached 60 seconds; 59 is allowed because a second may pass
        // before the read.
        assertTrue(item.matches("kept t(59|60)"), item);
        assertEquals("kept", ZenCache.get("online-item"));
        assertEquals("kept", ZenCache.getWithClean("online-item"));
        // getWithClean deletes the item from memcached itself.
        assertEquals("EN", memcached("online-item"));

        ZenCache.set("online-item", "again");
        ZenCache.remove("online-item");
        assertEquals("EN", memcached("online-item"));

        // memcached drops an item when its seconds are up
        new Memcache("127.0.0.1:11211").set("short-item", "brief", 1);
        assertEquals("brief", ZenCache.get("short-item"));
        Await.value(() -> ZenCache.get("short-item") == null ? true : null);
    }

    @Test
    void unitCacheLivesInTheCacheTable() throws Exception {
        ZenCache.setToUnit("unit-item", "u1", 1);
        assertEquals(1, rows("unit-item"));
        // The unit entry is written only to the table, never to memcached.
        assertEquals("EN", memcached("unit-item"));
        assertEquals("u1", ZenCache.getFromUnit("unit-item"));
        Await.value(() -> ZenCache.getFromUnit("unit-item") == null ? true : null);
        assertEquals(0, rows("unit-item"), "an expired row is deleted when read");

        ZenCache.setToUnit("unit-item", Map.of("a", "b"));
        // getFromUnitWithClean returns the entry as the given class and deletes its row.
        assertEquals("b", ZenCache.getFromUnitWithClean("unit-item", Map.class).get("a"));
        assertEquals(0, rows("unit-item"));
        assertNull(ZenCache.getFromUnit("unit-item"));
    }
}
