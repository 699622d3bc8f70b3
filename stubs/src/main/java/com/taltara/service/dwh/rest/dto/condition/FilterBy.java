// Stand-in for the platform's client library: one data-permission filter, kept as the server sends it.
package com.taltara.service.dwh.rest.dto.condition;

import java.util.LinkedHashMap;

public class FilterBy extends LinkedHashMap<String, Object> {
}
