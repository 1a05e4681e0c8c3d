/*
 * Contract for recorded songs: saving, renaming and deleting them, a settable valid length next to
 * songIsValid, stepping to the next song, and supplying the alarm's playable.
 */
package com.ixdalio.radiocent.service;

import com.ixdalio.radiocent.domain.IPlayable;
import com.ixdalio.radiocent.domain.ISong;

import java.util.List;

public interface ISongManagementService {
    boolean saveSong(ISong song);

    void delete(ISong song);

    void renameSong(ISong song, String newName);

    void setValidLengthSong(int validLength);

    boolean songIsValid(ISong song);

    ISong getNextSong(ISong song);

    List<ISong> getAllSongs();

    void deleteAll();

    IPlayable getAlarmSong();
}
