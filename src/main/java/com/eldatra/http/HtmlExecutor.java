/*
 * Serves HTML templates, first handling a login handoff via query parameters. output runs
 * loginCheck. When valid uid and ukey parameters are present, it stores them as cookies unless
 * identical ones already exist, then redirects to the same uri without them and returns an empty
 * body. Otherwise it resolves the template id and reads TemplateCache, falling back to
 * TemplateMapper for the current app name and caching what it finds.
 */
package com.eldatra.http;

import com.sylemex.kit.PatternKit;
import com.sylemex.mvc.http.Cookie;
import com.sylemex.mvc.http.Request;
import com.sylemex.mvc.http.Response;
import com.eldatra.ZenData;
import com.eldatra.ZenEnvironment;
import com.eldatra.cache.TemplateCache;
import com.eldatra.dal.TemplateMapper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HtmlExecutor {
	
	/**
	 * 30 days in seconds: 30*24*60*60 = 2592000.
	 */
	private static final Long cookieTime = 30*24*60*60l;
	
	public String output(String templateId,Request request,Response response){
		if(loginCheck(request, response)){
			return "";
		}
		
		//获取后缀，并替换为.html
		int idx = templateId.lastIndexOf(".");
		// A path with no extension yields null, which the caller turns into a 404.
		if(idx < 0){
			return null;
		}
		String ext = templateId.substring(idx);
		if(!ext.endsWith(".html")){
			templateId = ext+".html";
		}
		//去掉开头的/
		templateId = templateId.substring(1);
		// A miss returns null; templates the mapper cannot find are not cached, so each request
		// queries it again.
		String content = TemplateCache.get(templateId);
		if(content != null){
			return content;
		}
		content = TemplateMapper.i().getContent(templateId,ZenEnvironment.getAppName());
		if(content == null){
			return null;
		}
		TemplateCache.set(templateId, content);
		return content;		
	}
	
	/**
	 * 如果data中存在uid和ukey字段，并且cookie中没有，则要设置
	 * @param request
	 * @param response
	 */
	private boolean loginCheck(Request request,Response response){
		ZenData data = request.parameters();
		// Returns false, so the page renders normally, unless at least one of the two parameters
		// is present.
		if(!data.contains("ukey") && !data.contains("uid")){
			return false;
		}
		String ukey = data.get("ukey");
		String uid = data.get("uid");
		// uid must pass isObjectId, and ukey must be non-null, at most 60 characters and pass
		// isNumberOrChar; otherwise no cookie is set.
		if(!PatternKit.isObjectId(uid) || ukey == null || ukey.length() > 60 || !PatternKit.isNumberOrChar(ukey)){
			return false;
		}
		
		Map<String,String> cookieData = request.cookies();
		if(cookieData != null && cookieData.size() > 0){
			//cookie未变，直接进行重定向即可
			if(uid.equals(cookieData.get("uid")) && ukey.equals(cookieData.get("ukey"))){
				redirect(request,response,data);
				return true;
			}
		}
		//cookie为空或者有变化
		//去掉端口，cookie的域名不含端口
		String domain = request.header("Host").split(":")[0];
		int idx = domain.indexOf(".");
		if(idx > 0){
			domain = domain.substring(idx+1);
		}
		
		// Both cookies share the 30-day lifetime, httpOnly flag and domain.
		Cookie cookie = new Cookie();
		cookie.name("uid");
		cookie.value(uid);
		cookie.maxAge(cookieTime.longValue());
		cookie.httpOnly(true);
		cookie.domain(domain);
		response.cookie(cookie);
		
		Cookie ukeyCookie = new Cookie();
		ukeyCookie.name("ukey");
		ukeyCookie.value(ukey);
		ukeyCookie.maxAge(cookieTime.longValue());
		ukeyCookie.httpOnly(true);
		ukeyCookie.domain(domain);
		response.cookie(ukeyCookie);
		redirect(request,response,data);
		return true;
	}
	
	/**
	 * 删除ukey和uid，并重定向
	 * @param request
	 * @param response
	 * @param data
	 */
	private void redirect(Request request,Response response,ZenData data){
		// Rebuilds the query from every parameter except uid and ukey, encoding values in UTF-8;
		// keys are appended unencoded.
		String uri = request.uri();
		List<String> params = new ArrayList<String>();
		for(String key:data.getKeys()){
			if(key.equals("ukey") || key.equals("uid")){
				continue;
			}
			params.add(key+"="+URLEncoder.encode(data.get(key), StandardCharsets.UTF_8));
		}
		if(params.size() > 0){
			uri += "?"+String.join("&", params);
		}
		response.redirect(uri);
	}

	
}
