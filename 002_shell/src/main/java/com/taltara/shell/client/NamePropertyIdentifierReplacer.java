/*
 * Rewrites property identifiers of the form <dataset>.<property> so they point to a new dataset
 * name. For example, with old "sales" and new "orders", "sales.amount" becomes "orders.amount".
 * Any input not matching the whole pattern is returned unchanged, and null returns null.
 */
package com.taltara.shell.client;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

//replaces the dataset name in a property identifier <dataset name>.<property name>,
//keeping the property name (second group)
public class NamePropertyIdentifierReplacer implements ReferenceReplacer
{
    private final String oldDatasetName;
    private final String newDatasetName;

    public NamePropertyIdentifierReplacer(String oldDatasetName, String newDatasetName)
    {
        this.oldDatasetName = oldDatasetName;
        this.newDatasetName = newDatasetName;
    }

    @Override
    public String replace(String input)
    {
        String replaced = null;
        if (input != null)
        {
            // Anchors at both ends and requires exactly one dot before a lowercase property name,
            // so "sales.a.b" or "xsales.amount" stays unchanged.
            Pattern pattern = Pattern.compile("^(" + this.oldDatasetName + ")\\.([a-z][a-z0-9_-]*)$");
            Matcher matcher = pattern.matcher(input);
            replaced = matcher.replaceFirst(this.newDatasetName + ".$2");
        }

        return replaced;
    }
}
