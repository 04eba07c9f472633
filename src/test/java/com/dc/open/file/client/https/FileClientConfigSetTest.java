/*
 * Checks that init, given the SDK config path, reads FtpClientConfig.properties from the same
 * folder and registers it as COMMON with a connector for its url. It also checks that the password
 * is rewritten on disk in ${3DES} form and read back on a second init.
 */
package com.dc.open.file.client.https;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileClientConfigSetTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void initReadsTheSettingsBesideTheSdkConfigAndEncryptsThePassword() throws Exception {
		// The SDK file is left empty; only its folder is used here.
		File sdkConfig = tmp.newFile("sdk.xml");
		File conf = new File(tmp.getRoot(), "FtpClientConfig.properties");
		Properties plain = new Properties();
		plain.setProperty("url", "http://127.0.0.1:5080/");
		plain.setProperty("uid", "u2");
		plain.setProperty("passwd", "pw2");
		try (FileOutputStream out = new FileOutputStream(conf)) {
			plain.store(out, null);
		}

		FileClientConfigSet set = FileClientConfigSet.getInstanceof();
		set.init(sdkConfig.getPath());
		assertEquals("pw2", set.getConfig(FileClientConfig.COMMON).getPasswd());
		assertEquals("http://127.0.0.1:5080/", set.getConnector(FileClientConfig.COMMON).getUrlStr());

		Properties stored = new Properties();
		try (FileInputStream in = new FileInputStream(conf)) {
			stored.load(in);
		}
		assertTrue(stored.getProperty("passwd").startsWith("${3DES}"));

		// Calling init again on the singleton must decrypt the stored password rather than take it
		// as plain text.
		set.init(sdkConfig.getPath());
		assertEquals("pw2", set.getConfig(FileClientConfig.COMMON).getPasswd());
		assertEquals("u2", set.getConfig(FileClientConfig.COMMON).getUid());
	}
}
