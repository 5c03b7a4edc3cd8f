package com.fs.is.security.example;

import com.fs.is.security.SecurityToken;
import com.fs.is.security.WebSecurity;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Example: the part of a web application that asks WebSecurity for the
 * token of a request that the single sign-on agent has authenticated.
 */
public class WebSecurityExample extends HttpServlet {
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        res.setContentType("text/plain");
        PrintWriter out = res.getWriter();
        try {
            SecurityToken token = new WebSecurity().getAttributes(req);
            out.println("firstName: " + token.getFirstName());
            out.println("lastName: " + token.getLastName());
            out.println("email: " + token.getEmail());
            out.println("userId: " + token.getUserId());
            out.println("internalPerson: " + token.isInternalPerson());
            out.println("roles: " + token.getElements());
        } catch (Exception e) {
            out.println(e.getClass().getName() + ": " + e.getMessage());
        }
    }
}
