package com.android.zing;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.android.zing.dialog.ZME_Dialog;
import com.android.zing.dialog.ZME_DialogError;

import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one OAuth session. mAccessExpires -99 means not yet loaded from preferences; -1 or 0 means
 * no expiry; -2 is set by logout; other values are epoch milliseconds.
 */
public class ZME_Base {

	public static final String TAG = "ZME_Base";
	
	// Constants
	public static final String TOKEN = "access_token";
	public static final String EXPIRES = "expires";
	public static final String SINGLE_SIGN_ON_DISABLED = "service_disabled";
	public static final String CANCEL_URI = "zmConnect://cancel";
	public static final String REDIRECT_URI = "zmConnect://success";
	public static final String AUTH_CODE = "code";
	public static final String GRAPHAPI_VERSION = "1.0";
	public static final String CLIENT_GRAPHAPI_VERSION = "android-" + GRAPHAPI_VERSION;
	public static final int FORCE_DIALOG_AUTH = -1;

	private static final String LOGIN = "oauth/authorize";
	private static final String ACCESS_TOKEN = "oauth/accesstoken";

	/**
	 * Static, so the most recently constructed instance sets these URLs for every instance.
	 */
	public static String DIALOG_BASE_URL;
	public static String GRAPH_BASE_URL;
	
	// Shared Preference
	public static final String SHARED_PREFERENCE_NAME = "zme-sdk-1.0";
	public static final String LOCAL_AUTHORIZEDCODE_NAME = "zme-ac";
	public static final String LOCAL_ACCESSTOKEN_NAME = "zme-at";
	public static final String LOCAL_ACCESSTOKEN_EXPIRES_NAME = "zme-ate";

	private String mAppname;
	private String mApiKey;
	private String mSecretKey;

	private String mAuthCode = null;
	private String mAccessToken = null;
	private long mAccessExpires = -99;
	private ZME_Environment mEnv;
	private boolean mIsDebug = false;

	private ZME_DialogListener mAuthDialogListener;

	private String mDebugLog = "";

	/**
	 * Constructor
	 * 
	 * @throws IllegalArgumentException
	 *             iff: 1. appname not specified 2. mApiKey not specified 3.
	 *             mSecretKey not specified
	 */
	public ZME_Base(ZME_Config config) {
		mAppname = config.mAppname;
		mApiKey = config.mApiKey;
		mSecretKey = config.mSecretKey;
		mEnv = config.mEnv;
		mIsDebug = config.mIsDebug;

		if (mAppname == null || TextUtils.isEmpty(mAppname)) {
			throw new IllegalArgumentException(
					"You must specify your appname when instantiating a ZingMe object.");
		}
		if (mApiKey == null || TextUtils.isEmpty(mApiKey)) {
			throw new IllegalArgumentException(
					"You must specify your mApiKey when instantiating a ZingMe object.");
		}
		if (mSecretKey == null || TextUtils.isEmpty(mSecretKey)) {
			throw new IllegalArgumentException(
					"You must specify your mSecretKey when instantiating a ZingMe object.");
		}
		// A null mEnv throws NullPointerException here, because switch on an enum unboxes it.
		switch (mEnv) {
		case DEVELOPMENT:
			DIALOG_BASE_URL = "https://dev-oauth-me.zing.vn/";
			GRAPH_BASE_URL = "https://dev-graphapi-me.zing.vn/";
			break;
		case PRODUCTION:
			DIALOG_BASE_URL = "https://oauth-me.zing.vn/";
			GRAPH_BASE_URL = "https://graphapi-me.zing.vn/";
			break;
		default:
			DIALOG_BASE_URL = "https://dev-oauth-me.zing.vn/";
			GRAPH_BASE_URL = "https://dev-graphapi-me.zing.vn/";
			break;
		}
	}

	public final String getAuthorizationCode() {
		return mAuthCode;
	}

	public final String getAccessToken() {
		return mAccessToken;
	}

	public final long getAccessExpires() {
		return mAccessExpires;
	}

	public final void setAccessToken(Context context, String token) {
		mAccessToken = token;

		setAccessTokenFromLocal(context, token);
	}

	public final void setAuthorizationCode(Context context, String ac) {
		mAuthCode = ac;

		setAuthorizedCodeFromLocal(context, ac);
	}

	public final void setAccessExpires(Context context, long time) {
		mAccessExpires = time;

		setAccessTokenExpiresFromLocal(context, time);
	}

	/**
	 * Converts seconds to an absolute epoch time in milliseconds. For example, 3600 at
	 * now=1,000,000 gives 4,600,000. Passing null throws when the value is unboxed.
	 */
	public final void setAccessExpiresIn(Context context, Long time) {
		if (time == 0 || time == -1) {
			setAccessExpires(context, -1);
		} else {
			setAccessExpires(context, System.currentTimeMillis() + time * 1000);
		}
	}

