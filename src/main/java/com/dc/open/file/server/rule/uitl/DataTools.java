/*
 * Converts between ints and big-endian length bytes. getLength(4, 300) gives 0,0,1,44 and getLenth
 * reads those four bytes back as 300. Widths over 4 get leading zeros, and fewer than 4 bytes
 * after offset throws ArrayIndexOutOfBoundsException.
 */
package com.dc.open.file.server.rule.uitl;

/**
 * 报文长度字段的转换，高位在前
 */
public class DataTools {

	/**
	 * @param len 字节数
	 * @param value 数值
	 * @return value的len字节表示
	 */
	public static byte[] getLength(int len, int value) {
		byte[] data = new byte[len];
		for (int i = len - 1; i >= 0; i--) {
			data[i] = (byte) value;
			value >>>= 8;
		}
		return data;
	}

	/**
	 * 从offset处读取4字节的长度
	 */
	public static int getLenth(int offset, byte[] data) {
		int value = 0;
		for (int i = offset; i < offset + 4; i++) {
			value = (value << 8) | (data[i] & 0xFF);
		}
		return value;
	}
}
