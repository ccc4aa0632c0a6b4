package com.android.zing;

import android.os.Bundle;

import com.android.zing.dialog.ZME_DialogError;

/** Receives the outcome of a ZME_Base dialog or login. */
public interface ZME_DialogListener {
	/** values holds the redirect's query values, or the login's state. */
	public void onComplete(Bundle values);

	/** The dialog's page failed to load. */
	public void onError(ZME_DialogError e);

	/** The server answered with an error. */
	public void onZmeError(ZME_Error e);

	/**
	 * The user backed out, or the page went to ZME_Base.CANCEL_URI.
	 */
	public void onCancel();
}
