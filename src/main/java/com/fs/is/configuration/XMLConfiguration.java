package com.fs.is.configuration;

import java.net.URL;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * An XML configuration file.  A scope and a pattern, both '/'-separated
 * element names, together name an element below the root element.
 */
public class XMLConfiguration {
    private Element root;

    public XMLConfiguration(URL url) throws Exception {
        root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(url.toString()).getDocumentElement();
    }

    /** The attribute of the element, or null where there is none. */
    public String getAttribute(String scope, String pattern, String attribute) {
        Element element = find(scope, pattern);
        if (element == null || !element.hasAttribute(attribute)) {
            return null;
        }
        return element.getAttribute(attribute);
    }

    /** The attributes of the element, or null where there is no such element. */
    public Properties getProperties(String scope, String pattern) {
        Element element = find(scope, pattern);
        if (element == null) {
            return null;
        }
        Properties properties = new Properties();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            properties.setProperty(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        return properties;
    }

    private Element find(String scope, String pattern) {
        Element element = root;
        String[] names = (scope + "/" + pattern).split("/");
        for (int i = 0; i < names.length && element != null; i++) {
            Node child = element.getFirstChild();
            while (child != null && !(child instanceof Element && child.getNodeName().equals(names[i]))) {
                child = child.getNextSibling();
            }
            element = (Element)child;
        }
        return element;
    }
}
