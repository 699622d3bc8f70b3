// Stand-in for the platform's client library: the metadata object mapper that ignores properties a class does not declare.
package com.taltara.service.md.util;

import com.fasterxml.jackson.databind.DeserializationFeature;

public class AdditionalPropsAllowingMdObjectMapper extends MdObjectMapper {

    public AdditionalPropsAllowingMdObjectMapper() {
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }
}
