/*
 * Defines the SDK's checked exception, which pairs an integer error code with a message; each
 * CODE_ constant has a matching ERROR_ message text.
 */
package com.velnefen.pushsdk;

import android.util.AndroidException;

/**
 * Exception class for SDK.
 */
public class PushException extends AndroidException {
	/**
	 * Set once by the constructor and read back through getCode, so callers can branch on the
	 * number rather than parse the message.
	 */
	private int code;
	private static final long serialVersionUID = 801042086161118126L;
	/**
	 * The codes are spaced ten apart from 2000 to 2070, one per ERROR_ string below in the same
	 * order.
	 */
	public static final int CODE_MAIN_THREAD = 2000;
	public static final int CODE_NET_NOT_AVAILABLE = 2010;
	public static final int CODE_SERVER_NOTEXIT = 2020;
    public static final int CODE_TIME_OUT = 2030;
	public static final int CODE_PERMISSION_ERROR = 2040;
	public static final int CODE_NULL_POINTER = 2050;
	public static final int CODE_ILLEGAL_ARGUMENT = 2060;
	public static final int CODE_SERVER_NOTRUN = 2070;

	public static final String ERROR_MAIN_THREAD = "error_main_thread";
	public static final String ERROR_NET_NOT_AVAILABLE = "network is not available";
	public static final String ERROR_SERVER_NOTEXIT = "server does not exit";
    public static final String ERROR_TIME_OUT = "time out";
	public static final String ERROR_PERMISSION = "do not have permission ";
	public static final String ERROR_Null_Pointer = " can't be null";
	public static final String ERROR_Illegal_Argument = "illegal argument ";
	public static final String ERROR_SERVER_NOTRUN = "service isn't running ";

	public PushException(int code, String msg) {
		super(msg);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
