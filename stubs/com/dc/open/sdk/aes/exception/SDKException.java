/*
 * Stand-in for the open-platform SDK's exception (the maker's SDK, not to be had here).
 */
package com.dc.open.sdk.aes.exception;

public class SDKException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SDKException(SDKExceptionEnums reason) {
		super(reason.name());
	}
}
