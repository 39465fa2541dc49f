package com.ixvavel.gapp.exceptions;

/**
 * The server refused the reader access to a file.
 */
public class AccessDeniedException extends Exception {
    public AccessDeniedException(String message) {
        super(message);
    }
}
