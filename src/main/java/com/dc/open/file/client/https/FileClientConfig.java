/*
 * Holds the url, uid and password a file client uses and loads them from
 * FtpClientConfig.properties; getConnector builds a new FileConnector from the url on every call.
 * Both loaders set all three fields from the properties, decrypt a password stored with the
 * ${3DES} prefix, and for a plain password write the file back with the encrypted form so the next
 * load takes the decrypt path. A load failure is only logged and leaves the fields as they were.
 */
package com.dc.open.file.client.https;

import com.dc.open.file.server.error.FtpException;
import com.dc.open.file.server.scrt.ScrtUtil;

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
 * 文件传输客户端使用配置类
 */
public class FileClientConfig {
	private static Log log = LogFactory.getLog(FileClientConfig.class);
	
	public static final String COMMON = "COMMON";//默认的
	public static final String ESB_CORE="ESB_CORE";//ESB核心的
	public static final String ESB_INTERNET = "ESB_INTERNET";//ESB互联网的
	private static final String configFileName = "FtpClientConfig.properties";
	
	private String url = null;
	private String uid = "esb";//用户id
	private String passwd = "esb";//用户密码
	
	public String getUid() {
		return uid;
	}

	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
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
	public FileConnector getConnector() throws FtpException {
		return new FileConnector(url);
	}
	
	public void loadConf(String file) {
		Properties tmpsysProp = new Properties();

		InputStream input = null;
		try {
			// A null or missing path falls back to the classpath resource; if that is absent too,
			// the FileNotFoundException is caught below and logged.
			if (null == file || !new File(file).exists()) {
				if (log.isDebugEnabled())
					log.debug("文件[" + file + "]不存在,尝试通过当前类加载器加载配置信息...");

				if (null == FileClientConfig.class.getResource("/"+configFileName))
					throw new FileNotFoundException(configFileName);
				file = FileClientConfig.class.getResource("/"+configFileName).getFile();
				// The resource URL path is kept so saveConf can write back to it; only encoded
				// spaces are restored.
				file = file.replace("%20", " ");//还原URL编码的空格
				if (null != file)
					input = FileClientConfig.class.getResourceAsStream("/"+configFileName);
			} else {
				input = new FileInputStream(file);
			}
			tmpsysProp.load(input);
			input.close();
			
			setUrl(tmpsysProp.getProperty("url"));
			
			setUid(tmpsysProp.getProperty("uid"));
			
			String pw = tmpsysProp.getProperty("passwd");
			// substring(7) drops exactly the seven characters of the ${3DES} prefix.
			if (pw.startsWith("${3DES}")) {// 已加密
				pw = ScrtUtil.decryptEsb(pw.substring(7));
				setPasswd(pw);
			} else {// 未加密
				setPasswd(pw);
				tmpsysProp.setProperty("passwd", "${3DES}" + ScrtUtil.encryptEsb(pw));
				saveConf(tmpsysProp, file);
			}
		} catch(IOException e) {
			if (log.isErrorEnabled())
				log.error("文件[" + file + "]加载失败：", e);
			return;
		}
		if (log.isDebugEnabled())
			log.debug("配置文件[" + file + "]加载成功!");
	}
	
	/**
	 * path names a file whose directory holds the properties, e.g. /opt/app/sdk.properties leads
	 * to /opt/app/FtpClientConfig.properties; sysname is only checked for being empty.
	 */
	public void loadSysConf(String sysname,String path) {
		Properties tmpsysProp = new Properties();
		InputStream input = null;
		
		try {
			if (null == sysname ||sysname.equals("")) {
				if (log.isDebugEnabled())
					log.debug("[" + sysname + "]系统的FTP配置文件不存在...");
				return;
			}
			File sdkConfigFile = new File(path);
			if(!sdkConfigFile.exists())throw new IOException();
			path = sdkConfigFile.getParent()+File.separator+configFileName;
			File file = new File(path);
			input = new FileInputStream(file);
			
			tmpsysProp.load(input);
			input.close();
			
			setUrl(tmpsysProp.getProperty("url"));
			
			setUid(tmpsysProp.getProperty("uid"));
			
			String pw = tmpsysProp.getProperty("passwd");
			if (pw.startsWith("${3DES}")) {// 已加密
				pw = ScrtUtil.decryptEsb(pw.substring(7));
				setPasswd(pw);
			} else {// 未加密
				setPasswd(pw);
				tmpsysProp.setProperty("passwd", "${3DES}" + ScrtUtil.encryptEsb(pw));
				saveConf(tmpsysProp, path);
			}

			} catch (IOException e) {
				if (log.isErrorEnabled()){
					log.error("文件[" + path + "]加载失败：", e);
				}
				return;
			}
			if (log.isDebugEnabled())
				log.debug("配置文件[" + path + "]加载成功!");
		
	}
	
	/**
	 * Overwrites the whole file with the given properties; a write failure is only logged, so the
	 * password stays plain in the file while the loaded value is still used.
	 */
	public static void saveConf(Properties prop,String file){
		FileOutputStream fos = null;
		if(log.isDebugEnabled())
			log.debug("保存配置到文件:"+file);
			try {
				fos = new FileOutputStream(file);
				prop.store(fos,"ESBFileClientConfig");
			} catch(Exception ex) {
				log.error("配置文件保存失败！", ex);
			}finally {
				if(fos!=null){
					try {
						fos.close();
					} catch(IOException ex) {
						log.error("关闭流异常！", ex);
					}
				}
			}
	}
}
