/*
 * Registry of FileClientConfig objects by key, held in a static map shared by every caller and
 * reached through the lazily created instance from getInstanceof. init loads the COMMON entry from
 * the directory of the given path; addConfig replaces any entry under the same key, and getConfig
 * returns null for an unknown key.
 */
package com.dc.open.file.client.https;

import com.dc.open.file.server.error.FtpException;

import java.util.HashMap;
import java.util.Map;

public class FileClientConfigSet {

	public static Map<String,FileClientConfig> configs = new HashMap<String,FileClientConfig>();
	private static FileClientConfigSet instance = null;

	public static FileClientConfigSet getInstanceof(){
		if(null==instance)
			instance = new FileClientConfigSet();
	    return instance;
	}
	
	private FileClientConfigSet(){
		
	}
	/**
	 * 通过初始化参数，加载配置
	 * @param path 当前系统路径，参考sdk配置文件路径
	 */
	public void init(String path) {
		
		FileClientConfig config_common = new FileClientConfig();
		config_common.loadSysConf(FileClientConfig.COMMON,path);
		configs.put(FileClientConfig.COMMON, config_common);
		
	}
	
    public FileConnector getConnector(String id)throws FtpException{
    	return configs.get(id).getConnector();
    }

    public FileClientConfig getConfig(String id)throws FtpException {
    	return configs.get(id);
    }
    
    public void addConfig(String key,FileClientConfig config){
    	configs.put(key,config);
    	
    }



}
