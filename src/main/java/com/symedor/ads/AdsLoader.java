/*
 * Runnable that fetches one ad synchronously on whatever thread runs it and hands the result,
 * which may be null, to an optional listener.
 */
package com.symedor.ads;

public class AdsLoader implements Runnable {

    private AdsLoaderListener listener;

    private AdsManagementService adsMS;

    public AdsLoader(AdsLoaderListener listener) {
        this.listener = listener;
        adsMS = AdsManagementService.getInstance();
    }

    @Override
    public void run() {
        try {
            AdsApp app = adsMS.getAds();
            if (listener != null){
                // The listener can receive null, because getAds returns null on network or JSON
                // failure.
                listener.successAds(app);
            }
        } catch (AdsException e) {
            e.printStackTrace();
        }
    }

    public interface AdsLoaderListener {
        void successAds(AdsApp app);
    }


}
