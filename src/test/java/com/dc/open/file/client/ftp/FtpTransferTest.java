/*
 * Sends the three-piece sample file to the class rule's server with FtpPut and fetches it with
 * FtpGet, comparing stored and fetched bytes with the original. It also covers resumed uploads and
 * the error code each failure is expected to carry.
 */
package com.dc.open.file.client.ftp;

import static com.dc.open.file.client.StandInServer.assertFails;
import static com.dc.open.file.client.StandInServer.openHandles;
import static com.dc.open.file.client.StandInServer.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dc.open.file.client.StandInServer;
import com.dc.open.file.server.file.EsbFile;
import com.dc.open.file.server.msg.FileMsgBean;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.ClassRule;
import org.junit.Test;

/** Socket upload and download through FtpPut and FtpGet against the stand-in server. */
public class FtpTransferTest {
	@ClassRule
	public static StandInServer server = new StandInServer();

	@Test
	public void putAndGetAsGiven() throws Exception {
		// The &, < and > in the remote name must pass through the XML head; the leading slash puts
		// the file at the top of the store.
		new FtpPut(server.local.getPath(), "/in/a&b <1>.bin", false, null, new FileMsgBean()).doPutFile();
		assertArrayEquals(server.data, server.stored("in/a&b <1>.bin"));

		String back = server.localPath("a.back");
		FtpGet get = new FtpGet("/in/a&b <1>.bin", back, false, "", "auth", new FileMsgBean());
		get.doGetFile();
		get.close();
		assertArrayEquals(server.data, read(back));
	}

	@Test
	public void putAndGetEncryptedUnderUid() throws Exception {
		// Under this constructor, a name without a slash is expected in the folder named after the
		// server's uid, esb.
		new FtpPut(server.local.getPath(), "b.bin", "SYS", true, FtpClientConfig.IOP_DMZ_WAILIAN).doPutFile();
		assertArrayEquals(server.data, server.stored("esb/b.bin"));

		String back = server.localPath("b.back");
		FtpGet get = new FtpGet("/b.bin", back, "SYS", true, null, new FileMsgBean());
		get.doGetFile();
		get.close();
		assertArrayEquals(server.data, read(back));
	}

	@Test
	public void resumedPutSendsOnlyThePiecesAfterStartPiece() throws Exception {
		File remote = new File(server.store, "r.bin");
		Files.write(remote.toPath(), Arrays.copyOf(server.data, EsbFile.PIECE_SIZE));
		FileMsgBean bean = new FileMsgBean();
		// The remote file already holds the first piece, so only pieces 2 and 3 are expected to
		// travel, and the result must still equal the whole sample.
		bean.setStartPiece(1);
		new FtpPut(server.local.getPath(), "/r.bin", false, null, bean).doPutFile();
		assertArrayEquals(server.data, read(remote.getPath()));

		// a first piece that differs stays as it is, and the whole file's MD5 then fails
		Files.write(remote.toPath(), new byte[EsbFile.PIECE_SIZE]);
		FileMsgBean resumed = new FileMsgBean();
		resumed.setStartPiece(1);
		// The method reference builds the FtpPut before assertFails runs, so only doPutFile is
		// checked for the code.
		assertFails("EFS0018", new FtpPut(server.local.getPath(), "/r.bin", false, null, resumed)::doPutFile);
	}

	@Test
	public void failuresCarryTheirCodes() throws Exception {
		FtpClientConfig bad = new FtpClientConfig();
		bad.setServerIp("127.0.0.1");
		bad.setUid("esb");
		bad.setPasswd("wrong");
		FtpClientConfigSet.getInstance().addConfig("BAD", bad);
		File refused = new File(server.localPath("refused.bin"));
		Files.write(refused.toPath(), new byte[1]);
		// With the wrong password, both constructor forms are expected to fail with the same code
		// and leave no handle open on the local file.
		assertFails("EFS0051", () -> new FtpPut(refused.getPath(), "/x.bin", false, "BAD", new FileMsgBean()));
		assertFails("EFS0051", () -> new FtpPut(refused.getPath(), "x.bin", "SYS", false, "BAD"));
		assertEquals(0, openHandles(refused));

		FtpGet get = new FtpGet("/no/such.bin", server.localPath("c.back"), false, null, null, new FileMsgBean());
		assertFails("EFS0012", get::doGetFile);
		get.close();

		assertEquals(server.store.getPath(),
				assertFails("EFS0021", () -> new FtpPut(server.store.getPath(), "/x.bin", false, null, new FileMsgBean())).getFile());

		FtpClientConfig down = new FtpClientConfig();
		down.setServerIp("127.0.0.1");
		// Nothing listens on port 1, so the connection itself is expected to fail.
		down.setPort(1);
		FtpClientConfigSet.getInstance().addConfig("DOWN", down);
		assertFails("EFS0002", () -> new FtpPut(refused.getPath(), "/x.bin", false, "DOWN", new FileMsgBean()));
		assertEquals(0, openHandles(refused));
	}
}
