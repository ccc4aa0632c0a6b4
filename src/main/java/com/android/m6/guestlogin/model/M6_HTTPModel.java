package com.android.m6.guestlogin.model;

import com.android.mto.bootstrap.listener.M6_HTTPListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

/**
 * Posts form parameters with loopj's AsyncHttpClient and hands its callbacks on to an
 * M6_HTTPListener, on the caller's Looper.
 */
public class M6_HTTPModel {

	/**
	 * Makes a new client per call, with loopj's default timeouts. The listener must not be null,
	 * since both callbacks call it unchecked.
	 */
	public static void doPost(String url, RequestParams params, M6_HTTPListener listener) {
		post(new AsyncHttpClient(), url, params, listener);
	}

	/** As doPost, with connect and response timeouts of the given number of seconds. */
	public static void doPostWithTimeOut(int seconds, String url, RequestParams params, M6_HTTPListener listener) {
		AsyncHttpClient client = new AsyncHttpClient();
		// setTimeout takes milliseconds, so 10 seconds becomes 10000. Above 2147483 seconds the
		// product overflows int.
		client.setTimeout(seconds * 1000);
		post(client, url, params, listener);
	}

	private static void post(AsyncHttpClient client, String url, RequestParams params, final M6_HTTPListener listener) {
		client.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				listener.onSuccess(statusCode, headers, responseBody);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				listener.onFailure(statusCode, headers, responseBody, error);
			}
		});
	}
}
