/*
 * Standalone program that sends one fixed-width request over a plain socket and prints the reply.
 * The request is written as a 4-byte length followed by the body, and the reply is read in the
 * same framing; the host comes from the rename.host property, else a built-in default, on port
 * 5001.
 */
package com.dc.open.file.client.https;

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
			soc = new Socket(System.getProperty("rename.host","10.8.203.62"),5001);
			soc.setKeepAlive(false);
			soc.setSoTimeout(60*1000);
			dos = new DataOutputStream(soc.getOutputStream());
			// Both path fields are padded to 100 characters; the padding counts characters, not
			// GBK bytes.
			byte[] data = ("204"+getEnoughStr("/base/test/File_1MB.zip",100)+getEnoughStr("2056PG1101",100)+"100018").getBytes("GBK");
			System.err.println("发送的请求为["+(new String(data,"GBK"))+"]");
			dos.writeInt(data.length);
			dos.write(data);
			dos.flush();
			
			dis = new DataInputStream(soc.getInputStream());
			int len = dis.readInt();
			byte[] retData = readLenContent(dis,len);
			System.err.println("响应数据为["+(new String(retData==null?"".getBytes():retData,"UTF-8"))+"]");
		} catch (IOException e) {
			System.err.println("获取响应数据异常"+e);
		}finally{
			try {
				if(dos!=null){
					dos.close();
				}
				if(dis != null){
					dis.close();
				}
				if(soc != null){
					soc.close();
				}
			} catch (IOException e) {
				System.err.println("IO关闭异常"+e);
			}
		}
		
	}
	
	/**
	 * Right-pads with spaces up to len; longer strings come back unchanged, e.g. "ab" with 4 gives
	 * "ab  ".
	 */
	private static String getEnoughStr(String str,int len){
		StringBuffer sbf = new StringBuffer(""+str);
		if(str.length()<len){
			for(int i=0;i<len-str.length();i++){
				sbf.append(" ");
			}
		}
		
		return sbf.toString();
	}
	
	private static byte[] readLenContent(InputStream is,int length) throws IOException{
		int start = 0;
		// Replies over 102400 bytes are not read and yield null; an early end of stream leaves the
		// rest of the array zero.
		if(length>1024 * 100){
			return null;
		}
		byte[] retData = new byte[length];
		while(true){
			int tmp = is.read(retData, start, length-start);
			if(tmp==-1){
				break;
			}else{
				start += tmp;
			}
			if(start==length){
				break;
			}
		}
		return retData;
	}
}
