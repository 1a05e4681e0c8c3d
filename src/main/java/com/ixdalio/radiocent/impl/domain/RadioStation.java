/*
 * Plain station record for the IRadioStation interface, built from rows by RadioStationDao or
 * copied from any other IRadioStation, and passed between Android components as a Parcelable.
 * Parcel writing and reading follow one field order, and equality and hashing use only the string
 * id.
 */
package com.ixdalio.radiocent.impl.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixdalio.radiocent.domain.IRadioStation;

import ru.obnolio.utilcommons.domain.AbstractDomainObject;

public class RadioStation extends AbstractDomainObject<String> implements IRadioStation {

	/**
	 * Restores fields in the order writeToParcel writes them; genre and country written as -1 for
	 * null come back as -1.
	 */
	public static final Parcelable.Creator<RadioStation> CREATOR = new Parcelable.Creator<RadioStation>() {
		@Override
		public RadioStation createFromParcel(final Parcel source) {
			RadioStation rs = new RadioStation();
			rs.setId(source.readString());
			rs.setName(source.readString());
			rs.setGenre(source.readInt());
			rs.setCountryId(source.readInt());
			rs.setBitrate(source.readString());
			rs.setUrl(source.readString());
			rs.setGenreName(source.readString());
			rs.setCountryName(source.readString());
			return rs;
		}

		@Override
		public RadioStation[] newArray(final int size) {
			return new RadioStation[size];
		}
	};

	private static final long serialVersionUID = 1L;

	private Integer genre;

	private Integer countryId;

	private String name;

	private String url;

	private String bitrate;

	private String genreName;

	private String countryName;

	public RadioStation() {
	}

	/**
	 * Copies every field, url included, from any IRadioStation, so a HistoryRadio or
	 * RadioStationForUpdating can become a RadioStation; with the latter, the genre and country
	 * ids are decoded at this point.
	 */
	public RadioStation(IRadioStation station) {
		super();
		this.countryId = station.getCountryId();
		this.genre = station.getGenreId();
		setId(station.getId());
		this.name = station.getName();
		this.bitrate = station.getBitrate();
		this.genreName = station.getGenreName();
		this.countryName = station.getCountryName();
		this.url = station.getUrl();
	}

	/**
	 * Leaves url and countryName null; the DAO passes null for countryId or for genreName
	 * depending on the query.
	 */
	public RadioStation(String id, String name, Integer genre, Integer countryId, String bitrate, String genreName) {
		super();
		this.countryId = countryId;
		this.genre = genre;
		setId(id);
		this.name = name;
		this.bitrate = bitrate;
		this.genreName = genreName;
	}

	public RadioStation(String id, String name, Integer genre, Integer countryId, String bitrate, String genreName, String countryName) {
		super();
		this.countryId = countryId;
		this.genre = genre;
		setId(id);
		this.name = name;
		this.bitrate = bitrate;
		this.genreName = genreName;
		this.countryName = countryName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Accepts only RadioStation instances, not HistoryRadio, and compares ids; the other object's
	 * id must be non-null or a NullPointerException follows.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		if (o instanceof RadioStation == false) {
			return false;
		} else {
			RadioStation r = (RadioStation) o;
			return r.getId().equals(getId());
		}
	}

	@Override
	public String getBitrate() {
		return this.bitrate;
	}

	public void setBitrate(String bitrate) {
		this.bitrate = bitrate;
	}

	@Override
	public Integer getCountryId() {
		return this.countryId;
	}

	public void setCountryId(Integer countryId) {
		this.countryId = countryId;
	}

	@Override
	public String getCountryName() {
		return this.countryName;
	}

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	@Override
	public Integer getGenreId() {
		return this.genre;
	}

	@Override
	public String getGenreName() {
		return this.genreName;
	}

	public void setGenreName(String genreName) {
		this.genreName = genreName;
	}

	@Override
	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public int hashCode() {
		// The hash depends only on the id, as equality does.
		return 31 + (getId() == null ? 0 : getId().hashCode());
	}

	public void setGenre(Integer genre) {
		this.genre = genre;
	}

	/**
	 * For id 123 and name Jazz FM this gives "123 Jazz FM".
	 */
	@Override
	public String toString() {
		return getId() + " " + name;
	}

	/**
	 * Nullable Integer ids are written as -1 because writeInt needs a primitive; the strings may
	 * be null.
	 */
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(getId());
		dest.writeString(name);
		dest.writeInt(genre == null ? -1 : genre);
		dest.writeInt(countryId != null ? countryId : -1);
		dest.writeString(bitrate);
		dest.writeString(url);
		dest.writeString(genreName);
		dest.writeString(countryName);
	}
}
