/*
 * Maps an extension and request URI to a file path under the environment path plus "/res": "htm"
 * and "wap" get fixed pages, and any other URI is appended and checked to stay inside that
 * directory.
 */
package com.eldatra.domain;

import java.nio.file.Path;
import java.nio.file.Paths;

import com.eldatra.ZenEnvironment;

public class TemplatePath {
	
	private static final String prefix = "/res";
	
	public static String get(String ext, String uri) {
		String path = ZenEnvironment.getPath() + prefix;
		if(ext.equals("htm")) return path + "/htm.html";
		if(ext.equals("wap")) return path + "/wap.html";
		return resolveWithin(path, uri);
		
	}
	
	private static String resolveWithin(String base, String uri) {
		String full = base + uri;
		Path basePath = Paths.get(base).normalize();
		Path target = Paths.get(full).normalize();
		// Normalizing collapses "..", so a URI like "/../x" resolves above the base and is
		// rejected. The un-normalized string is returned.
		if (!target.startsWith(basePath)) {
			throw new IllegalArgumentException("Path outside of resource directory: " + uri);
		}
		return full;
	}
	
	public static String getPrefix() {
		return prefix;
	}
	

}
