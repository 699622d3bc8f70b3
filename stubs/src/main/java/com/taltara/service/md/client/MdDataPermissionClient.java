// Stand-in for the platform's client library: data-permission calls of the md service.
package com.taltara.service.md.client;

import com.taltara.common.client.CanRestClient;
import com.taltara.common.client.ClientSupport;
import com.taltara.service.dwh.rest.dto.condition.FilterBy;
import com.taltara.service.md.exception.MdException;
import com.taltara.service.md.rest.dto.MdObjectTypeEnum;
import com.taltara.service.md.rest.dto.MdObjectsDTO;
import com.taltara.service.md.util.AdditionalPropsAllowingMdObjectMapper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.List;

import org.springframework.web.client.HttpStatusCodeException;

public class MdDataPermissionClient implements IDataPermissionClient {

    private final CanRestClient canRestClient;
    private final MdObjectClient mdObjectClient;
    private final ObjectMapper mapper = new AdditionalPropsAllowingMdObjectMapper();

    public MdDataPermissionClient(CanRestClient canRestClient) {
        this.canRestClient = canRestClient;
        this.mdObjectClient = new MdObjectClient(canRestClient);
    }

    @Override
    public MdObjectsDTO getAllAccountsDataPermissions(String projectId) {
        return mdObjectClient.getMdObjects(projectId, MdObjectTypeEnum.DATA_PERMISSION.toStringPlural());
    }

    @Override
    public List<FilterBy> getDataPermissions(String projectId) {
        return getFilters("/projects/" + projectId + "/dataPermissions/current");
    }

    @Override
    public List<FilterBy> getDataPermissionsByAccountId(String projectId, String accountId) {
        return getFilters("/projects/" + projectId + "/dataPermissions/accounts/" + accountId);
    }

    private List<FilterBy> getFilters(String restPath) {
        try {
            String response = canRestClient.getForObject(URI.create(canRestClient.url(restPath)), String.class);
            return mapper.readValue(response, new TypeReference<List<FilterBy>>() { });
        } catch (HttpStatusCodeException ex) {
            throw new MdException(ClientSupport.errorMessage(ex), ex.getStatusCode());
        } catch (JsonProcessingException ex) {
            throw new MdException("Cannot read md service response: " + ex.getOriginalMessage(), null);
        }
    }
}