	public void authorize(Context context, String state,
			final ZME_DialogListener listener) {
		// Only the -99 sentinel triggers loading from preferences. After logout sets -2, stale
		// stored values are not reloaded.
		if (mAccessExpires == -99) {
			mAccessToken = getAccessTokenFromLocal(context);
			mAccessExpires = getAccessTokenExpiresFromLocal(context);
			mAuthCode = getAuthorizedCodeFromLocal(context);
		}

		// A valid session finishes at once, and the callback gets only the state, never the token.
		if (!isSessionValid()) {
			authorize(context, new String[] {}, state, listener);
		} else {
			Bundle bundle = new Bundle();
			if ((state != null) && (!state.equals(""))) {
				bundle.putString("state", state);
			}
			listener.onComplete(bundle);
		}
	}

	/**
	 * Start the login process for user authorization. A stored authorization
	 * code is exchanged for an access token; without one, or when the server
	 * refuses it, the authorization dialog is shown. The dialog listener will
	 * be called once the process completes.
	 * 
	 * @param context
	 *            The Android Context that will kick off the login process.
	 * @param permissions
	 *            A list of all permissions required for this mAppname
	 * @param listener
	 *            A callback interface that will be called upon completion of
	 *            request
	 */
	public void authorize(final Context context, final String[] permissions,
			String state, final ZME_DialogListener listener) {
		// This field is shared by every callback path. A second authorize call before the first
		// finishes replaces it.
		mAuthDialogListener = listener;

		String authorizationCode = mAuthCode;
		Log.d(TAG, "authorize code present: " + (authorizationCode != null));

		if (authorizationCode != null && !authorizationCode.equals("")) {
			// The code is exchanged on a worker thread, so a refusal reaches this
			// listener and not the catch below; it restarts the dialog on the main thread.
			// Once the exchange ends, the caller's listener is put back.
			mAuthDialogListener = new ZME_DialogListener() {
				@Override
				public void onComplete(Bundle values) {
					mAuthDialogListener = listener;
					listener.onComplete(values);
				}

				@Override
				public void onError(ZME_DialogError e) {
					listener.onError(e);
				}

				@Override
				public void onZmeError(ZME_Error e) {
					// The caller's listener is restored before restarting the dialog. A refusal
					// from the new dialog's exchange then reaches the caller instead of looping
					// back here.
					mAuthDialogListener = listener;
					if (isRefusedCode(e)) {
						// startDialogAuth shows a Dialog, which must be created on the main
						// thread. This callback runs on the exchange worker thread.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								logout(context);
								startDialogAuth(context, permissions, state);
							}
						});
					} else {
						listener.onZmeError(e);
					}
				}

