package com.taltara.shell.client;

/**
 * Rewrites one string value of a metadata object, e.g. a link or a property identifier.
 */
public interface ReferenceReplacer
{
    String replace(String input);
}
