/*
 * Value holder for a MIME type, its description and an optional package name, with identity based
 * only on the MIME string.
 */
package com.welrerio.search.util;

/**
 * ClassName: Mime
 * Function: Store mime type relative info
 */
public class Mime {

    public String mime;

    public String description;

    public String packageName;

    public Mime(String mime, String description) {
        this(mime, description, null);
    }

    public Mime(String mime, String description, String packageName) {
        super();
        // Only mime and description are checked; a null packageName is allowed, and a null mime or
        // description throws IllegalArgumentException.
        SearchAssert.assertNotNull(mime, description);
        this.mime = mime;
        this.description = description;
        this.packageName = packageName;
    }

    @Override
    public boolean equals(Object object) {
        if(!(object instanceof Mime)) {
            return false;
        }
        Mime m = (Mime)object;
        // Description and packageName are ignored, so two entries with the same MIME string are
        // equal and hash alike.
        return this.mime.equals(m.mime);
    }

    @Override
    public int hashCode() {
        return this.mime.hashCode();
    }

}
