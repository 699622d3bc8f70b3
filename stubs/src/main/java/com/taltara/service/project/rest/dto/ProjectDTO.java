// Stand-in for the platform's client library: a project as the project service returns it.
package com.taltara.service.project.rest.dto;

import com.taltara.service.project.rest.dto.project.UpdateProjectDTO;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectDTO {

    private String id;
    private String title;
    private String description;
    private UpdateProjectDTO.ProjectStatus status;
    private String organizationId;
    private ProjectShare share;
    private ProjectServices services;
    private Date createdAt;
    private Date modifiedAt;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public UpdateProjectDTO.ProjectStatus getStatus() {
        return status;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public ProjectShare getShare() {
        return share;
    }

    public ProjectServices getServices() {
        return services;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getModifiedAt() {
        return modifiedAt;
    }
}
