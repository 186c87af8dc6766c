package com.dorbevel.server.http;

/**
 * A dispatcher whose target is a file of the application rather than a servlet. The request keeps
 * the one that a filter chain ends in (currentPostFilterFile).
 */
public abstract class FileRequestDispatcher extends OC4JRequestDispatcher
{
}
