// Stand-in for the platform's client library: an organization owning projects.
package com.taltara.service.project.rest.dto.organization;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OrganizationDTO {

    private String title;

    public String getTitle() {
        return title;
    }
}
