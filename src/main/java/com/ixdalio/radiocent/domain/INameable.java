package com.ixdalio.radiocent.domain;

/**
 * Implemented by objects that have a readable and writable name.
 */
public interface INameable {

    /**
     * Gets the name.
     *
     * @return the name
     */
    String getName();

    /**
     * Sets the name.
     *
     * @param name
     *            the new name
     */
    void setName(String name);
}
