package com.ixdalio.radiocent.impl.exception;

/**
 * Thrown when the player cannot start or watch a playback.
 */
public class PlayException extends RadioCentException {

    private static final long serialVersionUID = 1L;

    public PlayException(String description) {
        super(description);
    }
}
