package com.taltara.shell.client;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

//replaces the name in the ?name= part at the end of a metadata link
public class NameLinkReplacer implements ReferenceReplacer
{
    private String oldName;
    private String newName;

    public NameLinkReplacer(String oldName, String newName)
    {
        this.oldName = oldName;
        this.newName = newName;
    }

    @Override
    public String replace(String input)
    {
        // Only a ?name= at the very end is replaced. With old "a" and new "b", "/x?name=a" becomes
        // "/x?name=b", while "/x?name=ab" stays unchanged. Null stays null.
        Pattern namePattern = Pattern.compile("\\?name=" + oldName + "$");
        String replaced = null;
        if (input != null)
        {
            Matcher matcher = namePattern.matcher(input);
            replaced = matcher.replaceFirst("?name=" + newName);
        }

        return replaced;
    }

    public String getOldName()
    {
        return oldName;
    }

    public String getNewName()
    {
        return newName;
    }
}
