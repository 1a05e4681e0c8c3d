package com.ixdalio.radiocent.view.adapter;

import android.content.Context;

import com.ixdalio.radiocent.domain.ISong;
import com.ixdalio.radiocent.service.IPropertiesManagementService;

import java.util.List;

/**
 * Song rows for the old MainActivity list; same rows as the modern UI.
 */
public class SongsAdapter extends ModernSongsAdapter {

    public SongsAdapter(Context context, IPropertiesManagementService propertiesMS, List<ISong> songs) {
        super(context, propertiesMS, songs);
    }
}
