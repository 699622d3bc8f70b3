/*
 * Swaps the first run of 16 lowercase letters or digits in a URL for the literal text $projectId,
 * and prints a warning naming the object when nothing changed; null input returns null with no
 * warning.
 */
package com.taltara.shell.client;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IdLinkReplacer extends LinkReplacer {
    /**
     * In replacement syntax the backslash escapes the dollar, so the inserted text is literally
     * $projectId rather than a group reference.
     */
    private final String placeholder = "\\$projectId";
    private final Pattern idPattern = Pattern.compile("[a-z0-9]{16}");
    private String objectName;

    public IdLinkReplacer(String objectName) {
        this.objectName = objectName;
    }

    @Override
    public String replace(String input) {
        String replaced = null;
        if(input != null) {
            Matcher matcher = idPattern.matcher(input);
            // replace only first occurrence for project ID
            replaced = matcher.replaceFirst(placeholder);
            if(input.equals(replaced)) {
                System.out.println("\nWarning: Failed to replace project ID in URL=" + input +
                        " of object=" + objectName);
                System.out.println("Check if the project ID in the URL matches currently opened project.");
            }
        }

        return replaced;
    }
}
