package com.tibco.ep.dtm.administration.object;

/**
 * The action to take on the imported objects with respect to what might
 * already exist in the Managed Space.
 */
public enum ImportAction
{
    /**
     * Constants are lower case, so valueOf matches only lower-case text.
     */
    add,
    update,
    replace
}
