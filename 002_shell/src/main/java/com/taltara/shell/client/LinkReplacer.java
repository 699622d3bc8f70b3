package com.taltara.shell.client;

/**
 * Parent of the replacers that rewrite project ids, prefixes or identifiers in string values.
 */
public abstract class LinkReplacer implements ReferenceReplacer
{
}
