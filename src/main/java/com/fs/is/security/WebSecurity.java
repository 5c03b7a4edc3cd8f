/*
 * Turns a SiteMinder-authenticated servlet request into a SecurityToken by sending an
 * authorization command through ServiceClient. getAttributes reads the user and directory headers,
 * loads infrastructure.xml for the presentation target, and picks the request type and verb from
 * whether the directory has an implementation attribute. A missing user, a missing target or a
 * null result command each end in an exception.
 */
package com.fs.is.security;

import com.fs.is.cmd.Command;
import com.fs.is.cmd.ServiceClient;
import com.fs.is.configuration.ConfigurationFactory;
import com.fs.is.configuration.XMLConfiguration;
import com.fs.is.log.LOG;

import javax.servlet.http.HttpServletRequest;

public class WebSecurity implements ISecurity {
    public WebSecurity() {
    }

    /**
     * obj must be an HttpServletRequest, or the cast throws ClassCastException.
     */
    public SecurityToken getAttributes(Object obj) throws Exception {

        HttpServletRequest httpServletRequest = (HttpServletRequest)obj;
        SecurityToken sToken = null;
        String userID = null;
        String password = null;
        
        userID = httpServletRequest.getHeader("sm_user");
        String authDirName = httpServletRequest.getHeader("sm_authdirname");
        String authDirNamespace = httpServletRequest.getHeader("sm_authdirnamespace");
        
        LOG.DEBUG("infrastructure.xml", "Password is -> " + password);
        // A blank or whitespace-only user id counts as absent and raises
        // NotAuthenticatedException.
        if (userID != null && !userID.trim().equals("")) {
        	XMLConfiguration isconfig = (XMLConfiguration)ConfigurationFactory.getConfiguration("infrastructure.xml");
            String target = isconfig.getAttribute("section","presentation","target");
            // The target routes the command; when it is null or empty, an AuthorizationException
            // is thrown.
            if (target != null && !target.equals("")) {
                // connect to server
                String sAuthorizationServicesClassName = null;
                AuthorizationRequest ar = null;

                Command cmd = new Command();
                cmd.setConfig("infrastructure.xml");
                cmd.setTarget(target);
                
                // Get Implementation for Authorization Service
                sAuthorizationServicesClassName = isconfig.getAttribute("section/authdirname",
                        "SSOAuthDirNames/" + authDirName, "implementation");                
                // Only the presence of the implementation attribute is used, to pick the verb; its
                // value is not otherwise read. The key is built by string concatenation, so a
                // directory header corp looks up SSOAuthDirNames/corp, and a missing header yields
                // SSOAuthDirNames/null.
                if ((sAuthorizationServicesClassName != null) && (sAuthorizationServicesClassName.length() > 0)) {
                	// always create the one that contains pertinant request info
                	ar = new HTTPHeaderAuthorizationRequest(httpServletRequest);
                    cmd.setVerb("HTTPHeaderAuthorizationService");             	
                }
                else {
                    // use base class if no implementation provided
                	ar = new AuthorizationRequest();
                    cmd.setVerb("AuthorizationService");
                }
                
        		
                
        		// Both request kinds get the same user id and directory name.
        		ar.setUserId(userID);
                ar.setAuthDirName(authDirName);
                cmd.setRequest(ar);
                
                LOG.DEBUG("infrastructure.xml", "auth dir name is " + authDirName);                
                LOG.DEBUG("infrastructure.xml", "auth dir namespace is " + authDirNamespace);
                
                ServiceClient ser = new ServiceClient();
                Command cmdResult = null;
                try {
                    cmdResult = ser.processCommand(cmd);
                } catch (Throwable e) {
                    throw (Exception)e;
                }
                if (cmdResult != null) {
                    //Now return the SecurityToken object to the caller...
                    sToken = (SecurityToken)cmdResult.getResponse();
                } else {
                    String sErrMsg = this.getClass().getName() + " " + cmd.getVerb() +
                            " service return a null command.";
                    LOG.DEBUG("infrastructure.xml", sErrMsg);
                    throw new AuthorizationException (sErrMsg);
                }
            } else { // There wasn't a target to use
                String sErrMsg = this.getClass().getName() +
                        " No verb found in xml config file for security authorization. ";
                LOG.ERROR("infrastructure.xml", sErrMsg);
                throw new AuthorizationException (sErrMsg);
            }
            return sToken;
        } else {
            String sErrMsg = this.getClass().getName() + ": Not Authenticated by siteminder, no userid.";
            LOG.ERROR("infrastructure.xml", sErrMsg);
            throw new NotAuthenticatedException(sErrMsg);
        }
    }


}
