/*
 * Sends one rename request to a file server over a socket and prints the reply. main builds
 * fixed-width fields with getEnoughStr, writes a 4-byte big-endian length followed by the GBK
 * request bytes, then reads a 4-byte length back and lets readLenContent collect exactly that many
 * bytes.
 */
package com.dc.open.file.client.ftp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class FTPRename {
	public static void main(String[] args) {
		Socket soc = null;
		DataOutputStream dos = null;
		DataInputStream dis = null;
		try {
			// The host comes from the rename.host system property when it is set; the port is
			// fixed, and reads wait at most 60 s before SocketTimeoutException.
			soc = new Socket(System.getProperty("rename.host", "10.8.203.62"), 5001);
			soc.setKeepAlive(false);//连接状态保持检查
			soc.setSoTimeout(60000);//超时时间60s

			dos = new DataOutputStream(soc.getOutputStream());

			// 重命名
			String tarFileName = "/base/test/File_1MB.zip";
			String uid = "2056PG1101";
			String passwd = "100018";

			// Layout is the literal 204, the target path padded to 100 characters, the uid padded
			// to 100, then the unpadded password.
			byte[] content = ("204" + getEnoughStr(tarFileName, 100) + getEnoughStr(uid, 100) + passwd).getBytes("GBK");
			System.err.println("发送的请求为[" + new String(content, "GBK") + "]");
			// 写入请求长度
			dos.writeInt(content.length);

			dos.write(content);
			dos.flush();
			// 接收响应的信息
			dis = new DataInputStream(soc.getInputStream());
			int len = dis.readInt();
			// A length above 102400 makes readLenContent return null, which is printed as an empty
			// response.
			byte[] resp = readLenContent(dis, len);
			// 获取响应的结果
			System.err.println("响应数据为[" + new String((resp == null ? "".getBytes() : resp), "UTF-8") + "]");
		} catch (IOException e) {
			System.err.println("获取响应数据异常" + e);
		} finally {
			try {
				if (dos != null) {
					dos.close();
				}
				if (dis != null) {
					dis.close();
				}
				if (soc != null) {
					soc.close();
				}
			} catch (IOException e) {
				System.err.println("IO关闭异常" + e);
			}
		}
	}

	/**
	 * 增加空格达到固定长度
	 * 
	 * @param str
	 * @param len
	 * @return
	 */
	private static String getEnoughStr(String str, int len) {
		StringBuffer sbf = new StringBuffer("" + str);
		// Pads with trailing spaces and never truncates: "abc" with len 5 becomes "abc  ", while a
		// longer string is returned whole.
		if (str.length() < len) {
			for (int i = 0; i < (len - str.length()); i++) {
				sbf.append(" ");
			}
		}
		return sbf.toString();
	}

	/**
	 * 循环读取输入流内容.
	 * 
	 * @param is
	 *            输入流
	 * @param length
	 *            需要读取的长度
	 * @return 读取到的内容
	 */
	private static byte[] readLenContent(InputStream is, int length)
			throws IOException {
		if (length > 1024 * 100) {
			return null;
		}
		int count = 0;
		int offset = 0;
		byte[] retData = new byte[length];
		// read may deliver fewer bytes than asked, so offset accumulates until it equals length;
		// if the stream ends first, the unread tail stays zero.
		while ((count = is.read(retData, offset, length - offset)) != -1) {
			offset += count;
			if (offset == length) {
				break;
			}
		}
		return retData;
	}
}
