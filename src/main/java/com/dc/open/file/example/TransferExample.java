/*
 * Uploads one local file through the socket client and again through the gateway client, and
 * downloads each copy back beside the original under a .socket or .gateway suffix. It then prints
 * whether the downloaded bytes equal the original's. The socket half relies on the settings the
 * config set loads itself, while the gateway half first builds and registers its own COMMON
 * settings.
 */
package com.dc.open.file.example;

import com.dc.open.file.client.ftp.FtpGet;
import com.dc.open.file.client.ftp.FtpPut;
import com.dc.open.file.client.https.FileClientConfig;
import com.dc.open.file.client.https.FileClientConfigSet;
import com.dc.open.file.client.https.FileGet;
import com.dc.open.file.client.https.FilePut;
import com.dc.open.file.server.msg.FileMsgBean;
import com.dc.open.sdk.aes.param.ConfigFile;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * 示例：用随包的配置，经socket和文件网关各上传、下载一个文件。
 * 用法：java -Dappkey=开发者appKey com.dc.open.file.example.TransferExample 本地文件
 */
public class TransferExample {
	public static void main(String[] args) throws Exception {
		File local = new File(args[0]);
		byte[] data = Files.readAllBytes(local.toPath());
		// args[0] is required; without it the run stops with ArrayIndexOutOfBoundsException before
		// any transfer.
		String remote = "/example/" + local.getName();

		// socket：FtpClientConfigSet从类路径加载COMMON配置
		new FtpPut(local.getPath(), remote, false, null, new FileMsgBean()).doPutFile();
		System.out.println("socket: uploaded " + local + " as " + remote);
		File back = new File(local.getPath() + ".socket");
		FtpGet get = new FtpGet(remote, back.getPath(), false, null, null, new FileMsgBean());
		get.doGetFile();
		get.close();
		System.out.println("socket: downloaded " + remote + " to " + back + ", same bytes: "
				+ Arrays.equals(data, Files.readAllBytes(back.toPath())));

		// 文件网关：类路径的FtpClientConfig.properties给出url，开发者appKey由调用方给出
		ConfigFile.APPKEY = System.getProperty("appkey");
		FileClientConfig config = new FileClientConfig();
		config.loadConf(null);
		FileClientConfigSet.getInstanceof().addConfig(FileClientConfig.COMMON, config);
		// APPKEY is set above, before this FilePut is built; the gateway test expects construction
		// to fail when APPKEY is null.
		new FilePut(local.getPath(), remote + ".gw", false, null, new FileMsgBean()).doPutFile();
		System.out.println("gateway " + config.getUrl() + ": uploaded " + local + " as " + remote + ".gw");
		back = new File(local.getPath() + ".gateway");
		new FileGet(remote + ".gw", back.getPath(), false, null, null, new FileMsgBean()).doGetFile();
		System.out.println("gateway: downloaded " + remote + ".gw to " + back + ", same bytes: "
				+ Arrays.equals(data, Files.readAllBytes(back.toPath())));
	}
}
