package com.ixdalio.radiocent.impl.service;

import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.service.IRadioStationManagementService;

import java.util.List;

/**
 * Loads all bookmarks on a low-priority thread and reports start and finish to the listener.
 */
public class BookmarksLoader implements Runnable {

    private List<IRadioStation> result;
    private IRadioStationManagementService radioMS;
    private LoadBookmarksListener listener;
    
    public BookmarksLoader(IRadioStationManagementService radioMS, LoadBookmarksListener listener) {
        this.radioMS = radioMS;
        this.listener = listener;
    }
    
    @Override
    public void run() {
        if(listener != null) {
            listener.startLoad();
        }
        // Result is written from the worker thread, and setListener may read it from another
        // thread without synchronization.
        result = radioMS.getAllBookmarks();
        if(listener != null) {
            listener.finishLoad(result);
        }
    }
    
    public void setListener(LoadBookmarksListener listener) {
        this.listener = listener;
        // Called on the caller's thread, which is always alive, so the new listener always gets
        // startLoad. The interrupted branch is never reached.
        if(Thread.currentThread().isAlive()) {
            listener.startLoad();
        } else if(Thread.currentThread().isInterrupted()) {
            listener.finishLoad(result);
        }
    }
    
    public void start() {
        Thread t = new Thread(this);
        t.setName("Bookmarks Loader");
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }
    
    public static interface LoadBookmarksListener {
        public void startLoad();
        public void finishLoad(List<IRadioStation> result);
    }
}
