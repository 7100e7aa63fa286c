/*
 * Returns HTML template content for a request after first handling single sign-on parameters.
 * output calls loginCheck; when the query carries a valid uid and ukey, loginCheck sets them as
 * cookies unless matching cookies are already present, then redirects to the same URI without
 * them, and output returns an empty string. Otherwise the template id comes from the path or the
 * extension, is read from TemplateCache, or else is loaded from the database, passed through
 * TemplateUtil.setMode and cached outside daily mode.
 */
package com.eldatra.executor;

import com.sylemex.kit.PatternKit;
import com.sylemex.kit.TemplateKit;
import com.sylemex.mvc.http.Cookie;
import com.sylemex.mvc.http.Request;
import com.sylemex.mvc.http.Response;
import com.eldatra.ZenData;
import com.eldatra.ZenEnvironment;
import com.eldatra.cache.TemplateCache;
import com.eldatra.util.ExtsUtil;
import com.eldatra.util.TemplateUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HtmlExecutor {

	/**
	 * Thirty days in seconds, 60*60*24*30 = 2,592,000, used as max age for both login cookies.
	 */
	private static final Long cookieTime = 60 * 60 * 24 * 30L;
	
	public String output(String templateId, String ext, Request request, Response response){
		
		if(loginCheck(request, response)){
			return "";
		}
		
		if(ext.endsWith(ExtsUtil.HTML)){
			templateId = templateId.substring(1);
		} else {
			templateId = ext + ".html";
		}
		
		String content = TemplateCache.get(templateId);
		if(null != content){
			return content;
		}
		
		content = TemplateKit.loadFromDB(templateId, ZenEnvironment.dbColumn());
		// null means the database has no such template, and nothing is cached in that case.
		if(null == content){
			 return null;
		}

		content = TemplateUtil.setMode(content);
		if(!ZenEnvironment.isDaily()){
			TemplateCache.set(templateId, content);
		}
		
		return content;
	}
	
	private boolean loginCheck(Request request, Response response){
		
		ZenData data = request.parameters();
		
		// Only requests carrying ukey or uid take part in login; uid must pass isObjectId and ukey
		// must be at most 60 characters and pass isNumberOrChar, otherwise the page is served
		// normally.
		if(!data.contains("ukey") && !data.contains("uid")){
			return false;
		}
		
		String ukey = data.get("ukey");
		String uid = data.get("uid");
		if(!PatternKit.isObjectId(uid) || ukey == null || ukey.length() > 60 || !PatternKit.isNumberOrChar(ukey)){
			return false;
		}
		
		Map<String, Cookie> cookieData = request.cookies();
		// When both cookies already hold these values no cookie is rewritten, but the redirect
		// still strips the parameters from the URL.
		if(null != cookieData 
				&& cookieData.size() > 0 
				&& cookieData.containsKey("uid")
				&& cookieData.containsKey("ukey")
				&& uid.equals(cookieData.get("uid").value()) 
				&& ukey.equals(cookieData.get("ukey").value())){
			redirect(request, response, data);
			return true;
		}
		//去掉端口，cookie的域名不含端口
		String domain = request.header("Host").split(":")[0];
		int idx = domain.indexOf(".");
		if(idx > 0){
			domain = domain.substring(idx + 1);
		}
		
		Cookie cookie = new Cookie();
		cookie.name("uid");
		cookie.value(uid);
		cookie.maxAge(cookieTime);
		cookie.httpOnly(true);
		cookie.domain(domain);
		response.cookie(cookie);
		
		Cookie ukeyCookie = new Cookie();
		ukeyCookie.name("ukey");
		ukeyCookie.value(ukey);
		ukeyCookie.maxAge(cookieTime);
		ukeyCookie.httpOnly(true);
		ukeyCookie.domain(domain);
		response.cookie(ukeyCookie);
		
		redirect(request, response, data);
		
		return true;
	}
	
	private void redirect(Request request, Response response, ZenData data){
		
		String uri = request.uri();
		List<String> params = new ArrayList<String>();
		
		// Every parameter except ukey and uid is UTF-8 encoded and appended, e.g. ?uid=..&page=2
		// redirects to the same path with ?page=2.
		for(String key : data.getKeys()){
			
			if(key.equals("ukey") || key.equals("uid")){
				continue;
			}
			params.add(key + "=" + URLEncoder.encode(data.get(key), StandardCharsets.UTF_8));
		}
		
		if(params.size() > 0){
			uri += "?" + String.join("&", params);
		}
		
		response.redirect(uri);
	}
	
}
