/*
 * Runs the main method of both FTPRename classes and checks that each one turns
 * base/test/File_1MB.zip in the server's store into 2056PG1101 in the same folder. The class rule
 * starts the server before hostAndFolder runs, so store exists when the folder is made.
 */
package com.dc.open.file.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/** Both rename commands, pointed at the stand-in on this machine by -Drename.host. */
public class FTPRenameTest {
	@ClassRule
	public static StandInServer server = new StandInServer();
	private static File folder;

	@BeforeClass
	public static void hostAndFolder() {
		System.setProperty("rename.host", "127.0.0.1");
		folder = new File(server.store, "base/test");
		folder.mkdirs();
	}

	private static void assertRenamedBy(Runnable command) throws Exception {
		File original = new File(folder, "File_1MB.zip");
		File renamed = new File(folder, "2056PG1101");
		// The target is deleted first so a file left by the other test cannot satisfy the check,
		// and createNewFile needs the source to be absent.
		renamed.delete();
		assertTrue(original.createNewFile());
		command.run();
		assertFalse(original.exists());
		assertTrue(renamed.isFile());
	}

	@Test
	public void ftpPackageCommandRenamesTheFile() throws Exception {
		assertRenamedBy(() -> com.dc.open.file.client.ftp.FTPRename.main(new String[0]));
	}

	@Test
	public void httpsPackageCommandRenamesTheFile() throws Exception {
		assertRenamedBy(() -> com.dc.open.file.client.https.FTPRename.main(new String[0]));
	}
}
