/*
 * Reads and writes named configuration options for one site or for the whole app. Reads take the
 * request's site from WebContext and the app from ZenEnvironment; in multi mode a site value
 * shadows the app value. Writes go through configDriver, which only init assigns, so init must run
 * before any add, set or remove. Each site write then drops that site from the SiteMapper cache,
 * and each app write calls ZenEnvironment.refreshAppConfig.
 */
package com.eldatra.kit;

import com.sylemex.mvc.WebContext;
import com.google.common.base.Strings;
import com.eldatra.ZenEnvironment;
import com.eldatra.dal.DBHelper;
import com.eldatra.dal.SiteMapper;
import com.eldatra.domain.ZenApp;
import com.eldatra.domain.ZenSite;
import com.eldatra.kit.driver.ConfigOptionVO;
import com.eldatra.kit.driver.ConfigVO;
import com.eldatra.kit.driver.FileConfigDriver;
import com.eldatra.kit.driver.IConfigDriver;
import com.eldatra.kit.driver.MysqlConfigDriver;
import com.eldatra.kit.driver.OptionValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigKit {

    private static final Logger log = LoggerFactory.getLogger(ConfigKit.class);

    /**
     * Null until init runs. It is MysqlConfigDriver in multi mode or when env is dev or daily, and
     * FileConfigDriver otherwise.
     */
    private static IConfigDriver configDriver;

    /**
     * The last driver argument is false for a site id here, and true for an app name in addByApp
     * and the other app methods.
     */
    public static boolean addBySite(String siteId, String name, String title, int type) {
        return configDriver.add(siteId, name, title, type, false);
    }

    public static boolean addByApp(String appName, String name, String title, int type) {
        return configDriver.add(appName, name, title, type, true);
    }

    public static void setBySite(String siteId, String name, List<ConfigOptionVO> data) {
        configDriver.set(siteId, name, data, false);
        // refresh site cache
        ZenSite site = SiteMapper.i().getById(siteId);
        SiteMapper.i().removeCache(site);
    }

    public static void setBySite(String siteId, String name, OptionValue data) {
        configDriver.set(siteId, name, data, false);
        // refresh site cache
        ZenSite site = SiteMapper.i().getById(siteId);
        SiteMapper.i().removeCache(site);
    }

    public static void setByApp(String app, String name, List<ConfigOptionVO> data) {
        configDriver.set(app, name, data, true);
        ZenEnvironment.refreshAppConfig();
    }

    public static void setByApp(String app, String name, OptionValue data) {
        configDriver.set(app, name, data, true);
        ZenEnvironment.refreshAppConfig();
    }

    /**
     * A site value is returned whenever it is not null, even when it is empty. Only a missing site
     * or option falls back to getByApp, and outside multi mode the site is never consulted.
     */
    public static String get(String name) {
        if(ZenEnvironment.isMulti()){
            String content = getBySite(name);
            if(content!=null){
               return content;
            }

        }
        return getByApp(name);
    }

    /**
     * Scans the group in order and returns the first option whose key equals name. The group comes
     * from getGroup, so in multi mode a site group that exists but lacks the key gives null
     * without trying the app group.
     */
    public static String get(String group, String name) {
        List<ConfigOptionVO> map = getGroup(group);

        if(map==null){
            return null;
        }

        for(ConfigOptionVO optionVO : map){
            if(optionVO.getKey().equals(name)){
                return optionVO.getValue();
            }
        }
        return null;
    }

    public static List<ConfigOptionVO> getGroup(String name) {
        if(ZenEnvironment.isMulti()){
            List<ConfigOptionVO> config = getGroupBySite(name);
            if(config!=null){
                return config;
            }
        }
        return getGroupByApp(name);
    }

    /**
     * The request's site supplies an OptionValue holding one value per environment. Online wins,
     * then pre, and any other environment reads the daily value.
     */
    public static String getBySite(String name){
        ZenSite site = WebContext.get().getZenSite();
        if(site==null){
            return null;
        }
        OptionValue optionValue = site.config(name);
        if(optionValue==null){
            return null;
        }

        if(ZenEnvironment.isOnline()){
            return optionValue.getOnline();
        }
        if(ZenEnvironment.isPre()){
            return optionValue.getPre();
        }
        return optionValue.getDaily();

    }

    public static List<ConfigOptionVO> getGroupBySite(String name){
        ZenSite site = WebContext.get().getZenSite();
        if(site==null){
            return null;
        }
        return site.group(name);
    }

    /**
     * Uses the same first-match scan as get(group, name), but over the app group only.
     */
    public static String getByApp(String group, String name) {
        List<ConfigOptionVO> configOptionVOList = getGroupByApp(group);
        if(configOptionVOList==null){
            return null;
        }

        for(ConfigOptionVO optionVO : configOptionVOList){
            if(optionVO.getKey().equals(name)){
                return optionVO.getValue();
            }
        }
        return null;
    }

    /**
     * Picks the environment variant as getBySite does, but from the app's option.
     */
    public static String getByApp(String name) {
        OptionValue optionValue = ZenEnvironment.getApp().config(name);
        if(optionValue==null){
            return null;
        }

        if(ZenEnvironment.isOnline()){
            return optionValue.getOnline();
        }
        if(ZenEnvironment.isPre()){
            return optionValue.getPre();
        }
        return optionValue.getDaily();
    }

    public static List<ConfigOptionVO> getGroupByApp(String name) {
        return ZenEnvironment.getApp().group(name);
    }

    /**
     * Returns null for an unknown id. The site comes through SiteMapper; in selectByApp the app
     * comes straight from DBHelper.getApp.
     */
    public static List<ConfigVO> selectBySite(String siteId){
        ZenSite zenSite = SiteMapper.i().getById(siteId);
        if(zenSite==null){
            return null;
        }
        return zenSite.getConfigs();
    }

    public static List<ConfigVO> selectByApp(String appName){
        ZenApp zenApp = DBHelper.getApp(appName);
        if(zenApp==null){
            return null;
        }

        return zenApp.getConfigs();
    }

    public static void removeBySite(String siteId, String name) {
        configDriver.remove(siteId, name, false);
        // refresh site cache, as setBySite does
        SiteMapper.i().removeCache(SiteMapper.i().getById(siteId));
    }

    public static void removeByApp(String appName, String name) {
        configDriver.remove(appName, name, true);
        ZenEnvironment.refreshAppConfig();
    }

    /**
     * Loads the machine-wide file or, only if it is absent, the second path, and copies it into
     * ZenEnvironment. It then loads path/app.properties into the same Properties and copies again.
     * Multi mode and env must be set before the driver choice at the end. An IOException is
     * printed, and the driver is still chosen from whatever was set.
     */
    public static void init(String path) {
        Properties pps = new Properties();
        // 本机
        String appConfig = "/etc/zeto/zen.properties";

        File propFile = new File(appConfig);

        try {
            if (propFile.exists()) {
                try (FileInputStream in = new FileInputStream(appConfig)) {
                    pps.load(in);
                }
            } else {
                 appConfig = "D:\\data\\zen.properties";
                 propFile = new File(appConfig);
                if (propFile.exists()) {
                    try (FileInputStream in = new FileInputStream(appConfig)) {
                        pps.load(in);
                    }
                }
            }
            setEnviroment(pps);

            appConfig = path + "/app.properties";
             propFile = new File(appConfig);
            if(propFile.exists()){
                // Loading into the same object keeps the machine keys and lets app.properties
                // override any key it repeats, so the second copy pushes the merged set.
                try (FileInputStream in = new FileInputStream(appConfig)) {
                    pps.load(in);
                }
                setEnviroment(pps);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (ZenEnvironment.isMulti()){
            configDriver = new MysqlConfigDriver();

        } else {
            // With no env setting, the default "dev" selects MysqlConfigDriver.
            String env = ZenEnvironment.get("env", "dev");
            if (env.equals("dev") || env.equals("daily")) {
                configDriver = new MysqlConfigDriver();

            } else {
                configDriver = new FileConfigDriver();
            }
        }
    }

    /**
     * Copies every property that has a non-empty value. A key whose value is empty is not set,
     * which leaves any earlier ZenEnvironment value for it in place.
     */
    private static void setEnviroment(Properties pps){
        if(pps.isEmpty()){
            return;
        }
        Enumeration<?> enumer = pps.propertyNames();

        while (enumer.hasMoreElements()) {
            String strKey = (String) enumer.nextElement();
            String strValue = pps.getProperty(strKey);
            if(!Strings.isNullOrEmpty(strValue)){
                ZenEnvironment.set(strKey,strValue);
            }
        }
    }
}
