package com.eldatra;

import com.sylemex.kit.GsonKit;
import com.google.common.base.Strings;
import com.eldatra.dal.ApiMapper;
import com.eldatra.dal.TemplateMapper;
import com.eldatra.domain.ZenApp;
import com.eldatra.driver.domain.Table;
import com.eldatra.eventbus.EventBiz;
import com.eldatra.kit.ConfigKit;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Settings and modes of the running app. Settings are strings loaded by ConfigKit.init from
 * /etc/zeto/zen.properties and <path>/app.properties.
 */
public class ZenEnvironment {

    private static final String HOME_URI = "/home.html";

    private static final Map<String, String> settings = new ConcurrentHashMap<>();

    private static String appName;

    private static ZenApp app;

    private static List<Table> tables;

    private static boolean multi = false;

    private static boolean upgrade = false;

    private static String loginURL;

    /**
     * Loads the settings and the cache, then, when a database is set up, the app, its API
     * definitions and its tables.
     */
    public static void loadConfig(String name) {
        appName = name;
        ConfigKit.init(getPath());
        ZenCache.init();
        if (isNoSetup()) {
            return;
        }
        ZenApp zenApp = new ZenApp();
        zenApp.setName(appName);
        zenApp.reload();
        app = zenApp;
        ApiMapper.i().init(appName);
        initSchema();
    }

    /**
     * Reads the tables of this app from its `_dbConfig_` template row, then syncs the database.
     */
    public static void initSchema() {
        tables = GsonKit.parseList(TemplateMapper.i().getDbConfig(appName), Table.class);
        EventBiz.dbRsync();
    }

    /**
     * Rereads the app's configs after ConfigKit wrote them.
     */
    public static void refreshAppConfig() {
        app.reload();
    }

    public static String get(String name) {
        return settings.get(name);
    }

    public static String get(String name, String defaultValue) {
        return settings.getOrDefault(name, defaultValue);
    }

    /**
     * A null value removes the setting.
     */
    public static void set(String name, String value) {
        if (value == null) {
            settings.remove(name);
        } else {
            settings.put(name, value);
        }
    }

    public static String getAppName() {
        return appName;
    }

    public static ZenApp getApp() {
        return app;
    }

    /**
     * The app's home folder: the working directory.
     */
    public static String getPath() {
        return System.getProperty("user.dir");
    }

    public static String getHomeURI() {
        return HOME_URI;
    }

    public static List<Table> getTables() {
        return tables;
    }

    public static Table getTable(String name) {
        return findTable(tables, name);
    }

    /**
     * Reads the table from another app's `_dbConfig_` template row.
     */
    public static Table getTableByApp(String name, String otherApp) {
        return findTable(GsonKit.parseList(TemplateMapper.i().getDbConfig(otherApp), Table.class), name);
    }

    private static Table findTable(List<Table> list, String name) {
        if (list == null) {
            return null;
        }
        for (Table table : list) {
            if (table.getName().equals(name)) {
                return table;
            }
        }
        return null;
    }

    /**
     * The template column this env reads: "content" in dev, "<env>_content" otherwise.
     */
    public static String dbColumn() {
        if (isDev()) {
            return "content";
        }
        return getMode() + "_content";
    }

    /**
     * Setting `env`: dev (default), daily, pre or online.
     */
    public static String getMode() {
        return get("env", "dev");
    }

    public static boolean isDev() {
        return "dev".equals(getMode());
    }

    public static boolean isDaily() {
        return "daily".equals(getMode());
    }

    public static boolean isPre() {
        return "pre".equals(getMode());
    }

    public static boolean isOnline() {
        return "online".equals(getMode());
    }

    /**
     * Setting `app`: local (default) or cloud.
     */
    public static boolean isLocalApp() {
        return "local".equals(get("app", "local"));
    }

    public static boolean isCloudApp() {
        return "cloud".equals(get("app", "local"));
    }

    /**
     * Setting `db`: mysql (default) or sqlite.
     */
    private static String getDb() {
        return get("db", "mysql");
    }

    public static boolean isMysqlPrivate() {
        return isLocalApp() && "mysql".equals(getDb());
    }

    public static boolean isSqlitePrivate() {
        return isLocalApp() && "sqlite".equals(getDb());
    }

    public static boolean isMysqlPerson() {
        return "mysql".equals(getDb());
    }

    public static boolean isMongoPerson() {
        return isCloudApp();
    }

    /**
     * No database to open: no `jdbc` setting and not on sqlite.
     */
    public static boolean isNoSetup() {
        return Strings.isNullOrEmpty(get("jdbc")) && !"sqlite".equals(getDb());
    }

    public static boolean isMulti() {
        return multi;
    }

    public static void setMulti(boolean value) {
        multi = value;
    }

    public static boolean isUpgrade() {
        return upgrade;
    }

    public static void setUpgrade(boolean value) {
        upgrade = value;
    }

    public static void setLoginURL(String url) {
        loginURL = url;
    }

    public static String getVersion() {
        return get("version");
    }

    public static String getTag() {
        return get("tag");
    }
}
