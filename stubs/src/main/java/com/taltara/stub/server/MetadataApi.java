// Stand-in for the platform server: the legacy metadata service's dataset calls (for projects whose services hold
// "metadata") and the data-permission answers, both computed from the stored md objects of the project.
package com.taltara.stub.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class MetadataApi {

    void register(Router router, Store store) {
        router.add("GET", "/rest/projects/([^/]+)/metadata/datasets", ex -> {
            String projectId = ex.path(1);
            String name = ex.query("name");
            String type = ex.query("type");
            boolean nativeOnly = "true".equals(ex.query("native"));
            synchronized (store) {
                store.role(projectId, ex.accountId());
                if (!store.project(projectId).path("services").has("metadata")) {
                    throw new HttpError(404, "Project " + projectId + " has no metadata service");
                }
                if (name != null) {
                    ObjectNode dataset = store.objectByName(projectId, "dataset", name);
                    if (dataset == null) {
                        throw new HttpError(404, "Dataset " + name + " not found");
                    }
                    return dataset.deepCopy();
                }
                ArrayNode datasets = store.json.createArrayNode();
                for (ObjectNode dataset : store.objectsOfType(projectId, "dataset")) {
                    if (type != null && !type.equals(dataset.path("ref").path("type").asText())) {
                        continue;
                    }
                    if (nativeOnly && dataset.hasNonNull("origin")) {
                        continue;
                    }
                    datasets.add(dataset.deepCopy());
                }
                return datasets;
            }
        });
        router.add("GET", "/rest/projects/([^/]+)/dataPermissions/current",
                ex -> filterBy(store, ex.path(1), ex.accountId(), ex.accountId()));
        router.add("GET", "/rest/projects/([^/]+)/dataPermissions/accounts/([^/]+)",
                ex -> filterBy(store, ex.path(1), ex.accountId(), ex.path(2)));
    }

    /** The content.filterBy items of the project's dataPermission objects for the account, concatenated. */
    private static ArrayNode filterBy(Store store, String projectId, String callerId, String accountId) {
        ArrayNode filters = store.json.createArrayNode();
        synchronized (store) {
            store.role(projectId, callerId);
            for (ObjectNode permission : store.objectsOfType(projectId, "dataPermission")) {
                JsonNode content = permission.path("content");
                if (accountId.equals(content.path("account").asText(null))) {
                    for (JsonNode filter : content.path("filterBy")) {
                        filters.add(filter.deepCopy());
                    }
                }
            }
        }
        return filters;
    }
}
