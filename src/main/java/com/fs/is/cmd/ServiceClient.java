/*
 * Runs a command's service in this process. The command's config names a configuration file, and
 * the class attribute of the element section/{target}/{verb} in that file names the IService class
 * to create and call.
 */
package com.fs.is.cmd;

import com.fs.is.configuration.ConfigurationFactory;
import com.fs.is.configuration.XMLConfiguration;

/**
 * Runs a command in this process, with the service that the command's
 * configuration names for its verb under section/{target}.
 */
public class ServiceClient {
    public ServiceClient() {
    }

    public Command processCommand(Command command) throws Exception {
        XMLConfiguration config = (XMLConfiguration)ConfigurationFactory.getConfiguration((String)command.getConfig());
        String className = config.getAttribute("section/" + command.getTarget(), command.getVerb(), "class");
        if (className == null) {
            throw new Exception("No service configured for verb " + command.getVerb());
        }
        // Each call builds a new service instance through its no-argument constructor.
        IService service = (IService)Class.forName(className).getDeclaredConstructor().newInstance();
        Command result = service.processCommand(command);
        // A failure that the service records on the returned command is thrown here instead of
        // being returned.
        if (result != null && result.getException() != null) {
            throw result.getException();
        }
        return result;
    }
}
