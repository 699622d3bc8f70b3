/*
 * Swaps the first literal "$projectId" placeholder in a string value for a concrete project ID,
 * the reverse of turning a specific ID into that placeholder. The object name only labels the two
 * warning lines printed when nothing changed. A null input returns null with no warning.
 */
package com.taltara.shell.client;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProjectIdPlaceholderLinkReplacer extends LinkReplacer {
    /**
     * The backslash makes the regex match a literal dollar sign; substring(1) drops it when the
     * syntax is shown in the warning.
     */
    private final String placeholder = "\\$projectId";
    /**
     * Matches the literal text "$projectId".
     */
    private final Pattern placeholderPattern = Pattern.compile(placeholder);
    private String newProjectId;
    private String objectName;
    
    public ProjectIdPlaceholderLinkReplacer(String projectId, String objectName) {
        newProjectId = projectId;
        this.objectName = objectName;
    }
    
    @Override
    public String replace(String input) {
        String replaced = null;
        if(input != null) {
            Matcher matcher = placeholderPattern.matcher(input);
            // The new ID is used as a replacement string, so a "$" or "\" in it would be
            // interpreted.
            replaced = matcher.replaceFirst(newProjectId);
            // An unchanged string means no placeholder was found. The value is still returned, so
            // the caller gets the input back rather than an error.
            if(input.equals(replaced)) {
                System.out.println("\nWarning: Failed to replace placeholder in URL=" +
                        input + " of object=" + objectName);
                System.out.println("Check if the placeholder in the url matches correct placeholder syntax=" +
                        placeholder.substring(1));
            }
        }

        return replaced;
    }
}
