package com.ixvavel.gapp.m;

/**
 * Thrown when data cannot be Base64-encoded.
 */
public class Base64Exception extends Exception {
    public Base64Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
