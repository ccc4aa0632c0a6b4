/*
 * Caches an install referrer from an incoming broadcast and hands it back later. onReceive stores
 * the intent's "referrer" extra in the private preferences file named by FileUtils.FILE_STORAGE
 * under the key M6_URI. getReferrer reads that key and returns it URL-encoded as UTF-8.
 */
package com.android.m6.guestlogin.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.android.mto.bootstrap.utils.FileUtils;

import java.net.URLEncoder;

public class M6_Receiver extends BroadcastReceiver {

	private static final String M6_TAG = "M6_Tracker";
	private static final String M6_URI = "M6_URI";	

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(M6_TAG, "M6_Tracker Broadcast Receiver info");

		// Stays empty when the intent has no extras, since getString on a null bundle throws and
		// is caught. A bundle without the key gives null, and putString with null removes the key.
		String referrer = "";
		try {
			Bundle extras = intent.getExtras();
			referrer = extras.getString("referrer");
		} catch (Exception e) {
			Log.i(M6_TAG, "Error in get referrer string.", e);
		}

		try {
			SharedPreferences.Editor settings = context.getSharedPreferences(
					FileUtils.FILE_STORAGE, Context.MODE_PRIVATE).edit();
			settings.putString(M6_URI, referrer);
			settings.commit();
			Log.i(M6_TAG, "Cached Referral URI: " + referrer);
		} catch (Exception e) {
			Log.i(M6_TAG, "Error in parse referrer string.", e);
		}

		Log.i(M6_TAG, "End");
	}

	/**
	 * Returns null when nothing is stored, because encoding null throws and the catch returns the
	 * null value; "a=b&c" becomes "a%3Db%26c".
	 */
	public static String getReferrer(Context context) {
		
		SharedPreferences settings = context.getSharedPreferences(
				FileUtils.FILE_STORAGE, Context.MODE_PRIVATE);
		String url = settings.getString(M6_URI, null);
		try {
			url = URLEncoder.encode(url, "utf-8");
		} catch (Exception e) {
			return url;
		}
		return url;
	}

}
