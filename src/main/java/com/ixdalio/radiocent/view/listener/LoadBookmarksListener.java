/*
 * A pair of callbacks telling a caller that a bookmark load succeeded or failed.
 */
package com.ixdalio.radiocent.view.listener;

public interface LoadBookmarksListener {

	public void loadSyncBookmarksSuccess();
	
	public void loadSyncBookmarksFail();
}
