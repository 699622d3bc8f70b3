/*
 * Routes data-permission requests for a project to the MD client when the project's services map
 * has an entry for the MD service type, and otherwise treats the project as legacy. Each public
 * method first calls getDataPermissionClient, which fetches the project through ProjectClient on
 * every call, and then delegates. For legacy projects the two project-wide lookups throw
 * UnsupportedOperationException, while the per-account lookup returns an empty list.
 */
package com.taltara.service.md.clientfactory;

import com.taltara.service.dwh.rest.dto.condition.FilterBy;
import com.taltara.service.md.client.IDataPermissionClient;
import com.taltara.service.md.client.MdDataPermissionClient;
import com.taltara.service.md.rest.dto.MdObjectsDTO;
import com.taltara.service.project.client.ProjectClient;
import com.taltara.service.project.rest.dto.MetadataServiceType;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataPermissionClientFacade implements IDataPermissionClient {

    private static final Logger logger = LoggerFactory.getLogger(DataPermissionClientFacade.class);

    private MdDataPermissionClient mdClient;
    private ProjectClient projectClient;

    public DataPermissionClientFacade(MdDataPermissionClient mdClient, ProjectClient projectClient) {
        this.mdClient = mdClient;
        this.projectClient = projectClient;
    }

    /**
     * Returns null instead of throwing when the services map lacks the MD key; each caller tests
     * for null to pick the legacy branch.
     */
    public IDataPermissionClient getDataPermissionClient(String projectId) {
        if (projectClient.getProject(projectId).getServices().containsKey(MetadataServiceType.MD.toString()))
        {
            return mdClient;
        }
        return null;
    }

    @Override
    public MdObjectsDTO getAllAccountsDataPermissions(String projectId) {
        // This local shadows the mdClient field but holds the same instance when it is not null.
        IDataPermissionClient mdClient = getDataPermissionClient(projectId);
        if (mdClient == null) {
            throw new UnsupportedOperationException("DataPermission is not supported for legacy project type.");
        } else {
            return mdClient.getAllAccountsDataPermissions(projectId);
        }
    }

    @Override
    public List<FilterBy> getDataPermissions(String projectId) {
        IDataPermissionClient mdClient = getDataPermissionClient(projectId);
        if (mdClient == null) {
            throw new UnsupportedOperationException("DataPermission is not supported for legacy project type.");
        } else {
            return mdClient.getDataPermissions(projectId);
        }
    }

    @Override
    public List<FilterBy> getDataPermissionsByAccountId(String projectId, String accountId) {
        IDataPermissionClient mdClient = getDataPermissionClient(projectId);
        if (mdClient == null) {
            // Legacy projects get no account filters here rather than an error.
            return new ArrayList<>();
        } else {
            return mdClient.getDataPermissionsByAccountId(projectId, accountId);
        }
    }
}
