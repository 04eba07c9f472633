/*
 * Stand-in for the open-platform SDK's HTTPS adapter (the maker's SDK, not to be had here):
 * posts the bytes with the JDK's own HTTPS client, which trusts what javax.net.ssl.trustStore names.
 */
package com.dc.open.sdk.aes.service;

import java.io.IOException;

public class BussinessHTTPSAdapterService {

	/** POSTs body to an https url and returns the reply body. */
	public static byte[] filePost(String url, byte[] body) throws IOException {
		return BussinessHTTPAdapterService.filePost(url, body);
	}
}
