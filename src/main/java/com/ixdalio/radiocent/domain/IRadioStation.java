package com.ixdalio.radiocent.domain;

/**
 * Radio station keyed by a string id, with genre and country given as both ids and names.
 */
public interface IRadioStation extends IDomainObject<String>, IPlayable {

    /**
     * Gets the stations url.
     *
     * @return the station url
     */
    public String getUrl();

    /**
     * Sets the stations url.
     *
     * @param url
     *            the station url
     */
    void setUrl(String url);

    Integer getGenreId();

    Integer getCountryId();

    String getGenreName();

    String getCountryName();
}
