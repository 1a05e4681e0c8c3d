// Stand-in for IabBroadcastReceiver of Google's in-app billing v3 sample helper (util package; billing is
// not rebuilt): passes the store's PURCHASES_UPDATED broadcast on to its listener.
package com.ixdalio.radiocent.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {

    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener listener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) listener.receivedBroadcast();
    }
}
