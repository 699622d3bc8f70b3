package com.taltara.shell.client;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

//replaces the name in the /<object type>?name= part at the end of a metadata link
public class NameLinkReplacer implements ReferenceReplacer
{
    private String objectType;
    private String oldName;
    private String newName;

    public NameLinkReplacer(String objectType, String oldName, String newName)
    {
        this.objectType = objectType;
        this.oldName = oldName;
        this.newName = newName;
    }

    @Override
    public String replace(String input)
    {
        // Only a /<object type>?name= at the very end is replaced. With type "metrics", old "a" and
        // new "b", "/md/metrics?name=a" becomes "/md/metrics?name=b", while "/md/metrics?name=ab"
        // and "/md/datasets?name=a" stay unchanged. Null stays null.
        Pattern namePattern = Pattern.compile("/" + objectType + "\\?name=" + oldName + "$");
        String replaced = null;
        if (input != null)
        {
            Matcher matcher = namePattern.matcher(input);
            replaced = matcher.replaceFirst("/" + objectType + "?name=" + newName);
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
