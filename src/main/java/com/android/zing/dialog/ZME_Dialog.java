/*
 * Hosts a JavaScript-enabled WebView for the sign-in page and turns where the page navigates into
 * a listener call. Cancel paths go through Dialog.cancel and the cancel listener set in the
 * constructor. The redirect and load-failure paths dismiss first and then call the listener
 * directly.
 */
package com.android.zing.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.zing.ZME_Base;
import com.android.zing.ZME_DialogListener;
import com.android.zing.ZME_Error;

/**
 * Shows the sign-in page in a WebView and closes once the page goes to ZME_Base.REDIRECT_URI
 * (onComplete with the query's values, still URL-encoded, or onZmeError when they carry
 * "error_code"), to ZME_Base.CANCEL_URI or back (onCancel), or fails to load (onError).
 */
public class ZME_Dialog extends Dialog {

	private final String mUrl;
	private final ZME_DialogListener mListener;

	public ZME_Dialog(Context context, String url, ZME_DialogListener listener) {
		super(context);
		mUrl = url;
		mListener = listener;
		// Both the back key and the CANCEL_URI branch end here, since dismiss() alone never runs
		// this listener.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mListener.onCancel();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(ZME_Base.REDIRECT_URI)) {
					dismiss();
					Bundle values = new Bundle();
					// The encoded query keeps values URL-encoded. Pairs with no '=' or with an
					// empty key are skipped, and "a=" stores an empty string.
					String query = Uri.parse(url).getEncodedQuery();
					for (String pair : query == null ? new String[0] : query.split("&")) {
						int eq = pair.indexOf('=');
						if (eq > 0) {
							values.putString(pair.substring(0, eq), pair.substring(eq + 1));
						}
					}
					String errorCode = values.getString("error_code");
					if (errorCode == null) {
						mListener.onComplete(values);
					} else {
						// Only the message is decoded.
						// "?error_code=-2&error_type=denied&error_message=access%20denied" gives
						// ZME_Error "denied: access denied" with code -2, and a non-numeric code
						// throws NumberFormatException.
						mListener.onZmeError(new ZME_Error(Uri.decode(values.getString("error_message")),
								values.getString("error_type"), Integer.parseInt(errorCode)));
					}
					// Returning true keeps the WebView from loading the redirect target.
					return true;
				}
				if (url.startsWith(ZME_Base.CANCEL_URI)) {
					cancel();
					return true;
				}
				return false;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				dismiss();
				mListener.onError(new ZME_DialogError(description, errorCode, failingUrl));
			}
		});
		webView.loadUrl(mUrl);
		setContentView(webView);
	}
}
