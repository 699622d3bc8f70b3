// Stand-in for the platform's client library: the JSON mapper of metadata objects and their dump files (unknown properties fail).
package com.taltara.service.md.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class MdObjectMapper extends ObjectMapper {

    public MdObjectMapper() {
        // decimals keep their written form (e.g. 1.50) through a read and write
        configure(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, true);
    }
}
