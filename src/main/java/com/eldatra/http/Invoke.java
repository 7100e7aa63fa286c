/*
 * Front dispatcher that routes each request by its uri suffix. "/" is served as "/home.html". In
 * multi-app mode the app is resolved from the Host header, otherwise appId stays 0. ".json" paths
 * need a logged-in user and go to the storage engine with a rights check. ".do" paths go to
 * DoExecutor, whose result becomes CORS preflight headers, a redirect, JSONP or JSON, and any
 * other path is rendered as an HTML template. Exceptions are logged, and nothing is written to the
 * response for them here.
 */
package com.eldatra.http;

import com.sylemex.mvc.http.Request;
import com.sylemex.mvc.http.Response;
import com.eldatra.Zen;
import com.eldatra.ZenData;
import com.eldatra.ZenEnvironment;
import com.eldatra.ZenResult;
import com.eldatra.dal.SiteMapper;
import com.eldatra.domain.ZenAction;
import com.eldatra.domain.ZenApp;
import com.eldatra.domain.ZenMethod;
import com.eldatra.domain.ZenUser;
import com.eldatra.driver.ZenStorageEngine;
import com.eldatra.util.RequestUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Invoke {
	
	private final static Logger log = LoggerFactory.getLogger(Invoke.class);
	
	/**
	 * Instance field, fetched from Zen when each Invoke is constructed.
	 */
	private ZenStorageEngine zenStorageEngine = Zen.getStorageEngine();
	
	private final static DoExecutor doAction = new DoExecutor();
	
	private final static HtmlExecutor htmlRender = new HtmlExecutor();
	
	private final static String blank = "/";
	
	private final static String homeURI = blank+"home.html";
	
	/**
	 * 处理请求，按后缀分发到json、do或html
	 * @param request
	 * @param response
	 */
	public void handle(Request request,Response response){
		try{
			String uri = request.uri();
			if(uri.equals(blank)){
				uri = homeURI;
			}
			Integer appId = 0;
			if(ZenEnvironment.isMulti()){
				ZenApp app = getApp(request);
				if(app == null){
					response.text(ZenResult.fail("请求的目标不存在").toJSON());
					return;
				}
				appId = app.getAppId();
			}
			if(uri.endsWith(".json")){	//数据库接口
				// Strips the leading "/" and ".json": "/user/list.json" becomes "user/list".
				uri = uri.substring(1, uri.length()-5);
				//获取登录信息
				ZenUser user = RequestUtil.getUser(request);
				if(user == null){
					response.text(ZenResult.noLogin().toJSON());
					return;
				}
				
				ZenData data = request.parameters();
				ZenResult result = zenStorageEngine.executeWithCheckRight(appId, uri, user, data);
				// Null means no matching interface, reported as a FATAL "404 error" JSON body.
				if(result == null){
					response.text(ZenResult.fail("404 error").setAction(ZenAction.FATAL).toJSON());
					return;
				}
				
				response.text(result.toJSON());
			}else if(uri.endsWith(".do")){	//do请求接口，返回text格式数据
				// "/home/msg/list.do" becomes "home/msg/list", the form DoExecutor.execute
				// expects.
				uri = uri.substring(1,uri.length()-3);
				ZenResult result = doAction.execute(request,response,uri);
				if(result == null){
					response.text(ZenResult.fail("404 error").setAction(ZenAction.FATAL).toJSON());
					return;
				}
				if(result.getAction().equals(ZenAction.OPTIONS.getValue())){
					response.header("Access-Control-Allow-Methods", "POST,PUT");
					String host = request.header("Origin");
					//只允许这几个站点的域名（及其子域名）
					if(host != null && host.matches("https?://([\\w-]+\\.)*(alphasite|betasite|gammasite)\\.\\w+(:\\d+)?")){
						response.header("Access-Control-Allow-Origin", host);
					}
					response.header("Access-Control-Allow-Credentials", "true");
					response.header("Access-Control-Allow-Headers", "Content-Type,Content-Length,x-file-name");
				}else if(result.getAction().equals(ZenAction.REDIRECT.getValue())){
					// For a redirect result the target url is carried in the message field.
					response.redirect(result.getMessage());
				}else{
					String callback = request.parameters().get("callback");
					//只接受标识符形式的回调名
					if(callback != null && callback.matches("[\\w.$]+") && request.method().equals(ZenMethod.GET.getValue())){
						
						response.text(String.format("%s(%s)",callback,result.toJSON()));
					}else{
						response.text(result.toJSON());
					}
				}
			}else{	//输出HTML
				String result = htmlRender.output(uri,request,response);
				if(result == null){
					response.status(404);
					return;
				}
				response.html(result);
			}
		}catch(Exception e){
			Zen.getLoggerEngine().exception(e);
		}
	}
	
	/**
	 * The Host header is passed as is, including any port.
	 */
	private ZenApp getApp(Request request){
		String domain = request.header("Host");
		ZenApp app = SiteMapper.i().getAppByDomain(domain);
		return app;
	}
}
