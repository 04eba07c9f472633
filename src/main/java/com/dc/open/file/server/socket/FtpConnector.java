/*
 * Opens one socket and exchanges length-prefixed frames over it. writeHead and writeCont send
 * frames, while readHead and readCont hand the input stream to a single FileConnector kept for the
 * whole connection. Writes are buffered and flushed once per frame.
 */
package com.dc.open.file.server.socket;

import com.dc.open.file.client.https.FileConnector;
import com.dc.open.file.server.error.FtpErrCode;
import com.dc.open.file.server.error.FtpException;
import com.dc.open.file.server.msg.FileMsgBean;
import com.dc.open.file.server.scrt.Des;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * 文件服务器的socket连接。报文帧与FileConnector相同：4字节长度(高位在前)加内容，
 * 报文头为GBK编码的XML，分片内容在scrtFlag时以desKey作3DES加密。
 */
public class FtpConnector {
	private Socket socket = null;
	private DataInputStream in = null;
	private DataOutputStream out = null;
	private FileConnector reader = new FileConnector(null);

	public FtpConnector(String ip, int port) throws FtpException {
		try {
			socket = new Socket(ip, port);
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		} catch (IOException e) {
			throw new FtpException(FtpErrCode.SocketConnectError, e);
		}
	}

	public void writeHead(FileMsgBean bean) throws FtpException {
		try {
			write(bean.convertHeadToXml().getBytes("GBK"));
		} catch (IOException e) {
			throw new FtpException(FtpErrCode.SoecketError, e);
		}
	}

	public void writeCont(FileMsgBean bean) throws FtpException {
		// Only the first contLen bytes are sent, even when fileCont is longer; after encryption
		// the frame length is the cipher length, not contLen.
		byte[] cont = new byte[bean.getContLen()];
		System.arraycopy(bean.getFileCont(), 0, cont, 0, cont.length);
		if (bean.isScrtFlag()) {
			cont = Des.encryptDES(cont, bean.getDesKey());
		}
		try {
			write(cont);
		} catch (IOException e) {
			throw new FtpException(FtpErrCode.SoecketError, e);
		}
	}

	private void write(byte[] data) throws IOException {
		// writeInt is big-endian, the same 4-byte layout that DataTools.getLength and getLenth
		// use. Without the flush the frame would stay in the buffer while the caller waits for a
		// reply.
		out.writeInt(data.length);
		out.write(data);
		out.flush();
	}

	public void readHead(FileMsgBean bean) throws FtpException {
		reader.readHead(bean, in);
	}

	public void readCont(FileMsgBean bean) throws FtpException {
		reader.readCont(bean, in);
	}

	public void close() throws FtpException {
		try {
			// Closing the socket also closes both of its streams.
			socket.close();
		} catch (IOException e) {
			throw new FtpException(FtpErrCode.SocketCloseError, e);
		}
	}
}
