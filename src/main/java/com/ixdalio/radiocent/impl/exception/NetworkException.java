package com.ixdalio.radiocent.impl.exception;

/**
 * Thrown when a network or IO failure stops a network request.
 */
public class NetworkException extends RadioCentException {

    private static final long serialVersionUID = 1L;

    public NetworkException(String description) {
        super(description);
    }
}
