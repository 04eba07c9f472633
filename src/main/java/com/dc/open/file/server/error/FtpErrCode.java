/*
 * Holds the upload service's error codes as string constants, together with a short Chinese
 * description for each one, built once in a static block. getCodeMsg turns a code into the text
 * that FtpException uses as its message, joining code and description with a hyphen. Codes not in
 * the table, such as reply flags from the server, come back unchanged, so any string can be
 * passed. The numbers are grouped by area (socket, file, auth, crypto and config) but are not in
 * strict order.
 */
package com.dc.open.file.server.error;

import java.util.HashMap;

/**
 * 文件传输错误代码
 *
 */
public class FtpErrCode {
	/**
	 * Filled only by the static block below; getCodeMsg only reads it.
	 */
	private static HashMap<String,String> errorCodeMap = new HashMap<String,String>();
	
	public final static String SoecketError = "EFS0001";           //socket错误
	public final static String SocketConnectError = "EFS0002";     //创建服务链接错误
	public final static String SocketCloseError = "EFS0003";
	public final static String SocketTimeOutError = "EFS0004";		//Socket通讯超时出错
	public final static String HttpConnectError = "EFS0005";
	public final static String ConnCloseError = "EFS0006";
	public final static String FileOperateError = "EFS0011";        //文件操作异常
	public final static String FileNotFoundError = "EFS0012";   //文件不存在
	public final static String FileUpError = "EFS0013";               //文件上传错误
	public final static String FileDownError = "EFS0014";             //下载错误
	public final static String FileCloseError = "EFS0015";            //文件关闭错误
	public final static String FileDeleteError = "EFS0016";          //文件删除失败
	public final static String FileRenameError = "EFS0017";          //文件重命名错误
	public final static String FileCheckError = "EFS0018";           //文件MD5校验错误
	public final static String FileReadError = "EFS0019";            //文件读取错误
	public final static String FileWriteError = "EFS0020";           //文件写入错误
	public final static String NotFileError = "EFS0021";			//这个地址不是文件
	public final static String FileOverSize = "EFS0022";			//文件内容长度超限
	public final static String FileSessionBytamper = "EFS0023";	//文件缓存session被篡改，需要重新发起传输请求
	public final static String FileSessionOutTime = "EFS0024";	//文件缓存session失效，需要重新发起传输请求
        /**
         * EFS0070 and EFS0071 are kept next to the other session codes even though their numbers
         * come after the EFS006x group.
         */
        public final static String FileSessionIsNull = "EFS0070";  //文件缓存session不存在，需要重新发起传输请求
	public final static String FileSessionisOK = "EFS0071";	//上传文件已经存在了，无法续传
	public final static String FileTypeError = "EFS0025";		//上传文件类型不支持
	
	public final static String ConvertFileError = "EFS0041";   //转换文件出错	
	public final static String AuthUserFailed = "EFS0051";         //用户认证失败
	public final static String AuthTokenFailed = "EFS0052";        //token认证失败
	public final static String AuthTokenisNull = "EFS0053";
	public final static String EncryptError = "EFS0061";         //信息加密错误
	public final static String DecryptError = "EFS0062";        //信息解密错误
	public final static String LoadConfigFileError = "EFS0063";        //加载配置文件出错
	public final static String SaveConfigFileError = "EFS0064";        //保存配置文件出错
	public final static String HeadXmlError = "EFS0065";   //报文格式错误
	
	public final static String ExecCmdError = "EFS0066";  //执行命令错误
	public final static String TransfConnectError = "EFS0067"; //链接转发服务器异常	
	public final static String ReadReqLengthError = "EFS0068"; //读取请求数据长度异常
	public final static String AuthPrivateAuthError = "EFS0069";  //私密授权码校验失败
        public final static String SystemNotFound = "EFS0072";   //目标系统不存在

	static{
		errorCodeMap.put(SoecketError, "Socket错误");
		errorCodeMap.put(SocketConnectError,"连接服务器异常");
		errorCodeMap.put(SocketCloseError,"关闭Socket流异常");
		errorCodeMap.put(SocketTimeOutError, "Socket通讯超时出错");
		// Shares its text with SocketConnectError, so only the code tells an HTTP connect failure
		// from a socket one.
		errorCodeMap.put(HttpConnectError,"连接服务器异常");
		errorCodeMap.put(ConnCloseError,"关闭连接异常");
		
		errorCodeMap.put(FileOperateError,"文件操作异常");
		errorCodeMap.put(FileNotFoundError,"文件不存在");
		errorCodeMap.put(FileUpError,"文件上传错误");
		errorCodeMap.put(FileDownError,"下载错误");
		errorCodeMap.put(FileCloseError,"文件关闭错误");
		errorCodeMap.put(FileDeleteError,"文件删除失败");
		errorCodeMap.put(FileRenameError,"文件重命名出错");
		errorCodeMap.put(FileCheckError,"文件Md5校验出错");
		errorCodeMap.put(FileReadError,"文件读取出错");
		errorCodeMap.put(FileWriteError,"文件写入出错");
		errorCodeMap.put(NotFileError,"路径非文件错误");
		errorCodeMap.put(FileOverSize,"文件内容长度超限");
		errorCodeMap.put(FileSessionBytamper,"文件缓存session被篡改，需要重新发起传输请求");
		errorCodeMap.put(FileSessionOutTime,"文件缓存session失效，需要重新发起传输请求");
		errorCodeMap.put(FileSessionIsNull,"文件缓存session不存在，需要重新发起传输请求");
		errorCodeMap.put(FileSessionisOK,"上传文件已经存在了，无法续传");
		// The text asks the user to compress the file.
		errorCodeMap.put(FileTypeError,"请压缩文件");
		
		errorCodeMap.put(ConvertFileError,"转换文件出错");
		
		errorCodeMap.put(AuthUserFailed,"用户认证失败");
		errorCodeMap.put(AuthTokenFailed,"token认证失败");
		errorCodeMap.put(AuthTokenisNull,"token为空，请先认证用户");
		
		errorCodeMap.put(EncryptError,"信息加密错误");
		errorCodeMap.put(DecryptError,"信息解密错误");
		errorCodeMap.put(LoadConfigFileError,"加载配置文件出错");
		errorCodeMap.put(SaveConfigFileError,"保存配置文件出错");
		errorCodeMap.put(HeadXmlError,"XML文件格式错误");
		errorCodeMap.put(ExecCmdError,"执行系统命令出错");
		errorCodeMap.put(TransfConnectError,"链接转发服务器异常");
		errorCodeMap.put(ReadReqLengthError, "读取请求数据长度异常");
		errorCodeMap.put(AuthPrivateAuthError, "私密授权码校验失败");
		errorCodeMap.put(SystemNotFound, "目标系统不存在");
	}
	/**
	 * 获取文件传输错误代码描述
	 * @param code
	 * @return
	 */
	public static String getCodeMsg(String code){
		String msg = null;
		msg = errorCodeMap.get(code);
		// A known code gives "code-description", e.g. "EFS0051-用户认证失败"; an unknown code such as a
		// server flag is returned alone.
		if(msg == null){
			msg = code;
		} else {
			msg = code+"-"+msg;
		}
		return msg;
	}
	
}
