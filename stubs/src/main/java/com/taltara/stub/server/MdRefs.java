// Stand-in for the platform server: metadata types (plural <-> singular) and the references between stored
// metadata objects, found from the objects' name links, dataset property identifiers and dataset keys.
package com.taltara.stub.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MdRefs {

    /** plural type (path segment) -> singular type ("type" field) */
    public static final Map<String, String> SINGULAR = new LinkedHashMap<>();

    static {
        String[][] types = {
            {"datasets", "dataset"}, {"attributeStyles", "attributeStyle"}, {"dashboards", "dashboard"},
            {"dataPermissions", "dataPermission"}, {"exports", "export"}, {"indicators", "indicator"},
            {"indicatorDrills", "indicatorDrill"}, {"maps", "map"}, {"markers", "marker"},
            {"markerSelectors", "markerSelector"}, {"metrics", "metric"}, {"projectSettings", "projectSettings"},
            {"views", "view"}};
        for (String[] type : types) {
            SINGULAR.put(type[0], type[1]);
        }
    }

    /** A whole string value that links an object by name: /rest/projects/<p>/md/<types>?name=<n> */
    static final Pattern NAME_LINK = Pattern.compile("^/rest/projects/([^/]+)/md/([A-Za-z]+)\\?name=(.+)$");
    /** A whole string value "<dataset>.<property>" */
    static final Pattern PROPERTY_IDENTIFIER = Pattern.compile("^([a-z][a-z0-9_-]*)\\.[a-z][a-z0-9_-]*$");

    private final Store store;
    private final String projectId;

    MdRefs(Store store, String projectId) {
        this.store = store;
        this.projectId = projectId;
    }

    public static String plural(String singular) {
        for (Map.Entry<String, String> type : SINGULAR.entrySet()) {
            if (type.getValue().equals(singular)) {
                return type.getKey();
            }
        }
        throw new HttpError(400, "Unknown metadata type=" + singular);
    }

    /** The singular type of a plural path segment, or 404 for an unknown type. */
    public static String singular(String plural) {
        String singular = SINGULAR.get(plural);
        if (singular == null) {
            throw new HttpError(404, "Unknown metadata type=" + plural);
        }
        return singular;
    }

    /** The name links of the object that do not resolve to a stored object of this project. */
    List<String> unresolvedLinks(JsonNode object) {
        List<String> unresolved = new ArrayList<>();
        for (String value : strings(object)) {
            Matcher link = NAME_LINK.matcher(value);
            if (link.matches()) {
                String singular = SINGULAR.get(link.group(2));
                if (singular == null || store.objectByName(projectId, singular, link.group(3)) == null) {
                    unresolved.add(value);
                }
            }
        }
        return unresolved;
    }

    /** The stored objects this object references (never itself), in order of appearance. */
    Set<ObjectNode> referencesOf(ObjectNode object) {
        Set<ObjectNode> references = new LinkedHashSet<>();
        for (String value : strings(object)) {
            Matcher link = NAME_LINK.matcher(value);
            if (link.matches()) {
                String singular = SINGULAR.get(link.group(2));
                add(references, singular == null ? null : store.objectByName(projectId, singular, link.group(3)));
                continue;
            }
            Matcher identifier = PROPERTY_IDENTIFIER.matcher(value);
            if (identifier.matches()) {
                add(references, store.objectByName(projectId, "dataset", identifier.group(1)));
            }
        }
        for (String dataset : datasetKeys(object)) {
            add(references, store.objectByName(projectId, "dataset", dataset));
        }
        references.remove(object);
        return references;
    }

    /** The stored objects that reference this object. */
    List<ObjectNode> referrersOf(ObjectNode object) {
        List<ObjectNode> referrers = new ArrayList<>();
        for (ObjectNode other : store.objectsOf(projectId).values()) {
            if (other != object && referencesOf(other).contains(object)) {
                referrers.add(other);
            }
        }
        return referrers;
    }

    /** Tree {id,name,type,references} of what the object references (or, reversed, what references it). */
    ObjectNode tree(ObjectNode object, boolean reverse, Set<ObjectNode> path) {
        ObjectNode tree = node(object);
        ArrayNode references = tree.putArray("references");
        path.add(object);
        for (ObjectNode next : reverse ? referrersOf(object) : referencesOf(object)) {
            if (!path.contains(next)) {
                references.add(tree(next, reverse, path));
            }
        }
        path.remove(object);
        return tree;
    }

    /**
     * Orphans: objects nothing references, as trees of what they reference that nothing else needs, so that removing
     * every node of the trees leaves no dangling reference. Datasets (the data model), projectSettings and views (the
     * project's entry points) and dataPermissions (applied by account) are never orphans.
     */
    List<ObjectNode> orphans() {
        Map<ObjectNode, List<ObjectNode>> referrers = new LinkedHashMap<>();
        for (ObjectNode object : store.objectsOf(projectId).values()) {
            referrers.put(object, new ArrayList<>());
        }
        for (ObjectNode object : referrers.keySet()) {
            for (ObjectNode reference : referencesOf(object)) {
                referrers.get(reference).add(object);
            }
        }
        Set<ObjectNode> roots = new LinkedHashSet<>();
        for (Map.Entry<ObjectNode, List<ObjectNode>> entry : referrers.entrySet()) {
            if (canBeOrphan(entry.getKey()) && entry.getValue().isEmpty()) {
                roots.add(entry.getKey());
            }
        }
        // whatever only removable objects reference becomes removable too
        Set<ObjectNode> removable = new LinkedHashSet<>(roots);
        boolean grown = true;
        while (grown) {
            grown = false;
            for (Map.Entry<ObjectNode, List<ObjectNode>> entry : referrers.entrySet()) {
                if (canBeOrphan(entry.getKey()) && !removable.contains(entry.getKey())
                        && removable.containsAll(entry.getValue())) {
                    removable.add(entry.getKey());
                    grown = true;
                }
            }
        }
        List<ObjectNode> trees = new ArrayList<>();
        for (ObjectNode root : roots) {
            trees.add(removableTree(root, removable, new LinkedHashSet<>()));
        }
        return trees;
    }

    private ObjectNode removableTree(ObjectNode object, Set<ObjectNode> removable, Set<ObjectNode> path) {
        ObjectNode tree = node(object);
        ArrayNode references = tree.putArray("references");
        path.add(object);
        for (ObjectNode next : referencesOf(object)) {
            if (removable.contains(next) && !path.contains(next)) {
                references.add(removableTree(next, removable, path));
            }
        }
        path.remove(object);
        return tree;
    }

    private static boolean canBeOrphan(ObjectNode object) {
        String type = object.path("type").asText();
        return !type.equals("dataset") && !type.equals("projectSettings") && !type.equals("view")
                && !type.equals("dataPermission");
    }

    private ObjectNode node(ObjectNode object) {
        ObjectNode node = store.json.createObjectNode();
        node.put("id", object.path("id").asText());
        node.put("name", object.path("name").asText());
        node.put("type", object.path("type").asText());
        return node;
    }

    private static void add(Set<ObjectNode> references, ObjectNode object) {
        if (object != null) {
            references.add(object);
        }
    }

    /** Dataset names a dataset's DWH ref names: ref.geometry, ref.h3Geometries, properties' foreignKey/geometry. */
    static List<String> datasetKeys(JsonNode object) {
        List<String> names = new ArrayList<>();
        if (!"dataset".equals(object.path("type").asText())) {
            return names;
        }
        JsonNode ref = object.path("ref");
        if (ref.path("geometry").isTextual()) {
            names.add(ref.get("geometry").asText());
        }
        for (JsonNode h3 : ref.path("h3Geometries")) {
            names.add(h3.asText());
        }
        for (JsonNode property : ref.path("properties")) {
            for (String key : new String[] {"foreignKey", "geometry"}) {
                if (property.path(key).isTextual()) {
                    names.add(property.get(key).asText());
                }
            }
        }
        return names;
    }

    /** Every string value of the object at any depth, except the top-level "links" and "origin". */
    static List<String> strings(JsonNode object) {
        List<String> values = new ArrayList<>();
        Iterator<Map.Entry<String, JsonNode>> fields = object.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            if (!field.getKey().equals("links") && !field.getKey().equals("origin")) {
                collect(field.getValue(), values);
            }
        }
        return values;
    }

    private static void collect(JsonNode node, List<String> values) {
        if (node.isTextual()) {
            values.add(node.asText());
        }
        for (JsonNode child : node) {
            collect(child, values);
        }
    }

    /** Replaces every string value at any depth (top-level "links" and "origin" untouched) by the function's result. */
    static void rewriteStrings(JsonNode node, UnaryOperator<String> rewrite, boolean top) {
        if (node.isObject()) {
            ObjectNode object = (ObjectNode) node;
            List<String> names = new ArrayList<>();
            object.fieldNames().forEachRemaining(names::add);
            for (String name : names) {
                if (top && (name.equals("links") || name.equals("origin"))) {
                    continue;
                }
                JsonNode child = object.get(name);
                if (child.isTextual()) {
                    object.set(name, TextNode.valueOf(rewrite.apply(child.asText())));
                } else {
                    rewriteStrings(child, rewrite, false);
                }
            }
        } else if (node.isArray()) {
            ArrayNode array = (ArrayNode) node;
            for (int i = 0; i < array.size(); i++) {
                if (array.get(i).isTextual()) {
                    array.set(i, TextNode.valueOf(rewrite.apply(array.get(i).asText())));
                } else {
                    rewriteStrings(array.get(i), rewrite, false);
                }
            }
        }
    }
}
