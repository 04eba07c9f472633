/*
 * Keeps one FtpClientConfig per system name in a static map, filled when the singleton is first
 * created. FtpGet looks up entries by key, and loadFile or addConfig add entries or replace
 * existing ones.
 */
package com.dc.open.file.client.ftp;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Description:ftp 客户端配置类，连接多个系统调用
 * </p>
 */
public class FtpClientConfigSet {
	/**
	 * 各个系统的配置类
	 */
	public static Map<String, FtpClientConfig> configs = new HashMap<String, FtpClientConfig>();
	/**
	 * Created on the first getInstance call; the constructor's init loads the COMMON and
	 * IOP_DMZ_WAILIAN entries.
	 */
	private static FtpClientConfigSet instance = null;

	public static FtpClientConfigSet getInstance() {
		if (null == instance) {
			instance = new FtpClientConfigSet();
		}
		return instance;
	}

	private FtpClientConfigSet() {
		init();
	}

	public void init() {
		// 通用系统
		FtpClientConfig config_common = new FtpClientConfig();
		config_common.loadSysConf(FtpClientConfig.COMMON);
		configs.put(FtpClientConfig.COMMON, config_common);

		// 核心(DMZ域外联)
		FtpClientConfig config_core = new FtpClientConfig();
		config_core.loadSysConf(FtpClientConfig.IOP_DMZ_WAILIAN);
		configs.put(FtpClientConfig.IOP_DMZ_WAILIAN, config_core);
	}

	/**
	 * 加载自定义文件
	 * 
	 * @param path
	 *            文件路径 /usr/local/apache/xxx/xxxx.properties
	 * @param sysName
	 *            自定义ESB_INTERNET
	 */
	public void loadFile(String path, String sysName) {
		// A new FtpClientConfig loaded from the explicit path replaces any existing entry under
		// sysName.
		FtpClientConfig config_sysName = new FtpClientConfig();
		config_sysName.loadSysConf(path, sysName);
		configs.put(sysName, config_sysName);
	}

	public void addConfig(String key, FtpClientConfig config) {
		configs.put(key, config);
	}
}
