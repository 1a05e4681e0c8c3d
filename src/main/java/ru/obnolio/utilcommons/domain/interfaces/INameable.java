/*
 * Contract for objects exposing a readable and settable name string.
 */
package ru.obnolio.utilcommons.domain.interfaces;

public interface INameable {
	 String getName() ;
	 void setName(String name) ;
}
