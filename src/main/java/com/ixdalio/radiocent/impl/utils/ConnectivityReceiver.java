/*
 * Reports network connectivity in two ways: a static check for callers, and a broadcast receiver
 * that pushes the current state to the observers given at construction.
 */
package com.ixdalio.radiocent.impl.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Arrays;
import java.util.List;

public class ConnectivityReceiver extends BroadcastReceiver {
	
	/**
	 * Fixed-size list built from the constructor's arguments, so no observer can be added later;
	 * construction with no arguments leaves it empty.
	 */
	private List<INetworkObserver> networkObservers;
	
	public ConnectivityReceiver(INetworkObserver... networkObservers) {
		this.networkObservers = Arrays.asList(networkObservers);
	}
	
    /**
     * True only when an active network exists and its state is CONNECTED; with no active network
     * the result is false.
     */
    public static boolean networkIsAvailable(Context context) {
    	boolean netIsAvailable;
    	ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conn.getActiveNetworkInfo();
        if (info == null)
        	netIsAvailable = false;
        else 
        	if (info.getState().equals(NetworkInfo.State.CONNECTED)) netIsAvailable = true;
        	else netIsAvailable = false;
        return netIsAvailable;
    	
    }
    /**
     * Recomputes availability on every broadcast and passes the result to each observer, even when
     * it has not changed since the last one.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    	boolean netIsAvailable;
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conn.getActiveNetworkInfo();
        if (info == null)
        	netIsAvailable = false;
        else if (info.getState().equals(NetworkInfo.State.CONNECTED) && info.isConnectedOrConnecting()) netIsAvailable = true;
        else netIsAvailable = false;   
        if ((networkObservers != null) && (!networkObservers.isEmpty()))
        	for (INetworkObserver o : networkObservers)
        		o.setNetworkAvailable(netIsAvailable);
    }
}
