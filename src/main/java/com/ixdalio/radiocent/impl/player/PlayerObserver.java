package com.ixdalio.radiocent.impl.player;

import android.util.Log;

import com.ixdalio.radiocent.domain.IPlayable;
import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.impl.exception.PlayException;
import com.ixdalio.radiocent.impl.service.FactoryService;

/**
 * Background watcher of the player, run on the player's single-thread executor until that thread is
 * interrupted. Once a second it refreshes the progress of a playing song, marks a radio stream whose
 * download has stalled for a forced restart, and replays the station kept for a forced restart as
 * soon as the internet is available.
 */
public class PlayerObserver extends Thread {
    private static final long CHECK_PERIOD_MS = 1000;
    /**
     * Checks in a row without newly downloaded bytes after which a playing radio stream counts as
     * stalled.
     */
    private static final int STALLED_CHECKS = 20;

    private final Player player;
    private final FactoryService factory;

    public PlayerObserver(Player player, FactoryService factory) throws PlayException {
        if (player == null || factory == null) {
            throw new PlayException("Parameters is null");
        }
        this.player = player;
        this.factory = factory;
    }

    @Override
    public void run() {
        int lastLength = -1;
        int stalledChecks = 0;
        while (!Thread.currentThread().isInterrupted()) {
            player.setProgress();

            IPlayable source = player.getCurrentSource();
            PlayerMode mode = player.getMode();
            if (source instanceof IRadioStation && !player.currentSourceIsSong()
                    && (mode == PlayerMode.PLAY || mode == PlayerMode.PLAY_AND_REC)) {
                int length = player.getLastBufferLenght();
                if (length != lastLength) {
                    lastLength = length;
                    stalledChecks = 0;
                } else if (++stalledChecks >= STALLED_CHECKS) {
                    stalledChecks = 0;
                    player.makeRestart((IRadioStation) source);
                }
            } else {
                lastLength = -1;
                stalledChecks = 0;
            }

            IRadioStation station = player.stationForRestart;
            if (player.flagNeedRestart && station != null
                    && factory.getNetworkMS().internetIsAvailable()) {
                player.flagNeedRestart = false;
                try {
                    player.play(station);
                } catch (PlayException e) {
                    Log.e("RadioLog", "Player observer. " + e.getMessage());
                }
            }

            try {
                Thread.sleep(CHECK_PERIOD_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
