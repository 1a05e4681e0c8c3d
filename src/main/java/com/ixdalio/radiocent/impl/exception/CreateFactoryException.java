package com.ixdalio.radiocent.impl.exception;

/**
 * Thrown when the service factory cannot be created.
 */
public class CreateFactoryException extends RadioCentException {

    private static final long serialVersionUID = 1L;

    public CreateFactoryException(String description) {
        super(description);
    }
}
