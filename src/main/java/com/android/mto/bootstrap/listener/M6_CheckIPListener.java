/*
 * A single callback that receives an IP address as a string on success.
 */
package com.android.mto.bootstrap.listener;

public interface M6_CheckIPListener {
  public void onSucess(String ip);
}
