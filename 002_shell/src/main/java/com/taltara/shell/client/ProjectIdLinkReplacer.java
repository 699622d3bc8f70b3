package com.taltara.shell.client;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//replaces the project ID (16 lowercase letters or digits after /projects/) in a URL by the $projectId string
public class ProjectIdLinkReplacer implements ReferenceReplacer
{
    static final Logger logger = LoggerFactory.getLogger(ProjectIdLinkReplacer.class);

    /**
     * The backslash makes $ literal in the replacement, so the output holds the text $projectId
     * rather than a group reference.
     */
    private static final String PROJECT_ID_PLACEHOLDER = "\\$projectId";
    private final Pattern idPattern = Pattern.compile("(?<=/projects/)[a-z0-9]{16}");
    private final String objectName;

    public ProjectIdLinkReplacer(String objectName)
    {
        this.objectName = objectName;
    }

    @Override
    public String replace(String input)
    {
        String replaced = null;
        if (input != null)
        {
            Matcher matcher = idPattern.matcher(input);
            // Replaces the 16 lowercase letters or digits right after "/projects/", whichever
            // project it belongs to, e.g. "/projects/abcdefgh12345678/x" becomes
            // "/projects/$projectId/x". Links without such an id are only logged.
            replaced = matcher.replaceFirst(PROJECT_ID_PLACEHOLDER);
            if (input.equals(replaced))
            {
                logger.error("\nWarning: Failed to replace project ID in URL=" + input + " of object=" + this.objectName);
                logger.error("Check if the project ID in the URL matches currently opened project.");
            }
        }
        return replaced;
    }
}
