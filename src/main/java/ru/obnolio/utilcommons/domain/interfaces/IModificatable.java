/*
 * Contract for objects exposing a readable and settable modification date.
 */
package ru.obnolio.utilcommons.domain.interfaces;

import java.util.Date;

public interface IModificatable {
	 Date getModificationDate();
	 void setModificationDate(Date modificationDate) ;
}
