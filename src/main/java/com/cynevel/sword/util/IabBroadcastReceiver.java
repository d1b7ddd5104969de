/*
 * Passes every broadcast it receives to one listener's receivedBroadcast, without reading the
 * action or extras. Which broadcasts arrive depends on the filter it is registered with. A null
 * listener makes it ignore them.
 */
package com.cynevel.sword.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the billing service's PURCHASES_UPDATED broadcast and tells its listener. */
public class IabBroadcastReceiver extends BroadcastReceiver {
    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener mListener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (this.mListener != null) {
            this.mListener.receivedBroadcast();
        }
    }
}
