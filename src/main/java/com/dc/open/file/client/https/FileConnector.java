/*
 * Frames file-transfer messages for a gateway reached over HTTP or HTTPS, and parses the frames
 * that come back. writeHead and writeCount build a request and hand it to send. writeHead sends
 * one length-prefixed GBK XML head frame. writeCount adds a content frame, which is DES-encrypted
 * when the bean's scrtFlag is set. send posts the request and wraps the reply bytes in a stream.
 * Callers pass that stream first to readHead and then, when content follows, to readCont, because
 * both consume the same stream. readNum and readInt do the byte-level reading, and the results are
 * stored on the caller's FileMsgBean.
 */
package com.dc.open.file.client.https;

import com.dc.open.file.server.error.FtpErrCode;
import com.dc.open.file.server.error.FtpException;
import com.dc.open.file.server.msg.FileMsgBean;
import com.dc.open.file.server.rule.uitl.DataTools;
import com.dc.open.file.server.scrt.Des;
import com.dc.open.sdk.aes.service.BussinessHTTPAdapterService;
import com.dc.open.sdk.aes.service.BussinessHTTPSAdapterService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileConnector {

    private static final Log log = LogFactory.getLog(FileConnector.class);

    private String urlStr;

    /**
     * Holds the last XML or EBCDIC head text decoded by readHead. It lives on the instance and is
     * overwritten by each readHead call that reaches that branch.
     */
    String headStr = null;

    /**
     * readInt checks for this four-byte marker in place of a binary length; when the content
     * length field spells these characters, readInt returns -1.
     */
    private static final String DETECT = "DETE";

    private static final String RUN = "RUNNING";

    private static final String STOP = "STOP";

    // 超时时间5分钟
    private static int timeOut = 300000;

    /**
     * Width in bytes of every length prefix written by writeHead and writeCount, and of the head
     * prefix read by readHead.
     */
    private int messLen = 4;

    private static Object object = new Object();

    /**
     * @param urlStr 文件网关地址，以http或https开头
     */
    public FileConnector(String urlStr) {
        this.urlStr = urlStr;
    }

    public String getUrlStr() {
        return urlStr;
    }

    public void setUrlStr(String urlStr) {
        this.urlStr = urlStr;
    }

    public void close() {}

    /**
     * 写文件到远程
     * 
     * @param bean
     * @throws FtpException
     */
    public InputStream writeCount(FileMsgBean bean) throws FtpException {
        try {

            byte[] scrtCont = null;
            int len = 0;
            if (bean.isScrtFlag()) {
                byte[] cont = new byte[bean.getContLen()];
                System.arraycopy(bean.getFileCont(), 0, cont, 0, cont.length);
                scrtCont = Des.encryptDES(cont, bean.getDesKey());
                len = scrtCont.length;
            } else {
                scrtCont = bean.getFileCont();
                len = bean.getContLen();
            }


            byte[] headByte = bean.convertHeadToXml().getBytes("GBK");
            // The prefix holds the head byte count in a messLen-wide field, and the frame is that
            // prefix followed by the GBK head bytes, so a 120-byte head makes a 124-byte frame.
            byte[] head = DataTools.getLength(messLen, headByte.length);
            byte[] headFrame = new byte[headByte.length + messLen];

            System.arraycopy(head, 0, headFrame, 0, messLen);
            System.arraycopy(headByte, 0, headFrame, messLen, headByte.length);

            // The content frame uses the same layout: the length of what is actually sent, then
            // those len bytes.
            byte[] bodyHead = DataTools.getLength(messLen, len);
            byte[] body = new byte[len + messLen];
            System.arraycopy(bodyHead, 0, body, 0, messLen);
            System.arraycopy(scrtCont, 0, body, messLen, len);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(headFrame);
            out.write(body);


            return send(out.toByteArray());

        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("文件上次错误", e);
            }
            bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0013"));
            throw new FtpException("EFS0013", e);
        }
    }

    /**
     * 发送文件头,返回通信后流到客户端,该流可以是直接的文件流,也可以是XML文件,所以在上层操作中应该通过标记判断流的类型 不做文件内容操作
     * 
     * @param bean
     * @throws FtpException
     */
    public InputStream writeHead(FileMsgBean bean) throws FtpException {
        try {


            byte[] headByte = bean.convertHeadToXml().getBytes("GBK");
            byte[] head = DataTools.getLength(messLen, headByte.length);
            byte[] req = new byte[headByte.length + messLen];

            System.arraycopy(head, 0, req, 0, messLen);
            System.arraycopy(headByte, 0, req, messLen, headByte.length);

            return send(req);

        } catch (IOException e) {
            if (log.isErrorEnabled()) {
                log.error("XML文件格式错误", e);
            }
            bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0065"));
            throw new FtpException("EFS0065", e);
        }

    }

    /**
     * 读取文件头
     * 
     * @param bean
     * @param input
     * @throws FtpException
     */
    public void readHead(FileMsgBean bean, InputStream input)
            throws FtpException {
        // Reads the head length prefix, then exactly that many bytes, and picks the head kind from
        // its first three characters.
        try {
            byte[] lenByte = new byte[messLen];
            // A single read call fills lenByte, and DataTools.getLenth decodes it from offset 0;
            // readCont instead decodes a binary big-endian integer.
            input.read(lenByte);
            int len = DataTools.getLenth(0, lenByte);
            byte[] head = readNum(len, input);
            byte[] type = new byte[3];
            System.arraycopy(head, 0, type, 0, 3);
            // Type 204 carries two fixed 100-byte GBK name fields at offsets 3 and 103, trimmed of
            // padding. A head shorter than 203 bytes makes the copy throw, which ends as EFS0005.
            if ("204".equals(new String(type))) {
                String req = new String(head, "GBK");
                if (log.isDebugEnabled()) {
                    log.debug("收到请求报文为[" + req + "]");
                }
                byte[] oldName = new byte[100];
                byte[] newName = new byte[100];
                System.arraycopy(head, 3, oldName, 0, 100);
                System.arraycopy(head, 103, newName, 0, 100);
                bean.setFileMsgFlag(new String(type, "GBK"));
                bean.setClientFileName(new String(newName, "GBK").trim());
                bean.setFileName(new String(oldName, "GBK").trim());
            } else if ("206".equals(new String(type))) { // 上传最后一片文档
                bean.setFileMsgFlag("206");
                bean.setLastPiece(true);
            } else if ("207".equals(new String(type))) { // 下载最后一片文档
                bean.setFileMsgFlag("207");
                bean.setLastPiece(true);
            } else {
                // Any other head is a full message. A leading '<' marks GBK XML; anything else is
                // decoded as EBCDIC in code page CP935 and flagged on the bean before the text is
                // parsed into its fields.
                if (head[0] == '<') { // XML报文头

                    headStr =   new String(head, "GBK");
                } else { //  EBCDIC报文头
                    bean.setEbcdicFlag(true);
                    headStr =   new String(head, "CP935");
                }
                bean.convertXmlToHead(headStr);
            }

        }catch (Exception e) {
            // FtpExceptions from readNum or convertXmlToHead keep their own code; every other
            // failure, such as a short head or an unsupported charset, is reported as EFS0005.
            if (e instanceof FtpException) {
                throw (FtpException) e;
            }
            bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0005"));

            throw new FtpException("EFS0005", e);

        }

    }

    public static void setTimeOut(int time) {
        timeOut = time;
    }

    /**
     * 读取文件内容，每次最大读取1M字节
     *
     * @param bean
     * @param input
     * @throws FtpException
     */
    public void readCont(FileMsgBean bean, InputStream input) throws FtpException {
        // Must run after readHead on the same stream, because it reads the content frame that
        // follows the head. After decryption, contLen is set to the plaintext length, not the
        // length that was read.
        byte[] cont = null;

        int len = readInt(input);
        byte[] scrtCont = readNum(len, input);
        // 只有设置了加密标志，才对内容进行解密操作
        if (bean.isScrtFlag()) {
            cont = Des.decryptDES(scrtCont, bean.getDesKey());
        } else {
            cont = scrtCont;
        }
        bean.setFileCont(cont);
        bean.setContLen(cont.length);
        if (log.isInfoEnabled()) log.info("end read cont");
    }

    /**
     * 读一个整形数据
     *
     * @return
     * @throws FtpException
     */
    private int readInt(InputStream input) throws FtpException {

        // The four bytes are read one at a time so that an early end can be detected: OR-ing them
        // is negative only if some read returned -1. Example: bytes 00 00 01 00 give 256. The DETE
        // check runs first, so that marker yields -1 instead of a length.
        int ch1, ch2, ch3, ch4;
        int len = -1;
        StringBuffer sb = new StringBuffer();
        try {
            ch1 = input.read();
            ch2 = input.read();
            ch3 = input.read();
            ch4 = input.read();
            sb.append((char) ch1);
            sb.append((char) ch2);
            sb.append((char) ch3);
            sb.append((char) ch4);

            if (DETECT.equals(sb.toString())) {
                return len;
            }

            if ((ch1 | ch2 | ch3 | ch4) < 0) throw new EOFException();
            return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
        }catch (IOException e) {
            throw new FtpException("EFS0019", e);
        }

    }

    /**
     * 读取指定长度的内容
     *
     * @return
     * @throws FtpException
     *
     */
    private byte[] readNum(int num, InputStream input) throws FtpException {
        // Lengths above 1,048,576 bytes are refused with EFS0068 before any buffer is allocated; a
        // length of 0 returns an empty array without reading.
        if (num > 1024 * 1024) {
            if (log.isErrorEnabled())
                log.error("请求数据长度过长，length=[" + num + "]");
            throw new FtpException("EFS0068");
        }
        byte[] data = new byte[num];

        int offset = 0;
        int count = -1;
        try {
            // read may return fewer bytes than asked, so the loop keeps filling the remaining
            // slice until num bytes have arrived. An end of stream before that becomes
            // EOFException and then EFS0019.
            while (offset != num) {
                if (-1 == (count = input.read(data, offset, num - offset)))
                    throw new EOFException();
                offset += count;
            }

        }catch (IOException e) {
            throw new FtpException("EFS0019", e);
        }

        return data;
    }

    /**
     * 发送流,并返回服务器的返回流
     *
     * @param obj
     * @return
     * @throws FtpException
     *
     */
    private InputStream send(byte[] obj) throws FtpException {
        try {

            byte[] resp = null;
            // https is tested first because every https URL also starts with http; reversing the
            // order would route HTTPS addresses through the plain HTTP adapter.
            if (urlStr.startsWith("https")) {
                resp = BussinessHTTPSAdapterService.filePost(urlStr, obj);
            } else if (urlStr.startsWith("http")) {
                resp = BussinessHTTPAdapterService.filePost(urlStr, obj);
            } else {
                if (log.isErrorEnabled()) {
                    log.error("文件网关不能识别的通讯方式，url=[" + urlStr + "]");
                }
                // An unrecognised scheme is only logged, and the caller gets null instead of an
                // exception.
                return null;
            }
            return new ByteArrayInputStream(resp);
        } catch (Exception e) {
            // Any failure of the adapter call, including a null reply reaching the
            // ByteArrayInputStream constructor, is reported as HttpConnectError.
            throw new FtpException(FtpErrCode.HttpConnectError, e);
        }
    }
}
