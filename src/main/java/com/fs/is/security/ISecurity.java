/*
 * Turns a caller-specific object into a SecurityToken, or throws.
 */
package com.fs.is.security;

public interface ISecurity {
    SecurityToken getAttributes(Object obj) throws Exception;
}
