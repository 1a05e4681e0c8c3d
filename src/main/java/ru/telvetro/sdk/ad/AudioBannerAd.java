/*
 * Plays a VAST audio ad with an optional banner and reports its progress to tracking URLs and to
 * SdkService. prepare() downloads the media and banner into the cache on a background task, then
 * fills the AdInfo fields and runs the caller's callback. play() then prepares the shared
 * MediaPlayer asynchronously and starts it at the response's start offset. While playing, a
 * main-thread runnable polls the position every second to fire quartile, skip and close events and
 * to update the seconds counters, and it stops once stopped is set. Volume broadcasts and
 * phone-call state are watched from playback start until stop or completion, to track mute changes
 * and to pause around calls; the paused, prepared and stopped flags decide what play, pause and
 * stop do.
 */
package ru.telvetro.sdk.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

import ru.telvetro.sdk.DigitalBoxSdk;
import ru.telvetro.sdk.SdkService;
import ru.telvetro.sdk.loader.ServerClient;
import ru.telvetro.sdk.loader.model.VastAdResponse;

public class AudioBannerAd extends AdInfo {
    /**
     * These are fixed names inside the cache directory, so each download overwrites the files of
     * the previous ad.
     */
    public static final String MEDIA_FILE_NAME = "media";
    public static final String BANNER_FILE_NAME = "banner";
    protected ServerClient serverClient = new ServerClient();
    /**
     * The player is static, so every AudioBannerAd instance drives this one player; prepareAndPlay
     * resets it before loading new media.
     */
    private static MediaPlayer mediaPlayer = new MediaPlayer();
    private final VastAdResponse adResponse;
    protected Context context;
    private boolean muted = false;
    /**
     * Bound to the main looper, so the progress runnable runs on the UI thread whatever thread
     * calls play().
     */
    private Handler playbackHandler = new Handler(Looper.getMainLooper());
    private boolean paused = false;
    private boolean prepared = false;
    /**
     * Starts true, so pause() and stop(String) do nothing until play() has begun playback.
     */
    private boolean stopped = true;
    /**
     * These flags are once-only guards: each quartile, skip or close notification goes out at most
     * once per ad.
     */
    private boolean showSkipSent = false;
    private boolean showCloseSent = false;
    private boolean firstQuartileSent = false;
    private boolean midpointSent = false;
    private boolean thirdQuartileSent = false;
    private boolean clicked = false;
    protected String mediaFileUri;
    protected String bannerFileUri;
    /**
     * Runs once per second while not stopped; since each run reposts itself, setting stopped ends
     * the loop at the next tick.
     */
    private Runnable updateTimeRunnable = new Runnable() {
        @Override
        public void run() {
            if (!stopped) {
                int playedMills = mediaPlayer.getCurrentPosition();
                // Quartile windows are in milliseconds: with a duration of 30000 the first
                // quartile fires between 7500 and 15000, the midpoint between 15000 and 22500, and
                // the third quartile between 22500 and 30000. At exactly 15000 or 22500 the
                // earlier branch wins. A window is only caught if a one-second tick lands inside
                // it.
                if (playedMills >= adResponse.duration * 0.25 && playedMills <= adResponse.duration * 0.5) {
                    if (!firstQuartileSent) {
                        sendEvents("firstQuartile");
                        Log.d("events", "firstQuartile");
                        firstQuartileSent = true;
                    }
                } else if (playedMills >= adResponse.duration * 0.5 && playedMills <= adResponse.duration * 0.75) {
                    if (!midpointSent) {
                        sendEvents("midpoint");
                        Log.d("events", "midpoint");
                        midpointSent = true;
                    }
                } else if (playedMills >= adResponse.duration * 0.75 && playedMills <= adResponse.duration) {
                    if (!thirdQuartileSent) {
                        sendEvents("thirdQuartile");
                        Log.d("events", "thirdQuartile");
                        thirdQuartileSent = true;
                    }
                } else if (playedMills > adResponse.duration) {
                    mediaPlayer.stop();
                    onCompletionEvent();
                }

                // skipTime1 is the position after which the skip control is announced, and
                // skipTime2 the position for the close control.
                if (playedMills > adResponse.skipTime1 && !showSkipSent) {
                    SdkService.sendEvent(DigitalBoxSdk.EVENT_AD_SHOW_SKIP);
                    showSkipSent = true;
                }

                if (playedMills > adResponse.skipTime2 && !showCloseSent) {
                    {
                        SdkService.sendEvent(DigitalBoxSdk.EVENT_AD_SHOW_CLOSE);
                        showCloseSent = true;
                    }
                }

                // Both values are whole seconds, clamped at zero: duration 30000 and position
                // 12500 give a timeRemaining of 17, and with skipTime1 at 5000 timeBeforeSkip is
                // 0.
                timeRemaining = Math.max((int) ((adResponse.duration - playedMills) / 1000), 0);
                timeBeforeSkip = Math.max((int) ((adResponse.skipTime1 - playedMills) / 1000), 0);
                // EVENT_AD_TICK is sent only when the played whole-second count changes, for
                // example from 12 to 13, not on every run.
                if (timePlayed != playedMills / 1000) {
                    timePlayed = playedMills / 1000;
                    SdkService.sendEvent(DigitalBoxSdk.EVENT_AD_TICK);
                }
                playbackHandler.postDelayed(updateTimeRunnable, 1000);
            }
        }
    };

