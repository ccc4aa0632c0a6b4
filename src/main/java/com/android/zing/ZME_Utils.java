package com.android.zing;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public class ZME_Utils {

	/** The bundle's string values as a form-encoded query, without the leading '?'. */
	public static String encodeUrl(Bundle parameters) {
		StringBuilder query = new StringBuilder();
		// Pairs follow the Bundle's key order, which need not be the order of insertion.
		for (String key : parameters.keySet()) {
			if (query.length() > 0) {
				query.append('&');
			}
			// Uri.encode escapes spaces as %20, not +, and it also escapes '=' and '&' inside keys
			// and values.
			query.append(Uri.encode(key)).append('=').append(Uri.encode(parameters.getString(key)));
		}
		return query.toString();
	}

	/** Forgets the sign-in pages' cookies, so the next dialog asks again. */
	public static void clearCookies(Context context) {
		// An instance of CookieSyncManager must exist before CookieManager is used on older
		// Android versions.
		CookieSyncManager.createInstance(context);
		CookieManager.getInstance().removeAllCookie();
	}

	public static void showAlert(Context context, String title, String text) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(text)
				.setPositiveButton("OK", null).show();
	}
}
