package com.fs.is.security;

import javax.servlet.http.HttpServletRequest;

/**
 * An authorization request that carries the HTTP request whose headers the
 * single sign-on agent has set.
 */
public class HTTPHeaderAuthorizationRequest extends AuthorizationRequest {
    private HttpServletRequest request;

    public HTTPHeaderAuthorizationRequest(HttpServletRequest request) {
        this.request = request;
    }

    public HttpServletRequest getRequest() {
        return request;
    }
}
