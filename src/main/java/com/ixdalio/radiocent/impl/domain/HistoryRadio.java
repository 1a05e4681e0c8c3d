/*
 * Station record that also carries a creation date, used through the IRadioStation and IAuditable
 * interfaces and passed between Android components as a Parcelable. writeToParcel and CREATOR must
 * keep the same field order, ending with the date written as a Serializable. Equality and hashing
 * go by the string id alone, so a history entry matches a RadioStation with the same id.
 */
package com.ixdalio.radiocent.impl.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixdalio.radiocent.domain.IAuditable;
import com.ixdalio.radiocent.domain.IRadioStation;

import java.util.Date;

import ru.obnolio.utilcommons.domain.AbstractDomainObject;

public class HistoryRadio extends AbstractDomainObject<String> implements IRadioStation, IAuditable {

	/**
	 * Reads fields in exactly the order writeToParcel writes them; a genre or country written as
	 * -1 for null comes back as -1, not null.
	 */
	public static final Parcelable.Creator<HistoryRadio> CREATOR = new Parcelable.Creator<HistoryRadio>() {
		@Override
		public HistoryRadio createFromParcel(final Parcel source) {
			HistoryRadio rs = new HistoryRadio();
			rs.setId(source.readString());
			rs.setName(source.readString());
			rs.genre = source.readInt();
			rs.countryId = source.readInt();
			rs.setBitrate(source.readString());
			rs.setUrl(source.readString());
			rs.genreName = source.readString();
			rs.countryName = source.readString();
			// readSerializable returns Object, hence the cast; a null date comes back as null.
			rs.creationDate = (Date) source.readSerializable();
			return rs;
		}

		@Override
		public HistoryRadio[] newArray(final int size) {
			return new HistoryRadio[size];
		}
	};

	private static final long serialVersionUID = 1L;

	private Integer genre;

	private Integer countryId;

	private String name;

	private String url;

	private String bitrate;

	private Date creationDate;

	private String genreName;

	private String countryName;

	public HistoryRadio() {
	}

	/**
	 * Leaves countryName null; the eight-argument form below also sets it.
	 */
	public HistoryRadio(String id, String name, Integer genre, Integer countryId, String bitrate, Date date, String genreName) {
		super();
		this.countryId = countryId;
		this.genre = genre;
		setId(id);
		this.name = name;
		this.bitrate = bitrate;
		this.creationDate = date;
		this.genreName = genreName;
	}

	public HistoryRadio(String id, String name, Integer genre, Integer countryId, String bitrate, Date date, String genreName,
			String countryName) {
		super();
		this.countryId = countryId;
		this.genre = genre;
		setId(id);
		this.name = name;
		this.bitrate = bitrate;
		this.creationDate = date;
		this.genreName = genreName;
		this.countryName = countryName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		// Equality holds against RadioStation and HistoryRadio instances by id.
		if (o instanceof RadioStation == false && o instanceof HistoryRadio == false) {
			return false;
		} else {
			IRadioStation r = (IRadioStation) o;
			// The other object's id is dereferenced, so a null id there throws
			// NullPointerException.
			return r.getId().equals(getId());
		}
	}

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

	@Override
	public String getCountryName() {
		return this.countryName;
	}

	public Date getCreationDate() {
		return this.creationDate;
	}

	public Integer getGenreId() {
		return this.genre;
	}

	@Override
	public String getGenreName() {
		return this.genreName;
	}

	@Override
	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public int hashCode() {
		// The hash depends only on the id, as equality does.
		return 31 + (getId() == null ? 0 : getId().hashCode());
	}

	/**
	 * Null genre and country ids are written as -1 because writeInt takes a primitive int.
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
		dest.writeSerializable(creationDate);
	}

}
