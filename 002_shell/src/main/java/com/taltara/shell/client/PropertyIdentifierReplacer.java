/*
 * Prefixes a dataset property identifier written as two dot-joined lowercase words that each start
 * with a letter, and warns when the input has another form; isPropertyIdentifier tests that form
 * without printing.
 */
package com.taltara.shell.client;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PropertyIdentifierReplacer extends LinkReplacer {
    private final Pattern propertyIdentifierPattern = Pattern.compile("^[a-z][a-z0-9_-]*\\.[a-z][a-z0-9_-]*$");
    private final String prefix;
    private final String objectName;

    public PropertyIdentifierReplacer(String prefix, String objectName) {
        this.prefix = prefix;
        this.objectName = objectName;
    }

    @Override
    public String replace(String input) {
        String replaced = null;
        if(input != null) {
            Matcher matcher = propertyIdentifierPattern.matcher(input);
            // The pattern is anchored at both ends, so either the whole input becomes prefix plus
            // input (a.b with prefix x_ gives x_a.b) or the input comes back unchanged.
            replaced = matcher.replaceFirst(prefix + input);
            if(input.equals(replaced))
                System.out.println("\nWarning: Failed to prefix dataset property=" +
                        input + " of object=" + objectName);
        }

        return replaced;
    }

    public boolean isPropertyIdentifier(String input) {
        return propertyIdentifierPattern.matcher(input).matches();
    }

}
