/*
 * Runs a filtered station query on its own thread and reports to a listener that can be swapped
 * while the query runs. start launches run on a new max-priority thread. run calls startLoad, asks
 * the radio service for the cursor, keeps it in result and passes it to finishLoad.
 */
package com.ixdalio.radiocent.impl.service;

import android.database.Cursor;

import com.ixdalio.radiocent.service.IRadioStationManagementService;

public class RadioStationCursorLoader implements Runnable {
    private String nameFilter;
    private Integer country;
    private Integer genre;
    private IRadioStationManagementService radioMS;
    private LoadRadioCursorListener listener;
    private Cursor result;

    public RadioStationCursorLoader(String nameFilter, Integer country, Integer genre, IRadioStationManagementService radioMS, LoadRadioCursorListener listener) {
        this.nameFilter = nameFilter;
        this.country = country;
        this.genre = genre;
        this.radioMS = radioMS;
        this.listener = listener;
    }

    @Override
    public void run() {
        // The listener is copied into a local before each check and call, so a setListener(null)
        // from another thread between the two cannot turn the call into one on null.
        LoadRadioCursorListener listener = this.listener;
        if (listener!=null){
            listener.startLoad();
        }
        result = radioMS.getFilteredStationsCursor(nameFilter, country, genre);
        listener = this.listener;
        if (listener!=null){
            listener.finishLoad(result);
        }
    }

    /**
     * Lets a listener attach partway through. While result is still null it gets processLoad; once
     * the query is done it gets finishLoad with the stored cursor at once.
     */
    public void setListener(LoadRadioCursorListener listener) {
        this.listener = listener;
        if(listener!=null){
            if (result==null){
                listener.processLoad();
            } else{
                listener.finishLoad(result);
            }
        }
    }

    public void start() {
        Thread thread = new Thread(this);
        thread.setName("Radiostations Loader");
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    public interface LoadRadioCursorListener {

        void finishLoad(Cursor cursor);

        void startLoad();

        void processLoad();

    }
}
