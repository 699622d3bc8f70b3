// Stand-in for the platform's client library: server-relative URIs of metadata objects, as used in object links.
package com.taltara.service.md.util;

import java.net.URI;

public class UriUtils {

    /** /rest/projects/{projectId}/md/{types}/{id} */
    public static URI objectIdToURI(String projectId, String pluralType, String id) {
        return URI.create("/rest/projects/" + projectId + "/md/" + pluralType + "/" + id);
    }

    /** /rest/projects/{projectId}/md/{types}?name={name} */
    public static URI objectNameToUri(String projectId, String pluralType, String name) {
        return URI.create("/rest/projects/" + projectId + "/md/" + pluralType + "?name=" + name);
    }
}
