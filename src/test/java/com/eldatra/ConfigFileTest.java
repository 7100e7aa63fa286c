/*
 * Starts the example app, writes a single item, greeting, into config/app.config and has the
 * environment re-read it. It then sets values through ConfigKit and checks both what get answers
 * and what the file holds. A single value answers its online part, and a group keeps its list of
 * key and value options and ignores a single value. Items added by addByApp can be set and then
 * removed.
 */
package com.eldatra;

import com.eldatra.kit.ConfigKit;
import com.eldatra.kit.driver.ConfigOptionVO;
import com.eldatra.kit.driver.OptionValue;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The example app in one-site mode, env online: app configuration lives in config/app.config.
 */
class ConfigFileTest {

    @Test
    void appConfigIsKeptInTheFile() throws Exception {
        TestApp app = TestApp.start(Map.of());
        Path file = app.home.resolve("config/app.config");
        Files.writeString(file, "[{\"name\":\"greeting\",\"title\":\"Greeting\",\"type\":0}]");
        // The file was changed on disk, so the environment must re-read it before ConfigKit sees
        // greeting.
        ZenEnvironment.refreshAppConfig();

        OptionValue value = new OptionValue();
        value.setDaily("d");
        value.setPre("p");
        value.setOnline("o");
        ConfigKit.setByApp("notes", "greeting", value);
        // Of the three values, the online one, o, is answered.
        assertEquals("o", ConfigKit.get("greeting"));
        assertTrue(Files.readString(file).contains("\"online\":\"o\""));

        ConfigOptionVO red = new ConfigOptionVO();
        red.setKey("color");
        red.setValue("red");
        ConfigKit.setByApp("notes", "theme", List.of(red));
        assertEquals("red", ConfigKit.get("theme", "color"));
        // a group takes no single value
        ConfigKit.setByApp("notes", "theme", value);
        assertEquals(List.of(red), ConfigKit.getGroup("theme"));

        assertTrue(ConfigKit.addByApp("notes", "other", "Other", 0));
        assertTrue(Files.readString(file).contains("\"name\":\"other\""));
        // A second add under the same name is refused.
        assertFalse(ConfigKit.addByApp("notes", "other", "Again", 0));
        ConfigKit.setByApp("notes", "other", value);
        assertEquals("o", ConfigKit.get("other"));
        ConfigKit.removeByApp("notes", "other");
        assertFalse(Files.readString(file).contains("\"other\""));
        assertEquals(null, ConfigKit.get("other"));
    }
}
