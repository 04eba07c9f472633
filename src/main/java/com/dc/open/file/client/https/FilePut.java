/*
 * Uploads one local file to a remote file service in numbered pieces, after checking the user and
 * the app's credentials. Each constructor opens the local file, fills the shared FileMsgBean with
 * names, size, uid and password for a config key, then runs three checks in order: a header
 * exchange with flag 101, developer approval through the SDK when no token is stored, and a check
 * that the app key and token are present. A failed check closes the connection and file and throws
 * FtpException. Once built, doPutFile sends the pieces, each with flag 201, until the bean reports
 * the last piece, and then closes everything.
 */
package com.dc.open.file.client.https;

import com.dc.open.file.server.error.FtpErrCode;
import com.dc.open.file.server.error.FtpException;
import com.dc.open.file.server.file.EsbFile;
import com.dc.open.file.server.msg.FileMsgBean;
import com.dc.open.sdk.GZCBSDK;
import com.dc.open.sdk.aes.exception.SDKException;
import com.dc.open.sdk.aes.exception.SDKExceptionEnums;
import com.dc.open.sdk.aes.param.ConfigFile;
import com.dc.open.sdk.aes.param.KeyStoreFactory;

import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FilePut {
	private static final Log log = LogFactory.getLog(FilePut.class);
	private String remoteFileName = null;		//远程文件名
	private String localFileName = null;		//本地文件名
	private FileConnector conn = null;			//连接对象
	/**
	 * Opened for reading in the constructor and kept open across the connection close in doAuth,
	 * because doPutFile reads every piece from it.
	 */
	private EsbFile file = null;
	/**
	 * The caller's bean, shared by every step: the constructors fill it, each server reply is read
	 * back into it, and doPutFile returns it.
	 */
	private FileMsgBean bean = null;
	
	/**
	 * 认证用户信息
	 * @return
	 * @throws FtpException
	 */
	private FileMsgBean doAuth() throws FtpException{
		if(log.isInfoEnabled()) log.info("开始进行认证.");
		// Flag 101 marks the header as an authentication request; the server's reply is read back
		// into the same bean, and the constructors then check isAuthFlag on it.
		bean.setFileMsgFlag("101");
    	InputStream in = conn.writeHead(bean);
                conn.readHead(bean,in);
		if(log.isInfoEnabled()) log.info("用户认证结束.");
		// Closes only the connection; the file stays open for doPutFile.
		close(false);
		
		return bean;
	}

	/**
	 * Puts the remote file under a folder named after the configured uid and sets the target
	 * system name; the other constructor sends the remote name unchanged and sets no target
	 * system.
	 */
	public FilePut(String localFile,
                   String remoteFile,
                   String tarSysName,
			       boolean scrtFlag,
                   String key,
                   FileMsgBean bean) throws FtpException{
		// A null or empty key falls back to the "COMMON" client config, for the uid and password
		// as well as for the connector.
		if(null==key||"".equals(key)){
			key = "COMMON";
		}
		localFileName = localFile;
		remoteFileName = remoteFile;
		// The file is opened before the bean is filled, because the size put on the bean comes
		// from it.
		file =  new EsbFile(localFileName,2);
		file.openForRead(0);
		
		this.bean = bean;
		bean.setTarSysName(tarSysName);
		bean.setTarFileName(remoteFileName);
                // 存储路径增加用户名
                    String fileName = "/" + FileClientConfigSet.getInstanceof().configs.get(key).getUid();
                    if(remoteFileName!=null) fileName = remoteFileName.indexOf("/")==0 ?
                            fileName + remoteFileName :fileName +"/" + remoteFileName;
                    bean.setFileName(fileName);
                    bean.setClientFileName(localFileName);
                    bean.setFileSize(file.getSize());
                    bean.setUid(FileClientConfigSet.getInstanceof().getConfig(key).getUid());
                    bean.setPasswd(FileClientConfigSet.getInstanceof().getConfig(key).getPasswd());
                    bean.setScrtFlag(scrtFlag);

		conn = FileClientConfigSet.getInstanceof().getConnector(key);
		try {
			doAuth();
		} catch (FtpException e) {
			// On a failed exchange both the connection and the file are closed before the
			// exception is passed on, so the caller gets no open handle.
			close(true);
			throw e;
		}
		if(bean.isAuthFlag()){
			if(log.isInfoEnabled()) log.info("用户认证成功!");
		} else {
			log.error("用户认证失败!");
			bean.setFileRetMsg(FtpErrCode.getCodeMsg(FtpErrCode.AuthUserFailed));
			close(true);
			throw new FtpException(FtpErrCode.AuthUserFailed);
		}
                
                
               // 开发商认证
                String token = null;
		try {
                    // Developer approval runs only when no token is stored yet, for example on the
                    // first upload; a non-zero result from approveDev is turned into an
                    // SDKException and then into AuthUserFailed below.
                    token = KeyStoreFactory.getInstance().getToken();
                    if (null == token || "".equals(token)) {
                        if(GZCBSDK.approveDev() != 0 ){
                            throw new SDKException(SDKExceptionEnums.APPROVEDEV_FAIL);
                        }

              }
		}catch(SDKException e){
			log.error(e);
			close(true);
			throw new FtpException(FtpErrCode.AuthUserFailed);
		}catch (Exception e) {
                    log.error("开发者认证失败", e);
                    close(true);
                    throw new FtpException(FtpErrCode.AuthUserFailed);
                }
                
		// 用户认证
                try {
                    // The token is read again here because approveDev may have just stored it; a
                    // null app key or token ends the upload with AuthTokenisNull.
                    if(null==ConfigFile.APPKEY || null==KeyStoreFactory.getInstance().getToken()){
                            log.error("用户id或者token为空!");
                            bean.setFileRetMsg(FtpErrCode.getCodeMsg
                                            (FtpErrCode.AuthTokenisNull));
                            close(true);
                            throw new FtpException(FtpErrCode.AuthTokenisNull);
                    }else{
                            bean.setAppID(ConfigFile.APPKEY);
                            bean.setToken(KeyStoreFactory.getInstance().getToken());
                    }
                } catch (SDKException e) {
                    e.printStackTrace();
                }
		
		// The result is read from the bean after the app ID and token have been set on it.
		if(bean.isAuthTokenFlag()){
			if(log.isInfoEnabled()) log.info("token认证成功!");
		} else {
			log.error("token认证失败!");
			bean.setFileRetMsg(FtpErrCode.getCodeMsg
					(FtpErrCode.AuthTokenFailed));
			close(true);
			throw new FtpException(FtpErrCode.AuthTokenFailed);
		}
	}

        /**
         * Same checks as the other constructor, but the remote name is sent as given, with no uid
         * folder and no target system name.
         */
        public FilePut(String localFile,String remoteFile,boolean scrtFlag,String key,FileMsgBean bean) throws FtpException{
		if(null==key||"".equals(key)){
			key = "COMMON";
		}
		localFileName = localFile;
		remoteFileName = remoteFile;
		file =  new EsbFile(localFileName,2);
		file.openForRead(0);
		
		this.bean = bean;
        bean.setFileName(remoteFileName);
		bean.setClientFileName(localFileName);
		bean.setFileSize(file.getSize());
                bean.setUid(FileClientConfigSet.getInstanceof().getConfig(key).getUid());
                bean.setPasswd(FileClientConfigSet.getInstanceof().getConfig(key).getPasswd());
                bean.setScrtFlag(scrtFlag);
		conn = FileClientConfigSet.getInstanceof().getConnector(key);
		try {
			doAuth();
		} catch (FtpException e) {
			close(true);
			throw e;
		}
		if(bean.isAuthFlag()){
			if(log.isInfoEnabled()) log.info("用户认证成功!");
		} else {
			log.error("用户认证失败!");
			bean.setFileRetMsg(FtpErrCode.getCodeMsg(FtpErrCode.AuthUserFailed));
			close(true);
			throw new FtpException(FtpErrCode.AuthUserFailed);
		}

                // 开发商认证
                String token = null;
		try {
                    token = KeyStoreFactory.getInstance().getToken();
                    if (null == token || "".equals(token)) {
                        if(GZCBSDK.approveDev() != 0 ){
                            throw new SDKException(SDKExceptionEnums.APPROVEDEV_FAIL);
                        }

              }
		}catch(SDKException e){
			log.error(e);
			close(true);
			throw new FtpException(FtpErrCode.AuthUserFailed);
		}catch (Exception e) {
                    log.error("开发者认证失败", e);
                    close(true);
                    throw new FtpException(FtpErrCode.AuthUserFailed);
                }
		// 用户认证
                try {
                    if(null==ConfigFile.APPKEY || null==KeyStoreFactory.getInstance().getToken()){
                            log.error("用户id或者token为空!");
                            bean.setFileRetMsg(FtpErrCode.getCodeMsg
                                            (FtpErrCode.AuthTokenisNull));
                            close(true);
                            throw new FtpException(FtpErrCode.AuthTokenisNull);
                    }else{
                            bean.setAppID(ConfigFile.APPKEY);
                            bean.setToken(KeyStoreFactory.getInstance().getToken());
                    }
                } catch (SDKException e) {
                    e.printStackTrace();
                }
		
		if(bean.isAuthTokenFlag()){
			if(log.isInfoEnabled()) log.info("token认证成功!");
		} else {
			log.error("token认证失败!");
			bean.setFileRetMsg(FtpErrCode.getCodeMsg
					(FtpErrCode.AuthTokenFailed));
			close(true);
			throw new FtpException(FtpErrCode.AuthTokenFailed);
		}
        }
	
	/**
	 * Returns the bean after the last piece is accepted; a server reject, or any other failure,
	 * ends in FtpException, and the file and connection are closed in every case.
	 */
	public FileMsgBean doPutFile() throws FtpException{
		try{
			
			if(log.isInfoEnabled()) log.info("开始上传文件"+bean.getFileName());
			// A start piece above zero resumes an upload from that piece; otherwise the index
			// starts at 0.
			if(bean.getStartPiece()>0){
				
				bean.setFileIndex(bean.getStartPiece());
			} else {
				bean.setFileIndex(0);
			}
			// Each pass advances the piece index first, so with index 0 the first piece sent is
			// the one after 0; the loop ends when the bean reports its last piece.
			do{
				//通报文件分片信息
				bean.setFileMsgFlag("201");
				bean.addFileIndex();
				//读取文件
				file.read(bean);
				//传送文件
				InputStream in = conn.writeCount(bean);
                System.out.println("开始分片===="+bean.getStartPiece());
                //分析返回的报文
                conn.readHead(bean,in);
                // Any reply flag other than "000000" is thrown as the error code; if the code is
                // not in FtpErrCode, getCodeMsg uses the flag alone as the message.
                if(!"000000".equals(bean.getFileMsgFlag())){
                	throw new FtpException(bean.getFileMsgFlag());
                }
				if(log.isDebugEnabled()) log.debug("上传文件["+bean.getClientFileName()+"]"+
						"第["+bean.getFileIndex()+"]分片成功");
			} while(!bean.isLastPiece());
			if(log.isInfoEnabled()) log.info("最后一个分片处理结束");
			close(true);
			
			if(log.isInfoEnabled()) log.info("文件上传结束");
			
		} catch (Exception e) {
			// FtpException keeps its own code; any other exception is logged and reported as
			// FileUpError.
			if(e instanceof FtpException){
				throw (FtpException)e;
			}
			if(log.isErrorEnabled()) log.error("文件上传错误",e);
			throw new FtpException(FtpErrCode.FileUpError);
		} finally {
			close(true);
		}
		return bean;
	}
	
	//关闭连接，closeFile为true时同时关闭文件
	public void close(boolean closeFile){
		// The connection is always closed when set, while the file is closed only when closeFile
		// is true; failures of either are logged at info level and not thrown, so close can run
		// from catch and finally blocks.
		if(conn != null){
			try{
				conn.close();
			}catch(Exception e){
				if(log.isInfoEnabled()) log.info("连接关闭异常:"+e);
			}
		}
		if(file!=null&&closeFile ){
			try{
				file.close();
			}catch(FtpException e){
				if(log.isInfoEnabled()) log.info("文件关闭异常:"+e);
			}
		}
	}

}
