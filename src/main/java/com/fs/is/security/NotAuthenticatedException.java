/*
 * The authorization failure that the tests expect when no sm_user header is present.
 */
package com.fs.is.security;

public class NotAuthenticatedException extends AuthorizationException {
    public NotAuthenticatedException(String message) {
        super(message);
    }
}
