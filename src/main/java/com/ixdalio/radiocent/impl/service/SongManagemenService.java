/*
 * Finds, lists and manages recorded mp3 files in up to three directories: the records folder on
 * primary external storage, the same folder under a configured external path, and a configured
 * save folder. getAllSongs gathers them through getSongsFromDir, reads each duration with
 * MediaMetadataRetriever and sorts newest first. Deleting, renaming and stepping to the next song
 * work on the song list held by the properties service. validLengthSong holds a minimum age in
 * milliseconds that songIsValid checks against each song's creation date.
 */
package com.ixdalio.radiocent.impl.service;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.util.Log;

import com.ixdalio.radiocent.domain.IPlayable;
import com.ixdalio.radiocent.domain.ISong;
import com.ixdalio.radiocent.impl.domain.Song;
import com.ixdalio.radiocent.service.IPropertiesManagementService;
import com.ixdalio.radiocent.service.ISongManagementService;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class SongManagemenService implements ISongManagementService {

	private IPropertiesManagementService propertiesMS;
	private MediaMetadataRetriever metadataRetriever;
	/**
	 * Minimum song age in milliseconds; it is set from seconds in the constructor and
	 * setValidLengthSong.
	 */
	private Long validLengthSong;
	private FactoryService factory;

	public static final String RADIOCENT_DIRECTORY = "/radiocent";
	public static final String RADIOCENT_RECORDS_DIRECTORY = "/records";
	private final String ALARM_SONG;

	protected SongManagemenService(Context applicationContext, int lengthSong) {
		// The cast to long comes before multiplying, so large second counts do not overflow int.
		// For example, 30 becomes 30000.
		this.validLengthSong = (long) lengthSong * 1000l;
		ALARM_SONG = applicationContext.getApplicationInfo().dataDir + File.separator + "alarm" + File.separator + "alarm.mp3";
		factory = FactoryService.getInstance(applicationContext);
		propertiesMS = factory.getPropertiesMS(null);
		// The records folder is created under the configured path, while on primary storage only
		// the radiocent folder is created.
		if (propertiesMS.getExternalStoragePath() != null) {
			File sdDirectory = new File(propertiesMS.getExternalStoragePath()
					+ RADIOCENT_DIRECTORY + RADIOCENT_RECORDS_DIRECTORY);
			if (!sdDirectory.exists()) {
				sdDirectory.mkdirs();
			}
		}
		File sdDirectory = new File(
				Environment.getExternalStorageDirectory() + RADIOCENT_DIRECTORY);
		if (!sdDirectory.exists()) {
			sdDirectory.mkdirs();
		}

	}

	@Override
	public List<ISong> getAllSongs() {
		StringBuilder path = new StringBuilder();
		path.append(Environment.getExternalStorageDirectory());
		path.append(RADIOCENT_DIRECTORY).append(RADIOCENT_RECORDS_DIRECTORY);

		List<ISong> songs = new ArrayList<ISong>();
		File dir = new File(path.toString());
		if (dir.exists()) {
			songs.addAll(getSongsFromDir(dir));
		}
		if (propertiesMS.getExternalStoragePath() != null) {
			StringBuilder sdpath = new StringBuilder();
			sdpath.append(propertiesMS.getExternalStoragePath());
			sdpath.append(RADIOCENT_DIRECTORY).append(
					RADIOCENT_RECORDS_DIRECTORY);

			File sdDirectory = new File(sdpath.toString());
			songs.addAll(getSongsFromDir(sdDirectory));
		}
		if (propertiesMS.getSongSavedDirertory() != null) {
			File savedDirectory = new File(
					propertiesMS.getSongSavedDirertory());
			songs.addAll(getSongsFromDir(savedDirectory));
		}
		// Sorts newest first by lastModified. For example, files modified at 200 and 100 are
		// ordered 200, then 100.
		Collections.sort(songs, new Comparator<ISong>() {

			@Override
			public int compare(ISong lhs, ISong rhs) {
				return lhs.getFile().lastModified() > rhs.getFile()
						.lastModified() ? -1 : lhs.getFile().lastModified() < rhs
						.getFile().lastModified() ? 1 : 0;
			}
		});
		return songs;
	}

	private List<ISong> getSongsFromDir(File dir) {
		List<ISong> songs = new ArrayList<ISong>();
		if (dir.exists() && dir.isDirectory()) {
			FileFilter filter = new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					// Keeps files of at least 100 bytes whose path contains ".mp3" anywhere;
					// "a.mp3.bak" passes and "a.wav" does not.
					if (pathname.isDirectory() || pathname.isHidden()) {
						return false;
					}
					if (pathname.length() < 100) {
						return false;
					}
					if (pathname.getPath().indexOf(".mp3") == -1) {
						return false;
					}
					return true;
				}
			};
			File[] files = dir.listFiles(filter);
			// A new retriever is created for each directory and released after its files are read.
			metadataRetriever = new MediaMetadataRetriever();
			if (files != null) {
				for (File file : files) {
					// replace removes every ".mp3" in the name, not only the ending.
					String name = file.getName().replace(".mp3", "");
					Long duration = null;
					try {
						metadataRetriever.setDataSource(file.getPath());
						String durationText = metadataRetriever
								.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
						// A missing duration makes parseLong fail with NumberFormatException, so
						// the song is still added with a null duration.
						duration = Long.parseLong(durationText);
					} catch (NumberFormatException e) {
					}catch (RuntimeException e) {
						Log.e("myLog", "Runtime Exception on get song");
					}
					ISong item = new Song(name, file, null, duration);
					songs.add(item);
				}
			}
			try {
				metadataRetriever.release();
			} catch (IOException e) {
			}
		}
		return songs;
	}

	@Override
	public void deleteAll() {
		// Deletes each file first, then clears the list returned by getSongs().
		List<ISong> songs = propertiesMS.getSongs();
		for (ISong song : songs) {
			File file = song.getFile();
			file.delete();
		}
		propertiesMS.getSongs().clear();
	}

	@Override
	public void delete(ISong song) {
		if (song != null) {
			File file = song.getFile();
			file.delete();
			propertiesMS.getSongs().remove(song);
		}

	}

	@Override
	public ISong getNextSong(ISong song) {
		int idx = propertiesMS.getSongs().indexOf(song);
		// Wraps to the first song after the last one. With three songs, index 2 returns index 0,
		// and a song not in the list (index -1) also returns index 0.
		if (idx < propertiesMS.getSongs().size() - 1) {
			return propertiesMS.getSongs().get(idx + 1);
		}
		return propertiesMS.getSongs().get(0);
	}

	@Override
	public void renameSong(ISong song, String name) {
		int idx = propertiesMS.getSongs().indexOf(song);
		if (idx != -1) {
			// Acts on the list's own instance, so the stored entry gets the new file and name.
			song = propertiesMS.getSongs().get(idx);
			String path = song.getFile().getParent();
			// The new file stays in the same directory and gets ".mp3" appended to the given name.
			File newSong = new File(path + File.separator + name + ".mp3");
			song.getFile().renameTo(newSong);
			song.setFile(newSong);
			song.setName(name);
		}

	}

	@Override
	public boolean saveSong(ISong song) {
		printDebug("save song");
		return true;
	}

	@Override
	public void setValidLengthSong(int length) {
		// Converts seconds to milliseconds, with the long cast preventing int overflow.
		validLengthSong = (long) length * 1000;

	}

	@Override
	public IPlayable getAlarmSong() {
		File file = new File(ALARM_SONG);
		// Returns null when no alarm file exists in the app data directory.
		if (file.exists()) {
			return new Song("Alarm", file, null, null);
		}
		return null;
	}

	@Override
	public boolean songIsValid(ISong song) {
		Date current = new Date();
		// A song younger than validLengthSong is invalid. For example, with 30000 ms a song
		// created 10 s ago gives 10000 < 30000, so the result is false.
		if (current.getTime() - song.getCreatedDate().getTime() < validLengthSong) {
			return false;
		}
		return true;
	}

	private void printDebug(Object msg) {
	}

	private void printError(Object msg) {
		Log.e("myLog", msg.toString());
	}

}
