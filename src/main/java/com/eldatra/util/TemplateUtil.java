/*
 * Builds template file paths under the res folder of the environment path and marks template
 * markup with the current mode.
 */
package com.eldatra.util;

import com.eldatra.ZenEnvironment;

public class TemplateUtil {

    private static final String prefix = "/res";
    private static final String fileIdTag = " tag=\"";

    public static String get(String ext, String uri){
        String path = ZenEnvironment.getPath() + prefix;
        if(ext.equals("html")) return path + uri;
        // ext "xhtm" contains "htm" but is not "html", so it gives <path>/res/xhtm.html; "html"
        // and unknown kinds append uri instead.
        if(ext.contains("htm")) return path + "/" + ext + ".html";
        if(ext.equals("wap")) return path + "/wap.html";
        return path + uri;
    }

    public static String getPrefix(){
        return prefix;
    }


    public static String setMode(String content){
        // A mode attribute goes before each ` tag="`, so <a tag="x"> becomes <a mode="M" tag="x">
        // for mode M.
        return content.replace(fileIdTag, " mode=\"" + ZenEnvironment.getMode() + "\"" + fileIdTag);
    }

}
