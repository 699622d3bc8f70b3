// Stand-in for the platform's client library: the services of a project, by service key (e.g. "md").
package com.taltara.service.project.rest.dto;

import java.util.LinkedHashMap;

public class ProjectServices extends LinkedHashMap<String, Object> {
}
