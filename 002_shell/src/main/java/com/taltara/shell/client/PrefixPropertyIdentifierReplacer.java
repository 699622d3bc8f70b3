/*
 * Puts a prefix in front of a whole lowercase <dataset>.<property> identifier. For example, prefix
 * "x_" turns "sales.amount" into "x_sales.amount", while non-matching input is returned unchanged
 * and null returns null.
 */
package com.taltara.shell.client;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrefixPropertyIdentifierReplacer implements ReferenceReplacer
{
    private final Pattern propertyIdentifierPattern = Pattern.compile("^[a-z][a-z0-9_-]*\\.[a-z][a-z0-9_-]*$");
    private final String prefix;

    public PrefixPropertyIdentifierReplacer(String prefix)
    {
        this.prefix = prefix;
    }

    @Override
    public String replace(String input)
    {
        String replaced = null;
        if (input != null)
        {
            Matcher matcher = propertyIdentifierPattern.matcher(input);
            // The pattern is anchored, so a match covers the whole input and is replaced by prefix
            // plus input.
            replaced = matcher.replaceFirst(this.prefix + input);
        }

        return replaced;
    }
}
