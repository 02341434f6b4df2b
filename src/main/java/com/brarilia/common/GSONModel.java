package com.brarilia.common;

/**
 * Marks a class that Gson reads from or writes to a request body.
 */
public interface GSONModel
{
}
