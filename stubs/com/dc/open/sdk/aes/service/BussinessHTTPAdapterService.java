/*
 * Stand-in for the open-platform SDK's HTTP adapter (the maker's SDK, not to be had here):
 * posts the bytes with the JDK's own HTTP client.
 */
package com.dc.open.sdk.aes.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BussinessHTTPAdapterService {

	/** POSTs body to url and returns the reply body. */
	public static byte[] filePost(String url, byte[] body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			conn.setFixedLengthStreamingMode(body.length);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body);
			}
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			try (InputStream in = conn.getInputStream()) {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) {
					reply.write(buf, 0, n);
				}
			}
			return reply.toByteArray();
		} finally {
			conn.disconnect();
		}
	}
}
