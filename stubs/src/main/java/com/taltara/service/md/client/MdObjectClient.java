// Stand-in for the platform's client library: REST client of the md service's metadata objects (/rest/projects/{p}/md/...).
package com.taltara.service.md.client;

import com.taltara.common.client.CanRestClient;
import com.taltara.common.client.ClientSupport;
import com.taltara.service.md.exception.MdException;
import com.taltara.service.md.rest.dto.GenerateDatasetRequestDTO;
import com.taltara.service.md.rest.dto.MdObjectDTO;
import com.taltara.service.md.rest.dto.MdObjectType;
import com.taltara.service.md.rest.dto.MdObjectTypeEnum;
import com.taltara.service.md.rest.dto.MdObjectsDTO;
import com.taltara.service.md.rest.dto.MdReferenceTree;
import com.taltara.service.md.rest.dto.dataset.DatasetDTO;
import com.taltara.service.md.util.AdditionalPropsAllowingMdObjectMapper;
import com.taltara.service.md.util.ETag;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.client.HttpStatusCodeException;

public class MdObjectClient {

    private final CanRestClient canRestClient;
    private final ObjectMapper mapper = new AdditionalPropsAllowingMdObjectMapper();

    public MdObjectClient(CanRestClient canRestClient) {
        this.canRestClient = canRestClient;
    }

    public MdObjectsDTO getMdObjects(String projectId, String pluralType) {
        return call(HttpMethod.GET, uri(projectId, "/md/" + pluralType, null), null, null, MdObjectsDTO.class);
    }

    /** The object of that type and name; MdException with NOT_FOUND when there is none. */
    public MdObjectDTO getMdObjectByName(String projectId, String pluralType, String name) {
        return call(HttpMethod.GET, uri(projectId, "/md/" + pluralType, query("name", name)), null, null,
                MdObjectDTO.class);
    }

    /** The object of that name whatever its type (types looked up in MdObjectType order), or null when none has it. */
    public MdObjectDTO getMdObjectByName(String projectId, String name) {
        for (String pluralType : MdObjectType.getList()) {
            try {
                return getMdObjectByName(projectId, pluralType, name);
            } catch (MdException ex) {
                if (!HttpStatus.NOT_FOUND.equals(ex.getStatus())) {
                    throw ex;
                }
            }
        }
        return null;
    }

    /** The quoted ETag header (the version) of the object; Spring's HttpClientErrorException on 404. */
    public String headETagValue(String projectId, String pluralType, String id) {
        return canRestClient.headForHeaders(uri(projectId, "/md/" + pluralType + "/" + id, null)).getETag();
    }

    public Long headETagLongValue(String projectId, String pluralType, String id) {
        return new ETag(headETagValue(projectId, pluralType, id)).getVersion();
    }

    /** Creates the object in the folder of its type; the answer carries the new id and version. */
    public MdObjectDTO postMdObject(String projectId, MdObjectDTO mdObject) {
        return call(HttpMethod.POST, uri(projectId, "/md/" + mdObject.getType().toStringPlural(), null), null,
                mdObject, MdObjectDTO.class);
    }

    /** Updates the object if the server still has the version it carries (If-Match); PRECONDITION_FAILED otherwise. */
    public MdObjectDTO putMdObject(String projectId, String pluralType, String id, MdObjectDTO mdObject) {
        HttpHeaders headers = new HttpHeaders();
        headers.setIfMatch("\"" + mdObject.getVersion() + "\"");
        return call(HttpMethod.PUT, uri(projectId, "/md/" + pluralType + "/" + id, null), headers, mdObject,
                MdObjectDTO.class);
    }

    public void deleteMdObjectById(String projectId, String pluralType, String id) {
        exchange(HttpMethod.DELETE, uri(projectId, "/md/" + pluralType + "/" + id, null), null, null);
    }

    /**
     * The object and, recursively, the objects it references; dataset nodes are left out unless includeDatasets
     * (the named object itself stays).
     */
    public MdReferenceTree getReferenceTree(String projectId, String name, boolean includeDatasets) {
        MdObjectDTO mdObject = getMdObjectByName(projectId, name);
        if (mdObject == null) {
            throw new MdException("Object name=" + name + " not found in project=" + projectId, HttpStatus.NOT_FOUND);
        }
        Map<String, String> query = query("name", name);
        query.put("type", mdObject.getType().toStringPlural());
        query.put("reverse", "false");
        MdReferenceTree tree = call(HttpMethod.GET, uri(projectId, "/md/references", query), null, null,
                MdReferenceTree.class);
        if (!includeDatasets) {
            removeDatasets(tree);
        }
        return tree;
    }

