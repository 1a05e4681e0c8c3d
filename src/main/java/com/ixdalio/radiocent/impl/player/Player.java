package com.ixdalio.radiocent.impl.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.biophysics.radioplayer.AACPlayer;
import com.biophysics.radioplayer.ArrayAACPlayer;
import com.biophysics.radioplayer.ArrayDecoder;
import com.biophysics.radioplayer.PlayerCallback;
import com.ixdalio.radiocent.domain.IPlayable;
import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.domain.ISong;
import com.ixdalio.radiocent.impl.domain.RadioStation;
import com.ixdalio.radiocent.impl.domain.Song;
import com.ixdalio.radiocent.impl.exception.CreateFactoryException;
import com.ixdalio.radiocent.impl.exception.NetworkException;
import com.ixdalio.radiocent.impl.exception.PlayException;
import com.ixdalio.radiocent.impl.service.FactoryService;
import com.ixdalio.radiocent.impl.utils.LogUtil;
import com.ixdalio.radiocent.impl.utils.StationUrlHolder;
import com.ixdalio.radiocent.impl.utils.StringUtils;
import com.ixdalio.radiocent.player.IPlayer;
import com.ixdalio.radiocent.service.INetworkManagementService;
import com.ixdalio.radiocent.service.IPropertiesManagementService;
import com.ixdalio.radiocent.service.IRadioStationManagementService;
import com.ixdalio.radiocent.service.ISongManagementService;
import com.ixdalio.radiocent.view.listener.PlayerListener;
import com.un4seen.bass.BASS;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Class for playing radio streams and tracks on the BASS-player. This class implement interface IPlayer.
 */
