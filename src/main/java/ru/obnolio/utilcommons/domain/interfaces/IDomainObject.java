/*
 * Serializable object identified by a Serializable id with getter and setter.
 */
package ru.obnolio.utilcommons.domain.interfaces;

import java.io.Serializable;

public interface IDomainObject<I extends Serializable> extends Serializable{
	public I  getId();

	public void setId(I id);
	
}
