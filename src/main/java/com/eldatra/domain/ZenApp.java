package com.eldatra.domain;

import com.sylemex.kit.GsonKit;
import com.eldatra.ZenEnvironment;
import com.eldatra.dal.DBHelper;
import com.eldatra.kit.driver.ConfigOptionVO;
import com.eldatra.kit.driver.ConfigVO;
import com.eldatra.kit.driver.OptionValue;
import lombok.Data;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The running app and its config items: a row of the `app` table, or <path>/config/app.config
 * where ConfigKit keeps app configs in files.
 */
@Data
public class ZenApp {

    private static final Logger log = LoggerFactory.getLogger(ZenApp.class);

    private String name;
    private List<ConfigVO> configs;

    /**
     * The single value of the config item with this name, or null when the app has no such item.
     */
    public OptionValue config(String name) {
        ConfigVO configVO = find(name);
        if (configVO == null) {
            return null;
        }
        return configVO.getValue();
    }

    /**
     * The options of the config group with this name, or null when the app has no such item.
     */
    public List<ConfigOptionVO> group(String name) {
        ConfigVO configVO = find(name);
        if (configVO == null) {
            return null;
        }
        return configVO.getOptions();
    }

    /**
     * Rereads the configs from where ConfigKit's driver writes them: the `app` row in multi-site
     * mode and in dev and daily, otherwise <path>/config/app.config (null when the file is absent).
     */
    public void reload() {
        if (ZenEnvironment.isMulti() || ZenEnvironment.isDev() || ZenEnvironment.isDaily()) {
            ZenApp row = DBHelper.getApp(name);
            configs = row == null ? null : row.getConfigs();
            return;
        }
        Path file = Path.of(ZenEnvironment.getPath(), "config", "app.config");
        if (!Files.exists(file)) {
            configs = null;
            return;
        }
        try {
            configs = GsonKit.parseList(Files.readString(file, StandardCharsets.UTF_8), ConfigVO.class);
        } catch (IOException e) {
            log.error("app config read error", e);
        }
    }

    private ConfigVO find(String name) {
        if (configs == null) {
            return null;
        }
        for (ConfigVO configVO : configs) {
            if (configVO.getName().equals(name)) {
                return configVO;
            }
        }
        return null;
    }
}
