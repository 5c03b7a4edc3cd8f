/*
 * The authorization failure that the tests expect when a user has no role headers.
 */
package com.fs.is.security;

public class NotAuthorizedException extends AuthorizationException {
    public NotAuthorizedException(String message) {
        super(message);
    }
}
