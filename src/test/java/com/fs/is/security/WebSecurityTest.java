/*
 * Tests WebSecurity against fake HTTP requests. The request method builds a dynamic proxy that
 * answers only getHeader and getHeaderNames from a map, and the with method appends extra header
 * pairs to the fixed USER headers. One test checks that the mapped headers fill the token. The
 * other checks that a missing role, a missing user and an unaccepted directory each reach the
 * caller as exceptions.
 */
package com.fs.is.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class WebSecurityTest {

    /** A request carrying the headers that the SSO agent sets, names case-insensitive as in a container. */
    private static HttpServletRequest request(String... headers) {
        // Lookups of sm_user, SM_USER or any other casing find the same entry.
        Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // Headers come as name and value pairs, and an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < headers.length; i += 2) {
            map.put(headers[i], headers[i + 1]);
        }
        // Every other method returns null, and one with a primitive return type would fail when
        // unboxing that null.
        return (HttpServletRequest) Proxy.newProxyInstance(WebSecurityTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) ->
                        method.getName().equals("getHeader") ? map.get(args[0])
                        : method.getName().equals("getHeaderNames") ? Collections.enumeration(map.keySet())
                        : null);
    }

    /**
     * A user authenticated against CorpDirectory, with identity fields but no role header and no
     * sm_internal flag.
     */
    private static final String[] USER = {"sm_user", "jdoe", "sm_authdirname", "CorpDirectory",
            "sm_firstname", "Jane", "sm_lastname", "Doe", "sm_email", "jane@example.com", "sm_userid", "JD01"};

    /**
     * USER is copied first, so the base headers always come before the extra pairs.
     */
    private static String[] with(String... more) {
        String[] all = Arrays.copyOf(USER, USER.length + more.length);
        System.arraycopy(more, 0, all, USER.length, more.length);
        return all;
    }

    @Test
    void mappedHeadersBecomeTheToken() throws Exception {
        SecurityToken token = new WebSecurity().getAttributes(
                request(with("sm_internal", "Y", "sm_role_1", "admin", "sm_role_2", "editor")));
        assertEquals("Jane", token.getFirstName());
        assertEquals("Doe", token.getLastName());
        assertEquals("jane@example.com", token.getEmail());
        assertEquals("JD01", token.getUserId());
        assertTrue(token.isInternalPerson());
        // The roles sm_role_1 and sm_role_2 must appear as elements in their numbered order.
        assertEquals(Arrays.asList("admin", "editor"), token.getElements());

        // Without sm_internal the flag stays false, and a single role is enough to pass.
        assertFalse(new WebSecurity().getAttributes(request(with("sm_role_1", "admin"))).isInternalPerson());
    }

    @Test
    void failuresReachTheCaller() {
        // USER alone has no role header, which must fail as NotAuthorizedException.
        assertThrows(NotAuthorizedException.class, () -> new WebSecurity().getAttributes(request(USER)));
        // A request with no sm_user header counts as not authenticated, even though it carries a
        // role.
        assertThrows(NotAuthenticatedException.class,
                () -> new WebSecurity().getAttributes(request("sm_authdirname", "CorpDirectory", "sm_role_1", "admin")));
        // The directory Partners must fail with an exception whose message names
        // AuthorizationService; assertThrows also accepts subclasses of Exception.
        Exception e = assertThrows(Exception.class, () -> new WebSecurity().getAttributes(
                request("sm_user", "jdoe", "sm_authdirname", "Partners", "sm_role_1", "admin")));
        assertTrue(e.getMessage().contains("AuthorizationService"), e.getMessage());
    }
}
