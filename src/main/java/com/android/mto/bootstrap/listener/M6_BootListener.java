/*
 * A single no-argument callback that implementers supply for a boot event.
 */
package com.android.mto.bootstrap.listener;

public interface M6_BootListener {
	public void onBoot();
}
