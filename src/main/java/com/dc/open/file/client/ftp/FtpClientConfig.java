/*
 * Holds connection settings for one file server: host, port, uid and password. The three load
 * methods read a properties file into these fields, and getConnector opens a connection with them.
 * A password stored without the ${3DES} prefix is used as is, then written back encrypted through
 * saveConf, so later loads decrypt it instead.
 */
package com.dc.open.file.client.ftp;

import com.dc.open.file.server.error.FtpException;
import com.dc.open.file.server.scrt.ScrtUtil;
import com.dc.open.file.server.socket.FtpConnector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * 
 * Title:ftp客户端配置类
 * </p>
 */
public class FtpClientConfig {
	private static Log log = LogFactory.getLog(FtpClientConfig.class);

	/**
	 * 通用系统
	 */
	public static final String COMMON = "COMMON";
	/**
	 * 核心(DMZ域外联)
	 */
	public static final String IOP_DMZ_WAILIAN = "IOP_DMZ_WAILIAN";
	/**
	 * 互联网系统
	 */
	public static final String ESB_INTERNET = "ESB_INTERNET";

	/**
	 * Defaults stay in effect when no load method runs, or when loading stops before reaching the
	 * matching setter.
	 */
	private String serverIp = "10.8.6.186";
	private int port = 5001;
	private String uid = "esb";
	private String passwd = "PASSWD_PLACEHOLDER";
	private String url = null;

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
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

	/**
	 * Each call builds a new FtpConnector, so every caller gets its own connection.
	 */
	public FtpConnector getConnector() throws FtpException {
		return new FtpConnector(this.serverIp, this.port);
	}

