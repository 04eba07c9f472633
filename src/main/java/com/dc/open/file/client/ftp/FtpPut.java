/*
 * Uploads a local file piece by piece over an FtpConnector, with one FileMsgBean carrying both
 * request and reply. Each constructor opens the file, fills the bean with names, size and the
 * credentials of the config chosen by key, connects and authenticates through doAuth, closing up
 * and throwing EFS0051 when authentication fails. doPutFile then sends the pieces; close releases
 * connection and file if the upload is abandoned.
 */
package com.dc.open.file.client.ftp;

import com.dc.open.file.server.error.FtpErrCode;
import com.dc.open.file.server.error.FtpException;
import com.dc.open.file.server.file.EsbFile;
import com.dc.open.file.server.msg.FileMsgBean;
import com.dc.open.file.server.socket.FtpConnector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FtpPut {
    private final static Log log = LogFactory.getLog(FtpPut.class);//日志

    private String remoteFileName = null;
    private String localFileName = null;
    private FtpConnector conn = null;
    private EsbFile file = null;
    private FileMsgBean bean = null;
    /**
     * Sends flag 101 with the credentials already in the bean and reads the reply head back into
     * the same bean, so the caller checks isAuthFlag on it afterwards.
     */
    private FileMsgBean doAuth() throws FtpException{
        if(log.isInfoEnabled())
            log.info("开始进行认证.");
        //登录
        bean.setFileMsgFlag("101");
        conn.writeHead(bean);
        conn.readHead(bean);
        if(log.isInfoEnabled())
            log.info("用户认证结束.");

        return bean;
    }

    /**
     * Reaching the static configs map through getInstance() causes the suppressed warning; this
     * form fills the caller's own bean and uses the remote name as given.
     */
    @SuppressWarnings("static-access")
    public FtpPut(String localFile,String remoteFile,boolean scrtFlag,String key,FileMsgBean bean)throws FtpException {
        if(null == key || "".equals(key))key = "COMMON";

        localFileName = localFile;
        remoteFileName = remoteFile;
        file = new EsbFile(localFileName,2);
        file.openForRead(0);

        this.bean = bean;
        bean.setFileName(remoteFileName);
        bean.setClientFileName(localFileName);
        bean.setFileSize(file.getSize());
        bean.setUid(FtpClientConfigSet.getInstance().configs.get(key).getUid());
        bean.setPasswd(FtpClientConfigSet.getInstance().configs.get(key).getPasswd());
        bean.setScrtFlag(scrtFlag);
        // If getting the connector or authenticating throws, close releases the opened file and
        // any connection before the error is rethrown.
        try {
            conn = FtpClientConfigSet.getInstance().configs.get(key).getConnector();
            doAuth();
        } catch (FtpException e) {
            close();
            throw e;
        }
        if(bean.isAuthFlag()){
            if(log.isInfoEnabled())
                log.info("用户认证成功!");

        }else{
            log.error("用户认证失败!");
            close();
            throw new FtpException("EFS0051");
        }

    }

    @SuppressWarnings("static-access")
    public FtpPut(String localFile,String remoteFile,String tarSysName,boolean scrtFlag,String key)throws FtpException {
        
        if(null == key || "".equals(key))key = "COMMON";

        localFileName = localFile;
        remoteFileName = remoteFile;
        file = new EsbFile(localFileName,2);
        file.openForRead(0);

        bean = new FileMsgBean();
        bean.setTarSysName(tarSysName);
        bean.setTarFileName(remoteFileName);
        // Remote paths are placed under the config uid: with uid esb, "a/b.txt" becomes
        // "/esb/a/b.txt", "/a.txt" becomes "/esb/a.txt", and a null name leaves "/esb".
        String fileName = "/" + FtpClientConfigSet.getInstance().configs.get(key).getUid();
        if(remoteFileName != null){
            if(remoteFileName.indexOf("/")==0)
                fileName += remoteFileName;
            else
                fileName = fileName + "/" + remoteFileName;
        }
        bean.setFileName(fileName);
        bean.setClientFileName(localFileName);
        bean.setFileSize(file.getSize());
        bean.setUid(FtpClientConfigSet.getInstance().configs.get(key).getUid());
        bean.setPasswd(FtpClientConfigSet.getInstance().configs.get(key).getPasswd());
        bean.setScrtFlag(scrtFlag);
        try {
            conn = FtpClientConfigSet.getInstance().configs.get(key).getConnector();
            doAuth();
        } catch (FtpException e) {
            close();
            throw e;
        }
        if(bean.isAuthFlag()){
            if(log.isInfoEnabled())
                log.info("用户认证成功!");

        }else{
            log.error("用户认证失败!");
            bean.setFileRetMsg(FtpErrCode.getCodeMsg("EFS0051"));
            close();
            throw new FtpException("EFS0051");
        }

    }

    public FileMsgBean doPutFile()throws FtpException{
        if(log.isInfoEnabled())
            log.info("开始上传文件"+bean.getFileName());

        // A start piece above zero seeds the index so the upload can resume; addFileIndex runs
        // before each read, so each piece's header carries the index as changed by that call.
        if(bean.getStartPiece()>0)
            bean.setFileIndex(bean.getStartPiece());
        else
            bean.setFileIndex(0);
        do{
            bean.setFileMsgFlag("201");
            bean.addFileIndex();
            file.read(bean);
            conn.writeHead(bean);
            conn.writeCont(bean);
            conn.readHead(bean);
            // readHead overwrites the flag with the server's reply; any value other than 000000 is
            // thrown as the error code, ending the loop.
            if(!"000000".equals(bean.getFileMsgFlag())){
                throw new FtpException(bean.getFileMsgFlag());
            }
            if(log.isDebugEnabled())
                log.debug("上传文件["+bean.getClientFileName()+"]第["+bean.getFileIndex()+"]分片成功");
        }while(!(bean.isLastPiece()));
        if(log.isInfoEnabled())
            log.info("最后一个分片处理结束");
        conn.close();
        if(log.isInfoEnabled())
            log.info("文件上传结束");

        return bean;
    }

    /**
     * Each close has its own try, so a logged failure on the connection still lets the file close;
     * null checks cover a connector never obtained.
     */
    public void close(){
        if(conn != null)
            try {
                conn.close();
            } catch (FtpException e) {
                if(log.isInfoEnabled())
                    log.info("连接关闭异常:"+e);
            }
        if(file != null)
            try {
                file.close();
            } catch (FtpException e) {
                if(log.isInfoEnabled())
                    log.info("文件关闭异常:"+e);
            }
    }

}
