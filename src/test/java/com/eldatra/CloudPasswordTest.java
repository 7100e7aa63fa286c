package com.eldatra;

import de.bwaldvogel.mongo.MongoServer;
import org.junit.jupiter.api.Test;
import stubs.mongo.MongoStandIn;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A cloud app whose setting superDB is not the password of the MongoDB server's admin user.
 */
class CloudPasswordTest {

    @Test
    void wrongPasswordIsRefused() throws Exception {
        MongoServer mongo = MongoStandIn.start(0, "pw");
        TestApp app = TestApp.start(Map.of("app", "cloud", "mongoDB", "127.0.0.1",
                "mongoPort", String.valueOf(mongo.getLocalAddress().getPort()), "superDB", "not-pw"));
        try {
            // the login fails, the request is logged and answered without a result
            assertEquals("", app.post("/put/note.json", Map.of("title", "lost")));
            assertEquals("", app.get("/select/note.json"));
        } finally {
            mongo.shutdownNow();
        }
    }
}