				@Override
				public void onCancel() {
					listener.onCancel();
				}
			};
			try {
				getAccessTokenFromCode(context, authorizationCode, state);
			} catch (ZME_Error e) {
				if (isRefusedCode(e)) {
					logout(context);
					startDialogAuth(context, permissions, state);
				} else {
					mAuthDialogListener.onZmeError(e);
				}
			}
		} else {
			// No valid  Code, full authorize process
			startDialogAuth(context, permissions, state);
		}
	}

	/** The server's answer when it refuses a stored authorization code. */
	private static boolean isRefusedCode(ZME_Error e) {
		return (e.getErrorCode() == -1) || (e.getErrorCode() == -2)
				|| (e.getErrorCode() == -6);
	}

	/**
	 * Start Dialog Authorize
	 * 
	 * @param context
	 *            The Android Context that will kick off the login process.
	 * @param permissions
	 *            A list of all permissions required for this mAppname
	 */
	private void startDialogAuth(Context context, String[] permissions,
			final String state) {
		Bundle params = new Bundle();

		// Permissions are joined with commas, e.g. {"a","b"} gives scope=a,b. An empty array sends
		// no scope.
		if (permissions.length > 0) {
			params.putString("scope", TextUtils.join(",", permissions));
		}

		if ((state != null) && (!state.equals(""))) {
			params.putString("state", state);
		}

		// Get authorize code from oauth server
		dialog(context, LOGIN, params, new ZME_DialogListener() {

			@Override
			public void onComplete(Bundle values) {
				String authorizationCode = values.getString(AUTH_CODE);
				if (authorizationCode != null) {
					// The code is decoded before it is stored and exchanged. The single-argument
					// decode uses the platform default charset.
					authorizationCode = URLDecoder.decode(authorizationCode);
				}

				// The code is persisted before the exchange, so it survives even if the exchange
				// fails.
				setAuthorizationCode(context, authorizationCode);
				Log.d(TAG, "authorization code received: " + (mAuthCode != null));

				try {
					getAccessTokenFromCode(context, authorizationCode, state);
				} catch (ZME_Error e) {
					mAuthDialogListener.onZmeError(e);
				}
			}

			@Override
			public void onError(ZME_DialogError e) {
				Log.d(TAG, "Login failed onError: " + e);

				mAuthDialogListener.onError(e);
			}

			@Override
			public void onZmeError(ZME_Error e) {
				Log.d(TAG, "Login failed onZmeError: " + e.getStackTrace().toString());

				mAuthDialogListener.onZmeError(e);
			}

			@Override
			public void onCancel() {
				Log.d(TAG, "Login canceled");
				mAuthDialogListener.onCancel();
			}
		});
	}

	/**
	 * Checks if the access token in memory is still valid.
	 * 
	 * @return Returns true iff the access token exists and the current time is
	 *         less than the token's expiry time, or the token has none (0 or -1).
	 */
	public boolean isSessionValid() {
		if (mIsDebug) {
		Log.d(TAG, ">>> ZME_Base : isSessionValid => "
						+ ("has_at=" + (getAccessToken() != null))
						+ ("|at_expires=" + getAccessExpires())
						+ ("|now=" + System.currentTimeMillis()));
		}

		return (getAccessToken() != null)
				&& ((getAccessExpires() == 0) || (getAccessExpires() == -1)
						|| (System.currentTimeMillis() < getAccessExpires()));
	}

	/**
	 * Passes a fresh Bundle because buildAuthorizationUrl adds entries to the one it receives.
	 */
	public void dialog(Context context, String action,
			ZME_DialogListener listener) {
		dialog(context, action, new Bundle(), listener);
	}

	/**
	 * Bring up a dialog to retrieve user authorization.
	 * 
	 * @param context
	 *            The Android Context that will kick off the login process.
	 * @param action
	 *            A descriptor of the action to be perform
	 * @param parameters
	 *            Any parameters to pass to the Zing Me web application
	 * @param listener
	 *            A callback interface that will be called upon completion of
	 *            request
	 */
	public void dialog(Context context, String action, Bundle parameters,
			final ZME_DialogListener listener) {
		String endpoint = buildAuthorizationUrl(parameters, action);
		Log.d(TAG, "request URL for ZME_Base: " + endpoint);

		// Without INTERNET permission, only an alert is shown and the listener is never called.
		if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
			ZME_Utils.showAlert(context, "Error",
					"Application requires permission to access the Internet");
		} else {
			new ZME_Dialog(context, endpoint, listener).show();
		}
	}

	/**
	 * Handles the authorization callback. All calls to this function should be
	 * placed in the onActivityCallback() in the main mAppname.
	 * 
	 * @param requestCode
	 *            request code
	 * @param resultCode
	 *            result code returned by requested activity
	 * @param data
	 *            intent returned by the activity in case it returned something
	 *            useful, like the last URL visited
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		// Cancellation is checked before requestCode, so a cancel from any request reaches the
		// auth listener.
		if (resultCode == Activity.RESULT_CANCELED) {
			if (data != null) {
				Log.d(TAG, "User press back button");
				mAuthDialogListener.onCancel();
			} else {
				Log.d(TAG, "Login canceled by user");
				mAuthDialogListener.onCancel();
			}
			return;
		}
		if (requestCode != FORCE_DIALOG_AUTH) {
			return;
		}

		// CASE: Login
		int errorId = 0;
		try {
			// A missing error_code extra makes parseInt(null) throw NumberFormatException, which
			// is reported as a failed token.
			errorId = Integer.parseInt(data.getStringExtra("error_code"));

		} catch (NumberFormatException e) {
			Log.e(TAG, "Zing Me returned incorrect data format");
			mAuthDialogListener.onZmeError(new ZME_Error(
					"Failed to receive access token."));
			return;
		}

		if (errorId == 0) {

			// error_code 0 alone is not enough. A token with an unexpired time must also already
			// be held.
			if (!isSessionValid()) {
				Log.d(TAG, "authorizeCallback has error" + errorId);
				mAuthDialogListener.onZmeError(new ZME_Error(
						"Failed to receive access token."));
			} else {
				Log.d(TAG, "Log in success!");
				mAuthDialogListener.onComplete(data.getExtras());
			}
		} else { // An error occurred during the Login process
			Log.d(TAG, "Log in failed!");

			String zmeErr = data.getStringExtra("error_type");
			String errDesc = data.getStringExtra("error_message");
			mAuthDialogListener.onZmeError(new ZME_Error(errDesc, zmeErr,
					errorId));
		}
	}

	/**
	 * Clear the token SessionStore for memory.
	 * 
	 * @param context
	 */
	public void logout(Context context) {
		// Clear cookies
		ZME_Utils.clearCookies(context);

		// Clear local data
		setAccessToken(context, null);
		// -2 is neither a no-expiry marker nor the -99 load sentinel. isSessionValid stays false,
		// and authorize does not reload from preferences.
		setAccessExpires(context, -2L);
		setAuthorizationCode(context, null);
	}

	/**
	 * Exchanges the authorization code for an access token on a background
	 * thread and reports the result to the auth dialog listener.
	 */
	public void getAccessTokenFromCode(final Context context, String authCode,
			final String state) throws ZME_Error {
		// The worker thread reads mAuthCode when it runs, not now. A later call in between changes
		// which code is sent.
		mAuthCode = authCode;

		// Every listener callback below runs on this worker thread, not the main thread.
		new Thread() {
			@Override
			public void run() {
				String endpoint = DIALOG_BASE_URL + ACCESS_TOKEN;

				HashMap<String, String> parameters = new HashMap<String, String>();
				parameters.put("client_id", mApiKey);
				parameters.put("client_secret", mSecretKey);
				parameters.put(AUTH_CODE, mAuthCode);

				try {
					// DEBUG
					mDebugLog += "AC: " + mAuthCode + "\n";

					mDebugLog += "start to get AT from AC at " + new Date() + "\n";
					JSONObject resp = ZME_Connection.request(
							endpoint, parameters);

					Log.d(TAG, "getAccessTokenFromCode - data fields: "
							+ resp.length());

					if (resp != null) {
						setAccessToken(context, resp.getString(TOKEN));

						// DEBUG
						mDebugLog += "AT got from server: " + mAccessToken + "at "
								+ new Date() + "\n";

						// Expiry comes in seconds and is converted by setAccessExpiresIn. The
						// token is already stored at this point.
						setAccessExpiresIn(context, resp.getLong(EXPIRES));
					}

					Bundle bundle = new Bundle();
					if ((state != null) && (!state.equals(""))) {
						bundle.putString("state", state);
					}
					mAuthDialogListener.onComplete(bundle);

				} catch (JSONException e) {
					// Clears the code in memory only; the stored copy remains. The empty string
					// makes authorize skip the exchange and show the dialog.
					mAuthCode = "";
					mAuthDialogListener.onZmeError(new ZME_Error(
							"JSON decode error", -10001));
				} catch (ZME_Error e) {
					mAuthCode = "";
					mAuthDialogListener.onZmeError(e);
				} catch (Exception e) {
					mAuthCode = "";
					Log.d(TAG, "Has exception", e);
					mAuthDialogListener.onZmeError(new ZME_Error(
							"Cannot get access token from Code"));
				}
			}

		}.start();
	}

	/**
	 * Adds display, and for LOGIN also type and client_id, to the caller's Bundle. Returns an
	 * empty string if building throws.
	 */
	private String buildAuthorizationUrl(Bundle parameters, String action) {
		String ret = "";
		String endpoint = "";
		try {

			endpoint = DIALOG_BASE_URL + action;

			parameters.putString("display", "touch");

			if (action.equals(LOGIN)) {
				parameters.putString("type", "user_agent");
				parameters.putString("client_id", mApiKey);

			}

			ret = endpoint + "?" + ZME_Utils.encodeUrl(parameters);
		} catch (Exception e) {
			Log.e(TAG, "buildAuthorizationUrl: " + e.getMessage());
		}

		return ret;
	}

	private void dumpDebug(String msg) {
		if (mIsDebug) {
			Log.d(TAG, msg);
		}
	}

	// >>> For session data

	private String getAccessTokenFromLocal(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);

		return sharedPreferences.getString(LOCAL_ACCESSTOKEN_NAME, null);
	}

	private void setAccessTokenFromLocal(Context context, String accessToken) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE).edit();

		editor.putString(LOCAL_ACCESSTOKEN_NAME, accessToken);
		editor.commit();
	}

	private long getAccessTokenExpiresFromLocal(Context context) {
		SharedPreferences sharePrefs = context.getSharedPreferences(
				SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);

		// A missing stored expiry reads as -1, which isSessionValid treats as never expiring.
		return sharePrefs.getLong(LOCAL_ACCESSTOKEN_EXPIRES_NAME, -1);
	}

	private void setAccessTokenExpiresFromLocal(Context context, long expires) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE).edit();

		editor.putLong(LOCAL_ACCESSTOKEN_EXPIRES_NAME, expires);
		editor.commit();
	}

	private String getAuthorizedCodeFromLocal(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);

		return sharedPreferences.getString(LOCAL_AUTHORIZEDCODE_NAME, null);
	}

	private void setAuthorizedCodeFromLocal(Context context,
			String authorizedCode) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE).edit();

		editor.putString(LOCAL_AUTHORIZEDCODE_NAME, authorizedCode);
		editor.commit();
	}
}
