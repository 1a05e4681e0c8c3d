package com.ixdalio.radiocent.domain;

import java.io.File;
import java.util.Date;

/**
 * A recorded or played song with a duration, creation date, source station and backing file.
 */
public interface ISong extends IPlayable {

	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName();

	/**
	 * Gets the duration.
	 *
	 * @return the duration
	 */
	Long getDuration();

	/**
	 * Sets the duration.
	 *
	 * @param duration
	 */
	void setDuration(Long duration);

	Date getCreatedDate();

    IRadioStation getStation();

    /**
     * The file that holds the song's audio.
     */
    File getFile();

    void setFile(File songFile);
}
