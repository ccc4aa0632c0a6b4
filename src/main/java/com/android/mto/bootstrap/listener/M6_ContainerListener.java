/*
 * A single no-argument callback, onOK, that implementers supply for container events.
 */
package com.android.mto.bootstrap.listener;

public interface M6_ContainerListener {
    public void onOK();
}
