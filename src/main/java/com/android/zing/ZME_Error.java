package com.android.zing;

/** An error that the OAuth server answered, or a failure to get a token from it. */
public class ZME_Error extends Exception {
	private static final long serialVersionUID = 1L;

	private final int mErrorCode;

	public ZME_Error(String message) {
		// getErrorCode returns 0 for errors made this way.
		this(message, null, 0);
	}

	public ZME_Error(String message, int code) {
		this(message, null, code);
	}

	/** The type, when given, is kept in the message. */
	public ZME_Error(String message, String type, int code) {
		// For example, type "denied" and message "user denied" give "denied: user denied".
		super(type == null ? message : type + ": " + message);
		mErrorCode = code;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
