/*
 * Stand-in for the open-platform SDK's error list (the maker's SDK, not to be had here).
 */
package com.dc.open.sdk.aes.exception;

public enum SDKExceptionEnums {
	APPROVEDEV_FAIL
}
