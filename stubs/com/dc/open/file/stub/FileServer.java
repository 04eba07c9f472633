/*
 * Stand-in for the file server (the maker's, not to be had here): a small working server on
 * 127.0.0.1 that keeps files under a folder it is given and accepts one uid and password.
 * Socket protocol on port 5001, the gateway over HTTP on 5080 and HTTPS on 5443 (key store
 * stubs/fileserver.p12, or -Dfileserver.keystore). Requests are read with the project's own
 * FileConnector and answered with FileMsgBean, EsbFile and Des: 101/102 login, 201 store a
 * piece, 202 send a piece, 204 rename.
 * Start: java -cp 'target/classes:target/lib/*' com.dc.open.file.stub.FileServer FOLDER UID PASSWD
 */
package com.dc.open.file.stub;

import com.dc.open.file.client.https.FileConnector;
import com.dc.open.file.server.error.FtpErrCode;
import com.dc.open.file.server.error.FtpException;
import com.dc.open.file.server.file.EsbFile;
import com.dc.open.file.server.msg.FileMsgBean;
import com.dc.open.file.server.rule.uitl.DataTools;
import com.dc.open.file.server.scrt.Des;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FileServer {
	public static final int SOCKET_PORT = 5001;
	public static final int HTTP_PORT = 5080;
	public static final int HTTPS_PORT = 5443;
	private static final String OK = "000000";

	private final File root;
	private final String uid;
	private final String passwd;
	private ServerSocket serverSocket;
	private HttpServer http;
	private HttpsServer https;

	public FileServer(File root, String uid, String passwd) {
		this.root = root;
		this.uid = uid;
		this.passwd = passwd;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("usage: FileServer FOLDER UID PASSWD");
			System.exit(2);
		}
		new FileServer(new File(args[0]), args[1], args[2]).start();
		System.out.println("file server on 127.0.0.1: socket " + SOCKET_PORT + ", http " + HTTP_PORT
				+ ", https " + HTTPS_PORT + ", folder " + new File(args[0]).getAbsolutePath());
	}

	public void start() throws Exception {
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress("127.0.0.1", SOCKET_PORT));
		new Thread(this::acceptLoop, "file-server-accept").start();

		HttpHandler gateway = this::post;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
		http.createContext("/", gateway);
		http.start();

		char[] pass = System.getProperty("fileserver.keystore.password", "changeit").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("fileserver.keystore", "stubs/fileserver.p12"))) {
			keys.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", gateway);
		https.start();
	}

	public void stop() throws IOException {
		http.stop(0);
		https.stop(0);
		serverSocket.close();
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				new Thread(() -> serve(socket), "file-server-conn").start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	/** One connection: a request, its reply, until the client closes. */
	private void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			while (true) {
				out.write(answer(in));
				out.flush();
			}
		} catch (Exception e) {
			// the client closed the connection, or sent what could not be read
		}
	}

	/** One gateway request: the POST body holds the request, the reply body its answer. */
	private void post(HttpExchange exchange) throws IOException {
		byte[] reply;
		int status = 200;
		try (InputStream in = exchange.getRequestBody()) {
			reply = answer(in);
		} catch (Exception e) {
			reply = String.valueOf(e.getMessage()).getBytes("UTF-8");
			status = 400;
		}
		exchange.sendResponseHeaders(status, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	/** Reads one request from in and returns its reply, framed. */
	byte[] answer(InputStream in) throws Exception {
		FileConnector reader = new FileConnector(null);
		FileMsgBean bean = new FileMsgBean();
		reader.readHead(bean, in);
		String flag = bean.getFileMsgFlag();
		if ("204".equals(flag)) {
			return frame(rename(bean).getBytes("UTF-8"));
		}
		byte[] cont = null;
		try {
			if ("201".equals(flag)) {
				reader.readCont(bean, in);
			}
			boolean login = uid.equals(bean.getUid()) && passwd.equals(bean.getPasswd());
			if ("101".equals(flag) || "102".equals(flag)) {
				bean.setAuthFlag(login);
				bean.setAuthTokenFlag(login);
				bean.setDesKey(login ? UUID.randomUUID().toString() : null);
			}
			if (!login) {
				throw new FtpException(FtpErrCode.AuthUserFailed);
			} else if ("201".equals(flag)) {
				store(bean);
			} else if ("202".equals(flag)) {
				cont = load(bean);
			} else if (!"101".equals(flag) && !"102".equals(flag)) {
				throw new FtpException(FtpErrCode.HeadXmlError);
			}
			bean.setFileMsgFlag(OK);
		} catch (FtpException e) {
			bean.setFileMsgFlag(e.getCode());
			bean.setFileRetMsg(e.getMessage());
			cont = null;
		}
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.write(frame(bean.convertHeadToXml().getBytes("GBK")));
		if (cont != null) {
			reply.write(frame(cont));
		}
		return reply.toByteArray();
	}

	private void store(FileMsgBean bean) throws FtpException {
		EsbFile file = new EsbFile(new File(root, bean.getFileName()).getPath(), 2);
		file.openForWrite();
		try {
			file.write(bean);
			if (bean.isLastPiece()) {
				file.finish(bean.getMd5());
			}
		} finally {
			file.close();
		}
	}

	private byte[] load(FileMsgBean bean) throws FtpException {
		EsbFile file = new EsbFile(new File(root, bean.getFileName()).getPath(), 2);
		file.openForRead(0);
		try {
			file.read(bean);
		} finally {
			file.close();
		}
		return bean.isScrtFlag() ? Des.encryptDES(bean.getFileCont(), bean.getDesKey()) : bean.getFileCont();
	}

	/** 204: renames the file at fileName to clientFileName; a bare name stays in the same folder. */
	private String rename(FileMsgBean bean) {
		File from = new File(root, bean.getFileName());
		String name = bean.getClientFileName();
		File to = name.contains("/") ? new File(root, name) : new File(from.getParentFile(), name);
		if (!from.isFile()) {
			return FtpErrCode.getCodeMsg(FtpErrCode.FileNotFoundError);
		}
		return from.renameTo(to) ? OK : FtpErrCode.getCodeMsg(FtpErrCode.FileRenameError);
	}

	private static byte[] frame(byte[] data) {
		byte[] framed = new byte[data.length + 4];
		System.arraycopy(DataTools.getLength(4, data.length), 0, framed, 0, 4);
		System.arraycopy(data, 0, framed, 4, data.length);
		return framed;
	}
}
