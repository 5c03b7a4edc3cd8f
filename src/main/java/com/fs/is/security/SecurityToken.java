/*
 * Holds the attributes of an authorized user, filled in through setters and read back by callers.
 * Elements holds the user's role names and starts as an empty Vector.
 */
package com.fs.is.security;

import java.util.Vector;

/**
 * The attributes of an authorized user; its elements are the user's roles.
 */
public class SecurityToken {
    private String firstName;
    private String lastName;
    private String email;
    private String userId;
    /**
     * Starts false, and setInternalPerson can only turn it true, never back.
     */
    private boolean internalPerson;
    private Vector elements = new Vector();

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isInternalPerson() {
        return internalPerson;
    }

    public void setInternalPerson() {
        this.internalPerson = true;
    }

    /**
     * Returns the live vector, so a caller's changes alter the token.
     */
    public Vector getElements() {
        return elements;
    }

    /**
     * Replaces the whole list, and after a null here getElements returns null.
     */
    public void setElements(Vector elements) {
        this.elements = elements;
    }
}
