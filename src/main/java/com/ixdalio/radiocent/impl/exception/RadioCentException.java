package com.ixdalio.radiocent.impl.exception;

/**
 * Base of the application's checked exceptions; the description is the message it was created with.
 */
public class RadioCentException extends Exception {

    private static final long serialVersionUID = 1L;

    public RadioCentException(String description) {
        super(description);
    }

    public String getDescription() {
        return getMessage();
    }
}
