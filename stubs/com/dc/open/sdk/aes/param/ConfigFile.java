/*
 * Stand-in for the open-platform SDK's settings (the maker's SDK, not to be had here).
 */
package com.dc.open.sdk.aes.param;

public class ConfigFile {
	/** The developer's app key, set by the caller; null until then. */
	public static String APPKEY = null;
}