    /**
     * Reads the SDK's context, so DigitalBoxSdk must already hold one. For a non-empty response
     * the impression is tracked here, before any download or playback, and the initial mute state
     * is recorded and reported.
     */
    public AudioBannerAd(final VastAdResponse response) throws IOException {
        adResponse = response;
        context = DigitalBoxSdk.getInstance().getContext();
        if (!response.empty) {
            sendEvents("impression");
            Log.d("events", "impression");
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Counts as muted when the ringer is silent or on vibrate, or when the music stream
            // volume is zero.
            muted = ((audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) || (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0));
            if (muted) {
                sendEvents("mute");
                Log.d("events", "mute");
            }
        }
    }

    /**
     * Called from prepare()'s callback after cachedBannerUri is set, so the banner type is chosen
     * only when a banner file was actually downloaded.
     */
    private void setAdInfo() {
        banner = adResponse.cachedBannerUri;
        link = adResponse.clickUrl;
        // The link text is URL-decoded and then reduced from HTML to plain text.
        text = Html.fromHtml(URLDecoder.decode(adResponse.linkText)).toString();
        // Priority order is a downloaded active banner first, then clickable text, then static
        // text.
        if (adResponse.bannerIsActive && adResponse.cachedBannerUri != null) {
            type = DigitalBoxSdk.AdType.ADTYPE_BANNER;
        } else if (adResponse.isClickable) {
            type = DigitalBoxSdk.AdType.ADTYPE_ACTIVE_TEXT;
        } else {
            type = DigitalBoxSdk.AdType.ADTYPE_STATIC_TEXT;
        }
        // The ad is skippable only when the skip point comes before the end. For example, duration
        // 30000, startTime 0 and skipTime1 5000 give timeRemaining 31, timeBeforeSkip 5 and
        // duration 30.
        isSkippable = adResponse.skipTime1 < adResponse.duration;
        timeRemaining = (int) ((adResponse.duration - adResponse.startTime) / 1000 + 1);
        timeBeforeSkip = (int) ((adResponse.skipTime1 - adResponse.startTime) / 1000);
        timePlayed = 0;
        duration = (int) ((adResponse.duration) / 1000);
    }

    /**
     * Registration happens in prepareAndPlay; removal happens in stop(String) or
     * onCompletionEvent, and only while stopped is still false.
     */
    private void registerSystemEvents() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        context.registerReceiver(volumeKeyReceiver, intentFilter);

        // If the TelephonyManager is null, call-state handling is skipped.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void unregisterSystemEvents() {
        context.unregisterReceiver(volumeKeyReceiver);

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Does nothing while the player is already playing. From a fresh or stopped state it loads the
     * media, returning early if that fails; after pause() it restarts a prepared player. If the
     * pause came during preparation, it only clears paused so that onPrepared starts playback.
     */
    public synchronized void play() {
        if (!mediaPlayer.isPlaying()) {
            if (!paused) {
                if (!prepareAndPlay()) {
                    return;
                }
            } else if (prepared) {
                mediaPlayer.start();
            }
            // Restarts the once-per-second progress loop. It tracks "resume" after a pause and
            // "start" otherwise, and sends EVENT_AD_STARTED in both cases.
            playbackHandler.postDelayed(updateTimeRunnable, 1000);
            if (paused) {
                sendEvents("resume");
                Log.d("events", "resume");
            } else {
                sendEvents("start");
                Log.d("events", "start");
            }
            paused = false;
            stopped = false;
            SdkService.sendEvent(DigitalBoxSdk.EVENT_AD_STARTED);
        }
    }

