/*
 * Contract for the playback engine. play switches to a new IPlayable source and may throw
 * PlayException, while stop, pause and rewind act on the current one. It also observes network
 * changes through INetworkObserver and takes listener, proxy, buffer, mode, volume and equalizer
 * settings.
 */
package com.ixdalio.radiocent.player;

import com.ixdalio.radiocent.domain.IPlayable;
import com.ixdalio.radiocent.impl.exception.PlayException;
import com.ixdalio.radiocent.impl.player.PlayerMode;
import com.ixdalio.radiocent.impl.utils.INetworkObserver;
import com.ixdalio.radiocent.view.listener.PlayerListener;

public interface IPlayer extends INetworkObserver {
    void setListener(PlayerListener listener);

    void refreshUIInfo();

    void changeProxyServerPreferences();

    void start();

    void play(IPlayable newSource) throws PlayException;

    void stop();

    void pause();

    boolean currentSourceIsSong();

    IPlayable getCurrentSource();

    void setVolume(float logarithmicVolume);

    PlayerMode getMode();

    void setMode(PlayerMode mode);

    void setNetBuffer(int netBuffer);

    Long getBaseForTimer();

    void refreshEQ(int[] eqBands, float reverb);

    void startService();

    void stopService();

    /**
     * The argument is a percentage of the track length.
     */
    public void rewind(int percent);

}
