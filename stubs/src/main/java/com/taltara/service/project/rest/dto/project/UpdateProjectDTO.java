// Stand-in for the platform's client library: changes to a project; null fields stay unchanged.
package com.taltara.service.project.rest.dto.project;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UpdateProjectDTO {

    public enum ProjectStatus {
        ENABLED, DISABLED
    }

    private String title;
    private String description;
    private ProjectStatus status;
    private String organizationId;

    public UpdateProjectDTO withTitle(String title) {
        this.title = title;
        return this;
    }

    public UpdateProjectDTO withDescription(String description) {
        this.description = description;
        return this;
    }

    public UpdateProjectDTO withStatus(ProjectStatus status) {
        this.status = status;
        return this;
    }

    public UpdateProjectDTO withOrganizationId(String organizationId) {
        this.organizationId = organizationId;
        return this;
    }
}
