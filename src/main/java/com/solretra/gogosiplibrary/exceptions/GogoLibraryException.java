package com.solretra.gogosiplibrary.exceptions;

/**
 * Common exception class used for library exceptions.
 */
public class GogoLibraryException extends RuntimeException {

    /**
     * Constructor for a new {@code GogoLibraryException}.
     *
     * @param message the detailed message of the {@code GogoLibraryException}.
     */
    public GogoLibraryException(String message) {
        // Unchecked, so library calls can throw it without declaring it; the message is passed
        // through unchanged.
        super(message);
    }

}
