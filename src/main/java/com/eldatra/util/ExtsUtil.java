/*
 * Shared constants for request extensions and the single sign-on path.
 */
package com.eldatra.util;

public interface ExtsUtil {

	String HTML = "html";
	String HTM = "htm";
	String WAP = "wap";
	String JSON = "json";
	String DO = "do";
	String JS = "js";
	String CSS = "css";
	String XML = "xml";
	String LOGIN = "/_sso";
}
