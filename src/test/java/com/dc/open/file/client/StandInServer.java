package com.dc.open.file.client;

import static org.junit.Assert.assertEquals;

import com.dc.open.file.server.error.FtpException;
import com.dc.open.file.server.file.EsbFile;
import com.dc.open.file.stub.FileServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Random;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * The stand-in file server on 127.0.0.1 for one test class (uid esb, passwd esb123, as the shipped
 * settings), its folder, and a local sample file of three pieces.
 */
public class StandInServer extends ExternalResource {
	private final TemporaryFolder tmp = new TemporaryFolder();
	private FileServer server;
	public File store;
	public File local;
	public byte[] data;

	@Override
	protected void before() throws Throwable {
		tmp.create();
		store = tmp.newFolder("store");
		server = new FileServer(store, "esb", "esb123");
		server.start();
		data = new byte[2 * EsbFile.PIECE_SIZE + 1000];
		new Random(7).nextBytes(data);
		local = tmp.newFile("local.bin");
		Files.write(local.toPath(), data);
	}

	@Override
	protected void after() {
		try {
			server.stop();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		tmp.delete();
	}

	/** A path beside the local sample file. */
	public String localPath(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	public static byte[] read(String path) throws IOException {
		return Files.readAllBytes(new File(path).toPath());
	}

	public byte[] stored(String path) throws IOException {
		return read(new File(store, path).getPath());
	}

	public interface Step {
		Object run() throws FtpException;
	}

	public static FtpException assertFails(String code, Step step) throws Exception {
		try {
			step.run();
		} catch (FtpException e) {
			assertEquals(code, e.getCode());
			return e;
		}
		throw new AssertionError("expected " + code);
	}

	/** How many of this process's open handles point at file (Linux's /proc/self/fd). */
	public static int openHandles(File file) throws IOException {
		String path = file.getCanonicalPath();
		int n = 0;
		for (File fd : new File("/proc/self/fd").listFiles()) {
			if (fd.getCanonicalPath().equals(path)) {
				n++;
			}
		}
		return n;
	}
}
