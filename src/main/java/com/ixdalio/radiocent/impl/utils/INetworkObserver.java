/*
 * Callback that ConnectivityReceiver invokes with whether the active network is connected.
 */
package com.ixdalio.radiocent.impl.utils;

public interface INetworkObserver {
	
	void setNetworkAvailable(boolean available);
	
}
