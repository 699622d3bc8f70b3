/*
 * Replaces the first occurrence of one given project ID in a URL with the literal $projectId, and
 * prints a warning when that ID is absent; null input returns null.
 */
package com.taltara.shell.client;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpecificProjectIdLinkReplacer extends LinkReplacer {
    private final Pattern projectIdPattern;

    public SpecificProjectIdLinkReplacer(String projectId) {
        // The ID is compiled as a regular expression, so an ID made only of letters and digits
        // matches just that exact text.
        projectIdPattern = Pattern.compile(projectId);
    }

    @Override
    public String replace(String input) {
        String replaced = null;
        if(input != null) {
            Matcher matcher = projectIdPattern.matcher(input);
            replaced = matcher.replaceFirst("\\$projectId");
            if(input.equals(replaced)) {
                System.out.println("\nWarning: Failed to replace project ID in URL=" + input);
                System.out.println("Check if the project ID in the url matches correct "
                        + "project ID syntax=[a-z0-9]{16}");
            }
        }

        return replaced;
    }
}
