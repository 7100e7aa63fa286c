/*
 * Renders Enjoy templates to strings through a cache of configured engines. get builds each engine
 * on first use, keyed by the app name or site id with a scul suffix for scul engines, and gives it
 * the project's directives and a source factory chosen by mode. render is site-aware and returns a
 * message string for a missing template; renderTemplate always uses the application engine and
 * returns null instead. removeCache evicts a cached template by recomputing the same engine key.
 */
package com.eldatra.executor;

import com.sylemex.mvc.WebContext;
import com.jfinal.template.Engine;
import com.jfinal.template.Template;
import com.eldatra.ZenEnvironment;
import com.eldatra.domain.ZenSite;
import com.eldatra.executor.enjoy.ApiDirective;
import com.eldatra.executor.enjoy.CdnDirective;
import com.eldatra.executor.enjoy.ConfigDirective;
import com.eldatra.executor.enjoy.DateDirective;
import com.eldatra.executor.enjoy.LibDirective;
import com.eldatra.executor.enjoy.SculBlockDirective;
import com.eldatra.executor.enjoy.ShortDateDirective;
import com.eldatra.executor.enjoy.SkinBlockDirective;
import com.eldatra.executor.enjoy.TemplateBlockDirective;
import com.eldatra.executor.enjoy.source.SculSource;
import com.eldatra.executor.enjoy.source.SkinSource;
import com.eldatra.executor.enjoy.source.TemplateSource;

import java.util.HashMap;
import java.util.Map;

public class EnjoyExecutor {

    /**
     * Only get adds entries, under its lock; removeCache reads it to find the engine holding a
     * template.
     */
    private static Map<String, Engine> engines = new HashMap<>();
    private static final String ENV_KEY = "env";

    public static String scul(String path) {
        return render(path, true);
    }

    public static String render(String path) {
        return render(path, false);
    }


    public static String renderTemplate(String path) {
        // Rejects paths that climb above the base, then renders with the application engine in
        // non-skin mode even when a site is bound.
        if (!isWithinBase(path)) {
            return null;
        }
        Map<String, Object> params = getParams(path);
        String appName = ZenEnvironment.getAppName();
        Engine engine = get(appName ,false , false);
        Template template = engine.getTemplate(path);
        if(template == null){
            return null;
        }
        return template.renderToString(params);
    }

    public static String render(String path, boolean isScul) {
        if (!isWithinBase(path)) {
            return "找不到模版:" + path;
        }
        Map<String, Object> params = getParams(path);
        String appName;
        boolean isSkinMode;
        // A bound site switches rendering to an engine keyed by the site id and to the skin
        // source.
        ZenSite site = WebContext.get().getZenSite();
        if(site == null){
            appName = ZenEnvironment.getAppName();
            isSkinMode = false;
        }else{
            appName = site.getId();
            isSkinMode = true;
        }
        Template template = get(appName,isScul ,isSkinMode).getTemplate(path);
        if (template == null) {
            return "找不到模版:" + path;
        }
        return template.renderToString(params);
    }

    /**
     * Walks the segments, split on / or \, counting depth: empty and . segments are skipped, ..
     * steps back, and any step below zero fails; a/../b passes, a/../../b fails at the second ..,
     * and null fails.
     */
    private static boolean isWithinBase(String path) {
        if (path == null) {
            return false;
        }
        int depth = 0;
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                if (--depth < 0) {
                    return false;
                }
            } else if (!segment.isEmpty() && !".".equals(segment)) {
                depth++;
            }
        }
        return true;
    }

    /**
     * Variables every template sees: the path, the run mode, the env setting and the current site,
     * which may be null.
     */
    private static Map<String, Object> getParams(String path) {
        Map<String, Object> params = new HashMap<>();
        params.put("path", path);
        params.put("mode", ZenEnvironment.getMode());
        params.put(ENV_KEY, ZenEnvironment.get(ENV_KEY));
        params.put("site", WebContext.get().getZenSite());
        return params;
    }

    /**
     * Dev mode skips eviction. Keys containing .html stay with the application engine, others move
     * to the site engine when a site is bound, and a .scul suffix selects the scul engine; an
     * engine never built has nothing to evict.
     */
    public static void removeCache(String cacheKey) {
        if (ZenEnvironment.isDev()) {
            return;
        }
        String name = ZenEnvironment.getAppName();
        ZenSite site = WebContext.get().getZenSite();
        if(site != null){
            //站点模式下，.html 模板仍属于应用引擎，其余属于站点引擎
            if(cacheKey.contains(".html")){
                //用应用名
            }else{
                name= site.getId();
            }
        }
        //scul 模板在带 scul 后缀的引擎里
        Engine engine = engines.get(cacheKey.endsWith(".scul") ? name + "scul" : name);
        if (engine == null) {
            return;
        }
        engine.removeTemplateCache("/" + cacheKey);
    }

    /**
     * Synchronized so two threads cannot build and store separate engines for one name.
     */
    private static synchronized Engine get(String name , boolean isScul , boolean isSkinMode){
        if(isScul){
            name = name + "scul";
        }
        if(engines.containsKey(name)){
            return engines.get(name);
        }
        Engine templateEngine = Engine.create(name);
        // Every environment except online gets a dev-mode engine.
        if (!ZenEnvironment.isOnline()) {
            templateEngine.setDevMode(true);
        }
        //remove built-in directives
        templateEngine.removeDirective("date");
        templateEngine.removeDirective("define");
        //add extend directives
        templateEngine.addDirective("date", DateDirective.class);
        templateEngine.addDirective("shortdate", ShortDateDirective.class);
        templateEngine.addDirective("datasource", ApiDirective.class);
        templateEngine.addDirective("cdn", CdnDirective.class);
        templateEngine.addDirective("lib", LibDirective.class);
        templateEngine.addDirective("config",ConfigDirective.class);
        // Scul engines have no base path and read through SculSource; others are rooted at the
        // engine name and pair the skin or template source with its matching block directive.
        if (isScul) {
            templateEngine.addDirective("block", SculBlockDirective.class);
            templateEngine.setSourceFactory(new SculSource());
        } else {
            templateEngine.setBaseTemplatePath(name);
            if (isSkinMode) {
                //站点模式要换source
                templateEngine.addDirective("block", SkinBlockDirective.class);
                templateEngine.setSourceFactory(new SkinSource());
            }else{
                templateEngine.addDirective("block", TemplateBlockDirective.class);
                templateEngine.setSourceFactory(new TemplateSource());
            }
        }
        templateEngine.setEncoding("UTF-8");
        engines.put(name, templateEngine);
        return templateEngine;
    }
}
