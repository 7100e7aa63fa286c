/*
 * Supports a QR-code login flow. qr creates a fresh check id and the portal URL that carries it.
 * checkLogin later looks up the user cached under that check id and, when found, returns it with
 * uid and ukey cookies. In daily mode both the check id prefix and the URL change, and each
 * instance reads the agent and corp ids from ZenEnvironment when constructed.
 */
package com.eldatra.util;

import com.sylemex.kit.StringKit;
import com.sylemex.mvc.http.Cookie;
import com.eldatra.ZenCache;
import com.eldatra.ZenData;
import com.eldatra.ZenEnvironment;
import com.eldatra.ZenResult;
import com.eldatra.domain.ZenUser;

// 钉钉登录工具类
public class ZenDingUtil {

	private String checkId;
	private String agentId;
	private String corpId;

	private static final String dailyPrefix = "daily_";
	private static final String tokenURL = "https://portal.example/ding.html?checkId=";
	private static final String tokenDailyURL = "http://daily-portal.example/ding.html?checkId=";
	private static final String loginPrefix = "dingLogin-";
	/**
	 * Thirty days in seconds, 2,592,000, used as max age for both login cookies.
	 */
	private static final long loginTime = 60 * 60 * 24 * 30;
	
	public ZenDingUtil() {
		checkId = StringKit.objectId();
		if(ZenEnvironment.isDaily()){
			// In daily mode the id becomes daily_ followed by the new object id, and getTokenURL
			// then picks the daily URL.
			checkId = dailyPrefix + checkId;
		}
		this.agentId = ZenEnvironment.get("dingAgentId");
		this.corpId = ZenEnvironment.get("dingCorpId");
	}

	public String getDailyPrefix(){
		return dailyPrefix;
	}

	public String getCheckId(){
		return checkId;
	}
	
	public String getTokenURL() {
		if(ZenEnvironment.isDaily()){
			return tokenDailyURL + checkId;
		}
		return tokenURL + checkId;
	}

	public String getAgentId() {
		return agentId;
	}

	public String getCorpId() {
		return corpId;
	}

	public static ZenResult qr(){
		ZenDingUtil dingUtil = new ZenDingUtil();
		return ZenResult.success()
				.put("url", dingUtil.getTokenURL())
				.put("checkId", dingUtil.getCheckId());
	}
	
	public static ZenResult checkLogin(ZenData data){
		String checkId = data.get("checkId");
		if(null == checkId){
			return ZenResult.fail();
		}
		// A missing checkId and no user cached under dingLogin- plus the check id both give a
		// plain failure with no data or cookies.
		String cacheId = loginPrefix + checkId;
		ZenUser user = ZenCache.getFromUnitWithClean(cacheId, ZenUser.class);
		if(null == user){
			return ZenResult.fail();
		}
		Cookie uidCookie = new Cookie();
		uidCookie.maxAge(loginTime);
		uidCookie.name("Uid");
		uidCookie.value(user.getUid());
		uidCookie.httpOnly(true);
		
		Cookie ukeyCookie = new Cookie();
		ukeyCookie.maxAge(loginTime);
		ukeyCookie.name("Ukey");
		ukeyCookie.value(user.getUkey());
		ukeyCookie.httpOnly(true);
		
		// The user becomes the result data, and both cookies are attached to the result for the
		// caller to send; no domain is set on them.
		return ZenResult.success().setData(user).addCookie(uidCookie).addCookie(ukeyCookie);
	}
}
