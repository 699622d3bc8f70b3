// Stand-in for the platform server: the md service's metadata objects (CRUD with versions as ETags), reference trees,
// orphans, dataset generation and the importProject job.
package com.taltara.stub.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

public class MdApi {

    private static final String MD = "/rest/projects/([^/]+)/md";
    private static final String TYPES = "(" + String.join("|", MdRefs.SINGULAR.keySet()) + ")";

    void register(Router router, Store store) {
        MdGenerate generate = new MdGenerate(store);
        router.add("GET", MD + "/references", ex -> {
            String projectId = member(ex, store);
            boolean reverse = Boolean.parseBoolean(ex.query("reverse"));
            synchronized (store) {
                ObjectNode object = find(store, projectId, ex.query("type"), ex.query("name"));
                return new MdRefs(store, projectId).tree(object, reverse, new LinkedHashSet<>());
            }
        });
        router.add("GET", MD + "/orphans", ex -> {
            String projectId = member(ex, store);
            synchronized (store) {
                return new MdRefs(store, projectId).orphans();
            }
        });
        router.add("POST", MD + "/datasets/generate", ex -> {
            member(ex, store);
            if (ex.query("name") != null) {
                return generate.fromCsv(ex.query(), ex.body());
            }
            return generate.fromColumns(ex.json());
        });
        router.add("GET", MD + "/" + TYPES, ex -> {
            String projectId = member(ex, store);
            String singular = MdRefs.singular(ex.path(2));
            String name = ex.query("name");
            synchronized (store) {
                if (name != null) {
                    ObjectNode object = store.objectByName(projectId, singular, name);
                    if (object == null) {
                        throw new HttpError(404, "Object " + ex.path(2) + " name=" + name + " not found");
                    }
                    return withSelfLink(store, projectId, object);
                }
                ArrayNode list = store.json.createArrayNode();
                for (ObjectNode object : store.objectsOfType(projectId, singular)) {
                    list.add(withSelfLink(store, projectId, object));
                }
                return list;
            }
        });
        router.add("POST", MD + "/" + TYPES, ex -> {
            String projectId = member(ex, store);
            String singular = MdRefs.singular(ex.path(2));
            JsonNode body = objectBody(ex);
            String name = body.path("name").asText();
            ObjectNode stored;
            synchronized (store) {
                if (store.objectByName(projectId, singular, name) != null) {
                    throw new HttpError(409, "Object " + ex.path(2) + " name=" + name + " already exists");
                }
                List<String> unresolved = new MdRefs(store, projectId).unresolvedLinks(body);
                if (!unresolved.isEmpty()) {
                    throw new HttpError(400, "Object " + name + " references objects that do not exist: " + unresolved);
                }
                stored = toStore(store, store.newId(), singular, body, 1);
                store.objectsOf(projectId).put(stored.get("id").asText(), stored);
            }
            ex.setHeader("ETag", etag(stored));
            ex.sendJson(201, withSelfLink(store, projectId, stored));
            return null;
        });
        String byId = MD + "/" + TYPES + "/([a-z0-9]+)";
        router.add("GET", byId, ex -> {
            String projectId = member(ex, store);
            ObjectNode object = byId(ex, store, projectId);
            ex.setHeader("ETag", etag(object));
            return withSelfLink(store, projectId, object);
        });
        router.add("HEAD", byId, ex -> {
            String projectId = member(ex, store);
            ex.setHeader("ETag", etag(byId(ex, store, projectId)));
            ex.send(200, null, null);
            return null;
        });
        router.add("PUT", byId, ex -> {
            String projectId = member(ex, store);
            String singular = MdRefs.singular(ex.path(2));
            JsonNode body = objectBody(ex);
            String name = body.path("name").asText();
            ObjectNode stored;
            synchronized (store) {
                ObjectNode current = byId(ex, store, projectId);
                long version = current.path("version").asLong();
                String ifMatch = ex.header("If-Match");
                if (ifMatch != null && !ifMatch.replace("\"", "").trim().equals(String.valueOf(version))) {
                    throw new HttpError(412, "Object " + ex.path(3) + " was modified: version " + version
                            + " on the server, If-Match " + ifMatch);
                }
                ObjectNode sameName = store.objectByName(projectId, singular, name);
                if (sameName != null && sameName != current) {
                    throw new HttpError(409, "Object " + ex.path(2) + " name=" + name + " already exists");
                }
                stored = toStore(store, ex.path(3), singular, body, version + 1);
                store.objectsOf(projectId).put(ex.path(3), stored);
                String oldName = current.path("name").asText();
                if (singular.equals("dataset") && !oldName.equals(name) && store.rowsOf(projectId).containsKey(oldName)) {
                    store.rowsOf(projectId).put(name, store.rowsOf(projectId).remove(oldName));
                }
            }
            ex.setHeader("ETag", etag(stored));
            return withSelfLink(store, projectId, stored);
        });
        router.add("DELETE", byId, ex -> {
            String projectId = member(ex, store);
            synchronized (store) {
                byId(ex, store, projectId);
                store.objectsOf(projectId).remove(ex.path(3));
            }
            return null;
        });
        store.jobRunners.put("importProject", (projectId, content, accountId) -> importProject(store, projectId, content, accountId));
    }

