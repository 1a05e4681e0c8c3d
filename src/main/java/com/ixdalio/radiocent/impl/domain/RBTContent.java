/*
 * Serializable holder of six strings, all set once by the constructor and exposed only through
 * getters, so an instance does not change after construction.
 */
package com.ixdalio.radiocent.impl.domain;

import java.io.Serializable;

public class RBTContent implements Serializable {

	private static final long serialVersionUID = 8810026300630865614L;

	private String id;

	private String value;

	private String name;

	private String artist;

	private String rbtCode;

	private String rbtTBCode;

	/**
	 * Arguments are stored as given, nulls included.
	 */
	public RBTContent(String id, String value, String name, String artist, String rbtCode, String rbtTBCode) {
		super();
		this.id = id;
		this.value = value;
		this.name = name;
		this.artist = artist;
		this.rbtCode = rbtCode;
		this.rbtTBCode = rbtTBCode;
	}

	public String getArtist() {
		return this.artist;
	}

	public String getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public String getRbtCode() {
		return this.rbtCode;
	}

	public String getRbtTBCode() {
		return this.rbtTBCode;
	}

	public String getValue() {
		return this.value;
	}

}
