/*
 * Supplies template text to the template engine as an ISource. Static factories load the content
 * once, from a skin, by file name, or per app (from the database in dev and from disk otherwise),
 * and the instance then serves that fixed text. The file name alone is the cache key.
 */
package com.eldatra.executor.domain;

import com.sylemex.kit.TemplateKit;
import com.jfinal.template.source.ISource;
import com.eldatra.ZenEnvironment;

public class TemplateSourceDO implements ISource {

    private String fileName;
    private long lastModified;
    private String content;

    public static TemplateSourceDO getSkin(String skinId, String fileName) {
        String content = TemplateKit.loadSkin(skinId, fileName);
        return new TemplateSourceDO(content, fileName);
    }

    public static TemplateSourceDO get(String fileName) {
        String content = TemplateKit.load(fileName);
        return new TemplateSourceDO(content, fileName);
    }

    public static TemplateSourceDO get(String appName, String fileName) {
        String content;
        if (ZenEnvironment.isDev()) {
            content = TemplateKit.loadFromDB(fileName, appName);
        } else {
            content = TemplateKit.loadFromDisk(fileName);
        }
        return new TemplateSourceDO(content, fileName);
    }

    public TemplateSourceDO(String content, String fileName) {
        this.content = content;
        this.fileName = fileName;
    }

    /**
     * Reports a change on every check in dev, so the engine can reload there; in other
     * environments it never does.
     */
    @Override
    public boolean isModified() {
        return ZenEnvironment.isDev();
    }

    @Override
    public String getCacheKey() {
        return fileName;
    }

    @Override
    public String getEncoding() {
        return "UTF-8";
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Each call returns a new builder holding a copy of the loaded text, or null when the loader
     * returned none.
     */
    @Override
    public StringBuilder getContent() {
        lastModified = 0L;
        if (null == content) {
            return null;
        }
        return new StringBuilder(content.length()).append(content);
    }

    @Override
    public String toString() {
        return content;
    }
}
