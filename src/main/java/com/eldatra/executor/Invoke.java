/*
 * Entry point for each web request, picking a handler from the URI's extension. It maps / to the
 * home URI and answers 404 for paths without an extension. It binds the current site in multi-site
 * setups, then sends .json paths to the storage engine. .do paths go to DoExecutor, or to a batch
 * handler when they start with /_, and every other extension goes to StaticExecutor. The site is
 * bound before dispatch because EnjoyExecutor reads it from WebContext.
 */
package com.eldatra.executor;

import com.sylemex.kit.GsonKit;
import com.sylemex.kit.StringKit;
import com.sylemex.mvc.WebContext;
import com.sylemex.mvc.http.Cookie;
import com.sylemex.mvc.http.Request;
import com.sylemex.mvc.http.Response;
import com.eldatra.Zen;
import com.eldatra.ZenData;
import com.eldatra.ZenEnvironment;
import com.eldatra.ZenResult;
import com.eldatra.dal.SiteMapper;
import com.eldatra.domain.ZenAction;
import com.eldatra.domain.ZenMethod;
import com.eldatra.domain.ZenSite;
import com.eldatra.domain.ZenUser;
import com.eldatra.driver.ZenStorageEngine;
import com.eldatra.executor.domain.MergeParamDO;
import com.eldatra.util.RequestUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 排头兵，调用其他类来响应用户
 *
 */
public class Invoke {

    private static final Logger log = LoggerFactory.getLogger(Invoke.class);


    /**
     * Both collaborators come from Zen in the constructor, so Zen must be set up before an Invoke
     * is created.
     */
    private ZenStorageEngine zenStorageEngine;

    private DoExecutor doAction;
    private static final StaticExecutor htmlRender = new StaticExecutor();
    private static final String blank = "/";
    private static final String hostVar = "Host";

    public Invoke() {
        this.zenStorageEngine = Zen.getStorageEngine();
        this.doAction = Zen.getDoAction();
    }

    public Response handle(WebContext webContext) {
        Request request = webContext.getRequest();
        Response response = webContext.getResponse();

        String uri = request.uri();
        try {
            // The home URI then goes through the same extension dispatch as any other path.
            if (uri.equals(blank)) {
                uri = ZenEnvironment.getHomeURI();
            }
            String ext = StringKit.fileExt(uri);
            if (ext == null) {
                response.status(404);
                return response;
            }

            prepareContext(webContext);

            if ("json".equals(ext)) {
                //直接返回json
                uri = uri.substring(1, uri.length() - 5);
                ZenUser user = RequestUtil.getUser(request);
                ZenData data = request.parameters();
                ZenResult result = zenStorageEngine.execute(uri, data, user);
                response.text(result.toJSON());
                return response;
            }
            if ("do".equals(ext)) {
                // A .do path starting with /_ carries a batch of calls rather than one route.
                if(uri.startsWith("/_")){
                    return mergeResonse(request , response);
                }else{
                    return executeDo(uri, request, response);
                }
            }
            //返回HTML文档
            response.header("X-Frame-Options", "sameorigin");
            return htmlRender.output(uri, ext, response);
        } catch (Exception e) {
            log.error(uri, e);
            return response;
        }
    }

    //合并多次请求
    private Response mergeResonse(Request request, Response response) {
        // Parameter _ holds a JSON list whose entries give a url, params and name. Urls ending in
        // do go to DoExecutor, checked against this request's HTTP method; others go to the
        // storage engine with .json stripped. The first result that asks to log in, redirect, fail
        // fatally or goto ends the batch with only that result. Otherwise each entry's data is
        // stored under its name in one success result.
        String content = request.parameters().get("_");
        List<MergeParamDO> paramDOList = GsonKit.parseList(content, MergeParamDO.class);
        ZenUser user = RequestUtil.getUser(request);
        ZenResult result = ZenResult.success();
        for(MergeParamDO paramDO : paramDOList){
            ZenResult current = null;
            String uri = paramDO.getUrl();
            if(paramDO.getUrl().endsWith("do")){
                uri = uri.substring(1, uri.length() - 3);
                current = doAction.execute(request, response, uri, paramDO.getParams(), user);
            }else{
                uri = uri.substring(1, uri.length() - 5);
                current = zenStorageEngine.execute(uri, paramDO.getParams(), user);
            }

            if(current.getAction().equals(ZenAction.GOLOGIN.getValue())){
                response.text(current.toJSON());
                return response;
            }
            if (current.getAction().equals(ZenAction.REDIRECT.getValue())){
                response.redirect(current.getMessage());
                return response;
            }
            if (current.getAction().equals(ZenAction.FATAL.getValue())){
                response.text(current.toJSON());
                return response;
            }
            if(current.getAction().equals(ZenAction.GOTO.getValue())) {
                response.html(RequestUtil.jsGOTO(current));
                return response;
            }
            result.put(paramDO.getName(), current.getData());
        }
        response.text(result.toJSON());
        return response;
    }

    private Response executeDo(String uri, Request request, Response response) {
        // Strips / and .do the same way: /device/list.do becomes device/list.
        uri = uri.substring(1, uri.length() - 3);
        ZenUser user = RequestUtil.getUser(request);
        ZenData data = request.parameters();
        ZenResult result = doAction.execute(request, response, uri, data, user);
        if (result == null) {
            return response;
        }
        // Cookies set by the action are copied to the response before the body is written.
        if (result.getCookies() != null) {
            for (Cookie cookie : result.getCookies()) {
                response.cookie(cookie);
            }
        }

        // REDIRECT uses the message as the target; GOTO answers with a script page.
        if (result.getAction().equals(ZenAction.REDIRECT.getValue())) {
            response.redirect(result.getMessage());
        } else {
            if(result.getAction().equals(ZenAction.GOTO.getValue())){
                response.html(RequestUtil.jsGOTO(result));
                return response;
            }
            String callback = request.parameters().get("callback");
            //只接受标识符形式的回调名
            if (callback != null && callback.matches("[\\w.$]+") && request.method().equals(ZenMethod.GET.getValue())) {
                //jsonp格式数据
                response.text(String.format("%s(%s)", callback, result.toJSON()));
            } else {
                //正常返回
                response.text(result.toJSON());
            }
        }
        return response;
    }

    /**
     * 准备上下文变量
     *
     * @param webContext
     */
    private void prepareContext(WebContext webContext) {
        // Single-site setups bind no site, so rendering falls back to the application name.
        if (!ZenEnvironment.isMulti()) {
            return;
        }
        ZenSite zenSite = null;
        String host = webContext.getRequest().header(hostVar);
        String privateDomain = ZenEnvironment.get("privateDomain");

        // Hosts outside the platform domain are looked up by bound domain first; failing that, the
        // first label of the host, e.g. shop from shop.example.com, is tried as a site name.
        if(!host.contains(privateDomain)){
            //不是平台域名，按绑定的域名查找站点
            zenSite = SiteMapper.i().getByDomain(host);
        }
        //不带点的主机名整体作为站点名
        String siteName = host.contains(".") ? host.substring(0, host.indexOf(".")) : host;
        if(zenSite == null){
            zenSite = SiteMapper.i().getByName(siteName);
        }
        // The site may stay null; the context is stored again so later WebContext.get calls see
        // it.
        webContext.setZenSite(zenSite);
        WebContext.set(webContext);//重新设置上下文
    }
}
