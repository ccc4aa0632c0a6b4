package com.android.zing.dialog;

/** A page of a ZME_Dialog that failed to load: its message, WebView error code and url. */
public class ZME_DialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	public ZME_DialogError(String message, int errorCode, String failingUrl) {
		super(message + " (" + errorCode + ") " + failingUrl);
	}
}
