/*
 * Classifies a string as a metadata REST link or a dotted property identifier, each by a
 * whole-string regex match.
 */
package com.taltara.shell.client;

import java.util.regex.Pattern;

public class ReplacerUtils {

    // Metadata link, addressed either by "?name=..." or by a 16-character id
    private static final Pattern linkPattern
            = Pattern.compile( "^/rest/projects/(\\$projectId|[a-z0-9]{16}"
                               + ")/md/([a-zA-Z]+)"
                               + "(\\?name=([a-z][a-z0-9_-]*)|/([a-z0-9]{16}"
                               + "))$" );

    // Identifier of the form "name.property"
    private static final Pattern propertyIdentifierPattern
            = Pattern.compile( "^[a-z][a-z0-9_-]*\\.[a-z][a-z0-9_-]*$" );


    /**
     * For example, /rest/projects/$projectId/md/Table?name=orders matches, but the project segment
     * must be literal $projectId or 16 lowercase alphanumerics.
     */
    public static boolean isLink( String input ) {
        return linkPattern.matcher( input ).matches();
    }


    /**
     * Only one dot passes: a.b matches, a.b.c and A.b do not.
     */
    public static boolean isPropertyIdentifier( String input ) {
        return propertyIdentifierPattern.matcher( input ).matches();
    }
}
