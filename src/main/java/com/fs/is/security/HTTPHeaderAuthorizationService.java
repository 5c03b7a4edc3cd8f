/*
 * Builds a SecurityToken for a user from HTTP request headers whose names come from configuration.
 * processCommand takes the servlet request wrapped in the command's HTTPHeaderAuthorizationRequest
 * and calls init with the command's config, which loads the SM_MAPPING header names into fields.
 * It then reads the name, email, user id and internal flag from those headers and collects the
 * value of every header whose name starts with the role prefix. Results go back only through the
 * command: a token as the response when at least one role header exists, otherwise an exception
 * set on the command.
 */
package com.fs.is.security;

import com.fs.is.cmd.Command;
import com.fs.is.cmd.IService;
import com.fs.is.configuration.ConfigurationFactory;
import com.fs.is.configuration.XMLConfiguration;
import com.fs.is.log.LOG;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class HTTPHeaderAuthorizationService implements IService {
    /**
     * Scope and pattern passed together to getProperties to find the header-name mapping section.
     */
    static final String sScope = "section/datasource";
    static final String sPattern = "HTTPHeaderAuthorizationService/SM_MAPPING";

    /**
     * Prefixed to every error line written by log.
     */
    private String sClassName = this.getClass().getName();
    /**
     * These fields hold header names, not header values; init overwrites them on each successful
     * call and leaves them unchanged when it fails.
     */
    private String sFirstName;
    private String sLastName;
    private String sEmail;
    private String sUserId;
    private String sInternalInd;
    private String sRolePrefix;

    public HTTPHeaderAuthorizationService() {
    }

    /**
     * Returns false when the configuration cannot be loaded or the mapping section is missing or
     * empty; a key absent from the section leaves its field null.
     */
    public boolean init(String configFile) {
        boolean ok = true;
        XMLConfiguration xmlConfig = null;
        try {
            xmlConfig = (XMLConfiguration)ConfigurationFactory.getConfiguration(configFile);
        } catch (Exception ex) {
            log(":init error setting config file. " + ex.toString());
            ok = false;
        }
        try {
            if (ok) {
                Properties propset = xmlConfig.getProperties(sScope, sPattern);
                if (propset != null && propset.size() > 0) {
                    sFirstName = propset.getProperty("firstname");
                    sLastName = propset.getProperty("lastname");
                    sEmail = propset.getProperty("email");
                    sUserId = propset.getProperty("userid");
                    sInternalInd = propset.getProperty("internalind");                    
                    sRolePrefix = propset.getProperty("roleprefix");                    
                    // The values are already copied into the fields, so clearing the set does not
                    // change them.
                    propset.clear();
                } else {
                    log(":init config propertes not found for config file " + configFile);
                    log("Can't find in config file the following: Scope and Pattern: " + sScope + " " + sPattern);
                    log("GET THE LATEST infrastructure.xml!");
                    ok = false;
                }
            }
        } catch (Exception e) {
            log(":init Exception getInitialContext. " + e.toString());
            ok = false;
        }
        return ok;
    }

    /**
     * Never throws: every outcome, including any Throwable raised inside, is recorded on the same
     * command that is returned.
     */
    public Command processCommand(Command command) {
        HTTPHeaderAuthorizationRequest request =
                (HTTPHeaderAuthorizationRequest)command.getRequest();
        // Without a request or user id, init is not run and the command gets an
        // AuthorizationException.
        if (request != null && request.getUserId() != null) {

            String sUserId = request.getUserId();
            String sAuthDirName = request.getAuthDirName();
            
            LOG.DEBUG("infrastructure.xml", "sUserId is " + sUserId);
            LOG.DEBUG("infrastructure.xml", "sAuthDirName is " + sAuthDirName);
            try {
                // Runs init for every command, so the mapping is read again from the configuration
                // each time.
                if (init((String)command.getConfig())) {
                    if (sAuthDirName == null || sAuthDirName.equals("")) {
                    }
                    
                    
                    
                    HttpServletRequest req = request.getRequest();
                    
                    
                    // header names come from the SM_MAPPING configuration;
                    // headers starting with the role prefix are collected as roles
                    String firstName = req.getHeader(sFirstName);
                    String lastName = req.getHeader(sLastName);
                    String email = req.getHeader(sEmail);
                    // The local sUserId shadows the field, so this.sUserId is the configured
                    // header name, while the local holds the id from the request.
                    String userId = req.getHeader(this.sUserId);
                    String isInternal = req.getHeader(sInternalInd);
                    Enumeration headers = req.getHeaderNames();
                    Vector elements = new Vector();
                    String headerName = null;
                    String headerValue = null;
                    
                    while (headers.hasMoreElements()) {
                        headerName = (String)headers.nextElement();
                        headerValue = req.getHeader(headerName);
                                                
                        // Matches only names that start with the prefix: with prefix SM_ROLE,
                        // headers SM_ROLE1: admin and SM_ROLE2: user give [admin, user], while
                        // X_SM_ROLE gives indexOf 3 and is skipped. An empty prefix matches every
                        // header, because indexOf("") is 0.
                        if (headerName.indexOf(sRolePrefix) == 0) {
                            elements.add(headerValue);
                        }
                    }
                    
                    // With no role headers no token is built and the response is left unset.
                    if (elements.size() > 0) {
                        SecurityToken securityToken = new SecurityToken();
                        securityToken.setFirstName(firstName);
                        securityToken.setLastName(lastName);
                        securityToken.setEmail(email);
                        securityToken.setUserId(userId);
                        // Any non-empty value marks the person internal, whatever its text.
                        if ((isInternal != null) && (isInternal.length() > 0)) {
                        	securityToken.setInternalPerson();
                        }
                        securityToken.setElements(elements);
                        command.setResponse(securityToken);
                    } else {
                        command.setException(new NotAuthorizedException(
                                this.getClass().getName() +
                                ":processCommand  Authorization failed for User " +
                                sUserId + " No roles found. "));
                    }
                } else {
                    command.setException(new AuthorizationException(this.getClass().getName() +
                            ":connectAsUser failed for User " + sUserId));
                    // Returns early, so the exit debug line below is not logged on this path.
                    return command;
                }
            } catch (Throwable e) {
                command.setException(new AuthorizationException(this.getClass().getName() +
                        ":processCommand  Authorization failed for User " + sUserId + " " +
                        e.toString()));
            }
            LOG.DEBUG("infrastructure.xml","Exiting HTTPHeaderAuthorizationService.processCommand(Command)...");
        } else {
            command.setException(new AuthorizationException(this.getClass().getName() +
                    ":processCommand failed SecurityToken not set properly!"));
        }
        return command;
    }

    private void log(String message) {
        LOG.ERROR("infrastructure.xml", sClassName + " " + message);
    }
}
