/*
 * Stand-in for the open-platform SDK's entry point (the maker's SDK, not to be had here):
 * only the member that this library calls. A plain stand-in for the developer sign-in.
 */
package com.dc.open.sdk;

import com.dc.open.sdk.aes.param.ConfigFile;
import com.dc.open.sdk.aes.param.KeyStoreFactory;

import java.util.UUID;

public class GZCBSDK {

	/**
	 * Developer sign-in: with an APPKEY set, puts a new token into KeyStoreFactory and returns 0;
	 * without one, returns 1.
	 */
	public static int approveDev() {
		if (ConfigFile.APPKEY == null || ConfigFile.APPKEY.isEmpty()) {
			return 1;
		}
		KeyStoreFactory.getInstance().setToken(UUID.randomUUID().toString());
		return 0;
	}
}
