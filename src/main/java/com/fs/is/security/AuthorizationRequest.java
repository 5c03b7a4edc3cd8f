/*
 * Holds a user id and an authDirName value for an authorization check, with no validation.
 */
package com.fs.is.security;

public class AuthorizationRequest {
    private String userId;
    private String authDirName;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAuthDirName() {
        return authDirName;
    }

    public void setAuthDirName(String authDirName) {
        this.authDirName = authDirName;
    }
}