    private void removeDatasets(MdReferenceTree tree) {
        tree.getReferences().removeIf(reference -> reference.getType() == MdObjectTypeEnum.DATASET);
        for (MdReferenceTree reference : tree.getReferences()) {
            removeDatasets(reference);
        }
    }

    /** Objects that no other object references, each with the tree of what it references. */
    public List<MdReferenceTree> getReferenceOrphans(String projectId) {
        return call(HttpMethod.GET, uri(projectId, "/md/orphans", null), null, null,
                new TypeReference<List<MdReferenceTree>>() { });
    }

    /** A dataset definition (not stored) for the table the request describes. */
    public DatasetDTO generateDataset(String projectId, GenerateDatasetRequestDTO request) {
        return call(HttpMethod.POST, uri(projectId, "/md/datasets/generate", null), null, request, DatasetDTO.class);
    }

    /** A dataset definition (not stored) named name, of that subtype, with properties guessed from a CSV sample. */
    public DatasetDTO generateDataset(String projectId, String name, String subtype, Optional<String> primaryKey,
            String csvSample, Optional<String> geometry, Optional<Character> separator, Optional<Character> quote,
            Optional<Character> escape) {
        Map<String, String> query = query("name", name);
        query.put("subtype", subtype);
        primaryKey.ifPresent(value -> query.put("primaryKey", value));
        geometry.ifPresent(value -> query.put("geometry", value));
        separator.ifPresent(value -> query.put("separator", value.toString()));
        quote.ifPresent(value -> query.put("quote", value.toString()));
        escape.ifPresent(value -> query.put("escape", value.toString()));
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(new MediaType("text", "csv", StandardCharsets.UTF_8));
        return call(HttpMethod.POST, uri(projectId, "/md/datasets/generate", query), headers, csvSample,
                DatasetDTO.class);
    }

    private Map<String, String> query(String name, String value) {
        Map<String, String> query = new LinkedHashMap<>();
        query.put(name, value);
        return query;
    }

    private URI uri(String projectId, String path, Map<String, String> query) {
        StringBuilder uri = new StringBuilder(canRestClient.url("/projects/" + projectId + path));
        if (query != null) {
            String separator = "?";
            for (Map.Entry<String, String> parameter : query.entrySet()) {
                uri.append(separator).append(parameter.getKey()).append('=')
                        .append(URLEncoder.encode(parameter.getValue(), StandardCharsets.UTF_8).replace("+", "%20"));
                separator = "&";
            }
        }
        return URI.create(uri.toString());
    }

    private <T> T call(HttpMethod method, URI uri, HttpHeaders headers, Object body, Class<T> responseType) {
        return read(exchange(method, uri, headers, body), mapper.constructType(responseType));
    }

    private <T> T call(HttpMethod method, URI uri, HttpHeaders headers, Object body, TypeReference<T> responseType) {
        return read(exchange(method, uri, headers, body), mapper.constructType(responseType));
    }

    /** Sends the body (a String as is, anything else as JSON) and returns the answer's body. */
    private String exchange(HttpMethod method, URI uri, HttpHeaders headers, Object body) {
        HttpHeaders requestHeaders = headers != null ? headers : new HttpHeaders();
        try {
            String requestBody = null;
            if (body instanceof String) {
                requestBody = (String) body;
            } else if (body != null) {
                requestBody = mapper.writeValueAsString(body);
                requestHeaders.setContentType(MediaType.APPLICATION_JSON);
            }
            return canRestClient.exchange(uri, method, new HttpEntity<>(requestBody, requestHeaders), String.class)
                    .getBody();
        } catch (HttpStatusCodeException ex) {
            throw new MdException(ClientSupport.errorMessage(ex), ex.getStatusCode());
        } catch (JsonProcessingException ex) {
            throw new MdException("Cannot write request to " + uri + ": " + ex.getOriginalMessage(), null);
        }
    }

    private <T> T read(String response, JavaType type) {
        try {
            return mapper.readValue(response, type);
        } catch (JsonProcessingException ex) {
            throw new MdException("Cannot read md service response: " + ex.getOriginalMessage(), null);
        }
    }
}
