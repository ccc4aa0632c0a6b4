/*
 * Wraps private SharedPreferences: FILE_STORAGE holds one data string under DATA plus caller-keyed
 * session strings, and SOCIAL_LOGIN is only read. Writers call commit, so the data is saved before
 * they return. Readers return null when a key is absent.
 */
package com.android.mto.bootstrap.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class FileUtils {
    public static final String FILE_STORAGE = ".338273";
    private static final String DATA = ".3382743";
    private static final String SOCIAL_LOGIN = "socialLogin";

    /**
     * Overwrites the single DATA entry. It returns false only when an exception is swallowed,
     * because the result of commit is ignored.
     */
    public static boolean writeFile(Context ctx, String content) {
        boolean ret = false;
        try {
            SharedPreferences settings = ctx.getSharedPreferences(FILE_STORAGE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(DATA, content);
            editor.commit();
            ret = true;
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Shares the FILE_STORAGE store with DATA, so any key is accepted, and a later call with the
     * same key replaces the earlier value.
     */
    public static boolean storeSes(Context ctx, String content, String ses) {
        boolean ret = false;
        try {
            SharedPreferences settings = ctx.getSharedPreferences(FILE_STORAGE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(ses, content);
            editor.commit();
            ret = true;
        } catch (Exception e) {
        }
        return ret;
    }

    public static String getSes(Context ctx, String ses) {
        String ret = null;
        try {
            SharedPreferences settings = ctx.getSharedPreferences(FILE_STORAGE, Context.MODE_PRIVATE);
            ret = settings.getString(ses, null);
        } catch (Exception e) {
        }
        return ret;
    }


    /**
     * Reads the separate SOCIAL_LOGIN store, which nothing in this class writes.
     */
    public static String getLastestSupport(Context ctx, String ses) {
        String ret = null;
        try {
            SharedPreferences sp = ctx.getSharedPreferences(SOCIAL_LOGIN, Context.MODE_PRIVATE);
            ret = sp.getString(ses, null);
        } catch (Exception e) {
        }
        return ret;
    }


    /**
     * Unlike the other readers, this one lets exceptions reach the caller.
     */
    public static String readFile(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(FILE_STORAGE, Context.MODE_PRIVATE);
        return settings.getString(DATA, null);
    }


    /**
     * Returns true once writeFile has stored a non-null string.
     */
    public static boolean checkExist(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(FILE_STORAGE, Context.MODE_PRIVATE);
        String returnValue = settings.getString(DATA, null);
        return returnValue != null;
    }
}
