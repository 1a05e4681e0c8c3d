/*
 * Lists the two kinds of load this view package distinguishes.
 */
package com.ixdalio.radiocent.view;

public enum LoadType {

	HISTORIES,
	COUNTRY_AND_GENRES;
	
}
