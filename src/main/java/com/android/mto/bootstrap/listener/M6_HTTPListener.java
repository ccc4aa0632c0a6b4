/*
 * Two abstract HTTP callbacks: success receives the status, headers and body, and failure also
 * receives the error.
 */
package com.android.mto.bootstrap.listener;

import org.apache.http.Header;

public abstract class M6_HTTPListener {
    public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

    public abstract void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);
}
