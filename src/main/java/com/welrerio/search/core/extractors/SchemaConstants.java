/*
 * Two shared string key constants, package and description, and nothing else.
 */
package com.welrerio.search.core.extractors;

public class SchemaConstants {
    public static final String PACKAGE = "package";
    public static final String DESCRIPTION= "description";
}
