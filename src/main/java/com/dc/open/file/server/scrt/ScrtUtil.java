/*
 * Turns a password into Base64 of its 3DES encryption under the fixed KEY and back again; with a
 * fixed key in ECB mode, equal text always gives equal output. Bad Base64 or failed decryption
 * surfaces as IOException.
 */
package com.dc.open.file.server.scrt;

import com.dc.open.file.server.error.FtpException;

import java.io.IOException;
import java.util.Base64;

/**
 * 配置文件中${3DES}密码的加解密：3DES加密后的Base64文本
 */
public class ScrtUtil {
	private static final String KEY = "dc.open.file.client.passwd";

	public static String encryptEsb(String text) throws IOException {
		try {
			return Base64.getEncoder().encodeToString(Des.encryptDES(text.getBytes("UTF-8"), KEY));
		} catch (FtpException e) {
			throw new IOException(e);
		}
	}

	public static String decryptEsb(String text) throws IOException {
		try {
			return new String(Des.decryptDES(Base64.getDecoder().decode(text), KEY), "UTF-8");
		} catch (FtpException | IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
