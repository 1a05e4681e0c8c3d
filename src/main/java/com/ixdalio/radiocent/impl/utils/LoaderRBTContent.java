/*
 * Implements a Runnable that looks up RBT content for stream metadata and reports the result to an
 * optional listener. It normalizes the text, asks the network service for a match, and retries
 * with transliterated variants. The service is fetched once in the constructor, so the context is
 * used only there.
 */
package com.ixdalio.radiocent.impl.utils;

import android.content.Context;

import com.ixdalio.radiocent.impl.domain.RBTContent;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.service.INetworkManagementService;

public class LoaderRBTContent implements Runnable {

    // fields
    private INetworkManagementService networkMS;
    private LoadRBTContentListener listener;
    private String metaInfo;

    // constructor
    public LoaderRBTContent(String metaInfo, LoadRBTContentListener listener, Context context) {
        this.metaInfo = metaInfo;
        this.listener = listener;
        networkMS = FactoryService.getInstance(context).getNetworkMS();
    }

    // implementation Runnable
    @Override
    public void run() {

        // Any exception from the lookups or the callbacks is swallowed, so a failure ends the run
        // with no callback at all.
        try {
            if (metaInfo != null) {
                metaInfo = metaInfo.trim();
                // Null or blank metadata also ends the run with neither callback.
                if (metaInfo.length() != 0) {
                    metaInfo = metaInfo.toLowerCase();
                    // Brackets, underscores, slashes, apostrophes and hyphens become spaces, and
                    // double quotes are dropped. The extra spaces are kept, so "Artist_-_Song
                    // (Live)" becomes "artist   song  live ".
                    metaInfo = metaInfo.replace("(", " ");
                    metaInfo = metaInfo.replace(")", " ");
                    metaInfo = metaInfo.replace("{", " ");
                    metaInfo = metaInfo.replace("}", " ");
                    metaInfo = metaInfo.replace("_", " ");
                    metaInfo = metaInfo.replace("/", " ");
                    metaInfo = metaInfo.replace("'", " ");
                    metaInfo = metaInfo.replace("\"", "");
                    metaInfo = metaInfo.replace("-", " ");

                    RBTContent content = networkMS.getRBTContent(metaInfo);
                    if (content == null) {

                        // The lat2cyr form is tried only when the normalized text found nothing.
                        // The cyr2lat form is tried only when that also returned null.
                        String cyrMeta = Translit.lat2cyr(metaInfo);
                        content = networkMS.getRBTContent(cyrMeta);
                        if (content == null) {
                            String latMeta = Translit.cyr2lat(metaInfo);
                            content = networkMS.getRBTContent(latMeta);

                        }

                    }
                    // With a null listener the result is simply discarded.
                    if (content == null && listener != null) {
                        listener.rbtContentNotAvailable();
                    } else if (listener != null)
                        listener.rbtContentAvailable(content);
                }

            }

        } catch (Exception e) {

        }
    }

    /**
     * An interface class to receive callbacks about state the thread load a
     * rbt content
     */
    public interface LoadRBTContentListener {

        void rbtContentAvailable(RBTContent content);

        void rbtContentNotAvailable();
    }

}
