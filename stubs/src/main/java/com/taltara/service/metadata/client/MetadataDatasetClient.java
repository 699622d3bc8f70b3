// Stand-in for the platform's client library: dataset calls of the legacy metadata service (/rest/projects/{p}/metadata/datasets).
package com.taltara.service.metadata.client;

import com.taltara.common.client.CanRestClient;
import com.taltara.common.client.ClientSupport;
import com.taltara.exception.TaltaRaException;
import com.taltara.service.md.rest.dto.dataset.DatasetDTO;
import com.taltara.service.md.rest.dto.dataset.DatasetsDTO;
import com.taltara.service.md.util.AdditionalPropsAllowingMdObjectMapper;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.springframework.web.client.HttpStatusCodeException;

public class MetadataDatasetClient implements IDatasetClient {

    private final CanRestClient canRestClient;
    private final ObjectMapper mapper = new AdditionalPropsAllowingMdObjectMapper();

    public MetadataDatasetClient(CanRestClient canRestClient) {
        this.canRestClient = canRestClient;
    }

    @Override
    public DatasetDTO getDatasetByName(String projectId, String datasetName) {
        return get(projectId, "?name=" + URLEncoder.encode(datasetName, StandardCharsets.UTF_8).replace("+", "%20"),
                DatasetDTO.class);
    }

    @Override
    public DatasetsDTO getDatasets(String projectId) {
        return get(projectId, "", DatasetsDTO.class);
    }

    /** Datasets whose ref is of that class: the server filters by the class's ref type name (e.g. "dwh"). */
    @Override
    public DatasetsDTO getDatasetsByType(String projectId, Class datasetType) {
        JsonTypeName refType = (JsonTypeName) datasetType.getAnnotation(JsonTypeName.class);
        return get(projectId, refType == null ? "" : "?type=" + refType.value(), DatasetsDTO.class);
    }

    @Override
    public DatasetsDTO getNativeDatasets(String projectId) {
        return get(projectId, "?native=true", DatasetsDTO.class);
    }

    /** {server}/rest/projects/{projectId}/metadata/datasets?name={datasetName} */
    @Override
    public String getAbsoluteDatasetURI(String projectId, String datasetName) {
        return canRestClient.url(datasetsPath(projectId)) + "?name=" + datasetName;
    }

    private String datasetsPath(String projectId) {
        return "/projects/" + projectId + "/metadata/datasets";
    }

    private <T> T get(String projectId, String query, Class<T> responseType) {
        try {
            URI uri = URI.create(canRestClient.url(datasetsPath(projectId)) + query);
            return mapper.readValue(canRestClient.getForObject(uri, String.class), responseType);
        } catch (HttpStatusCodeException ex) {
            throw new TaltaRaException(ClientSupport.errorMessage(ex), ex.getStatusCode());
        } catch (JsonProcessingException ex) {
            throw new TaltaRaException("Cannot read metadata service response: " + ex.getOriginalMessage());
        }
    }
}
