/*
 * A plain holder for the app name, API key, secret and environment that ZME_Base copies and checks
 * for emptiness. Debug stays false unless the five-argument constructor is used.
 */
package com.android.zing;

public class ZME_Config {
	public String mAppname = "";
	public String mApiKey = "";
	public String mSecretKey = "";
	public ZME_Environment mEnv = ZME_Environment.DEVELOPMENT;
	public boolean mIsDebug = false;

	public ZME_Config(String appname, String apiKey, String secretKey, ZME_Environment env) {
		mAppname = appname;
		mApiKey = apiKey;
		mSecretKey = secretKey;
		mEnv = env;
	}
	
	public ZME_Config(String appname, String apiKey, String secretKey, ZME_Environment env, boolean isDebug) {
		mAppname = appname;
		mApiKey = apiKey;
		mSecretKey = secretKey;
		mEnv = env;
		mIsDebug = isDebug;
	}
}
