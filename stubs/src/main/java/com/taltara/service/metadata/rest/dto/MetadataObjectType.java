// Stand-in for the platform's client library: the object folders of a legacy metadata service dump.
package com.taltara.service.metadata.rest.dto;

import java.util.List;

public class MetadataObjectType {

    private static final List<String> TYPES = List.of("datasets", "featureCollections", "mapOptions", "uicomponents",
            "details");

    public static boolean isValidMetadataType(String type) {
        return TYPES.contains(type);
    }
}