    /** The project id of the path after checking the caller is a member. */
    private static String member(Exchange ex, Store store) {
        store.role(ex.path(1), ex.accountId());
        return ex.path(1);
    }

    private static JsonNode objectBody(Exchange ex) throws Exception {
        JsonNode body = ex.json();
        if (!body.isObject() || !body.path("name").isTextual() || body.get("name").asText().isEmpty()) {
            throw new HttpError(400, "The object must be a JSON object with a name");
        }
        return body;
    }

    /** The stored object of the path's type and id, or 404. */
    private static ObjectNode byId(Exchange ex, Store store, String projectId) {
        synchronized (store) {
            ObjectNode object = store.objectsOf(projectId).get(ex.path(3));
            if (object == null || !object.path("type").asText().equals(MdRefs.singular(ex.path(2)))) {
                throw new HttpError(404, "Object " + ex.path(2) + " id=" + ex.path(3) + " not found");
            }
            return object;
        }
    }

    /** The object by name, of the plural type when given, else of any type; 404 when there is none. */
    private static ObjectNode find(Store store, String projectId, String pluralType, String name) {
        if (name == null) {
            throw new HttpError(400, "Missing name");
        }
        for (String singular : MdRefs.SINGULAR.values()) {
            if (pluralType == null || singular.equals(MdRefs.singular(pluralType))) {
                ObjectNode object = store.objectByName(projectId, singular, name);
                if (object != null) {
                    return object;
                }
            }
        }
        throw new HttpError(404, "Object name=" + name + " not found");
    }

    /** The object as stored: the given id first, the body's properties, the type and version; no links. */
    private static ObjectNode toStore(Store store, String id, String singular, JsonNode body, long version) {
        ObjectNode stored = store.json.createObjectNode();
        stored.put("id", id);
        stored.setAll((ObjectNode) body.deepCopy());
        stored.put("id", id);
        stored.put("type", singular);
        stored.remove("links");
        stored.put("version", version);
        return stored;
    }

    private static ObjectNode withSelfLink(Store store, String projectId, ObjectNode object) {
        ObjectNode copy = object.deepCopy();
        ArrayNode links = copy.putArray("links");
        links.addObject().put("rel", "self").put("href", "/rest/projects/" + projectId + "/md/"
                + MdRefs.plural(object.path("type").asText()) + "/" + object.path("id").asText());
        return copy;
    }

    private static String etag(ObjectNode object) {
        return "\"" + object.path("version").asLong() + "\"";
    }

