/*
 * Contract for objects exposing a readable and settable title string.
 */
package ru.obnolio.utilcommons.domain.interfaces;

public interface ITitleable {
	 String getTitle() ;
	 void setTitle(String title) ;
}
