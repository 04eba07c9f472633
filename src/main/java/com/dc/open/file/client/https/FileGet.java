/*
 * Downloads one remote file from the file gateway into a local file, piece by piece. A constructor
 * opens the local file and fills the caller's FileMsgBean with the path and the credentials
 * configured under the given key. It then runs a 102 authentication exchange through the
 * connector, makes sure a developer token exists, and copies the app key and token onto the bean;
 * any failure closes the file and throws. After that, doGetFile repeats 202 requests, each
 * followed by readHead and readCont on the same reply stream. It writes each piece until the bean
 * reports the last one, then finishes the file with the received MD5.
 */
package com.dc.open.file.client.https;

import com.dc.open.file.server.error.FtpErrCode;
import com.dc.open.file.server.error.FtpException;
import com.dc.open.file.server.file.EsbFile;
import com.dc.open.file.server.msg.FileMsgBean;
import com.dc.open.sdk.GZCBSDK;
import com.dc.open.sdk.aes.exception.SDKException;
import com.dc.open.sdk.aes.exception.SDKExceptionEnums;
import com.dc.open.sdk.aes.param.ConfigFile;
import com.dc.open.sdk.aes.param.KeyStoreFactory;

import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileGet {

    private static final Log log = LogFactory.getLog(FileGet.class);

    private String remoteFileName = null;

    private String localFileName = null;

    /**
     * Connector taken from FileClientConfigSet for the chosen key; its close does nothing, so
     * closing here matters only for the local file.
     */
    private FileConnector conn = null;

    /**
     * Local target opened for writing in the constructor. It stays open across doAuth and is
     * released only by close(true).
     */
    private EsbFile file = null;

    /**
     * Bean supplied by the caller and changed in place by every exchange; its flags decide each
     * later branch.
     */
    private FileMsgBean bean = null;

    /**
     * Sends the bean with flag 102 and parses the reply head back into the same bean, so the
     * authentication result lands in its fields. close(false) keeps the local file open for the
     * download that follows.
     */
    private FileMsgBean doAuth() throws FtpException {

        if (log.isInfoEnabled()) {
            log.info("开始进行认证.");
        }

        bean.setFileMsgFlag("102");
        InputStream in = conn.writeHead(bean);
        conn.readHead(bean, in);


        if (log.isInfoEnabled()) {
            log.info("用户认证结束.");
        }
        close(false);
        return bean;
    }

    /**
     * 带认证的下载请求
     *
     * @param remoteFile
     * @param localFile
     * @param key
     * @param scrtFlag
     * @throws FtpException
     */
    public FileGet(String remoteFile, String localFile, boolean scrtFlag, String key, String privateAuth
            , FileMsgBean bean) throws FtpException {
        // A null or empty key falls back to the COMMON configuration.
        if (null == key || "".equals(key)) {
            key = "COMMON";
        }
        remoteFileName = remoteFile;
        localFileName = localFile;
        // The local file is opened before any network call, which is why every later failure path
        // closes it with close(true).
        file = new EsbFile(localFileName, 2);
        file.openForWrite();
        this.bean = bean;

        bean.setFileName(remoteFileName);
        // The uid and password come from the configuration for key, and remoteFile is sent as the
        // file name unchanged.
        bean.setUid(FileClientConfigSet.getInstanceof().getConfig(key).getUid());
        bean.setPasswd(FileClientConfigSet.getInstanceof().getConfig(key).getPasswd());
        bean.setScrtFlag(scrtFlag);
        bean.setPrivateAuth(privateAuth);
        conn = FileClientConfigSet.getInstanceof().getConnector(key);

        // A failed authentication exchange closes the local file and rethrows the original
        // exception with its own code.
        try {
            doAuth();
        } catch (FtpException e) {
            close(true);
            throw e;
        }


        // 如果未经过认证，则不能进行其他操作
        if (bean.isAuthFlag()) {
            if (log.isInfoEnabled()) {
                log.info("用户认证成功!");
            }
            String token = null;
            try {

                // An absent or empty token triggers GZCBSDK.approveDev. A nonzero result, or any
                // exception, closes the file and ends with EFS0051, the same code as a failed user
                // authentication.
                token = KeyStoreFactory.getInstance().getToken();
                if (null == token || "".equals(token)) {
                    if (GZCBSDK.approveDev() != 0) {
                        throw new SDKException(SDKExceptionEnums.APPROVEDEV_FAIL);
                    }
                }
            } catch (SDKException e) {
                log.error(e);
                close(true);
                throw new FtpException("EFS0051");
            } catch (Exception e) {
                log.error("开发者认证失败", e);
                close(true);
                throw new FtpException("EFS0051");
            }

            // 开发者认证
            try {
                // An SDKException here is only printed, so the constructor carries on to the
                // token-flag check with whatever appID and token the bean already holds.
                if (null == ConfigFile.APPKEY  || null == KeyStoreFactory.getInstance().getToken()) {
                    log.error("用户id或者token为空!");
                    bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0053"));
                    close(true);
                    throw new FtpException("EFS0053");
                } else {
                    bean.setAppID(ConfigFile.APPKEY);
                    bean.setToken(KeyStoreFactory.getInstance().getToken());
                }
            } catch (SDKException e) {
                e.printStackTrace();
            }
            // No request is sent between doAuth and this check, so the flag reflects the bean as
            // left by the 102 reply and the assignments above; false ends with EFS0052.
            if (bean.isAuthTokenFlag()) {
                if (log.isInfoEnabled()) {
                    log.info("token认证成功!");
                }
            } else {
                log.error("token认证失败!");
                bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0052"));
                close(true);
                throw new FtpException("EFS0052");
            }
        } else {
            // A failed user authentication is stored on the bean and ends with EFS0051.
            log.error("用户认证失败!");
            bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0051"));
            close(true);
            throw new FtpException("EFS0051");
        }

    }

    /**
     * 指定系统编号，目标文件名，本地文件名下载文件
     *
     * @param remoteFile
     * @param localFile
     * @param key
     * @param scrtFlag
     * @throws FtpException
     */
    public FileGet(String remoteFile, String localFile, String tarSysName, boolean scrtFlag, String key, String privateAuth
            , FileMsgBean bean) throws FtpException {

        if (null == key || "".equals(key)) {
            key = "COMMON";
        }
        remoteFileName = remoteFile;
        localFileName = localFile;
        file = new EsbFile(localFileName, 2);
        file.openForWrite();
        this.bean = bean;

        // This variant also records the target system and the raw target name, and prefixes the
        // remote path with the configured uid.
        bean.setTarSysName(tarSysName);
        bean.setTarFileName(remoteFileName);
        // 构建全路径，根据目标系统uid
        String fileName = "/" + FileClientConfigSet.getInstanceof().configs.get(key).getUid();

        // A leading slash on remoteFile serves as the separator; otherwise one is added. With uid
        // abc, both dir/a.txt and /dir/a.txt become /abc/dir/a.txt, and a null remoteFile leaves
        // just /abc.
        if (remoteFileName != null) {
            if (remoteFileName.indexOf("/") == 0) {
                fileName += remoteFileName;
            } else {
                fileName = fileName + "/" + remoteFileName;
            }
        }


        bean.setFileName(fileName);
        bean.setUid(FileClientConfigSet.getInstanceof().getConfig(key).getUid());
        bean.setPasswd(FileClientConfigSet.getInstanceof().getConfig(key).getPasswd());
        bean.setScrtFlag(scrtFlag);
        bean.setPrivateAuth(privateAuth);
        conn = FileClientConfigSet.getInstanceof().getConnector(key);

        try {
            doAuth();
        } catch (FtpException e) {
            close(true);
            throw e;
        }


        // 如果未经过认证，则不能进行其他操作
        if (bean.isAuthFlag()) {
            if (log.isInfoEnabled()) {
                log.info("用户认证成功!");
            }

            String token = null;
            try {

                token = KeyStoreFactory.getInstance().getToken();
                if (null == token || "".equals(token)) {
                    if (GZCBSDK.approveDev() != 0) {
                        throw new SDKException(SDKExceptionEnums.APPROVEDEV_FAIL);
                    }
                }
            } catch (SDKException e) {
                log.error(e);
                close(true);
                throw new FtpException("EFS0051");
            } catch (Exception e) {
                log.error("开发者认证失败", e);
                close(true);
                throw new FtpException("EFS0051");
            }

            // 开发者认证
            try {
                if (null == ConfigFile.APPKEY  || null == KeyStoreFactory.getInstance().getToken()) {
                    log.error("用户id或者token为空!");
                    bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0053"));
                    close(true);
                    throw new FtpException("EFS0053");
                } else {
                    bean.setAppID(ConfigFile.APPKEY);
                    bean.setToken(KeyStoreFactory.getInstance().getToken());
                }
            } catch (SDKException e) {
                e.printStackTrace();
            }
            if (bean.isAuthTokenFlag()) {
                if (log.isInfoEnabled()) {
                    log.info("token认证成功!");
                }
            } else {
                log.error("token认证失败!");
                bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0052"));
                close(true);
                throw new FtpException("EFS0052");
            }

        } else {
            log.error("用户认证失败!");
            bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0051"));
            close(true);
            throw new FtpException("EFS0051");
        }

    }

    /**
     * Must follow a successful constructor, which leaves the bean authenticated and carrying the
     * app ID and token. Returns true once the file is finished; otherwise it throws, and the
     * finally block closes the local file either way.
     */
    public boolean doGetFile() throws FtpException {
        try {

            if (log.isInfoEnabled()) {
                log.info("开始下载文件" + bean.getFileName());
            }
            // The piece index restarts at zero and is advanced by addFileIndex before each 202
            // request.
            bean.setFileIndex(0);
            do {

                bean.setFileMsgFlag("202");
                bean.addFileIndex();
                InputStream in = conn.writeHead(bean);
                conn.readHead(bean, in);
                // 校验返回码
                if (!"000000".equals(bean.getFileMsgFlag())) {
                    // Any reply flag other than 000000 becomes the code of the thrown
                    // FtpException, stopping the download before that piece's content is read.
                    throw new FtpException(bean.getFileMsgFlag());
                }
                if (log.isDebugEnabled()) {
                    log.debug("下载文件[" + bean.getFileName() + "]第[" + bean.getFileIndex()
                            + "]分片成功");
                }

                // Content is read from the same stream after the head, then written to the file.
                // The loop ends once a reply leaves the bean's lastPiece flag set.
                conn.readCont(bean, in);
                // 写到文件
                file.write(bean);
            } while (!bean.isLastPiece());

            // finish receives the MD5 value the bean holds after the last reply.
            file.finish(bean.getMd5());
            if (log.isInfoEnabled()) {
                log.info("文件下载结束");
            }
            close(true);
            return true;
        } catch (Exception e) {
            // FtpExceptions keep their code; other errors are logged and replaced by EFS0014
            // without the cause.
            if (e instanceof FtpException) {
                throw (FtpException) e;
            }
            if (log.isErrorEnabled()) {
                log.error("文件下载错误", e);
            }
            throw new FtpException("EFS0014");
        } finally {
            close(true);
        }
    }

    /**
     * Errors from either close are only logged at info level. closeFile false releases the
     * connector but leaves the local file open, as doAuth needs. Fields are not cleared, so a
     * repeated call, as on the success path of doGetFile, calls close on the same objects again.
     */
    public void close(boolean closeFile) {
        if (conn != null) {
            try {
                conn.close();
            } catch (Exception e) {
                if (log.isInfoEnabled()) {
                    log.info("连接关闭异常:" + e);
                }
            }
        }
        if (file != null && closeFile) {
            try {
                file.close();
            } catch (FtpException e) {
                if (log.isInfoEnabled()) {
                    log.info("文件关闭异常:" + e);
                }
            }
        }
    }
}
