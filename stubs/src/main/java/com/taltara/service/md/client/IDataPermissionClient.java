// Stand-in for the platform's client library: data-permission calls of a metadata service.
package com.taltara.service.md.client;

import com.taltara.service.dwh.rest.dto.condition.FilterBy;
import com.taltara.service.md.rest.dto.MdObjectsDTO;

import java.util.List;

public interface IDataPermissionClient {

    /** The project's dataPermission objects (of every account). */
    MdObjectsDTO getAllAccountsDataPermissions(String projectId);

    /** The filters that limit the current account's data in the project. */
    List<FilterBy> getDataPermissions(String projectId);

    /** The filters that limit that account's data in the project. */
    List<FilterBy> getDataPermissionsByAccountId(String projectId, String accountId);
}
