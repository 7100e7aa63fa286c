/*
 * Helpers for HTTP handling. getUser identifies the caller from a Uid/Ukey pair. jsGOTO builds a
 * page that copies the result's cookies into the browser's localStorage and then redirects to the
 * result message. Both jsGOTO steps pass their text through escapeJs so it fits inside
 * single-quoted script strings.
 */
package com.eldatra.util;

import com.sylemex.kit.StringKit;
import com.sylemex.mvc.http.Cookie;
import com.sylemex.mvc.http.Request;
import com.google.common.base.Strings;
import com.eldatra.ZenEnvironment;
import com.eldatra.ZenResult;
import com.eldatra.ZenUserKit;
import com.eldatra.domain.ZenUser;

import java.util.List;
import java.util.Map;

/**
 * 请求处理方法集合
 */
public class RequestUtil {
    private static final String uidName = "Uid";
    private static final String ukeyName = "Ukey";

    /**
     * 获取用户信息
     * @param request
     * @return
     */
    public static ZenUser getUser(Request request){
        Map<String, Cookie> cookies = request.cookies();
        String uid = request.header(uidName);
        String ukey = request.header(ukeyName);
        // Headers take priority: cookies are read only when the Uid header is empty, and then a
        // Ukey cookie, if present, replaces any Ukey header.
        if(Strings.isNullOrEmpty(uid) && cookies != null) {
            if(cookies.containsKey(uidName)) uid = cookies.get(uidName).value();
            if(cookies.containsKey(ukeyName)) ukey = cookies.get(ukeyName).value();
        }
        // No user is returned before setup is done or when either part is blank.
        if(StringKit.isBlank(uid) || StringKit.isBlank(ukey) || ZenEnvironment.isNoSetup())
            return null;

        ZenUser zenUser = ZenUserKit.get(uid);
        if(zenUser == null) return null;
        // The stored ukey must equal the given one exactly, so a known uid alone gives null.
        if(ukey.equals(zenUser.getUkey())){
            return zenUser;
        }
        return null;
    }

    public static String jsGOTO(ZenResult result){
        List<Cookie> cookies = result.getCookies();
        String storage = "";
        if(null != cookies) {
            for (Cookie cookie : cookies) {
                // Each cookie becomes one localStorage assignment that runs before the redirect,
                // so the values exist when the target page loads.
                storage += "win.localStorage['"+escapeJs(cookie.name())+"'] = '"+escapeJs(cookie.value())+"';";
            }
        }
        // The result message is used as the redirect target URL.
        String url = escapeJs(result.getMessage());
        String html = "" +
                "<!DOCTYPE html>\n" +
                "<html>\n" +
                "  <head>\n" +
                "    <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n" +
                "    <meta name=\"renderer\" content=\"webkit\" />\n" +
                "    <meta\n" +
                "      name=\"viewport\"\n" +
                "      content=\"width=device-width,minimum-scale=1.0,maximum-scale=1.0,user-scalable=no\"\n" +
                "    />\n" +
                "  </head>\n" +
                "  <body>\n" +
                "    正在加载中...\n" +
                "    <script>\n" +
                "      let win = window;\n" +
                storage +
                "      win.location = '"+url+" '\n" +
                "    </script>\n" +
                "  </body>\n" +
                "</html>";
        return html;
    }

    /**
     * 转义为可安全放入单引号 JS 字符串的内容
     */
    private static String escapeJs(String value){
        if(null == value) return "null";
        // Backslashes are escaped first so the backslashes added by later replacements are not
        // doubled. Turning < into \x3c keeps a value such as </script> from closing the script
        // block. A null value becomes the literal text null.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("<", "\\x3c");
    }
}