    /**
     * Copies the source project's objects of the selected types (all types when no flag is set), or with cascadeFrom
     * only that object and what it references, into the destination: names get the prefix, name links and property
     * identifiers of copied objects get it too and point to the destination; rows of copied datasets are copied
     * unless skipData. Fails when a name already exists in the destination and force is not set (with force the
     * existing object is overwritten).
     */
    private static JsonNode importProject(Store store, String destinationId, JsonNode content, String accountId) {
        String sourceId = content.path("sourceProjectId").asText(null);
        if (sourceId == null) {
            throw new HttpError(400, "Missing sourceProjectId");
        }
        boolean force = content.path("force").asBoolean(false);
        boolean skipData = content.path("skipData").asBoolean(false);
        String prefix = content.path("prefix").isTextual() ? content.get("prefix").asText() : "";
        String cascadeFrom = content.path("cascadeFrom").asText(null);
        Set<String> types = new LinkedHashSet<>();
        for (Map.Entry<String, String> type : MdRefs.SINGULAR.entrySet()) {
            if (content.path(type.getKey()).asBoolean(false)) {
                types.add(type.getValue());
            }
        }
        if (types.isEmpty()) {
            types.addAll(MdRefs.SINGULAR.values());
        }
        synchronized (store) {
            store.role(sourceId, accountId);
            store.role(destinationId, accountId);
            MdRefs sourceRefs = new MdRefs(store, sourceId);
            List<ObjectNode> candidates = new ArrayList<>();
            if (cascadeFrom != null && !cascadeFrom.isEmpty()) {
                collectCascade(sourceRefs, find(store, sourceId, null, cascadeFrom), candidates);
            } else {
                candidates.addAll(store.objectsOf(sourceId).values());
            }
            // (singular type, source name) of each object to copy
            Map<String, ObjectNode> copied = new LinkedHashMap<>();
            for (ObjectNode object : candidates) {
                if (types.contains(object.path("type").asText())) {
                    copied.put(object.path("type").asText() + "/" + object.path("name").asText(), object);
                }
            }
            Map<String, ObjectNode> existing = new HashMap<>();
            for (ObjectNode object : copied.values()) {
                String type = object.path("type").asText();
                String name = prefix + object.path("name").asText();
                ObjectNode present = store.objectByName(destinationId, type, name);
                if (present != null) {
                    if (!force) {
                        throw new HttpError(409, "Object " + MdRefs.plural(type) + " name=" + name
                                + " already exists in project " + destinationId + "; use force to overwrite it");
                    }
                    existing.put(type + "/" + name, present);
                }
            }
            int rows = 0;
            for (ObjectNode object : copied.values()) {
                String type = object.path("type").asText();
                String sourceName = object.path("name").asText();
                ObjectNode copy = object.deepCopy();
                copy.remove("links");
                MdRefs.rewriteStrings(copy, value -> rewrite(value, copied, prefix, destinationId), true);
                if (type.equals("dataset")) {
                    prefixDatasetKeys(copy, copied, prefix);
                }
                copy.put("name", prefix + sourceName);
                ObjectNode present = existing.get(type + "/" + prefix + sourceName);
                String id = present == null ? store.newId() : present.path("id").asText();
                long version = present == null ? 1 : present.path("version").asLong() + 1;
                store.objectsOf(destinationId).put(id, toStore(store, id, type, copy, version));
                List<Map<String, String>> sourceRows = store.rowsOf(sourceId).get(sourceName);
                if (type.equals("dataset") && !skipData && sourceRows != null) {
                    List<Map<String, String>> copiedRows = new ArrayList<>();
                    for (Map<String, String> row : sourceRows) {
                        copiedRows.add(new LinkedHashMap<>(row));
                    }
                    store.rowsOf(destinationId).put(prefix + sourceName, copiedRows);
                    rows += copiedRows.size();
                }
            }
            ObjectNode result = store.json.createObjectNode();
            result.put("importedObjects", copied.size());
            result.put("importedRows", rows);
            return result;
        }
    }

    private static void collectCascade(MdRefs refs, ObjectNode object, List<ObjectNode> collected) {
        if (collected.contains(object)) {
            return;
        }
        collected.add(object);
        for (ObjectNode reference : refs.referencesOf(object)) {
            collectCascade(refs, reference, collected);
        }
    }

    /** A name link to a copied object gets the prefix; every name link points to the destination project. */
    private static String rewrite(String value, Map<String, ObjectNode> copied, String prefix, String destinationId) {
        Matcher link = MdRefs.NAME_LINK.matcher(value);
        if (link.matches()) {
            String singular = MdRefs.SINGULAR.get(link.group(2));
            String name = link.group(3);
            if (copied.containsKey(singular + "/" + name)) {
                name = prefix + name;
            }
            return "/rest/projects/" + destinationId + "/md/" + link.group(2) + "?name=" + name;
        }
        Matcher identifier = MdRefs.PROPERTY_IDENTIFIER.matcher(value);
        if (identifier.matches() && copied.containsKey("dataset/" + identifier.group(1))) {
            return prefix + value;
        }
        return value;
    }

    /** Dataset names in the DWH ref (geometry, h3Geometries, properties' foreignKey/geometry) of copied datasets get the prefix. */
    private static void prefixDatasetKeys(ObjectNode dataset, Map<String, ObjectNode> copied, String prefix) {
        JsonNode ref = dataset.path("ref");
        if (!ref.isObject()) {
            return;
        }
        prefixKey((ObjectNode) ref, "geometry", copied, prefix);
        JsonNode h3 = ref.path("h3Geometries");
        if (h3.isArray()) {
            ArrayNode array = (ArrayNode) h3;
            for (int i = 0; i < array.size(); i++) {
                if (copied.containsKey("dataset/" + array.get(i).asText())) {
                    array.set(i, TextNode.valueOf(prefix + array.get(i).asText()));
                }
            }
        }
        for (JsonNode property : ref.path("properties")) {
            if (property.isObject()) {
                prefixKey((ObjectNode) property, "foreignKey", copied, prefix);
                prefixKey((ObjectNode) property, "geometry", copied, prefix);
            }
        }
    }

    private static void prefixKey(ObjectNode node, String key, Map<String, ObjectNode> copied, String prefix) {
        if (node.path(key).isTextual() && copied.containsKey("dataset/" + node.get(key).asText())) {
            node.put(key, prefix + node.get(key).asText());
        }
    }
}
