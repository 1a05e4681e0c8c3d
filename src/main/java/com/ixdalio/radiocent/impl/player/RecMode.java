/*
 * Lists the recording modes that a set_rec_mode broadcast can name.
 */
package com.ixdalio.radiocent.impl.player;

public enum RecMode {

	REC_ONCE_SONG, REC_ALL_SONG, REC_STREAM;
}
