/*
 * A single callback that receives a guest id when guest mapping succeeds.
 */
package com.android.mto.bootstrap.listener;

public interface M6_MapGuestListener {
    public void onMapGuestSuccess(String guestId);
}
