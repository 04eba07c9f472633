/*
 * A checked exception carrying an FtpErrCode code, whose message comes from getCodeMsg. Each
 * construction also adds its code to a static list shared by every instance; getErrorList drains
 * that list.
 */
package com.dc.open.file.server.error;

import java.util.ArrayList;

/**
 * 文件异常
 */
public class FtpException extends Exception{

	private static final long serialVersionUID = 1L;
    private static ArrayList<String> errorList = new ArrayList<String>();
    private static int maxErrNum = 100;
	private String code = null;
	private String file = null;

	
	
	/**
	 * @return the file
	 */
	public String getFile() {
		return file;
	}
	/**
	 * @param file the file to set
	 */
	public void setFile(String file) {
		this.file = file;
	}
	public FtpException(String code){
		super(FtpErrCode.getCodeMsg(code));
		setCode(code);
		addErrorList();
	}
	public FtpException(String code,String file){
		super(FtpErrCode.getCodeMsg(code));
		setCode(code);
		setFile(file);
		addErrorList();
	}
	public FtpException(String code,Throwable e){
		super(FtpErrCode.getCodeMsg(code),e);
		setCode(code);
		addErrorList();
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
	
	private void addErrorList(){
		synchronized (FtpException.class) {
			// Removes the oldest code when the list already has more than 100 entries, so the list
			// holds at most 101 codes.
			if (errorList.size() > maxErrNum)
				errorList.remove(0);
			errorList.add(code);
		}
	}
	
	/**
	 * Hands back the whole shared list and puts an empty one in its place, so each call returns
	 * only the codes added since the last call.
	 */
	public ArrayList<String> getErrorList(){
        ArrayList<String> tempList = new ArrayList<String>();
        synchronized (FtpException.class) {
            ArrayList<String> retList = errorList;
            errorList = tempList;
            return retList;
        }
	}

}
