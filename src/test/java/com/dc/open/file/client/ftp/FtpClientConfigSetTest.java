/*
 * Checks the socket client's settings. A properties file with a plain password loads under a
 * chosen name, is rewritten on disk with a ${3DES} password, and loads the same value again. The
 * settings packed on the class path load at startup.
 */
package com.dc.open.file.client.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FtpClientConfigSetTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void plainPasswordIsUsedThenStoredEncryptedAndReadBack() throws Exception {
		File conf = tmp.newFile("ftp.properties");
		Properties plain = new Properties();
		plain.setProperty("serverIp", "127.0.0.2");
		plain.setProperty("port", "6001");
		plain.setProperty("uid", "u1");
		// The value holds = and #, which Properties escapes when storing, so the round trip covers
		// escaping as well as encryption.
		plain.setProperty("passwd", "s3cret=#");
		try (FileOutputStream out = new FileOutputStream(conf)) {
			plain.store(out, null);
		}

		FtpClientConfigSet set = FtpClientConfigSet.getInstance();
		set.loadFile(conf.getPath(), "MINE");
		// configs is read statically, so entries from every load and every test share one map.
		FtpClientConfig first = FtpClientConfigSet.configs.get("MINE");
		assertEquals("127.0.0.2", first.getServerIp());
		assertEquals(6001, first.getPort());
		assertEquals("s3cret=#", first.getPasswd());

		Properties stored = new Properties();
		try (FileInputStream in = new FileInputStream(conf)) {
			stored.load(in);
		}
		assertTrue(stored.getProperty("passwd").startsWith("${3DES}"));
		assertTrue(!stored.getProperty("passwd").contains("s3cret"));

		set.loadFile(conf.getPath(), "MINE");
		assertEquals("s3cret=#", FtpClientConfigSet.configs.get("MINE").getPasswd());
	}

	@Test
	public void shippedSettingsLoadFromTheClassPath() {
		FtpClientConfigSet.getInstance();
		assertEquals("127.0.0.1", FtpClientConfigSet.configs.get(FtpClientConfig.COMMON).getServerIp());
		assertEquals("esb123", FtpClientConfigSet.configs.get(FtpClientConfig.IOP_DMZ_WAILIAN).getPasswd());
		FtpClientConfig internet = new FtpClientConfig();
		// loadSysConf loads the internet entry into a fresh object; its port matches
		// FileServer.SOCKET_PORT.
		internet.loadSysConf(FtpClientConfig.ESB_INTERNET);
		assertEquals("esb123", internet.getPasswd());
		assertEquals(5001, internet.getPort());
	}
}
