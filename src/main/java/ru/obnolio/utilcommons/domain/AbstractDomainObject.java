/*
 * Base for domain objects whose identity is their id alone. Two objects are equal only when they
 * have the exact same runtime class and their ids are equal or both null, and hashCode follows the
 * id to match.
 */
package ru.obnolio.utilcommons.domain;

import java.io.Serializable;

import ru.obnolio.utilcommons.domain.interfaces.IDomainObject;

public abstract class AbstractDomainObject<I extends Serializable> implements IDomainObject<I>{

	protected I id;

	private static final long serialVersionUID = 1L;

	@Override
	public boolean equals(Object obj) {
		if (this == obj){
			return true;
		}
		if (obj == null ){
			return false;
		}
		if (getClass() != obj.getClass()){
			return false;
		}
		AbstractDomainObject<I> other = (AbstractDomainObject<I>) obj;
		if (id == null) {
			if (other.id != null){
				return false;
			}
		} else if (!id.equals(other.id)){
			return false;
		}
		return true;
	}
	
	public I getId() {
		return id;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null id gives 31 * 1 + 0 = 31, so every object without an id hashes alike.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	public void setId(I id) {
		this.id = id;
	}

}
