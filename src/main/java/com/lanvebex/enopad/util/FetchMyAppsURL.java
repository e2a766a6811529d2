package com.lanvebex.enopad.util;

/**
 * Base URL of the MyApps service, from the setting enopad.myapps.url.
 */
public class FetchMyAppsURL {

	public static String getMyAppsURL(matrix.db.Context context) {
		return System.getProperty("enopad.myapps.url");
	}
}
