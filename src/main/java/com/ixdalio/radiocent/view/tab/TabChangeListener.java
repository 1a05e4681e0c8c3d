/*
 * Forwards each tab change to a Handler as a Message carrying the TabIdentity ordinal under
 * IDENTYFIER_NM. The tab tag must exactly equal a TabIdentity constant name, or valueOf throws
 * IllegalArgumentException and nothing is sent.
 */
package com.ixdalio.radiocent.view.tab;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TabHost;

public class TabChangeListener implements TabHost.OnTabChangeListener {
	
	public static final String IDENTYFIER_NM = "identity";	
	
	private Handler handler;	
	
	public TabChangeListener(Handler handler) {
		this.handler = handler;		
	}

	@Override
	public void onTabChanged(String tabStr) {		 
		Message msg = new Message();		
		TabIdentity tabIdentity = TabIdentity.valueOf(tabStr);
		Bundle data = new Bundle();		
		data.putInt(IDENTYFIER_NM, tabIdentity.ordinal());
		msg.setData(data);		
		handler.sendMessage(msg);
	}
	
}
