/*
 * Tab keys whose ordinals are sent in messages, so their order matters: RADIO is 0, BOOKMARKS 1
 * and HISTORY 2.
 */
package com.ixdalio.radiocent.view.tab;

public enum TabIdentity { 
	
	RADIO, BOOKMARKS, HISTORY 
}
