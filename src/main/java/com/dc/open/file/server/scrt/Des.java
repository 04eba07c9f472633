/*
 * Runs 3DES in ECB mode with PKCS5 padding over a whole array, using a new Cipher per call. Output
 * grows to the next multiple of 8, so 1000 bytes encrypt to 1008. A null key, a key under 24 UTF-8
 * bytes or bad padding on decrypt becomes FtpException with EncryptError or DecryptError.
 */
package com.dc.open.file.server.scrt;

import com.dc.open.file.server.error.FtpErrCode;
import com.dc.open.file.server.error.FtpException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * 3DES加解密，desKey取前24个字节作密钥
 */
public class Des {

	public static byte[] encryptDES(byte[] data, String desKey) throws FtpException {
		try {
			return cipher(Cipher.ENCRYPT_MODE, desKey).doFinal(data);
		} catch (Exception e) {
			throw new FtpException(FtpErrCode.EncryptError, e);
		}
	}

	public static byte[] decryptDES(byte[] data, String desKey) throws FtpException {
		try {
			return cipher(Cipher.DECRYPT_MODE, desKey).doFinal(data);
		} catch (Exception e) {
			throw new FtpException(FtpErrCode.DecryptError, e);
		}
	}

	private static Cipher cipher(int mode, String desKey) throws Exception {
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(desKey.getBytes("UTF-8"))));
		return cipher;
	}
}
