/*
 * Carries one call between a caller and an IService. ServiceClient reads config as the name of a
 * configuration file, and target and verb as the path to the service's class. The request and
 * response fields hold the payloads, and exception holds a failure that the service records
 * instead of throwing it. Nothing is checked or copied.
 */
package com.fs.is.cmd;

/**
 * What a client hands a service, and gets back from it.
 */
public class Command {
    private Object config;
    private String target;
    private String verb;
    private Object request;
    private Object response;
    /**
     * When the returned command has this set, ServiceClient throws it to its own caller.
     */
    private Exception exception;

    public Object getConfig() {
        return config;
    }

    public void setConfig(Object config) {
        this.config = config;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getVerb() {
        return verb;
    }

    public void setVerb(String verb) {
        this.verb = verb;
    }

    public Object getRequest() {
        return request;
    }

    public void setRequest(Object request) {
        this.request = request;
    }

    public Object getResponse() {
        return response;
    }

    public void setResponse(Object response) {
        this.response = response;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
