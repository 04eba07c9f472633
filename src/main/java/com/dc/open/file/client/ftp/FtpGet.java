/*
 * Downloads a remote file piece by piece into a local file. Each constructor opens the local file
 * for writing, fills the caller's FileMsgBean from the config selected by key, connects and
 * authenticates. doGetFile then repeats request, header, content and write until the last piece,
 * and verifies the result through finish. The same bean carries every request and response, and
 * close releases the connection and the file.
 */
package com.dc.open.file.client.ftp;

import com.dc.open.file.server.error.FtpErrCode;
import com.dc.open.file.server.error.FtpException;
import com.dc.open.file.server.file.EsbFile;
import com.dc.open.file.server.msg.FileMsgBean;
import com.dc.open.file.server.socket.FtpConnector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Title: ftp获取文件类
 * </p>
 */
public class FtpGet {
	private static final Log log = LogFactory.getLog(FtpGet.class);
	private String remoteFileName = null;
	private String localFileName = null;

	private FtpConnector conn = null;
	private EsbFile file = null;
	private FileMsgBean bean = null;

	/**
	 * 认证方法内部使用
	 */
	private FileMsgBean doAuth() throws FtpException {
		if (log.isInfoEnabled()) {
			log.info("开始进行认证.");
		}
		// Flag 102 marks the authentication request; readHead fills the same bean with the reply,
		// and callers check isAuthFlag afterwards.
		bean.setFileMsgFlag("102");
		conn.writeHead(bean);
		conn.readHead(bean);

		if (log.isInfoEnabled()) {
			log.info("用户认证结束.");
		}
		return bean;
	}

	/**
	 * 文件GET的构造方法
	 * 
	 * @param remoteFile
	 *            远程文件名
	 * @param localFile
	 *            本地文件名
	 * @param scrtFlag
	 *            是否需要采用3DES加密
	 * @param key
	 *            配置的系统名称,为空时使用COMMON
	 * @param privateAuth
	 *            私有认证信息
	 * @param bean
	 *            报文对象
	 */
	public FtpGet(String remoteFile, String localFile, boolean scrtFlag, String key, String privateAuth, FileMsgBean bean) throws FtpException {
		// A null or empty key falls back to the COMMON configuration.
		if (null == key || "".equals(key)) {// 参数错误
			key = FtpClientConfig.COMMON;
		}

		this.remoteFileName = remoteFile;
		this.localFileName = localFile;
		// The local file is opened before any connection attempt, so a failure later on must run
		// close to release it.
		this.file = new EsbFile(this.localFileName, 2);
		this.file.openForWrite();
		this.bean = bean;

		bean.setFileName(this.remoteFileName);
		bean.setUid(FtpClientConfigSet.getInstance().configs.get(key).getUid());
		bean.setPasswd(FtpClientConfigSet.getInstance().configs.get(key).getPasswd());
		bean.setScrtFlag(scrtFlag);
		bean.setPrivateAuth(privateAuth);
		try {
			this.conn = FtpClientConfigSet.getInstance().configs.get(key).getConnector();

			// 进行用户认证
			doAuth();
		} catch (FtpException e) {
			// Closes the partly built state and then rethrows, so no connection or open file
			// outlives a failed constructor.
			close();
			throw e;
		}
		if (bean.isAuthFlag()) {
			if (log.isInfoEnabled()) {
				log.info("用户认证成功!");
			}
		} else {
			log.error("用户认证失败!");
			close();
			// Failed authentication closes everything and throws EFS0051.
			throw new FtpException("EFS0051");
		}
	}

