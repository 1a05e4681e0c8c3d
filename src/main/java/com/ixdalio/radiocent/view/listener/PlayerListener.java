/*
 * Callbacks for playback events: timer changes, raw audio bytes, play and stop, load and progress
 * coefficients, error causes, connection, metadata, source refresh, and recording start, stop and
 * song completion.
 */
package com.ixdalio.radiocent.view.listener;

import com.ixdalio.radiocent.domain.IPlayable;

public interface PlayerListener {
	
	void onChangeTimerTime(long time);
	
	void onChangeAudioData(byte[] bytes);
	
	void onPauseTimer();
		
	void onBreakTimer();
	
	void onStop();

	void onPlay(IPlayable stream);
	
	void onLoad(Long coefficient);
	
	void onProgressChange(Long coefficient);

	void onError(int cause);

	void onConnection();
	
	void onMetaChange(IPlayable stream, String metaData);
	
	void onRefreshSource();

	void onRecStart();

	void onRecStop();

	void onRecSongDone();
}
