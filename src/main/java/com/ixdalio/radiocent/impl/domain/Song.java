/*
 * Carries a song as a Parcelable value: name, file, station, duration, bitrate and creation time.
 * The constructor takes the bitrate from the station. writeToParcel and CREATOR move the fields
 * through a Parcel in one fixed order, and each side must follow that order exactly. equals and
 * hashCode both follow the file, so they stay consistent with each other.
 */
package com.ixdalio.radiocent.impl.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.domain.ISong;

import java.io.File;
import java.util.Date;

/**
 * A recorded song file or a track heard on a station; the created date is the moment the object
 * was made.
 */
public class Song implements ISong {

	/**
	 * Reads the fields in the order writeToParcel writes them. The bitrate read from the parcel
	 * overwrites the one the constructor took from the station, and the created date is restored
	 * instead of being set to now.
	 */
	public static final Parcelable.Creator<Song> CREATOR = new Parcelable.Creator<Song>() {
		@Override
		public Song createFromParcel(final Parcel source) {
			String name = source.readString();
			String path = source.readString();
			IRadioStation station = source.readParcelable(Song.class.getClassLoader());
			// readValue pairs with writeValue, so a null duration survives the trip. A plain long
			// would not allow that.
			Long duration = (Long) source.readValue(Long.class.getClassLoader());
			// A null path stays a null file, because new File(null) would throw.
			Song song = new Song(name, path == null ? null : new File(path), station, duration);
			song.setBitrate(source.readString());
			song.createdDate = new Date(source.readLong());
			return song;
		}

		@Override
		public Song[] newArray(final int size) {
			return new Song[size];
		}
	};

	private String name;

	private File file;

	private IRadioStation station;

	private Long duration;

	private String bitrate;

	private Date createdDate;

	public Song(String name, File file, IRadioStation station, Long duration) {
		this.name = name;
		this.file = file;
		this.station = station;
		this.duration = duration;
		// Read once, at creation. A later bitrate change on the station does not reach this song.
		this.bitrate = station == null ? null : station.getBitrate();
		this.createdDate = new Date();
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getBitrate() {
		return bitrate;
	}

	@Override
	public void setBitrate(String bitrate) {
		this.bitrate = bitrate;
	}

	@Override
	public Long getDuration() {
		return duration;
	}

	@Override
	public void setDuration(Long duration) {
		this.duration = duration;
	}

	@Override
	public Date getCreatedDate() {
		return createdDate;
	}

	@Override
	public IRadioStation getStation() {
		return station;
	}

	@Override
	public File getFile() {
		return file;
	}

	@Override
	public void setFile(File songFile) {
		this.file = songFile;
	}

	/**
	 * Songs with a file are equal when their files are; a song without a file equals only itself.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		return o instanceof Song && file != null && file.equals(((Song) o).file);
	}

	@Override
	public int hashCode() {
		// Uses the identity hash when there is no file, which matches equals, where a song without
		// a file equals only itself.
		return file == null ? super.hashCode() : file.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(name);
		dest.writeString(file == null ? null : file.getPath());
		dest.writeParcelable(station, flags);
		dest.writeValue(duration);
		dest.writeString(bitrate);
		// Both the constructor and CREATOR set createdDate, and no setter exists, so getTime has a
		// value here.
		dest.writeLong(createdDate.getTime());
	}
}
