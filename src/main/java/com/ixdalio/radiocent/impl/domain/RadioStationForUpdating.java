/*
 * Holds a station's fields as raw strings and presents them as an IRadioStation, turning the genre
 * and country strings into ids through DecoderValue on each call to getGenreId or getCountryId.
 * When such an object is given to RadioStationDao.save, those decoded ids are what gets stored.
 * Genre name, country name and url always come back null.
 */
package com.ixdalio.radiocent.impl.domain;

import android.os.Parcel;

import com.ixdalio.radiocent.domain.IRadioStation;
import com.ixdalio.radiocent.impl.utils.DecoderValue;

public class RadioStationForUpdating implements IRadioStation {

	private static final long serialVersionUID = 1L;

	private String id;

	private String name;

	private String genre;

	private String country;

	private String bitrate;

	public RadioStationForUpdating(String id, String name, String genre, String country, String bitrate) {
		super();
		this.id = id;
		this.name = name;
		this.genre = genre;
		this.country = country;
		this.bitrate = bitrate;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String getBitrate() {
		return bitrate;
	}

	@Override
	public Integer getCountryId() {
		return DecoderValue.decodeStationCountry(country);
	}

	@Override
	public String getCountryName() {
		return null;
	}

	@Override
	public Integer getGenreId() {
		return DecoderValue.decodeStationGenre(genre);
	}

	@Override
	public String getGenreName() {
		return null;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getUrl() {
		return null;
	}

	@Override
	public String toString() {
		// Calls both decoders, so each printing of the object decodes the genre and country again.
		return id + " " + name + " " + getCountryId() + " " + getGenreId() + " " + bitrate;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {

	}

	@Override
	public void setId(final String id) {
	}

	@Override
	public void setName(final String name) {
	}

	@Override
	public void setBitrate(final String bitrate) {
	}

	@Override
	public void setUrl(final String url) {
	}

}
