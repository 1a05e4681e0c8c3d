/*
 * Fetches all songs on a background thread at default priority and reports to a replaceable
 * listener. run sends processLoad, stores the list from the song service and sends loadFinish.
 * setListener gives a newly attached listener the current state right away.
 */
package com.ixdalio.radiocent.impl.service;

import com.ixdalio.radiocent.domain.ISong;
import com.ixdalio.radiocent.service.ISongManagementService;

import java.util.List;

public class DownloadSongLoader implements Runnable {

    /**
     * Stays null until getAllSongs returns, and setListener uses that null to choose between
     * processLoad and loadFinish. A null answer from the service therefore looks like a load still
     * in progress.
     */
    private volatile List<ISong> result;
    private ISongManagementService songMS;
    private volatile DownloadSongListener listener;
    
    public DownloadSongLoader(ISongManagementService songMS, DownloadSongListener listener) {
        this.songMS = songMS;
        this.listener = listener;
    }
    
    @Override
    public void run() {
        if(listener != null) {
            listener.processLoad();
        }
        result = songMS.getAllSongs();
        if(listener != null) {
            listener.loadFinish(result);
        }
    }
    
    /**
     * Called on the caller's thread, while run calls the listener on the loader thread.
     */
    public void setListener(DownloadSongListener listener) {
        this.listener = listener;
        // A late listener gets processLoad while the result is missing, or the loaded songs.
        if(listener != null) {
            if(result == null) {
                listener.processLoad();
            } else {
                listener.loadFinish(result);
            }
        }
    }
    
    public void start() {
        Thread t = new Thread(this);
        t.setName("Download songs Loader");
        t.start();
    }
    
    public static interface DownloadSongListener {
        public void processLoad();
        public void loadFinish(List<ISong> result);
    }
}
