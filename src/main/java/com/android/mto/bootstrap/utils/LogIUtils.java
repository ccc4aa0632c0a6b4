package com.android.mto.bootstrap.utils;

import android.content.Context;

import com.android.m6.guestlogin.model.M6_HTTPModel;
import com.android.mto.bootstrap.helper.Constants;
import com.android.mto.bootstrap.listener.M6_HTTPListener;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

/**
 * Sends the tracking log to the SDK's backend; the answer is not used.
 */
public class LogIUtils {
	private static final String ACTION_SEND_LOG = "Log.sendLog";

	public static void sendLog(String userID, String type, Context context) {
		// Sends the same request, with no appFlyerID.
		sendLog(userID, type, null, context);
	}

	/** appFlyerID is left out of the request when it is null. */
	public static void sendLog(String userID, String type, String appFlyerID, Context context) {
		RequestParams params = new RequestParams();
		params.put("do", ACTION_SEND_LOG);
		params.put("os", "android");
		params.put("package", context.getPackageName());
		params.put("userID", userID);
		params.put("type", type);
		// The two-argument form passes null here, and TrackingTest asserts that the key is then
		// absent.
		params.put("appFlyerID", appFlyerID);

		// Both callbacks are empty, so a failed send is neither retried nor reported.
		M6_HTTPModel.doPost(Constants.getURL(), params, new M6_HTTPListener() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			}
		});
	}
}
