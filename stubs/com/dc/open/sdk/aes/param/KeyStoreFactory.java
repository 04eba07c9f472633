/*
 * Stand-in for the open-platform SDK's token store (the maker's SDK, not to be had here).
 */
package com.dc.open.sdk.aes.param;

public class KeyStoreFactory {
	private static final KeyStoreFactory instance = new KeyStoreFactory();
	private String token = null;

	public static KeyStoreFactory getInstance() {
		return instance;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
