/*
 * Reads and writes a file in fixed pieces addressed by the 1-based index in a FileMsgBean. read
 * fills the bean with one piece and, on the last piece, with the MD5 from the read offset onward.
 * write puts a piece in its slot and tracks the highest byte written, and finish truncates to that
 * byte before checking the MD5. read, write and finish use the RandomAccessFile that openForRead
 * or openForWrite creates, so one of those must come first and close afterwards.
 */
package com.dc.open.file.server.file;

import com.dc.open.file.server.error.FtpErrCode;
import com.dc.open.file.server.error.FtpException;
import com.dc.open.file.server.msg.FileMsgBean;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 按分片读写的文件。分片序号fileIndex从1开始，每片PIECE_SIZE字节，
 * 加密后仍在FileConnector每次读取的1M上限之内。
 */
public class EsbFile {
	public static final int PIECE_SIZE = 512 * 1024;

	private File file = null;
	private RandomAccessFile raf = null;
	private long start = 0;		//读取时第一个分片的起始位置
	private long end = 0;		//写入时已写到的最后位置

	/**
	 * @param fileName 文件名
	 * @param fileType 文件类型，不影响读写
	 */
	public EsbFile(String fileName, int fileType) {
		this.file = new File(fileName);
	}

	/**
	 * @param start 第一个分片在文件中的起始位置
	 */
	public void openForRead(int start) throws FtpException {
		if (!file.exists()) {
			throw new FtpException(FtpErrCode.FileNotFoundError, file.getPath());
		}
		if (!file.isFile()) {
			throw new FtpException(FtpErrCode.NotFileError, file.getPath());
		}
		try {
			raf = new RandomAccessFile(file, "r");
			this.start = start;
		} catch (IOException e) {
			throw new FtpException(FtpErrCode.FileReadError, e);
		}
	}

	public long getSize() {
		return file.length();
	}

	/**
	 * 读取第fileIndex个分片，最后一个分片同时给出整个文件的MD5
	 */
	public void read(FileMsgBean bean) throws FtpException {
		try {
			// Example: a file of 2*PIECE_SIZE+1000 bytes read from start 0 gives index 3 a pos of
			// 1048576, a 1000-byte piece and lastPiece true. Index 0 gives a negative pos, so seek
			// throws and the call fails with FileReadError.
			long pos = start + (long) (bean.getFileIndex() - 1) * PIECE_SIZE;
			// The max with 0 means a pos at or past the end yields an empty piece marked last,
			// which is how an empty file sends a single 0-byte piece.
			byte[] cont = new byte[(int) Math.max(0, Math.min(PIECE_SIZE, raf.length() - pos))];
			raf.seek(pos);
			raf.readFully(cont);
			bean.setFileCont(cont);
			bean.setContLen(cont.length);
			bean.setLastPiece(pos + cont.length >= raf.length());
			if (bean.isLastPiece()) {
				bean.setMd5(md5(start));
			}
		} catch (IOException e) {
			throw new FtpException(FtpErrCode.FileReadError, e);
		}
	}

	/**
	 * 打开文件写入，不截断已有内容，以便续传
	 */
	public void openForWrite() throws FtpException {
		if (file.exists() && !file.isFile()) {
			throw new FtpException(FtpErrCode.NotFileError, file.getPath());
		}
		try {
			file.getAbsoluteFile().getParentFile().mkdirs();
			raf = new RandomAccessFile(file, "rw");
		} catch (IOException e) {
			throw new FtpException(FtpErrCode.FileWriteError, e);
		}
	}

	/**
	 * 把第fileIndex个分片写到它在文件中的位置
	 */
	public void write(FileMsgBean bean) throws FtpException {
		try {
			long pos = (long) (bean.getFileIndex() - 1) * PIECE_SIZE;
			raf.seek(pos);
			raf.write(bean.getFileCont(), 0, bean.getContLen());
			end = Math.max(end, pos + bean.getContLen());
		} catch (IOException e) {
			throw new FtpException(FtpErrCode.FileWriteError, e);
		}
	}

	/**
	 * 文件截止到最后写入的位置，并校验MD5
	 */
	public void finish(String md5) throws FtpException {
		String fileMd5 = null;
		try {
			// end counts only writes made through this object, so finish must follow the last
			// piece's write on the same object; with no writes the file is cut to zero bytes. A
			// null md5 never matches and gives FileCheckError.
			raf.setLength(end);
			fileMd5 = md5(0);
		} catch (IOException e) {
			throw new FtpException(FtpErrCode.FileOperateError, e);
		}
		if (!fileMd5.equalsIgnoreCase(md5)) {
			throw new FtpException(FtpErrCode.FileCheckError, file.getPath());
		}
	}

	public void close() throws FtpException {
		try {
			if (raf != null) {
				raf.close();
			}
		} catch (IOException e) {
			throw new FtpException(FtpErrCode.FileCloseError, e);
		}
	}

	private String md5(long from) throws IOException {
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		byte[] buf = new byte[64 * 1024];
		raf.seek(from);
		for (int n; (n = raf.read(buf)) > 0;) {
			digest.update(buf, 0, n);
		}
		// %032x keeps leading zero digits, so the result is always 32 hex characters.
		return String.format("%032x", new BigInteger(1, digest.digest()));
	}
}
