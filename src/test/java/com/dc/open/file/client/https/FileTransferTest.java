/*
 * Sends the sample file to the class rule's server with FilePut and fetches it with FileGet over
 * HTTP and HTTPS, including an empty file and the uid-relative form. It also checks the failure
 * codes for a missing app key, a refused login and a reply cut short. settings registers the
 * COMMON and TLS configurations and an APPKEY that every test shares.
 */
package com.dc.open.file.client.https;

import static com.dc.open.file.client.StandInServer.assertFails;
import static com.dc.open.file.client.StandInServer.openHandles;
import static com.dc.open.file.client.StandInServer.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dc.open.file.client.StandInServer;
import com.dc.open.file.server.msg.FileMsgBean;
import com.dc.open.file.stub.FileServer;
import com.dc.open.sdk.aes.param.ConfigFile;
import com.dc.open.sdk.aes.param.KeyStoreFactory;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/** Gateway upload and download through FilePut and FileGet against the stand-in server. */
public class FileTransferTest {
	@ClassRule
	public static StandInServer server = new StandInServer();

	@BeforeClass
	public static void settings() {
		// The trust store is the same key store the server presents by default, so the HTTPS
		// handshake with it succeeds.
		System.setProperty("javax.net.ssl.trustStore", "stubs/fileserver.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		FileClientConfig common = new FileClientConfig();
		common.loadConf(null);
		FileClientConfigSet.getInstanceof().addConfig(FileClientConfig.COMMON, common);
		FileClientConfig tls = new FileClientConfig();
		tls.loadConf(null);
		// TLS differs from COMMON only in its url, which points at HTTPS_PORT.
		tls.setUrl("https://localhost:" + FileServer.HTTPS_PORT + "/");
		FileClientConfigSet.getInstanceof().addConfig("TLS", tls);
		ConfigFile.APPKEY = "app-1";
	}

	@Test
	public void putAndGetOverHttpAsGiven() throws Exception {
		new FilePut(server.local.getPath(), "/g/a.bin", false, null, new FileMsgBean()).doPutFile();
		assertArrayEquals(server.data, server.stored("g/a.bin"));

		String back = server.localPath("a.back");
		new FileGet("/g/a.bin", back, false, null, null, new FileMsgBean()).doGetFile();
		assertArrayEquals(server.data, read(back));
	}

	@Test
	public void putAndGetAnEmptyFile() throws Exception {
		String empty = server.localPath("empty.bin");
		// A zero-byte file must round-trip as zero bytes; EsbFile.read gives such a file one empty
		// piece marked last.
		new File(empty).createNewFile();
		new FilePut(empty, "/g/empty.bin", false, null, new FileMsgBean()).doPutFile();
		assertArrayEquals(new byte[0], server.stored("g/empty.bin"));

		String back = server.localPath("empty.back");
		new FileGet("/g/empty.bin", back, false, null, null, new FileMsgBean()).doGetFile();
		assertArrayEquals(new byte[0], read(back));
	}

	@Test
	public void putAndGetOverHttpEncryptedUnderUid() throws Exception {
		// As in the socket test, a name without a slash is expected under the uid's folder.
		new FilePut(server.local.getPath(), "c.bin", "SYS", true, "", new FileMsgBean()).doPutFile();
		assertArrayEquals(server.data, server.stored("esb/c.bin"));

		String back = server.localPath("c.back");
		new FileGet("c.bin", back, "SYS", true, null, "auth", new FileMsgBean()).doGetFile();
		assertArrayEquals(server.data, read(back));
	}

	@Test
	public void putAndGetOverHttps() throws Exception {
		new FilePut(server.local.getPath(), "/s/a.bin", true, "TLS", new FileMsgBean()).doPutFile();
		assertArrayEquals(server.data, server.stored("s/a.bin"));

		String back = server.localPath("s.back");
		new FileGet("/s/a.bin", back, true, "TLS", null, new FileMsgBean()).doGetFile();
		assertArrayEquals(server.data, read(back));
	}

	@Test
	public void withoutAnAppKeyTheDeveloperSignInFails() throws Exception {
		String appKey = ConfigFile.APPKEY;
		// APPKEY is static and shared with the other tests, so the finally block restores it; the
		// token is cleared so that none left by an earlier test takes part.
		ConfigFile.APPKEY = null;
		KeyStoreFactory.getInstance().setToken(null);
		try {
			// Construction sits inside the lambda, so a failure there is the one assertFails
			// checks.
			assertFails("EFS0051", () -> new FilePut(server.local.getPath(), "/g/n.bin", false, null, new FileMsgBean()));
		} finally {
			ConfigFile.APPKEY = appKey;
		}
	}

	@Test
	public void aRefusedLoginLeavesTheLocalFileClosed() throws Exception {
		FileClientConfig bad = new FileClientConfig();
		bad.setUrl("http://127.0.0.1:" + FileServer.HTTP_PORT + "/");
		bad.setPasswd("wrong");
		FileClientConfigSet.getInstanceof().addConfig("BAD", bad);
		File back = new File(server.localPath("bad.back"));
		assertFails("EFS0051", () -> new FileGet("/g/a.bin", back.getPath(), false, "BAD", null, new FileMsgBean()));
		// openHandles reads /proc/self/fd, so this check depends on Linux.
		assertEquals(0, openHandles(back));
	}

	@Test
	public void aReplyCutShortIsAReadError() throws Exception {
		// The first four bytes give a length of 9 but only 3 bytes follow, so readCont runs out of
		// input.
		ByteArrayInputStream cut = new ByteArrayInputStream(new byte[] {0, 0, 0, 9, 1, 2, 3});
		assertFails("EFS0019", () -> {
			new FileConnector(null).readCont(new FileMsgBean(), cut);
			return null;
		});
	}
}
