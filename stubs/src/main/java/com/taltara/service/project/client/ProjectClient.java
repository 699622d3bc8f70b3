// Stand-in for the platform's client library: the project service (projects, memberships, organizations).
package com.taltara.service.project.client;

import com.taltara.common.client.CanRestClient;
import com.taltara.common.client.ClientSupport;
import com.taltara.service.project.exception.OrganizationNotFoundException;
import com.taltara.service.project.exception.ProjectException;
import com.taltara.service.project.rest.dto.MembershipDTO;
import com.taltara.service.project.rest.dto.ProjectDTO;
import com.taltara.service.project.rest.dto.ProjectShare;
import com.taltara.service.project.rest.dto.organization.OrganizationDTO;
import com.taltara.service.project.rest.dto.project.UpdateProjectDTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.util.UriComponentsBuilder;

public class ProjectClient {

    private final CanRestClient canRestClient;

    public ProjectClient(CanRestClient canRestClient) {
        this.canRestClient = canRestClient;
    }

    public ProjectDTO createProject(String title, String description) {
        Map<String, String> project = new LinkedHashMap<>();
        project.put("title", title);
        project.put("description", description);
        return call(() -> canRestClient.postForObject(canRestClient.url("/projects"), project, ProjectDTO.class));
    }

    /**
     * Client errors propagate as Spring's HttpClientErrorException: callers (deleteProject, the diff
     * client) catch it to report the project as not found.
     */
    public ProjectDTO getProject(String projectId) {
        return canRestClient.getForObject(canRestClient.url("/projects/{p}"), ProjectDTO.class, projectId);
    }

    /** Client errors propagate as Spring's HttpClientErrorException, as for getProject. */
    public void deleteProject(String projectId) {
        canRestClient.delete(canRestClient.url("/projects/{p}"), projectId);
    }

    public void updateProject(String projectId, UpdateProjectDTO update) {
        call(() -> {
            canRestClient.put(canRestClient.url("/projects/{p}"), update, projectId);
            return null;
        });
    }

    public List<ProjectDTO> getProjects() {
        return listProjects(null, null);
    }

    public List<ProjectDTO> getProjectsByShare(ProjectShare share) {
        return listProjects(share.toString(), null);
    }

    public List<ProjectDTO> getProjectsByOrganization(String organizationId) {
        return listProjects(null, organizationId);
    }

    public List<ProjectDTO> getProjectsByShareAndOrganization(String share, String organizationId) {
        return listProjects(share, organizationId);
    }

    public MembershipDTO getMembershipInProject(String projectId) {
        return call(() -> canRestClient.getForObject(canRestClient.url("/projects/{p}/members/current"),
                MembershipDTO.class, projectId));
    }

    /** The organization owning the project; OrganizationNotFoundException when it has none or it is unknown. */
    public OrganizationDTO getOrganizationForProject(String projectId) {
        String organizationId = call(() -> getProject(projectId)).getOrganizationId();
        if (organizationId == null) {
            throw new OrganizationNotFoundException("Project id=" + projectId + " has no organization");
        }
        try {
            return call(() -> canRestClient.getForObject(canRestClient.url("/organizations/{o}"),
                    OrganizationDTO.class, organizationId));
        } catch (ProjectException ex) {
            if (HttpStatus.NOT_FOUND.equals(ex.getStatus())) {
                throw new OrganizationNotFoundException(ex.getMessage());
            }
            throw ex;
        }
    }

    private List<ProjectDTO> listProjects(String share, String organizationId) {
        UriComponentsBuilder uri = UriComponentsBuilder.fromHttpUrl(canRestClient.url("/projects"));
        if (share != null) {
            uri.queryParam("share", share);
        }
        if (organizationId != null) {
            uri.queryParam("organizationId", organizationId);
        }
        ProjectDTO[] projects = call(() -> canRestClient.getForObject(uri.encode().build().toUri(), ProjectDTO[].class));
        return new ArrayList<>(Arrays.asList(projects));
    }

    private static <T> T call(Supplier<T> request) {
        try {
            return request.get();
        } catch (HttpStatusCodeException ex) {
            throw new ProjectException(ClientSupport.errorMessage(ex), ex.getStatusCode());
        }
    }
}
