// Stand-in for the platform server: the validate job. Model violations come from the stored objects (dataset keys
// and foreign keys, object links and <dataset>.<property> identifiers), data violations from the stored rows (primary and foreign key values).
package com.taltara.stub.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DwhValidation {

    private static final Pattern LINK = Pattern.compile("/rest/projects/([a-z0-9]+)/(?:md|metadata)/([A-Za-z]+)\\?name=([^&\\s\"]+)");

    private DwhValidation() {
    }

    static JsonNode validate(Store store, String projectId, JsonNode content) {
        List<ObjectNode> objects = new ArrayList<>();
        Map<String, List<Map<String, String>>> rows = new LinkedHashMap<>();
        Map<String, Map<String, ObjectNode>> allObjects = new LinkedHashMap<>();
        synchronized (store) {
            for (ObjectNode object : store.objectsOf(projectId).values()) {
                objects.add(object.deepCopy());
            }
            for (Map.Entry<String, List<Map<String, String>>> entry : store.rowsOf(projectId).entrySet()) {
                rows.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
            allObjects.putAll(store.objects);
        }
        Map<String, JsonNode> datasets = new LinkedHashMap<>();
        for (ObjectNode object : objects) {
            if ("dataset".equals(object.path("type").asText())) {
                datasets.put(object.path("name").asText(), object);
            }
        }
        ObjectNode result = store.json.createObjectNode();
        ArrayNode violations = result.putArray("violations");
        if (content.hasNonNull("modelValidator")) {
            synchronized (store) {
                validateModel(projectId, objects, datasets, allObjects, violations);
            }
        }
        if (content.hasNonNull("dataValidator")) {
            validateData(datasets, rows, violations);
        }
        return result;
    }

    private static void validateModel(String projectId, List<ObjectNode> objects, Map<String, JsonNode> datasets,
                                      Map<String, Map<String, ObjectNode>> allObjects, ArrayNode violations) {
        for (JsonNode dataset : datasets.values()) {
            JsonNode ref = dataset.path("ref");
            if (!"dwh".equals(ref.path("type").asText())) {
                continue;
            }
            String name = dataset.path("name").asText();
            String primaryKey = ref.path("primaryKey").asText(null);
            if (primaryKey == null || primaryKey.isEmpty()) {
                add(violations, "missingPrimaryKey", "Dataset '" + name + "' has no primary key");
            } else if (!propertyNames(dataset).contains(primaryKey)) {
                add(violations, "missingPrimaryKey", "Primary key '" + primaryKey + "' of dataset '" + name
                        + "' is not one of its properties");
            }
            for (JsonNode property : ref.path("properties")) {
                String foreignKey = property.path("foreignKey").asText(null);
                if (foreignKey != null && !datasets.containsKey(foreignKey)) {
                    add(violations, "missingDataset", "Property '" + property.path("name").asText() + "' of dataset '" + name
                            + "' references dataset '" + foreignKey + "' which does not exist");
                }
            }
        }
        for (ObjectNode object : objects) {
            for (String text : MdRefs.strings(object)) {
                Matcher identifier = MdRefs.PROPERTY_IDENTIFIER.matcher(text);
                if (identifier.matches() && datasets.containsKey(identifier.group(1))
                        && !propertyNames(datasets.get(identifier.group(1))).contains(text.substring(text.indexOf('.') + 1))) {
                    add(violations, "missingProperty", object.path("type").asText() + " '" + object.path("name").asText()
                            + "' references property '" + text + "' which does not exist");
                }
                Matcher m = LINK.matcher(text);
                while (m.find()) {
                    String types = m.group(2);
                    String type = types.endsWith("s") && !types.equals("projectSettings") ? types.substring(0, types.length() - 1) : types;
                    String target = URLDecoder.decode(m.group(3), StandardCharsets.UTF_8);
                    boolean found = false;
                    for (ObjectNode candidate : allObjects.getOrDefault(m.group(1), Map.of()).values()) {
                        found |= type.equals(candidate.path("type").asText()) && target.equals(candidate.path("name").asText());
                    }
                    if (!found) {
                        add(violations, "missingObject", object.path("type").asText() + " '" + object.path("name").asText()
                                + "' references " + type + " '" + target + "'"
                                + (m.group(1).equals(projectId) ? "" : " of project " + m.group(1)) + " which does not exist");
                    }
                }
            }
        }
    }

    private static void validateData(Map<String, JsonNode> datasets, Map<String, List<Map<String, String>>> rows, ArrayNode violations) {
        for (JsonNode dataset : datasets.values()) {
            JsonNode ref = dataset.path("ref");
            if (!"dwh".equals(ref.path("type").asText())) {
                continue;
            }
            String name = dataset.path("name").asText();
            List<Map<String, String>> datasetRows = rows.getOrDefault(name, List.of());
            String primaryKey = ref.path("primaryKey").asText(null);
            if (propertyNames(dataset).contains(primaryKey)) {
                int empty = 0;
                Map<String, Integer> counts = new LinkedHashMap<>();
                for (Map<String, String> row : datasetRows) {
                    String key = row.get(primaryKey);
                    if (key == null || key.isEmpty()) {
                        empty++;
                    } else {
                        counts.merge(key, 1, Integer::sum);
                    }
                }
                if (empty > 0) {
                    add(violations, "emptyPrimaryKey", "Dataset '" + name + "' has " + empty + " row(s) with an empty primary key '"
                            + primaryKey + "'");
                }
                for (Map.Entry<String, Integer> count : counts.entrySet()) {
                    if (count.getValue() > 1) {
                        add(violations, "duplicatePrimaryKey", "Dataset '" + name + "' has " + count.getValue()
                                + " rows with primary key '" + primaryKey + "' = '" + count.getKey() + "'");
                    }
                }
            }
            for (JsonNode property : ref.path("properties")) {
                JsonNode target = datasets.get(property.path("foreignKey").asText(""));
                if (target == null || !"dwh".equals(target.path("ref").path("type").asText())) {
                    continue;
                }
                String targetName = target.path("name").asText();
                String targetKey = target.path("ref").path("primaryKey").asText();
                Set<String> keys = new HashSet<>();
                for (Map<String, String> row : rows.getOrDefault(targetName, List.of())) {
                    keys.add(row.get(targetKey));
                }
                String propertyName = property.path("name").asText();
                Set<String> missing = new LinkedHashSet<>();
                for (Map<String, String> row : datasetRows) {
                    String value = row.get(propertyName);
                    if (value != null && !keys.contains(value)) {
                        missing.add(value);
                    }
                }
                for (String value : missing) {
                    add(violations, "foreignKeyViolation", "Value '" + value + "' of property '" + propertyName + "' in dataset '"
                            + name + "' has no row in dataset '" + targetName + "' (primary key '" + targetKey + "')");
                }
            }
        }
    }

    private static List<String> propertyNames(JsonNode dataset) {
        List<String> names = new ArrayList<>();
        for (JsonNode property : dataset.path("ref").path("properties")) {
            names.add(property.path("name").asText());
        }
        return names;
    }

    private static void add(ArrayNode violations, String type, String message) {
        ObjectNode violation = violations.addObject();
        violation.put("violationType", type);
        violation.put("message", message);
    }
}