	public void loadConf(String file) {
		Properties tmpsysProp = new Properties();
		InputStream input = null;
		try {
			// An existing path is read directly; otherwise the classpath resource is used, and its
			// absence becomes a FileNotFoundException that is logged below.
			if (null != file && new File(file).exists()) {
				input = new FileInputStream(file);
			} else {
				if (log.isDebugEnabled()) {
					log.debug("文件[" + file + "]不存在,尝试通过当前类加载器加载配置信息...");
				}
				if (null == FtpClientConfig.class.getResource("/FtpClientConfig.properties")) {
					throw new FileNotFoundException("FtpClientConfig.properties");
				}
				// file is replaced by the resource's URL path with %20 turned back into spaces, so
				// that saveConf can later rewrite the same file on disk.
				file = FtpClientConfig.class.getResource("/FtpClientConfig.properties").getFile();
				file = file.replace("%20", " ");
				if (null != file) {
					input = FtpClientConfig.class.getResourceAsStream("/FtpClientConfig.properties");
				}
			}

			tmpsysProp.load(input);
			input.close();

			this.setServerIp(tmpsysProp.getProperty("serverIp"));

			// port must be present and numeric; otherwise Integer.parseInt throws
			// NumberFormatException, which the IOException handler here does not catch.
			this.setPort(Integer.parseInt(tmpsysProp.getProperty("port")));

			this.setUid(tmpsysProp.getProperty("uid"));

			String pw = tmpsysProp.getProperty("passwd");
			// The marker ${3DES} is 7 characters long, so substring(7) passes only the ciphertext
			// to decryptEsb.
			if (pw.startsWith("${3DES}")) {
				pw = ScrtUtil.decryptEsb(pw.substring(7));
				this.setPasswd(pw);
			} else {
				this.setPasswd(pw);
				// Stores the encrypted value with the marker and overwrites the source file, so
				// the plain password does not survive in that file after the first load.
				tmpsysProp.setProperty("passwd", "${3DES}" + ScrtUtil.encryptEsb(pw));
				FtpClientConfig.saveConf(tmpsysProp, file);
			}
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("文件[" + file + "]加载失败：", e);
			}
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("配置文件[" + file + "]加载成功!");
		}
	}

	/**
	 * 根据不通系统来加载不通的配置记性
	 * 
	 * @param sysname
	 */
	public void loadSysConf(String sysname) {
		Properties tmpsysProp = new Properties();
		InputStream input = null;
		String file = null;
		try {
			// A null or empty name returns early and leaves the defaults in place.
			if (null == sysname || sysname.equals("")) {
				if (log.isDebugEnabled()) {
					log.debug("[" + sysname + "]系统的FTP配置文件不存在...");
				}
				return;
			}
			// IOP_DMZ_WAILIAN selects the _core resource and ESB_INTERNET the _Internet resource;
			// any other name, COMMON included, uses the default resource.
			file = sysname.equals(FtpClientConfig.IOP_DMZ_WAILIAN) ? FtpClientConfig.class.getResource("/FtpClientConfig_core.properties").getFile() : sysname.equals(FtpClientConfig.ESB_INTERNET) ? FtpClientConfig.class.getResource("/FtpClientConfig_Internet.properties").getFile() : FtpClientConfig.class.getResource("/FtpClientConfig.properties").getFile();
			file = file.replace("%20", " ");
			if (null != file) {
				// The stream is chosen by the same three-way test as the file path above, so the
				// values read and the file rewritten refer to the same resource.
				input = sysname.equals(FtpClientConfig.IOP_DMZ_WAILIAN) ? FtpClientConfig.class.getResourceAsStream("/FtpClientConfig_core.properties") : sysname.equals(FtpClientConfig.ESB_INTERNET) ? FtpClientConfig.class.getResourceAsStream("/FtpClientConfig_Internet.properties") : FtpClientConfig.class.getResourceAsStream("/FtpClientConfig.properties");
			}

			tmpsysProp.load(input);
			input.close();

			this.setServerIp(tmpsysProp.getProperty("serverIp"));

			this.setPort(Integer.parseInt(tmpsysProp.getProperty("port")));

			this.setUid(tmpsysProp.getProperty("uid"));

			String pw = tmpsysProp.getProperty("passwd");
			if (pw.startsWith("${3DES}")) {
				pw = ScrtUtil.decryptEsb(pw.substring(7));
				this.setPasswd(pw);
			} else {
				this.setPasswd(pw);
				tmpsysProp.setProperty("passwd", "${3DES}" + ScrtUtil.encryptEsb(pw));
				FtpClientConfig.saveConf(tmpsysProp, file);
			}
		} catch (IOException e) {
			if (log.isErrorEnabled()) {
				log.error("文件[" + file + "]加载失败：", e);
			}
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("配置文件[" + file + "]加载成功!");
		}
	}

	/**
	 * 加载配置 用于客户端传文件路径，加载文件路径
	 * 
	 * @param path
	 * @param sysname
	 */
	public void loadSysConf(String path, String sysname) {
		Properties tmpsysProp = new Properties();
		InputStream input = null;
		try {
			File file = new File(path);
			// A missing file ends the load either way: directly when error logging is on,
			// otherwise through the FileNotFoundException caught below.
			if (!file.exists() && log.isErrorEnabled()) {
				log.error("文件[" + path + "]加载失败：");
				return;
			}
			input = new FileInputStream(file);
			tmpsysProp.load(input);
			input.close();
			this.setServerIp(tmpsysProp.getProperty("serverIp"));

			this.setPort(Integer.parseInt(tmpsysProp.getProperty("port")));

			this.setUid(tmpsysProp.getProperty("uid"));

			String pw = tmpsysProp.getProperty("passwd");
			if (pw.startsWith("${3DES}")) {
				pw = ScrtUtil.decryptEsb(pw.substring(7));
				this.setPasswd(pw);
			} else {
				this.setPasswd(pw);
				tmpsysProp.setProperty("passwd", "${3DES}" + ScrtUtil.encryptEsb(pw));
				FtpClientConfig.saveConf(tmpsysProp, path);
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("文件[" + path + "]加载失败：", e);
			}
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("配置文件[" + path + "]加载成功!");
		}
	}

	/**
	 * Properties.store rewrites the whole file, so its original comments and ordering are not
	 * kept; a failure is only logged and the caller is not told.
	 */
	public static void saveConf(Properties prop, String file) {
		FileOutputStream fos = null;
		if (log.isDebugEnabled()) {
			log.debug("保存配置到文件:" + file);
		}
		try {
			fos = new FileOutputStream(file);
			prop.store(fos, "ESBFileClientConfig");

		} catch (Exception ex) {
			log.error("配置文件保存失败！", ex);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ex) {
					log.error("关闭流异常！", ex);
				}
			}
		}
	}
}
