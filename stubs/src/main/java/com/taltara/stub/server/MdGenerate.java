// Stand-in for the platform server: generates a DWH dataset definition from a table's column list or from a CSV
// sample (header and the first rows), inferring each column's type. Nothing is stored.
package com.taltara.stub.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MdGenerate {

    private final Store store;

    MdGenerate(Store store) {
        this.store = store;
    }

    /** From GenerateDatasetRequestDTO {"tableName","primaryKey","columns":[{"index","name","typeClass","foreignKey"?}]}. */
    ObjectNode fromColumns(JsonNode request) {
        String tableName = request.path("tableName").asText(null);
        if (tableName == null || tableName.isEmpty()) {
            throw new HttpError(400, "Missing tableName");
        }
        List<JsonNode> columns = new ArrayList<>();
        request.path("columns").forEach(columns::add);
        columns.sort((a, b) -> Integer.compare(a.path("index").asInt(), b.path("index").asInt()));
        ObjectNode dataset = dataset(tableName, "basic");
        ObjectNode ref = (ObjectNode) dataset.get("ref");
        String primaryKey = request.path("primaryKey").asText(null);
        if (primaryKey != null) {
            ref.put("primaryKey", propertyName(primaryKey));
        }
        ArrayNode properties = ref.putArray("properties");
        for (JsonNode column : columns) {
            String name = column.path("name").asText();
            ObjectNode property = property(name, typeOfClass(column.path("typeClass").asText()));
            if (column.path("foreignKey").isTextual()) {
                property.put("foreignKey", column.get("foreignKey").asText());
            }
            properties.add(property);
        }
        return dataset;
    }

    /** From a CSV sample: the header names the columns, the values decide their types. */
    ObjectNode fromCsv(Map<String, String> query, byte[] body) throws IOException {
        String name = query.get("name");
        String subtype = query.getOrDefault("subtype", "basic");
        String primaryKey = query.get("primaryKey");
        String geometry = query.get("geometry");
        if (!List.of("basic", "geometryPoint", "geometryPolygon").contains(subtype)) {
            throw new HttpError(400, "Unknown dataset subtype=" + subtype);
        }
        if (subtype.equals("geometryPolygon") && (geometry == null || geometry.isEmpty())) {
            throw new HttpError(400, "A dataset of subtype geometryPolygon needs a geometry");
        }
        List<String> header;
        List<CSVRecord> records = new ArrayList<>();
        try {
            CSVFormat format = CSVFormat.DEFAULT.builder()
                    .setDelimiter(character(query.get("separator"), ','))
                    .setQuote(character(query.get("quote"), '"'))
                    .setEscape(character(query.get("escape"), '\\'))
                    .setHeader().setSkipHeaderRecord(true).build();
            try (CSVParser parser = format.parse(new StringReader(new String(body, StandardCharsets.UTF_8)))) {
                header = parser.getHeaderNames();
                for (CSVRecord record : parser) {
                    records.add(record);
                }
            }
        } catch (IllegalArgumentException | IllegalStateException | java.io.UncheckedIOException ex) {
            throw new HttpError(400, "Malformed CSV sample: " + ex.getMessage());
        }
        if (header.isEmpty()) {
            throw new HttpError(400, "The CSV sample has no header");
        }
        if (primaryKey == null || !header.contains(primaryKey)) {
            throw new HttpError(400, "Primary key " + primaryKey + " is not a column of the CSV sample " + header);
        }
        String lat = null;
        String lng = null;
        if (subtype.equals("geometryPoint")) {
            lat = find(header, "lat", "latitude");
            lng = find(header, "lng", "longitude");
            if (lat == null || lng == null) {
                throw new HttpError(400, "A dataset of subtype geometryPoint needs the columns lat and lng"
                        + " (or latitude and longitude); the CSV sample has " + header);
            }
        }
        ObjectNode dataset = dataset(name, subtype);
        ObjectNode ref = (ObjectNode) dataset.get("ref");
        ref.put("primaryKey", propertyName(primaryKey));
        if (subtype.equals("geometryPolygon")) {
            ref.put("geometry", geometry);
        }
        ArrayNode properties = ref.putArray("properties");
        for (int i = 0; i < header.size(); i++) {
            String column = header.get(i);
            String type;
            if (column.equals(lat)) {
                type = "latitude";
            } else if (column.equals(lng)) {
                type = "longitude";
            } else {
                List<String> values = new ArrayList<>();
                for (CSVRecord record : records) {
                    if (i < record.size() && !record.get(i).isEmpty()) {
                        values.add(record.get(i));
                    }
                }
                type = inferType(values);
            }
            properties.add(property(column, type));
        }
        return dataset;
    }

    private ObjectNode dataset(String name, String subtype) {
        if (name == null || name.isEmpty()) {
            throw new HttpError(400, "Missing dataset name");
        }
        ObjectNode dataset = store.json.createObjectNode();
        dataset.put("name", name);
        dataset.put("type", "dataset");
        dataset.put("title", name);
        ObjectNode ref = dataset.putObject("ref");
        ref.put("type", "dwh");
        ref.put("subtype", subtype);
        return dataset;
    }

    private ObjectNode property(String column, String type) {
        ObjectNode property = store.json.createObjectNode();
        property.put("name", propertyName(column));
        property.put("title", column);
        property.put("column", column);
        property.put("type", type);
        return property;
    }

    /** A property name [a-z][a-z0-9_]* made from a column name. */
    static String propertyName(String column) {
        String name = column.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
        return name.isEmpty() || !Character.isLetter(name.charAt(0)) ? "c_" + name : name;
    }

    private static String typeOfClass(String typeClass) {
        switch (typeClass) {
            case "java.lang.Integer": case "java.lang.Long": case "java.lang.Short": case "java.lang.Byte":
            case "java.math.BigInteger":
                return "integer";
            case "java.math.BigDecimal": case "java.lang.Double": case "java.lang.Float":
                return "decimal";
            case "java.sql.Date": case "java.time.LocalDate":
                return "date";
            case "java.sql.Timestamp": case "java.time.LocalDateTime": case "java.time.OffsetDateTime":
            case "java.util.Date":
                return "datetime";
            case "java.lang.Boolean":
                return "boolean";
            default:
                return "string";
        }
    }

    /** integer, decimal, date (yyyy-MM-dd) or boolean when every sample value fits, else string. */
    private static String inferType(List<String> values) {
        if (values.isEmpty()) {
            return "string";
        }
        if (values.stream().allMatch(v -> v.matches("-?\\d+"))) {
            return "integer";
        }
        if (values.stream().allMatch(v -> v.matches("-?\\d*\\.?\\d+"))) {
            return "decimal";
        }
        if (values.stream().allMatch(MdGenerate::isDate)) {
            return "date";
        }
        if (values.stream().allMatch(v -> v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false"))) {
            return "boolean";
        }
        return "string";
    }

    private static boolean isDate(String value) {
        if (!value.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return false;
        }
        try {
            LocalDate.parse(value);
            return true;
        } catch (DateTimeParseException ex) {
            return false;
        }
    }

    private static String find(List<String> header, String... names) {
        for (String column : header) {
            for (String name : names) {
                if (column.trim().equalsIgnoreCase(name)) {
                    return column;
                }
            }
        }
        return null;
    }

    private static Character character(String value, char fallback) {
        return value == null || value.isEmpty() ? fallback : value.charAt(0);
    }
}
