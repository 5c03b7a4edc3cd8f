/*
 * The base type for authorization failures, carrying only a message.
 */
package com.fs.is.security;

public class AuthorizationException extends Exception {
    public AuthorizationException(String message) {
        super(message);
    }
}
