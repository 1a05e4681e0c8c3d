/*
 * Adds or removes a station's bookmark on its own thread. start launches run on a thread named
 * "Bookmarks handler", which asks the radio station service to toggle the bookmark and makes the
 * properties service's bookmark collection match the outcome. It then calls the optional listener
 * and the bookmark synchronizer, both on that worker thread rather than the caller's.
 */
package com.ixdalio.radiocent.impl.service;

import android.content.Context;

import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.impl.utils.BookmarksSychronizer;
import com.ixdalio.radiocent.service.IPropertiesManagementService;
import com.ixdalio.radiocent.service.IRadioStationManagementService;

public class BookmarkHandler implements Runnable {

    private IRadioStation rs;
    private IPropertiesManagementService propertiesMS;
    private IRadioStationManagementService radioMS;
    private Context context;
    
    private BookmarkChangeListener listener;
    
    public BookmarkHandler(IRadioStation rs, IPropertiesManagementService propertiesMS, IRadioStationManagementService radioMS, Context context, BookmarkChangeListener listener) {
        this.rs = rs;
        this.propertiesMS = propertiesMS;
        this.radioMS = radioMS;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void run() {
        deleteOrMakeBookmark(rs);
    }
    
    public void start() {
        Thread t = new Thread(this);
        t.setName("Bookmarks handler");
        t.start();
    }
    
    private boolean deleteOrMakeBookmark(IRadioStation radioStation) {
        // The service's answer drives the cache: true adds the station to the cached bookmarks,
        // false removes it.
        boolean result = radioMS.addOrRemoveBookmark(radioStation);
        if (result) {
            propertiesMS.getBookmarks().add(radioStation);
        } else {
            propertiesMS.getBookmarks().remove(radioStation);
        }
        // The listener may be null; the synchronizer is told about the change either way.
        if(listener != null) {
            listener.bookmarkIsChanged();
        }
        BookmarksSychronizer.getIntance(context).onBookmarksChange();
        return result;
    }
    
    public static interface BookmarkChangeListener {
        public void bookmarkIsChanged();
    }
}
