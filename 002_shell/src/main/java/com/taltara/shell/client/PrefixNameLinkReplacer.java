/*
 * Inserts a prefix at the start of the object name in the first "?name=" of a link, logging a
 * warning when the link has no such part.
 */
package com.taltara.shell.client;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//prepends prefix to the name in the ?name= part of a metadata link
public class PrefixNameLinkReplacer implements ReferenceReplacer
{
    static final Logger logger = LoggerFactory.getLogger(PrefixNameLinkReplacer.class);

    private final Pattern namePattern = Pattern.compile("\\?name=");
    private final String prefix;
    private final String objectName;

    public PrefixNameLinkReplacer(String prefix, String objectName)
    {
        this.prefix = prefix;
        this.objectName = objectName;
    }

    @Override
    public String replace(String input)
    {
        String replaced = null;
        if (input != null)
        {
            Matcher matcher = namePattern.matcher(input);
            // The stored pattern text "\?name=" used as a replacement yields "?name=", so with
            // prefix "p_" the link "/md/metrics?name=a" becomes "/md/metrics?name=p_a".
            replaced = matcher.replaceFirst(namePattern.pattern() + prefix);
            // An unchanged result means no "?name=" was found; the input is returned as is after
            // the warning.
            if (input.equals(replaced))
            {
                logger.error("\nWarning: Failed to prefix the name attribute in URL=" + input + " of object=" + this.objectName);
            }
        }

        return replaced;
    }
}
