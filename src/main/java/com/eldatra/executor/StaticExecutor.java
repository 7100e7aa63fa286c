/*
 * Turns a page request into HTML by extension through EnjoyExecutor, returning null for extensions
 * it does not handle.
 */
package com.eldatra.executor;

import com.sylemex.mvc.http.Response;
import com.eldatra.util.ExtsUtil;

/**
 * 输出HTML
 */
public class StaticExecutor {

    public Response output(String templateId, String ext, Response response) {
        templateId = templateId.substring(1);//去掉第一个斜杠
        // .htm pages use the site-aware render, which writes a message page rather than a 404 when
        // the template is missing.
        if (ext.equals("htm")) {
            //站点页面
            String content = EnjoyExecutor.render(templateId);
            response.html(content);
            return response;
        }

        if (ext.contains("htm") || ext.equals(ExtsUtil.WAP)) {
            //返回html页面
            if(!"html".equals(ext)){
                templateId = ext + ".html";
            }
            String content = EnjoyExecutor.renderTemplate(templateId);
            if(content == null){
                response.status(404);
                return response;
            }
            response.html(content);
            return response;
        }

        // Extensions ending in scul are rendered by the scul engine.
        if (ext.endsWith("scul")) {
            //返回内置网页，传到客户端的
            String content = EnjoyExecutor.scul(templateId);
            response.html(content);
            return response;
        }
        //其余的不处理
        return null;
    }
}