    /**
     * Returns true once asynchronous loading has begun; the audio itself starts later, in
     * onPrepared.
     */
    private boolean prepareAndPlay() {
        try {
            // reset clears whatever the shared player held from an earlier ad or run, so that
            // setDataSource can be called again.
            mediaPlayer.reset();
            prepared = false;
            // mediaFileUri must be set by prepare(); if it is null or can't be opened, the exception
            // is logged, false is returned, and no listeners or system receivers are registered.
            mediaPlayer.setDataSource(context, Uri.parse(mediaFileUri));
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Playback begins at the response's start offset, in milliseconds.
                    mediaPlayer.seekTo((int) adResponse.startTime);
                    prepared = true;
                    // a pause while preparing keeps the ad paused until play() starts it
                    if (!paused) {
                        mediaPlayer.start();
                    }
                    showBanner();
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    // Marks the ad stopped, so the progress loop ends and later stop calls send
                    // nothing. Returning false lets MediaPlayer go on to call the completion
                    // listener.
                    stopped = true;
                    sendAction(InterstitialActivity.ACTION_CLOSE);
                    SdkService.sendEvent(DigitalBoxSdk.EVENT_AD_LOAD_ERROR);
                    return false;
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    onCompletionEvent();
                }
            });

            registerSystemEvents();
            return true;
        } catch (Exception e) {
            Log.e("AudioAD", "Can't play file", e);
            return false;
        }
    }

    /**
     * Reached from the player's completion callback and from the progress loop once the position
     * passes the duration. Each call tracks "complete" and sends EVENT_AD_COMPLETED.
     */
    private void onCompletionEvent() {
        // Setting stopped here means a later stop() sends no close event, so the volume receiver
        // and the call listener are unregistered here.
        if (!stopped) {
            unregisterSystemEvents();
        }
        stopped = true;
        sendAction(InterstitialActivity.ACTION_CLOSE);
        sendEvents("complete");
        SdkService.sendEvent(DigitalBoxSdk.EVENT_AD_COMPLETED);
        Log.d("events", "completeSent");
    }

    /**
     * Tracks "close" and always sends EVENT_AD_STOPPED, even if the ad was already stopped;
     * close() does the same tracking without that event.
     */
    public synchronized void stop() {
        stop("close");
        SdkService.sendEvent(DigitalBoxSdk.EVENT_AD_STOPPED);
    }

    public synchronized void close() {
        stop("close");
    }

    /**
     * Opens clickUrl in an outside viewer. FLAG_ACTIVITY_NEW_TASK is required because the SDK
     * context need not be an Activity. registerClick tracks "addClick" only once per ad, however
     * many clicks follow.
     */
    public void click() {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(adResponse.clickUrl));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
        registerClick();
    }

    /**
     * Same as stop(), but tracks "skipAd" instead of "close".
     */
    public void skip() {
        stop("skipAd");
        SdkService.sendEvent(DigitalBoxSdk.EVENT_AD_STOPPED);
    }

    /**
     * Only the first call after playback starts stops the player, sends the tracking event and
     * removes the receivers; the stopped flag turns later calls into no-ops.
     */
    private synchronized void stop(String event) {
        if (!stopped) {
            mediaPlayer.stop();
            sendEvents(event);
            Log.d("events", event);

            unregisterSystemEvents();

            stopped = true;
        }
    }

    public synchronized void pause() {
        // Before the first play() or after a stop there is nothing to pause; while preparing,
        // paused keeps the ad from starting when it is prepared.
        if (!paused && !stopped) {
            paused = true;
            // Only a playing player is paused and reported, so a pause during preparation sends no
            // pause event.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                sendEvents("pause");
                Log.d("events", "pause");
                SdkService.sendEvent(DigitalBoxSdk.EVENT_AD_PAUSED);
            }
        }
    }

    /**
     * Downloads on a background task and runs ready on the main thread only when the media was
     * cached; otherwise it sends EVENT_AD_LOAD_ERROR and ready never runs. It must finish before
     * play(), which needs mediaFileUri.
     */
    public void prepare(final Runnable ready) {
        DownloadDataTask downloadTask = new DownloadDataTask(new Runnable() {
            @Override
            public void run() {
                if (adResponse.mediaUrl != null && mediaFileUri != null) {
                    sendEvents("creativeView");
                    Log.d("events", "creativeView");
                    // Stays null when there was no banner URL or the banner download failed, which
                    // rules out the banner type in setAdInfo.
                    adResponse.cachedBannerUri = bannerFileUri;
                    setAdInfo();
                    ready.run();
                } else {
                    SdkService.sendEvent(DigitalBoxSdk.EVENT_AD_LOAD_ERROR);
                    Log.d("events", "Error prepare data");
                }
            }
        });
        // Argument order matters: doInBackground reads the media URL first and the banner URL
        // second.
        downloadTask.execute(adResponse.mediaUrl, adResponse.bannerUrl);
    }

    @Override
    public void registerClick() {
        if (!clicked) {
            sendEvents("addClick");
            Log.d("events", "addClick");
            clicked = true;
        }
    }

    @Override
    public void registerSkip() {

        skip();
    }

    @Override
    public void registerClose() {
        close();
    }

    /**
     * Checked only while playing. With a normal ringer, mute and unmute follow the music volume;
     * silent or vibrate only ever sends mute, so unmute waits for a normal ringer with nonzero
     * volume. The muted flag makes each transition report once.
     */
    private void trackMutedEvent() {
        if (mediaPlayer.isPlaying()) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_NORMAL:
                    if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                        if (!muted) {
                            sendEvents("mute");
                            Log.d("events", "mute");
                            muted = true;
                        }
                    } else {
                        if (muted) {
                            sendEvents("unmute");
                            Log.d("events", "unmute");
                            muted = false;
                        }
                    }
                    break;
                case AudioManager.RINGER_MODE_SILENT:
                case AudioManager.RINGER_MODE_VIBRATE:
                    if (!muted) {
                        sendEvents("mute");
                        Log.d("events", "mute");
                        muted = true;
                    }
                    break;
            }
        }
    }

    /**
     * Fires every tracking URL the response lists under the key, for example all "start" URLs,
     * through ServerClient.
     */
    private void sendEvents(String key) {
        ArrayList<String> events = adResponse.eventUrls.get(key);
        for (String url : events) {
            serverClient.sendEvent(url);
        }
    }

    /**
     * Downloads the media and banner files into the cache directory
     */
    private class DownloadDataTask extends AsyncTask<String, Void, Void> {

        private Runnable callback;

        public DownloadDataTask(Runnable callback) {
            this.callback = callback;
        }

        /**
         * Prefers the external cache and falls back to the internal one; if neither is writable it
         * returns without setting either URI, so prepare reports an error. The banner is fetched
         * before the media, so an exception while fetching the banner also leaves mediaFileUri
         * null.
         */
        @Override
        protected Void doInBackground(String... params) {
            String mediaUrl = params[0];
            String bannerUrl = params[1];

            Context context = DigitalBoxSdk.getInstance().getContext();
            File file = context.getExternalCacheDir();
            if (file == null || !file.canWrite()) {
                file = context.getCacheDir();
                if (!file.canWrite()) {
                    return null;
                }
            }

            try {
                if (bannerUrl != null) {
                    URL myFileUrl = new URL(bannerUrl);
                    InputStream inStream = myFileUrl.openStream();

                    File bannerFile = new File(file, BANNER_FILE_NAME);
                    saveStream(inStream, bannerFile);

                    // Outer fields written here on the background thread are read by the callback
                    // in onPostExecute, which AsyncTask runs on the main thread after this method
                    // returns.
                    bannerFileUri = Uri.fromFile(bannerFile).toString();
                }

                if (mediaUrl != null) {
                    URL myFileUrl = new URL(mediaUrl);
                    InputStream inStream = myFileUrl.openStream();

                    File mediaFile = new File(file, MEDIA_FILE_NAME);
                    saveStream(inStream, mediaFile);

                    mediaFileUri = Uri.fromFile(mediaFile).toString();

                }
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Copies in 5 KB blocks until read returns 0 or -1, then closes both streams.
         */
        private void saveStream(InputStream in, File saveTo) throws IOException {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(saveTo);
                byte[] block = new byte[5 * 1024];
                int len;
                do {
                    len = in.read(block);
                    if (len > 0) out.write(block, 0, len);
                } while (len > 0);
            } finally {
                if (out != null) out.close();
                in.close();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs whether or not the downloads succeeded; the callback itself checks
            // mediaFileUri.
            callback.run();
        }
    }

    private void showBanner() {

    }

    public void onResumeApp() {
    }

    private void sendAction(String action) {
    }

    /**
     * True for an empty response, for which the constructor tracked no impression.
     */
    public boolean isEmpty() {
        return adResponse.empty;
    }

    @SuppressWarnings("UnusedDeclaration")
    public boolean hasErrors() {
        // Stays true until a media download has set mediaFileUri.
        return mediaFileUri == null;
    }
    /**
     * Registered for VOLUME_CHANGED_ACTION during playback, so every volume change re-checks the
     * mute state.
     */
    public BroadcastReceiver volumeKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            trackMutedEvent();
        }
    };
    /**
     * Ringing or an active call pauses the ad; when the call state returns to idle, a paused and
     * unstopped ad is played again, which tracks "resume".
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    pause();
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    if (paused && !stopped) {
                        play();
                    }
                    break;
            }

            super.onCallStateChanged(state, incomingNumber);
        }
    };
}
