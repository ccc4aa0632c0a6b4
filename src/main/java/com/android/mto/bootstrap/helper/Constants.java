/*
 * Holds the bootstrap server addresses and a loading text; getURL chooses an address per call from
 * the bootstrap manager's environment, while URL_IP_CHECKER is always built from URL_DEV.
 */
package com.android.mto.bootstrap.helper;

import com.android.mto.bootstrap.MTO_BootStrapManager;

public class Constants {
	private static String URL_DEV = "http://bootstrap-host.example/";
	private static String URL_REAL = "http://bootstrap-host.example/";

	public static String getURL() {
		return MTO_BootStrapManager.mEnv == MTO_BootStrapManager.PRODUCTION_ENVIRONMENT ? URL_REAL : URL_DEV;
	}

	public static String URL_IP_CHECKER = URL_DEV + "check_ip.php";
	public static String LOADING = "Đang tải...";
}