	/**
	 * 文件GET的构造方法
	 * 
	 * @param remoteFile
	 *            传输文件名 (不包含/uid部分,此处会自动补足)
	 * @param localFile
	 *            本地传输文件名（按照C:\\TEST\\aaa.txt 这种格式传）
	 * @param tarSysName
	 *            远程目标系统名称
	 * @param scrtFlag
	 *            是否需要采用3DES加密
	 * @param key
	 *            配置的系统名称,为空时使用COMMON
	 * @param bean
	 *            报文对象
	 */
	public FtpGet(String remoteFile, String localFile, String tarSysName, boolean scrtFlag, String key, FileMsgBean bean) throws FtpException {
		if (null == key || "".equals(key)) {// 参数错误
			key = FtpClientConfig.COMMON;
		}

		this.remoteFileName = remoteFile;
		this.localFileName = localFile;
		this.file = new EsbFile(this.localFileName, 2);
		this.file.openForWrite();
		this.bean = bean;

		bean.setTarSysName(tarSysName);
		// tarFileName keeps the name as given, while fileName below gets the uid prefix.
		bean.setTarFileName(this.remoteFileName);
		// 此处目标文件名需要补足/uid部分
		String fileName = "/" + FtpClientConfigSet.getInstance().configs.get(key).getUid();
		// For example, with uid esb, both "a.txt" and "/a.txt" become "/esb/a.txt"; a null name
		// leaves just "/esb".
		if (this.remoteFileName != null) {
			if (this.remoteFileName.indexOf("/") == 0) {
				fileName += this.remoteFileName;
			} else {
				fileName += ("/" + this.remoteFileName);
			}
		}
		bean.setFileName(fileName);
		bean.setUid(FtpClientConfigSet.getInstance().configs.get(key).getUid());
		bean.setPasswd(FtpClientConfigSet.getInstance().configs.get(key).getPasswd());
		bean.setScrtFlag(scrtFlag);
		try {
			this.conn = FtpClientConfigSet.getInstance().configs.get(key).getConnector();

			// 进行用户认证
			doAuth();
		} catch (FtpException e) {
			close();
			throw e;
		}
		if (bean.isAuthFlag()) {
			if (log.isInfoEnabled()) {
				log.info("用户认证成功!");
			}
		} else {
			log.error("用户认证失败!");
			// The bean carries the EFS0052 message for the caller even though the exception thrown
			// is EFS0051.
			bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0052"));
			close();
			throw new FtpException("EFS0051");
		}
	}

	/**
	 * 文件获取方法
	 */
	public boolean doGetFile() throws FtpException {
		if (log.isInfoEnabled()) {
			log.info("开始下载文件" + this.bean.getFileName());
		}
		// The index starts at 0 and addFileIndex is called before each request, so every loop pass
		// asks for the next piece.
		this.bean.setFileIndex(0);
		do {
			// 设置string flag为get(202)
			this.bean.setFileMsgFlag("202");
			// 设置分包序号
			this.bean.addFileIndex();
			// 写报文头
			this.conn.writeHead(this.bean);
			// 读报文
			this.conn.readHead(this.bean);
			// Any reply flag other than 000000 is thrown as the FtpException code; the connection
			// and file are not closed here, so the caller must call close.
			if (!"000000".equals(this.bean.getFileMsgFlag())) {
				throw new FtpException(this.bean.getFileMsgFlag());
			}
			if (log.isDebugEnabled()) {
				log.debug("下载文件[" + this.bean.getFileName() + "]第["
						+ this.bean.getFileIndex() + "]分片成功");
			}
			this.conn.readCont(this.bean);
			// 写文件
			this.file.write(this.bean);
			// 判断是否传输结束
		} while (this.bean.isLastPiece() == false);

		// 做关闭处理
		this.file.finish(this.bean.getMd5());
		if (log.isInfoEnabled()) {
			log.info("文件下载结束");
		}
		return true;
	}

	/**
	 * Each close failure is logged and swallowed, so the file is still closed when closing the
	 * connection fails; null fields are skipped for objects never created.
	 */
	public void close() {
		if (this.conn != null) {
			try {
				this.conn.close();
			} catch (FtpException e) {
				if (log.isInfoEnabled()) {
					log.info("连接关闭异常:" + e);
				}
			}
		}
		if (this.file != null) {
			try {
				this.file.close();
			} catch (FtpException e) {
				if (log.isInfoEnabled()) {
					log.info("文件关闭异常:" + e);
				}
			}
		}
	}

}
