package com.ixdalio.radiocent.impl.player;

/**
 * Player state: stopped, connecting or buffering, playing, playing while recording.
 */
public enum PlayerMode {

	STOPPED, LOADING, PLAY, PLAY_AND_REC;
}
