/*
 * A single no-argument callback that implementers supply for notify events.
 */
package com.android.mto.bootstrap.listener;

public interface M6_NotifyListener {
  public void onNotify();
}
