/*
 * Inserts a prefix right after the first ?name= in a URL, and prints a warning naming the object
 * when there is none; null input returns null.
 */
package com.taltara.shell.client;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrefixLinkReplacer extends LinkReplacer {
    private final Pattern namePattern = Pattern.compile("\\?name=");
    private String prefix;
    private String objectName;

    public PrefixLinkReplacer(String prefix, String objectName) {
        this.prefix = prefix;
        this.objectName = objectName;
    }

    @Override
    public String replace(String input) {
        String replaced = null;
        if(input != null) {
            Matcher matcher = namePattern.matcher(input);
            // Reusing the pattern text as the replacement works because \? yields a literal ?, so
            // a?name=foo with prefix p_ becomes a?name=p_foo.
            replaced = matcher.replaceFirst(namePattern.pattern() + prefix);
            if(input.equals(replaced))
                System.out.println("\nWarning: Failed to prefix the name attribute in URL=" +
                        input + " of object=" + objectName);
        }

        return replaced;
    }
}
