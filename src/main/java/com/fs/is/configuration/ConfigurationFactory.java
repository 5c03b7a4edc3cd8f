/*
 * Caches parsed XML configurations by resource name for the whole JVM. The first request for a
 * name loads the file through the class loader, and later requests get back the same
 * XMLConfiguration object.
 */
package com.fs.is.configuration;

import java.net.URL;
import java.util.Hashtable;

public class ConfigurationFactory {
    /**
     * Entries are never removed, and the synchronized getter keeps two first calls from both
     * parsing one file.
     */
    private static final Hashtable configurations = new Hashtable();

    private ConfigurationFactory() {
    }

    /**
     * Returns the named configuration file, read once from the classpath and kept.
     */
    public static synchronized Object getConfiguration(String name) throws Exception {
        Object config = configurations.get(name);
        if (config == null) {
            URL url = ConfigurationFactory.class.getClassLoader().getResource(name);
            // A missing resource throws and caches nothing, so a later call looks for it again.
            if (url == null) {
                throw new Exception("Configuration file " + name + " not found on the classpath");
            }
            config = new XMLConfiguration(url);
            configurations.put(name, config);
        }
        return config;
    }
}
