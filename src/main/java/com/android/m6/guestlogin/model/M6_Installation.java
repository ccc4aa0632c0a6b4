/*
 * Supplies a per-install time stamp string that stays fixed once stored. id caches the value in a
 * static field. On its first call it writes the file M6_FIRST_INSTALLTIME in the app's files
 * directory if that file is absent, then reads it back. The stored text is the package's
 * first-install time on Gingerbread and later, or the APK file's last-modified time before that,
 * both as decimal milliseconds.
 */
package com.android.m6.guestlogin.model;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class M6_Installation {
	
	private static final String INSTALLATION = "M6_FIRST_INSTALLTIME";
	private static String sInstallTime = null;

	/**
	 * Synchronized so two concurrent first calls cannot both write the file. A read failure inside
	 * readInstallationFile comes back as "unknown", which is then cached for the rest of the
	 * process; only an exception reaching the catch below leaves the field null.
	 */
	public synchronized static String id(Context context) {
	    if (sInstallTime == null) {  
	        File installation = new File(context.getFilesDir(), INSTALLATION);
    	    try {
    	    	if (!installation.exists())
    	            writeInstallationFile(installation, context);
    	        sInstallTime = readInstallationFile(installation);   
    	    } catch (Exception e) {
    	    	// On failure sInstallTime stays null and "unknown" is returned, so the next call
    	    	// tries the file again.
    	    	return "unknown";
    	    }
	    }
	    return sInstallTime;
	}

	private static String readInstallationFile(File installation) {
				
		String installTime = "unknown";
		try {
			RandomAccessFile f = new RandomAccessFile(installation, "r");
			byte[] bytes = new byte[(int) f.length()];
			f.readFully(bytes);
			f.close();
			// Decoded with the platform default charset, matching the plain getBytes used when the
			// file was written.
			installTime = new String(bytes);
		} catch (Exception ignored) {}
		return installTime;
    }

	private static void writeInstallationFile(File installation, Context context) {
	
	    try {
	        // Opening the stream creates the file before the time stamp is known, so a failure
	        // later in this block still leaves a file behind, which later calls read instead of
	        // rewriting.
	        FileOutputStream out = new FileOutputStream(installation);	       
	        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        String timeStamp;
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
	        	timeStamp = installTimeFromPackageManager(packageInfo);	            
	        } else {
	        	timeStamp = apkUpdateTime(context.getPackageManager(), context.getPackageName());	            
	        }	    
	    
	        out.write(timeStamp.getBytes());
	        out.close();
	    } catch (Exception e) {
	    }
	}	 
	
	private static String apkUpdateTime(PackageManager manager, String packageName) {
		String timeStamp;
		File apkFile;
		
		try {
			ApplicationInfo applicationInfo = manager.getApplicationInfo(packageName, 0);
			apkFile = new File(applicationInfo.sourceDir);
			// lastModified returns 0 for a file that does not exist, so the existence check below
			// decides whether the value is used.
			timeStamp = Long.toString(apkFile.lastModified());
			
			if (apkFile.exists()) {
				return timeStamp;
			}
			
		} catch (Exception e) {
		}
		return null;		
	}

	private static String installTimeFromPackageManager(PackageInfo packageInfo) {
		String timeStamp;		
		
		try {
			// firstInstallTime is milliseconds since the epoch, so 1400000000000 becomes the
			// string "1400000000000".
			timeStamp = Long.toString(packageInfo.firstInstallTime);	
			return timeStamp;	
		} catch (Exception e)
		{
			
		}
		return null;
	}
	
}
