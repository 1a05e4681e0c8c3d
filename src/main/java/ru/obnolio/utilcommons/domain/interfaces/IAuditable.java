/*
 * Contract for objects exposing a readable and settable creation date.
 */
package ru.obnolio.utilcommons.domain.interfaces;

import java.util.Date;

public interface IAuditable {
	 Date getCreationDate() ;
	 void setCreationDate(Date creationDate) ;
}
