// Stand-in for the platform's client library: an HTTP ETag header value holding an object's version, e.g. "12" (quoted).
package com.taltara.service.md.util;

public class ETag {

    private final Long version;

    /** Takes the header value as sent (quoted, possibly weak: W/"12"); null gives a null version. */
    public ETag(String headerValue) {
        if (headerValue == null) {
            this.version = null;
        } else {
            String value = headerValue.trim();
            if (value.startsWith("W/")) {
                value = value.substring(2);
            }
            this.version = Long.parseLong(value.replace("\"", ""));
        }
    }

    public Long getVersion() {
        return version;
    }
}
