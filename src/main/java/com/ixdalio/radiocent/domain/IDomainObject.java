package com.ixdalio.radiocent.domain;

import java.io.Serializable;

/**
 * Domain object with an identifier of type I; both it and its id are serializable.
 */
public interface IDomainObject<I extends Serializable> extends Serializable {

    /**
     * Gets the identifier.
     *
     * @return the identifier
     */
    I getId();

    /**
     * Sets the identifier.
     *
     * @param id
     *            the new identifier
     */
    void setId(I id);
}