@SuppressLint("HandlerLeak")
public class Player implements IPlayer, PlayerCallback {
    /**
     * Tag of error information message.
     */
    public static final String ERROR_INFORMATION_NM = "error";
    /**
     * Tag of radiostream need to restart message.
     */
    public static final int ERROR_NEED_PLAY_RADIO = 11;
    /**
     * Tag of error network message.
     */
    public static final int ERROR_NETWORK = 9;
    /**
     * Tag of recording error message.
     */
    public static final int ERROR_RECORD = 15;
    /**
     * Tag of impossible to record message.
     */
    public static final int ERROR_RECORD_IS_IMPOSIBLE = 10;
    /**
     * Tag of main information message.
     */
    public static final String MAIN_INFORMATION_NM = "main";
    /**
     * Tag of a notification message about the current status playback.
     */
    static public final String PLAY_STATUS_NM = "status";
    /**
     * Tag of stop timer message.
     */
    static public final int STATUS_BREAKE_TIMER = 7;
    /**
     * Codes of stream states.
     */
    static public final int STATUS_LOADING = 0;
    /**
     * Tag of a notification message about the current status connect.
     */
    static public final int STATUS_CONNECTION = 14;
    /**
     * Tag of the radiostream error message.
     */
    static public final int STATUS_ERROR = 3;
    /**
     * Tag of pause timer message.
     */
    static public final int STATUS_PAUSE_TIMER = 8;
    /**
     * Tag of stream playing message.
     */
    static public final int STATUS_PLAY = 1;
    /**
     * Tag of progress change message.
     */
    static public final int STATUS_PROGRESS = 12;
    /**
     * Tag of song recording complete notification.
     */
    static public final int STATUS_REC_SONG_DONE = 4;
    /**
     * Tag of recording start message.
     */
    static public final int STATUS_REC_START = 6;
    /**
     * Tag of recording stop message.
     */
    static public final int STATUS_REC_STOP = 5;
    /**
     * Tag of refresh current source message.
     */
    static public final int STATUS_REFRESH_CURRENT_SOURCE = 9;
    /**
     * Tag of player stop message.
     */
    static public final int STATUS_STOP = 2;
    /**
     * Tag of timer start time change message.
     */
    static public final int STATUS_TIME_FOR_TIMER = 13;
    /**
     * Station whose stream has to be restarted.
     */
    protected IRadioStation stationForRestart;
    /**
     * Shared instance returned by getInstance; stopService sets it back to null so the next
     * getInstance builds a fresh object and re-runs init. playMMS also passes it to the AAC player
     * as its callback target.
     */
    private static Player player;
    /**
     * Last prefetch buffer size in Bytes.
     */
    protected int lastBufferLenght = 0;
    /**
     * Flag indicating a forced restart of the stream is needed.
     */
    protected boolean flagNeedRestart = false;
    private AACPlayer aacPlayer;
    private IPropertiesManagementService propertiesMS;
    private Context context;
    /**
     * Channel owner currently playing, guarded by userBlock; null after stopInner until a song
     * opens or a ChannelPlayer starts a stream.
     */
    private BassUser currentUser;
    /**
     * Gains for the six parametric EQ bands in index order; BassUser.refreshEQ applies only as
     * many entries as both this array and its band array hold.
     */
    private int[] eqParams;
    /**
     * The loader pool (10 threads) runs ChannelLoader, the play pool (5 threads) runs the polling
     * ChannelPlayer tasks, and the stop pool (5 threads) frees channels through ChannelStopper.
     */
    private ExecutorService channelLoaderExecutor;
    private ExecutorService channelPlayExecutor;
    private ExecutorService channelStopExecutor;
    /**
     * Generation token compared against BassUser.id from BASS callback and worker threads;
     * volatile so those threads see each increment made by play() or stop().
     */
    private volatile int customer;
    /**
     * Reverb mix written into each channel's reverb effect by BassUser.refreshEQ.
     */
    private float reverb;
    /**
     * Single-thread executor running the PlayerObserver; startReceiverServices replaces it on each
     * call.
     */
    private ExecutorService playerRunnerExecutor;
    private IPlayable currentSource;
    /**
     * Fired by BASS when stream metadata changes. A channel whose owner is stale is queued for
     * freeing instead of being read; otherwise doMeta refreshes the title, station name and
     * bitrate.
     */
    private BASS.SYNCPROC MetaSync = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            if (((BassUser) user).id != customer) {
                channelStopExecutor.execute(new ChannelStopper(((BassUser) user).channel));
            } else {
                doMeta(channel);
            }
        }
    };
    /**
     * userBlock guards currentUser, lastBufferBlock guards lastBufferLenght, and sourceBlock is
     * held by setCurrentSource; these are separate from the instance monitor used by the
     * synchronized methods.
     */
    private Object userBlock = new Object();
    private Object lastBufferBlock = new Object();
    private Object sourceBlock = new Object();
    /**
     * Receives each downloaded chunk of a URL stream. For the current owner it adds the chunk
     * length to lastBufferLenght, e.g. chunks of 4096 and 2048 bytes after a reset give 6144; for
     * a stale owner it queues the owner's channel for stopping.
     */
    private BASS.DOWNLOADPROC StatusProc = new BASS.DOWNLOADPROC() {
        @Override
        public void DOWNLOADPROC(ByteBuffer buffer, int length, Object user) {
            if (((BassUser) user).id != customer) {
                Integer mChannel = ((BassUser) user).channel;
                if (mChannel != null) {
                    channelStopExecutor.execute(new ChannelStopper(mChannel));
                }
            } else {
                int mLenght = getLastBufferLenght() + length;
                setLastBufferLenght(mLenght);
            }
        }
    };
    private ISongManagementService songMS;
    private Integer currentChannel = 0;
    private IRadioStationManagementService radioMS;
    /**
     * Song built from the latest stream metadata by doMeta; used for meta messages and saved by
     * saveCurrentSong, and cleared by reset.
     */
    private ISong downloadingSong;
    private INetworkManagementService networkMS;
    /**
     * Starts STOPPED; sendErrorMsg, sendLoadMsg, sendMetaMsg and sendStopMsg send nothing while
     * the mode is STOPPED.
     */
    private PlayerMode mode = PlayerMode.STOPPED;
    /**
     * True while a local song is the source (also set by playerStarted); it gates progress
     * reports, rewind, load messages and saving of recorded songs.
     */
    private boolean flagSong = false;
    private FactoryService factory;
    /**
     * Set by setNetworkAvailable; when false, play() refuses radio stations and EndSync stops
     * instead of reopening a stream.
     */
    private boolean netIsAvailable = true;
    private PlayerListener listener;
    /**
     * Fired when a channel reaches its end. For the current owner, a song in song mode advances to
     * the next song from songMS or stays stopped if there is none; a stream is reopened when the
     * network is marked available; otherwise playback stops and a copy of the station is kept in
     * stationForRestart with flagNeedRestart set.
     */
    private BASS.SYNCPROC EndSync = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            printDebug("end");
            if (((BassUser) user).id == customer) {
                IPlayable source = getCurrentSource();
                if (source != null) {
                    if (flagSong && source instanceof ISong) {
                        // The next song is looked up before stopInner, because stopInner's reset
                        // clears the current source.
                        ISong nextSong = songMS.getNextSong((ISong) source);
                        stopInner();
                        if (nextSong != null) {
                            playInner(nextSong);
                        }
                    } else if (netIsAvailable) {
                        playInner(source);
                    } else {
                        stopInner();
                        flagNeedRestart = true;
                        stationForRestart = new RadioStation((IRadioStation) source);
                    }
                }
            }
        }
    };
    /**
     * Current timer initial time.
     */
    private long baseForTimer;

    /**
     * init runs last so the services and the BASS setup exist before any public method is called;
     * recMode is accepted but not stored.
     */
    private Player(Context context, RecMode recMode,
                   int[] eqParams, float reverb) {
        this.context = context;
        this.eqParams = eqParams;
        this.reverb = reverb;
        init();
    }

    /**
     *
     * @param context Application environment.
     * @param recMode Current state of recording.
     * @param eqParams Equalizer band values.
     * @param reverb Reverb value.
     * @return Instance of the object IPlayer.
     */
    public static IPlayer getInstance(Context context, RecMode recMode,
                                      int[] eqParams, float reverb) {
        // Later calls return the existing instance and ignore their arguments, so new EQ or reverb
        // values have to go through refreshEQ.
        if (player != null) {
            return player;
        }
        player = new Player(context, recMode, eqParams, reverb);
        return player;
    }

    /**
     * Builds the proxy string as login:password@address:port and passes it to BASS, or an empty
     * string when the proxy is disabled or has no address. Example: address "host " and port
     * "8080" give "host:8080"; with auth enabled, login "u" and password "p" give "u:p@host:8080".
     * The auth part is added only when the login is non-empty.
     */
    @Override
    public void changeProxyServerPreferences() {

        if (propertiesMS.proxyIsEnabled()) {
            StringBuilder proxyAddress = new StringBuilder();
            if (!StringUtils.isEmpty(propertiesMS.getProxyAddress())) {
                StringBuilder proxy = new StringBuilder();
                proxyAddress.append(propertiesMS.getProxyAddress().trim());
                if (!StringUtils.isEmpty(propertiesMS.getProxyPort())) {
                    proxyAddress.append(":").append(propertiesMS.getProxyPort().trim());
                }
                if (propertiesMS.proxyAuthIsEnabled()) {
                    StringBuilder proxyAuth = new StringBuilder();
                    if (!StringUtils.isEmpty(propertiesMS.getProxyAuthLogin())) {
                        proxyAuth.append((propertiesMS.getProxyAuthLogin()));
                        proxyAuth.append(":").append(propertiesMS.getProxyAuthPassword());
                        proxy.append(proxyAuth).append("@");
                    }
                }
                proxy.append(proxyAddress);
                if (proxy.length() > 0) {
                    BASS.BASS_SetConfigPtr(BASS.BASS_CONFIG_NET_PROXY, proxy.toString());
                } else {
                    BASS.BASS_SetConfigPtr(BASS.BASS_CONFIG_NET_PROXY, "");
                }
            } else {
                BASS.BASS_SetConfigPtr(BASS.BASS_CONFIG_NET_PROXY, "");
            }

        } else {
            BASS.BASS_SetConfigPtr(BASS.BASS_CONFIG_NET_PROXY, "");
        }
    }


    /**
     * @return Flag - true, if the current source is a song else - false.
     */
    @Override
    public synchronized boolean currentSourceIsSong() {
        return flagSong;
    }

    /**
     * @return Time for timer, in milliseconds.
     */
    @Override
    public synchronized Long getBaseForTimer() {
        return baseForTimer;
    }

    /**
     * @return Currently playing source.
     */
    @Override
    public synchronized IPlayable getCurrentSource() {
        return currentSource;
    }


    /**
     * Written from loader and play threads as well as from the instance-locked methods.
     */
    public void setCurrentSource(IPlayable source) {
        synchronized (sourceBlock) {
            this.currentSource = source;
        }
    }

    /**
     * @return Last prefetch buffer size in Bytes.
     */
    public int getLastBufferLenght() {
        synchronized (lastBufferBlock) {
            return lastBufferLenght;
        }
    }

    private void setLastBufferLenght(int lenght) {
        synchronized (lastBufferBlock) {
            this.lastBufferLenght = lenght;
        }
    }

    /**
     * @return Current player mode.
     */
    @Override
    public synchronized PlayerMode getMode() {
        return mode;
    }

    /**
     * Setting player mode.
     *
     * @param mode New player mode.
     */
    @Override
    public synchronized void setMode(PlayerMode mode) {
        // Each switch to PLAY sends onRecStop and, if a downloaded song exists, first tries to
        // save it; saveCurrentSong itself skips songs that are invalid or any song while flagSong
        // is set.
        if (mode.equals(PlayerMode.PLAY)) {
            if (downloadingSong != null) {
                saveCurrentSong();
            }
            sendRecStopMsg();
        }
        this.mode = mode;
    }

    /**
     * Pause player.
     */
    @Override
    public synchronized void pause() {
        // A recording in progress is saved before output pauses. BASS_Pause pauses all BASS
        // output, but the AAC player is stopped, so start() has to reopen its URL.
        if (mode.equals(PlayerMode.PLAY_AND_REC)) {
            saveCurrentSong();
            sendRecStopMsg();
        }
        BASS.BASS_Pause();
        if (aacPlayer != null) {
            aacPlayer.stop();
        }
        sendBreakeTimerMsg();
    }

    /**
     * A null source throws. A radio station while the network is unavailable only reports
     * ERROR_NETWORK, which sendErrorMsg drops if the mode is STOPPED. Otherwise customer is
     * incremented before playInner, so any loader or poller still running for the previous request
     * sees a stale id and frees its channel.
     */
    @Override
    public synchronized void play(IPlayable source) throws PlayException {
        printDebug("play");
        if ((source == null)) {
            throw new PlayException("Parameters is null");
        }
        if (!netIsAvailable && (source instanceof IRadioStation)) {
            sendErrorMsg(ERROR_NETWORK);
        } else {
            customer++;
            playInner(source);

        }
    }

    /**
     * Callback from the AAC player; any of its failures is reported to the listener as
     * ERROR_NETWORK.
     */
    @Override
    public void playerException(Throwable t) {
        Log.d("RadioLog", "aac exception");
        sendErrorMsg(ERROR_NETWORK);
    }

    /**
     * Does nothing.
     */
    @Override
    public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs,
                                    int audioBufferCapacityMs, short[] buff) {
    }

    /**
     * Callback from the AAC player once output begins: streamSuccess moves the mode to PLAY if a
     * source is set, and the listener gets onPlay.
     */
    @Override
    public void playerStarted() {
        flagSong = true;
        streamSuccess();
        sendPlayMsg();
    }

    /**
     * Callback from the AAC player; sendStopMsg only reaches the listener if the mode is not
     * already STOPPED.
     */
    @Override
    public void playerStopped(int perf) {
        flagSong = false;
        sendStopMsg();
    }

    /**
     * The new values are stored first so channels opened later pick them up in initFx; they are
     * applied at once only when the current owner holds a real channel, not 0 or the loading
     * placeholder -1.
     */
    @Override
    public void refreshEQ(int[] params, float reverb) {
        this.eqParams = params;
        this.reverb = reverb;
        BassUser mUser = getCurrentUser();
        if (mUser != null && mUser.channel != 0 && mUser.channel != -1) {
            mUser.refreshEQ();
        }
    }

    /**
     * Re-sends the current state to the listener. With no source it reports connecting during
     * LOADING and stopped otherwise; for a station the metadata song, when present, is preferred
     * over the station itself.
     */
    @Override
    public void refreshUIInfo() {
        IPlayable source = getCurrentSource();
        if (source == null) {
            if (mode == PlayerMode.LOADING) {
                sendConnectionMsg();
            } else {
                sendStopMsg();
            }
        } else {
            if (source instanceof ISong) {
                sendMetaMsg((ISong) source);
            }
            if (source instanceof IRadioStation) {
                if (downloadingSong == null) {
                    sendMetaMsg(source);
                } else {
                    sendMetaMsg(downloadingSong);
                }
            }
        }
    }

    /**
     * Setting the timer and playing progress when the thumb position changes.
     *
     * @param percent Sliding percentage of the seek bar.
     */
    @Override
    public void rewind(int percent) {
        // Works only in song mode with a known length. Example: a 200 s track and percent 25 give
        // a target of 50 s; if playback is at 30 s, the position moves to 50 s and the timer is
        // shifted by 20000 ms.
        BassUser mUser = getCurrentUser();
        if (mUser != null && mUser.channel != 0 && mUser.channel != -1) {
            double duration = BASS.BASS_ChannelBytes2Seconds(mUser.channel, BASS.BASS_ChannelGetLength(mUser.channel, 0));
            double currentPosition = BASS.BASS_ChannelBytes2Seconds(mUser.channel, BASS.BASS_ChannelGetPosition(mUser.channel, 0));
            if ((duration != -1) && (flagSong)) {
                double positionAfter = duration / 100 * percent;
                BASS.BASS_ChannelSetPosition(mUser.channel, BASS.BASS_ChannelSeconds2Bytes(mUser.channel, positionAfter), 0);
                // The difference is negative when seeking backwards, which moves the timer base
                // later.
                Integer milliSeconds = Double.valueOf((positionAfter - currentPosition) * 1000).intValue();
                sendTimeForTimer(milliSeconds);
            }
        }
    }

    @Override
    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * The given value is multiplied by 1000 before being passed to BASS, e.g. 5 becomes 5000.
     */
    @Override
    public void setNetBuffer(int buffer) {
        BASS.BASS_SetConfig(12, buffer * 1000);
    }

    @Override
    public synchronized void setNetworkAvailable(boolean available) {
        netIsAvailable = available;
    }

    @Override
    public void setVolume(float volume) {
        BASS.BASS_SetVolume(volume);
    }

    /**
     * Resumes BASS output after pause and, when a station is the source and an AAC player exists,
     * replays the station URL because pause stopped that player.
     */
    @Override
    public void start() {
        BASS.BASS_Start();
        IPlayable source = getCurrentSource();
        if (aacPlayer != null && source != null && source instanceof IRadioStation) {
            aacPlayer.playAsync(((IRadioStation) source).getUrl());
        }
    }

    /**
     * Starts BASS output and replaces the PlayerObserver executor.
     */
    @Override
    public synchronized void startService() {
        BASS.BASS_Start();
        startReceiverServices();
    }

    /**
     * Incrementing customer first makes pending loaders and pollers discard their channels instead
     * of starting them.
     */
    @Override
    public synchronized void stop() {
        customer++;
        stopInner();

    }

    /**
     * Stops output and the observer, shuts down the loader and play pools, and clears the shared
     * instance so getInstance builds a new one.
     */
    @Override
    public synchronized void stopService() {
        BASS.BASS_Stop();
        stopReceiverServices();
        channelLoaderExecutor.shutdown();
        channelPlayExecutor.shutdown();
        player = null;
    }

    /**
     * Resets the timer base and the prefetch buffer length.
     */
    protected void breakeTempFile() {
        // The timer restarts from now and the byte count kept by StatusProc starts again at zero.
        baseForTimer = SystemClock.elapsedRealtime();
        setLastBufferLenght(0);
    }

    /**
     * Setting the forced restart of the playing radio stream and the last restart station.
     *
     * @param station Radio station containing the URL of streams for which you want to run a forced restart.
     */
    protected void makeRestart(IRadioStation station) {
        // Records the station to restart and raises flagNeedRestart; ChannelPlayer clears both
        // once a stream starts playing.
        stationForRestart = station;
        flagNeedRestart = true;
    }

    /**
     * Refresh the progress of the playing track.
     */
    protected void setProgress() {
        // Reports progress from file positions in bytes, only in song mode. Example: end position
        // 5,000,000 and current 1,250,000 give 1,250,000 / 50,000 = 25 percent.
        BassUser mUser = getCurrentUser();
        if (mUser != null && mUser.channel != 0 && mUser.channel != -1) {
            long duration = BASS.BASS_StreamGetFilePosition(mUser.channel, BASS.BASS_FILEPOS_END);
            long current = BASS.BASS_StreamGetFilePosition(mUser.channel, 0);
            if ((duration != 0)
                    && (duration != -1)
                    && (current != -1)
                    && (flagSong)) {
                long percent = current / (duration / 100);
                sendProgressMSG(percent);
            }
        }
    }

    /**
     * Replaces the downloaded song with the metadata just parsed and reports it to the listener.
     */
    private synchronized void analysisSong(Song song) {
        downloadingSong = song;
        sendMetaMsg(downloadingSong);
    }

    /**
     * Opens the default output device at 44100 Hz with a 5000 ms network timeout, then sets the
     * user agent and proxy from the properties service. Plugins load from the app's native library
     * directory; all loads share one try, so an ExceptionInInitializerError skips the loads after
     * it.
     */
    private void bassInit() {
        BASS.BASS_Init(-1, 44100, 0);
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_TIMEOUT, 5000);
        BASS.BASS_SetConfig(37, 10000);
        BASS.BASS_SetConfig(21, 1);
        BASS.BASS_SetConfig(9, 1);
        BASS.BASS_SetConfigPtr(BASS.BASS_CONFIG_NET_AGENT, propertiesMS.getUserAgent());
        changeProxyServerPreferences();
        String path = context.getApplicationInfo().nativeLibraryDir;
        try {
            BASS.BASS_PluginLoad(path + "/libbass_aac.so", 0);
            BASS.BASS_PluginLoad(path + "/libbass_alac.so", 0);
            BASS.BASS_PluginLoad(path + "/libbass_ape.so", 0);
            BASS.BASS_PluginLoad(path + "/libbassflac.so", 0);
            BASS.BASS_PluginLoad(path + "/libbassmidi.so", 0);
            BASS.BASS_PluginLoad(path + "/libbassmix.so", 0);
            BASS.BASS_PluginLoad(path + "/libbassopus.so", 0);
            BASS.BASS_PluginLoad(path + "/libbasswv.so", 0);
        } catch (ExceptionInInitializerError ee) {
        }
    }

    /**
     * Reads the title from the stream's META tags via TagHelper, then the station name and bitrate
     * from the HTTP headers, with ICY tags filling whatever is still missing. Only for a station
     * source does it store a first-seen bitrate and publish a new Song through analysisSong.
     */
    private void doMeta(int channel) {

        Map<String, String> meta;
        String title = null;
        String radioName = null;
        Integer bitrate = null;

        IPlayable source = getCurrentSource();
        if (source != null) {
            IRadioStation station = null;
            boolean isRadio = (source != null && source instanceof IRadioStation);
            if (isRadio) {
                station = (IRadioStation) source;
            }
            title = TagHelper.getTitle(BASS.BASS_ChannelGetTags(channel, BASS.BASS_TAG_META), station);
            // Titles under three characters count as absent, e.g. "ab" becomes null.
            if (title != null && title.length() < 3) {
                title = null;
            }
            meta = TagHelper.getTags(BASS.BASS_ChannelGetTags(channel, BASS.BASS_TAG_HTTP));
            if (meta != null) {
                radioName = meta.get(TagHelper.RADIO_NAME);
                if (meta.get(TagHelper.BITRATE) != null) {
                    try {
                        bitrate = Integer.parseInt(meta.get(TagHelper.BITRATE));
                    } catch (NumberFormatException e) {
                    }
                }
            }
            meta = TagHelper.getTags(BASS.BASS_ChannelGetTags(channel, BASS.BASS_TAG_ICY));
            if (meta != null) {
                if (StringUtils.isEmpty(radioName)) {
                    radioName = meta.get(TagHelper.RADIO_NAME);
                }
                if (bitrate == null) {
                    if (meta.get(TagHelper.BITRATE) != null) {
                        try {
                            bitrate = Integer.parseInt(meta.get(TagHelper.BITRATE));
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            }

            if (isRadio) {
                // The bitrate is saved only while the station's stored bitrate is "-1" and the
                // network service is not updating; e.g. a stored "-1" and a header of 128 make the
                // station "128".
                if (bitrate != null && station != null && station.getBitrate() != null && station.getBitrate().equals("-1")) {
                    if (!networkMS.isUpdating()) {
                        radioMS.saveBitrate(station, bitrate);
                        station.setBitrate(bitrate.toString());
                    }
                }
                Song s = new Song(title, null, station, 0l);
                analysisSong(s);
            }
        }
    }

    /**
     * Read from BASS callback, worker and UI threads, hence the dedicated lock.
     */
    private BassUser getCurrentUser() {
        synchronized (userBlock) {
            return currentUser;
        }
    }

    private void setCurrentUser(BassUser user) {
        synchronized (userBlock) {
            this.currentUser = user;
        }
    }

    private File getEmptyTempFile() {
        return null;
    }

    /**
     * The management services are fetched before bassInit because bassInit reads the user agent
     * and proxy settings from propertiesMS.
     */
    private void init() {
        try {
            factory = FactoryService.getInstance();
        } catch (CreateFactoryException e) {
            Log.e("RadioLog", e.getDescription());
        }
        songMS = factory.getSongMS();
        radioMS = factory.getRadioStationMS();
        propertiesMS = factory.getPropertiesMS(null);
        networkMS = factory.getNetworkMS();
        bassInit();
        channelLoaderExecutor = Executors.newFixedThreadPool(10);
        channelStopExecutor = Executors.newFixedThreadPool(5);
        channelPlayExecutor = Executors.newFixedThreadPool(5);
    }

    /**
     * The previous source is stopped first; mode is then set directly to LOADING, bypassing
     * setMode and its rec-stop handling, and the listener gets onLoad(0).
     */
    private void playInner(IPlayable source) {
        printDebug("playInner");
        stopInner();

        this.mode = PlayerMode.LOADING;

        sendLoadMsg(0l);
        if (source instanceof IRadioStation) {
            playRadio((IRadioStation) source);
        }
        if (source instanceof ISong) {
            playSong((ISong) source);
        }
    }

    /**
     * Streams the URL through an ArrayAACPlayer with the shared instance as callback;
     * playerStarted, playerStopped and playerException then report its state.
     */
    private void playMMS(String url) {
        sendConnectionMsg();
        aacPlayer = new ArrayAACPlayer(ArrayDecoder.create(8), player, 1900, 700);
        aacPlayer.playAsync(url);
    }

    /**
     * The loader takes the current customer value as its owner id, so a later play() or stop()
     * makes its result stale.
     */
    private void playRadio(IRadioStation station) {
        sendConnectionMsg();
        flagSong = false;

        channelLoaderExecutor.execute(new ChannelLoader(station, customer));
    }

    private void playSong(ISong song) {
        // A song with no file, or one the library cannot open, reports error -1 and stops.
        if (song.getFile() == null) {
            sendErrorMsg(-1);
            stopInner();
        } else {
            flagSong = true;
            // BASS returns 0 when the file cannot be opened.
            int mChannel = BASS.BASS_StreamCreateFile(song.getFile().getPath(), 0, 0, 0);
            if (mChannel != 0) {
                BASS.BASS_ChannelPlay(mChannel, false);
                // The owner carries the current customer value; EndSync on this channel advances
                // to the next song.
                BassUser user = new BassUser(customer, mChannel);
                BASS.BASS_ChannelSetSync(mChannel, BASS.BASS_SYNC_END, 0, EndSync, user);
                mode = PlayerMode.PLAY;
                setCurrentUser(user);
                setCurrentSource(song);
                sendPlayMsg();
                // Starts feeding FFT data to the listener for this channel.
                new AudioDataReceiver(user).start();
            } else {
                sendErrorMsg(-1);
                stopInner();
            }
        }
    }

    private void printDebug(Object obj) {
    }

    /**
     * Clears the source and downloaded song and restarts the timer base and byte count.
     */
    private void reset() {
        setCurrentSource(null);
        downloadingSong = null;
        breakeTempFile();
    }

    /**
     * Saves only when a downloaded song exists, songMS accepts it as valid and song mode is off;
     * the listener gets onRecSongDone on success and ERROR_RECORD on failure.
     */
    private void saveCurrentSong() {
        if (downloadingSong != null && songMS.songIsValid(downloadingSong) && !flagSong) {
            if (songMS.saveSong(downloadingSong)) {
                sendRecSongDone();
            } else {
                sendErrorMsg(ERROR_RECORD);
            }
        }
    }

    private void sendBreakeTimerMsg() {
        if (listener != null)
            listener.onBreakTimer();
    }

    private void sendConnectionMsg() {
        if (listener != null)
            listener.onConnection();
    }

    /**
     * Errors are dropped once the mode is STOPPED.
     */
    private void sendErrorMsg(Integer error) {
        if (!mode.equals(PlayerMode.STOPPED) && listener != null)
            listener.onError(error);
    }

    /**
     * Load progress is also dropped in song mode.
     */
    private void sendLoadMsg(Long percent) {
        if (!mode.equals(PlayerMode.STOPPED) && (!flagSong) && (listener != null))
            listener.onLoad(percent);
    }

    private void sendMetaMsg(IPlayable source) {
        if (!mode.equals(PlayerMode.STOPPED)) {
            String name = source.getName();
            if (listener != null)
                listener.onMetaChange(source, name);
        }
    }

    /**
     * Falls back to the current source's name when the song has no name, e.g. a null title shows
     * the station name; the listener receives the current source, not the song, as its first
     * argument.
     */
    private void sendMetaMsg(ISong song) {
        if (!mode.equals(PlayerMode.STOPPED)) {
            String name = song.getName();
            IPlayable source = getCurrentSource();
            if (StringUtils.isEmpty(name) && source != null) {
                name = source.getName();
            }
            if (listener != null)
                listener.onMetaChange(source, name);
        }
    }

    private void sendPauseTimerMsg() {
        if (listener != null)
            listener.onPauseTimer();
    }

    private void sendPlayMsg() {
        IPlayable source = getCurrentSource();
        if (listener != null)
            listener.onPlay(source);
    }

    private void sendProgressMSG(Long percent) {
        if (listener != null)
            listener.onProgressChange(percent);
    }

    private void sendRecSongDone() {
        if (listener != null)
            listener.onRecSongDone();
    }

    private void sendRecStartMsg() {
        if (listener != null)
            listener.onRecStart();
    }

    private void sendRecStopMsg() {
        if (listener != null)
            listener.onRecStop();
    }

    private void sendStopMsg() {
        if (!mode.equals(PlayerMode.STOPPED) && listener != null)
            listener.onStop();
    }

    /**
     * Subtracting the seek offset from the base shifts elapsed time, e.g. a forward seek of 20000
     * ms makes the timer read 20 s further on.
     */
    private void sendTimeForTimer(int time) {
        baseForTimer -= time;
        if (listener != null)
            listener.onChangeTimerTime(baseForTimer);
    }

    /**
     * Any existing observer executor is shut down before a new single-thread one runs a
     * PlayerObserver at minimum priority; a PlayException from its constructor is only logged.
     */
    private synchronized void startReceiverServices() {
        if (playerRunnerExecutor != null
                && (!playerRunnerExecutor.isShutdown()
                || !playerRunnerExecutor.isTerminated())) {
            playerRunnerExecutor.shutdownNow();
        }
        playerRunnerExecutor = Executors.newSingleThreadExecutor();
        try {
            PlayerObserver playerObserver = new PlayerObserver(this, factory);
            playerObserver.setPriority(Thread.MIN_PRIORITY);
            playerRunnerExecutor.execute(playerObserver);
        } catch (PlayException e) {
            Log.e("RadioLog", "Player runner. " + e.getMessage());
        }
    }

    /**
     * A recording is saved before reset clears downloadingSong. The channel is freed on the stop
     * pool, ignoring rejection after shutdown, and the AAC player is released. sendStopMsg must
     * come before setMode(STOPPED), because it sends nothing once the mode is STOPPED.
     */
    private synchronized void stopInner() {
        printDebug("stop");
        if (mode.equals(PlayerMode.PLAY_AND_REC)) {
            saveCurrentSong();
            breakeTempFile();
            sendRecStopMsg();
        }
        reset();
        BassUser mUser = getCurrentUser();
        if (mUser != null && mUser.channel != 0 && mUser.channel != -1) {
            try {
                channelStopExecutor.execute(new ChannelStopper(mUser.channel));
            } catch (RejectedExecutionException ee) {
            }
        }
        setCurrentUser(null);
        if (aacPlayer != null) {
            aacPlayer.stop();
            aacPlayer = null;
        }
        sendStopMsg();
        setMode(PlayerMode.STOPPED);
    }

    /**
     * Stops the observer thread started by startReceiverServices, if one exists.
     */
    private synchronized void stopReceiverServices() {
        if (playerRunnerExecutor != null) {
            if (!playerRunnerExecutor.isShutdown()
                    || !playerRunnerExecutor.isTerminated()) {
                playerRunnerExecutor.shutdownNow();
            }
        }
    }

    /**
     * Moves the mode to PLAY through setMode only when a source is set.
     */
    private void streamSuccess() {
        IPlayable source = getCurrentSource();
        if (source != null) {
            setMode(PlayerMode.PLAY);
        }
    }

    /**
     * Works on a copy of the station so URL changes don't touch the caller's object. The owner
     * starts with channel -1, so its constructor skips initFx until a real channel exists.
     */
    private class ChannelLoader extends Thread {
        private int mChannel = 0;

        private IRadioStation mStation;

        private BassUser user;

        protected ChannelLoader(IRadioStation station, int owner) {
            mStation = new RadioStation(station);
            user = new BassUser(owner, -1);
        }

        @Override
        public void run() {
            // With no URL the network service is asked for one; mChannel is still 0 afterwards, so
            // the loop below takes URLs from StationUrlHolder.
            if (mStation.getUrl() == null) {
                try {
                    networkMS.getRadioUrl(mStation);
                } //try to get a valid URL
                catch (NetworkException e) {
                    sendErrorMsg(Player.ERROR_NETWORK);
                    stopInner();
                    return;
                }
            } else {
                if (mStation.getUrl().contains("mms://")) {
                    setCurrentSource(mStation);
                    playMMS(mStation.getUrl());
                    return;
                } else {
                    mChannel = BASS.BASS_StreamCreateURL(mStation.getUrl(), 0, 10223616, StatusProc, user);
                }
            }

            // Tries further URLs while this request is still current and no channel has opened;
            // each candidate's user agent is stored in the properties and applied to BASS before
            // the attempt. The loop ends when the holder returns null.
            while ((user.id == customer && mChannel == 0)) {
                Map<String, String> url = StationUrlHolder.getNextUrl();
                if (url != null) {
                    String surl = url.get("url");
                    if (surl.contains("mms://")) {
                        mStation.setUrl(surl);
                        setCurrentSource(mStation);
                        playMMS(surl);
                        return;
                    } else {
                        mStation.setUrl(surl);
                        propertiesMS.setUserAgent(url.get("userAgent"));
                        BASS.BASS_SetConfigPtr(BASS.BASS_CONFIG_NET_AGENT, propertiesMS.getUserAgent());
                        mChannel = BASS.BASS_StreamCreateURL(mStation.getUrl(), 0, 10223616, StatusProc, user);
                    }
                } else {
                    break;
                }
            }

            // A stale request reports nothing on failure; a stale success frees the new channel at
            // once.
            if (mChannel == 0) {
                if (user.id == customer) {
                    sendErrorMsg(Player.ERROR_NETWORK);
                    stopInner();
                }
            } else {
                if (user.id == customer) {
                    // Effects are created only once the real channel is known; the poller then
                    // waits for the buffer.
                    user.channel = mChannel;
                    user.initFx();
                    channelPlayExecutor.execute(new ChannelPlayer(mStation, user));
                } else {
                    channelStopExecutor.execute(new ChannelStopper(mChannel));
                }
            }
        }
    }

    /**
     * Polls the buffer fill and starts playback once it is ready, re-queuing itself until then.
     */
    private class ChannelPlayer implements Runnable {
        private IRadioStation mStation;

        private BassUser user;

        public ChannelPlayer(IRadioStation station, BassUser user) {
            mStation = new RadioStation(station);
            this.user = user;
        }

        @Override
        public void run() {
            long progress;
            if (user.channel != 0 && user.channel != -1) {
                // Fill percent is 100 * buffered / end position, e.g. 80,000 of 100,000 bytes
                // gives 80, which is over 75 and starts playback.
                progress = (100 * BASS.BASS_StreamGetFilePosition(user.channel, BASS.BASS_FILEPOS_BUFFER) / BASS.BASS_StreamGetFilePosition(user.channel, BASS.BASS_FILEPOS_END));
                // Playback also starts when the connected position reads 0.
                if ((progress > 75) || (BASS.BASS_StreamGetFilePosition(user.channel, BASS.BASS_FILEPOS_CONNECTED) == 0)) {
                    BASS.BASS_ChannelSetSync(user.channel, BASS.BASS_SYNC_META, 0, MetaSync, user); // Shoutcast
                    BASS.BASS_ChannelSetSync(user.channel, BASS.BASS_SYNC_OGG_CHANGE, 0, MetaSync, user); // Icecast/OGG
                    BASS.BASS_ChannelSetSync(user.channel, BASS.BASS_SYNC_END, 0, EndSync, user);
                    // Syncs are attached before the id check, so a request made stale meanwhile
                    // still has its channel freed here.
                    if (user.id == customer) {
                        setCurrentUser(user);
                        setCurrentSource(mStation);
                        BASS.BASS_ChannelPlay(user.channel, true);
                        sendPlayMsg();
                        streamSuccess();
                        doMeta(user.channel);
                        // A successful start clears any pending forced restart.
                        flagNeedRestart = false;
                        stationForRestart = null;
                        new AudioDataReceiver(user).start();
                    } else {
                        channelStopExecutor.execute(new ChannelStopper(user.channel));
                    }
                } else {
                    // Reports fill progress, then re-queues while the pool is running and this
                    // request is current.
                    sendLoadMsg(progress);
                    if
                            ((channelPlayExecutor != null)
                            &&
                            (!channelPlayExecutor.isShutdown())
                            &&
                            (user.id == customer)) {
                        channelPlayExecutor.execute(new ChannelPlayer(mStation, user));
                    }
                }
            } else {
                sendErrorMsg(Player.ERROR_NETWORK);
                stopInner();
            }
        }
    }

    /**
     * Mutes the channel, then calls both the music and stream free functions and stops it, on the
     * stop pool.
     */
    private class ChannelStopper implements Runnable {
        private final int mChannel;

        ChannelStopper(int channel) {
            mChannel = channel;
        }

        @Override
        public void run() {
            BASS.BASS_ChannelSetAttribute(mChannel, BASS.BASS_ATTRIB_VOL, 0);
            BASS.BASS_MusicFree(mChannel);
            BASS.BASS_StreamFree(mChannel);
            BASS.BASS_ChannelStop(mChannel);
        }
    }

    /**
     * Pairs a customer generation with a BASS channel and is passed as the user object to BASS
     * callbacks; channel -1 marks a stream still loading and 0 marks none.
     */
    private class BassUser {
        private int mReverb;
        int id;
        int channel;
        private int[] fx = new int[6];

        public BassUser(int id, int channel) {
            this.id = id;
            this.channel = channel;
            if (channel != 0 && channel != -1) {
                initFx();
            }
        }

        /**
         * Adds six parametric EQ bands centred at 100, 310, 600, 1000, 5000 and 13000 Hz with
         * bandwidth 18 and gain 0, plus a reverb effect; refreshEQ then applies the stored gains
         * and mix.
         */
        public void initFx() {

            fx[0] = BASS.BASS_ChannelSetFX(channel, BASS.BASS_FX_DX8_PARAMEQ, 0);
            fx[1] = BASS.BASS_ChannelSetFX(channel, BASS.BASS_FX_DX8_PARAMEQ, 0);
            fx[2] = BASS.BASS_ChannelSetFX(channel, BASS.BASS_FX_DX8_PARAMEQ, 0);
            fx[3] = BASS.BASS_ChannelSetFX(channel, BASS.BASS_FX_DX8_PARAMEQ, 0);
            fx[4] = BASS.BASS_ChannelSetFX(channel, BASS.BASS_FX_DX8_PARAMEQ, 0);
            fx[5] = BASS.BASS_ChannelSetFX(channel, BASS.BASS_FX_DX8_PARAMEQ, 0);
            mReverb = BASS.BASS_ChannelSetFX(channel, BASS.BASS_FX_DX8_REVERB, 0);
            BASS.BASS_DX8_PARAMEQ eq = new BASS.BASS_DX8_PARAMEQ();

            eq.fGain = 0;
            eq.fBandwidth = 18;
            eq.fCenter = 100;
            BASS.BASS_FXSetParameters(fx[0], eq);
            eq.fCenter = 310;
            BASS.BASS_FXSetParameters(fx[1], eq);
            eq.fCenter = 600;
            BASS.BASS_FXSetParameters(fx[2], eq);
            eq.fCenter = 1000;
            BASS.BASS_FXSetParameters(fx[3], eq);
            eq.fCenter = 5000;
            BASS.BASS_FXSetParameters(fx[4], eq);
            eq.fCenter = 13000;
            BASS.BASS_FXSetParameters(fx[5], eq);
            refreshEQ();
        }

        /**
         * Reads each band's parameters so only the gain changes. The loop stops at the shorter
         * array, e.g. four stored gains set bands 0 to 3 and leave bands 4 and 5 at 0.
         */
        public void refreshEQ() {
            printDebug("Refresh EQ");
            BASS.BASS_DX8_PARAMEQ eq = new BASS.BASS_DX8_PARAMEQ();
            for (int i = 0; i < fx.length; i++) {
                if (i >= eqParams.length) {
                    break;
                }
                BASS.BASS_FXGetParameters(fx[i], eq);
                eq.fGain = eqParams[i];
                BASS.BASS_FXSetParameters(fx[i], eq);
            }
            BASS.BASS_DX8_REVERB reverbParams = new BASS.BASS_DX8_REVERB();
            BASS.BASS_FXGetParameters(mReverb, reverbParams);
            reverbParams.fReverbMix = reverb;
            BASS.BASS_FXSetParameters(mReverb, reverbParams);
        }
    }

    /**
     * Sends FFT data for one channel to the listener every 100 ms until BASS_ChannelGetData
     * returns -1; a stale owner makes it return without reading.
     */
    private class AudioDataReceiver implements Runnable {
        private int channel;
        private int mCustomer;

        public AudioDataReceiver(BassUser user) {
            this.channel = user.channel;
            mCustomer = user.id;
        }

        @Override
        public void run() {
            if (mCustomer != customer) Thread.currentThread().interrupt();
            else {
                ByteBuffer buffer = ByteBuffer.allocate(1024);
                buffer.order(null);
                int res = BASS.BASS_ChannelGetData(channel, buffer, Integer.MIN_VALUE);
                byte[] fft = new byte[256];
                // The first 256 bytes of the buffer are the slice passed to the listener.
                buffer.get(fft);
                while (res != -1) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (res > 0) {
                        buffer.get(fft);
                        if (listener != null) {
                            listener.onChangeAudioData(fft);
                        }
                        buffer.clear();
                    }
                    res = BASS.BASS_ChannelGetData(channel, buffer, buffer.capacity());
                }
                LogUtil.logDebug("Stop audiodata receiver", this);
            }
        }

        /**
         * Each call runs the receiver on a new thread rather than on one of the executors.
         */
        public void start() {
            Thread s = new Thread(this);
            s.start();
        }
    }
}
