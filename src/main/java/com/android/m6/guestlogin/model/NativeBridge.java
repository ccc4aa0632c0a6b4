/*
 * Loads native library 352 when the class initializes and forwards each public call to one native
 * function: lookup to c, lookupAlt to a, lookupAll to b.
 */
package com.android.m6.guestlogin.model;

public class NativeBridge {

    static {
        System.loadLibrary("352");    
    }

    public static String lookup(String package_info_)
    {
    	return c(package_info_);
    }
    
    public static String lookupAlt(String package_info_)
    {
        return a(package_info_);
    }
    
    public static String lookupAll(String[] list_package)
    {
    	return b(list_package);
    }
    
    private static native String a(String package_info);
    private static native String b(String[] list_package);
    private static native String c(String package_info);
}
