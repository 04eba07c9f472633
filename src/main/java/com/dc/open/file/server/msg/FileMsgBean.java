/*
 * Carries one request or reply of the file protocol. convertHeadToXml writes the head fields as
 * flat XML and convertXmlToHead fills them back from such XML, both by reflection over the
 * declared fields, so any new non-transient field becomes an element of every head. fileCont stays
 * out of the XML; as FtpConnector shows, the piece bytes travel in a frame of their own.
 * fileIndex, contLen and lastPiece tie the bean to the piece reads and writes of EsbFile.
 */
package com.dc.open.file.server.msg;

import com.dc.open.file.server.error.FtpErrCode;
import com.dc.open.file.server.error.FtpException;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * 文件传输报文对象。除transient字段外，每个字段都是报文头的一项，
 * 以字段名为元素名写入XML报文头；应答报文读回同一个对象。
 */
public class FileMsgBean {
	private String fileMsgFlag = null;		//报文标志：请求码，应答时为000000或错误码
	private String fileRetMsg = null;		//返回信息
	private String fileName = null;			//服务端文件名
	private String clientFileName = null;	//客户端文件名
	private String tarSysName = null;		//目标系统名称
	private String tarFileName = null;		//目标文件名
	private String uid = null;				//用户id
	private String passwd = null;			//用户密码
	private String privateAuth = null;		//私有认证信息
	private String appID = null;			//开发者appID
	private String token = null;			//开发者token
	private String desKey = null;			//3DES密钥，认证应答时由服务端给出
	private String md5 = null;				//整个文件的MD5，随最后一个分片传送
	private long fileSize = 0;				//文件大小
	private int fileIndex = 0;				//分片序号，从1开始
	private int startPiece = 0;				//续传时已传送的分片数
	private int contLen = 0;				//分片内容长度
	private boolean scrtFlag = false;		//分片内容是否3DES加密
	private boolean lastPiece = false;		//是否最后一个分片
	private boolean authFlag = false;		//用户认证结果
	private boolean authTokenFlag = false;	//token认证结果
	private transient byte[] fileCont = null;		//分片内容，不属于报文头
	private transient boolean ebcdicFlag = false;	//报文头是否EBCDIC编码，不属于报文头

	public String convertHeadToXml() {
		StringBuilder xml = new StringBuilder("<FileMsg>");
		try {
			// getDeclaredFields promises no order, so element order may vary, but readers look
			// fields up by name. Primitive fields box to non-null and are always written, while
			// null strings are left out. passwd and desKey are head fields and so appear in the
			// XML.
			for (Field field : FileMsgBean.class.getDeclaredFields()) {
				Object value = isHeadField(field) ? field.get(this) : null;
				if (value != null) {
					// & is replaced first so the entities added next are not escaped again; for
					// example, a&b <1>.bin becomes a&amp;b &lt;1&gt;.bin.
					String text = value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
					xml.append('<').append(field.getName()).append('>').append(text)
							.append("</").append(field.getName()).append('>');
				}
			}
		} catch (IllegalAccessException e) {
			// Reading a private field from its own class passes the access check, so this wraps a
			// checked exception these fields do not raise.
			throw new IllegalStateException(e);
		}
		return xml.append("</FileMsg>").toString();
	}

	/**
	 * 读入convertHeadToXml格式的报文头，报文中没有的字段保持原值
	 */
	public void convertXmlToHead(String xml) throws FtpException {
		try {
			Node node = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement().getFirstChild();
			// Each child of the root must be an element named after a head field. Whitespace
			// between elements is a #text node and, like an unknown name, makes getDeclaredField
			// fail, and a transient name is rejected; each of these ends as HeadXmlError.
			for (; node != null; node = node.getNextSibling()) {
				Field field = FileMsgBean.class.getDeclaredField(node.getNodeName());
				if (!isHeadField(field)) {
					throw new IllegalArgumentException(field.getName());
				}
				String text = node.getTextContent();
				Class<?> type = field.getType();
				// An empty or non-numeric int or long element fails with HeadXmlError, while any
				// boolean text other than true, in any case, gives false. Fields set before a
				// failing element keep their new values. Since null strings are never written,
				// reading cannot reset a field to null.
				field.set(this, type == int.class ? Integer.valueOf(text) : type == long.class ? Long.valueOf(text)
						: type == boolean.class ? Boolean.valueOf(text) : text);
			}
		} catch (Exception e) {
			throw new FtpException(FtpErrCode.HeadXmlError, e);
		}
	}

	private static boolean isHeadField(Field field) {
		// Keeps static, transient and synthetic fields out of the head, both when writing and when
		// reading.
		return (field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !field.isSynthetic();
	}

	/**
	 * Pieces count from 1, so a fresh bean at 0 must be advanced once before its first
	 * EsbFile.read.
	 */
	public void addFileIndex() {
		fileIndex++;
	}

	public String getFileMsgFlag() {
		return fileMsgFlag;
	}

	public void setFileMsgFlag(String fileMsgFlag) {
		this.fileMsgFlag = fileMsgFlag;
	}

	public void setFileRetMsg(String fileRetMsg) {
		this.fileRetMsg = fileRetMsg;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getClientFileName() {
		return clientFileName;
	}

	public void setClientFileName(String clientFileName) {
		this.clientFileName = clientFileName;
	}

	public void setTarSysName(String tarSysName) {
		this.tarSysName = tarSysName;
	}

	public void setTarFileName(String tarFileName) {
		this.tarFileName = tarFileName;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public void setPrivateAuth(String privateAuth) {
		this.privateAuth = privateAuth;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getDesKey() {
		return desKey;
	}

	public void setDesKey(String desKey) {
		this.desKey = desKey;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public int getFileIndex() {
		return fileIndex;
	}

	public void setFileIndex(int fileIndex) {
		this.fileIndex = fileIndex;
	}

	public int getStartPiece() {
		return startPiece;
	}

	public void setStartPiece(int startPiece) {
		this.startPiece = startPiece;
	}

	public int getContLen() {
		return contLen;
	}

	public void setContLen(int contLen) {
		this.contLen = contLen;
	}

	public boolean isScrtFlag() {
		return scrtFlag;
	}

	public void setScrtFlag(boolean scrtFlag) {
		this.scrtFlag = scrtFlag;
	}

	public boolean isLastPiece() {
		return lastPiece;
	}

	public void setLastPiece(boolean lastPiece) {
		this.lastPiece = lastPiece;
	}

	public boolean isAuthFlag() {
		return authFlag;
	}

	public void setAuthFlag(boolean authFlag) {
		this.authFlag = authFlag;
	}

	public boolean isAuthTokenFlag() {
		return authTokenFlag;
	}

	public void setAuthTokenFlag(boolean authTokenFlag) {
		this.authTokenFlag = authTokenFlag;
	}

	public byte[] getFileCont() {
		return fileCont;
	}

	public void setFileCont(byte[] fileCont) {
		this.fileCont = fileCont;
	}

	public void setEbcdicFlag(boolean ebcdicFlag) {
		this.ebcdicFlag = ebcdicFlag;
	}
}
