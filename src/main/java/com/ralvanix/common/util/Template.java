package com.ralvanix.common.util;

import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text with tokens written ${name}, to be replaced by values.
 */
public class Template {
    private static final Pattern TOKEN = Pattern.compile("\\$\\{([^}]+)\\}");

    private String text;

    public Template(String text) {
        this.text = text;
    }

    /** The names of the tokens in the text, each once. */
    public String[] getVariables() {
        LinkedHashSet names = new LinkedHashSet();
        Matcher m = TOKEN.matcher(text);
        while (m.find()) {
            names.add(m.group(1));
        }
        return (String[])names.toArray(new String[0]);
    }

    /** Replaces every occurrence of the token with the value. */
    public void replace(String token, String value) {
        text = text.replace("${" + token + "}", String.valueOf(value));
    }

    /** Replaces, in one pass, each token that the table holds a value for. */
    public void replace(Hashtable values) {
        Matcher m = TOKEN.matcher(text);
        StringBuffer buf = new StringBuffer();
        while (m.find()) {
            Object value = values.get(m.group(1));
            m.appendReplacement(buf, Matcher.quoteReplacement(value == null ? m.group() : value.toString()));
        }
        m.appendTail(buf);
        text = buf.toString();
    }

    public String toString() {
        return text;
    }
}
