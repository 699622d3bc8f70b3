// Stand-in for the platform server: reads a CSV file into the rows of a DWH dataset, checked against the dataset's
// properties, and writes a dataset's rows as CSV.
package com.taltara.stub.server;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.csv.QuoteMode;

final class CsvRows {

    private static final Set<String> BOOLEANS = Set.of("t", "true", "y", "yes", "on", "1", "f", "false", "n", "no", "off", "0");

    private CsvRows() {
    }

    /** RFC 4180 CSV: a header of the columns, then each row's values in that order, empty for null. */
    static byte[] write(List<String> columns, List<Map<String, String>> rows) throws IOException {
        StringBuilder out = new StringBuilder();
        try (CSVPrinter printer = new CSVPrinter(out, CSVFormat.RFC4180)) {
            printer.printRecord(columns);
            for (Map<String, String> row : rows) {
                List<String> values = new ArrayList<>();
                for (String column : columns) {
                    values.add(row.get(column));
                }
                printer.printRecord(values);
            }
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Parses the CSV with the request's csvOptions (header, separator, quote, escape, null, forceNull) into rows of
     * the dataset: each row maps every property name to its value (null for an empty or null value). Throws when the
     * CSV does not fit the dataset's properties, naming the column and line.
     */
    static List<Map<String, String>> read(byte[] csv, JsonNode options, JsonNode dataset) {
        String datasetName = dataset.path("name").asText();
        JsonNode ref = dataset.path("ref");
        Map<String, String> types = new LinkedHashMap<>();
        // a header may name a property by its name or by its column
        Map<String, String> byColumn = new LinkedHashMap<>();
        for (JsonNode property : ref.path("properties")) {
            types.put(property.path("name").asText(), property.path("type").asText("string"));
            byColumn.put(property.path("column").asText(property.path("name").asText()), property.path("name").asText());
        }
        String primaryKey = ref.path("primaryKey").asText(null);

        boolean header = !options.hasNonNull("header") || options.get("header").asBoolean();
        char separator = charOption(options, "separator", ',');
        char quote = charOption(options, "quote", '"');
        Character escape = charOption(options, "escape", '\\');
        if (escape == quote) {
            // an escape equal to the quote is the RFC 4180 doubled quote, which the parser reads anyway
            escape = null;
        }
        String nullString = options.hasNonNull("null") ? options.get("null").asText() : "";
        Set<String> forceNull = new HashSet<>();
        for (JsonNode column : options.path("forceNull")) {
            forceNull.add(column.asText());
        }
        // ALL_NON_NULL: an unquoted null string reads as null, a quoted one as its text (unless its column forces null)
        CSVFormat format = CSVFormat.Builder.create(CSVFormat.DEFAULT)
                .setDelimiter(separator)
                .setQuote(quote)
                .setEscape(escape)
                .setNullString(nullString)
                .setQuoteMode(QuoteMode.ALL_NON_NULL)
                .build();

        List<Map<String, String>> rows = new ArrayList<>();
        try (CSVParser parser = CSVParser.parse(new StringReader(new String(csv, StandardCharsets.UTF_8)), format)) {
            Iterator<CSVRecord> records = parser.iterator();
            long line = 1;
            List<String> columns = new ArrayList<>(types.keySet());
            if (header) {
                if (!records.hasNext()) {
                    throw new IllegalArgumentException("CSV file for dataset " + datasetName + " has no header line");
                }
                CSVRecord names = records.next();
                line = parser.getCurrentLineNumber() + 1;
                columns = new ArrayList<>();
                for (String given : names) {
                    String name = given == null || types.containsKey(given) ? given : byColumn.get(given);
                    if (name == null) {
                        throw new IllegalArgumentException("Column '" + given + "' in the CSV header (line 1) is not a property of dataset "
                                + datasetName + "; its properties are " + types.keySet());
                    }
                    if (columns.contains(name)) {
                        throw new IllegalArgumentException("Column '" + name + "' appears twice in the CSV header (line 1) of dataset "
                                + datasetName);
                    }
                    columns.add(name);
                }
                if (primaryKey != null && !columns.contains(primaryKey)) {
                    throw new IllegalArgumentException("The CSV header (line 1) lacks the primary key column '" + primaryKey
                            + "' of dataset " + datasetName);
                }
            }
            while (records.hasNext()) {
                CSVRecord record = records.next();
                if (record.size() != columns.size()) {
                    throw new IllegalArgumentException("Line " + line + " of the CSV file for dataset " + datasetName + " has "
                            + record.size() + " values, expected " + columns.size() + " (" + columns + ")");
                }
                Map<String, String> row = new LinkedHashMap<>();
                for (String property : types.keySet()) {
                    row.put(property, null);
                }
                for (int i = 0; i < columns.size(); i++) {
                    String column = columns.get(i);
                    String value = record.get(i);
                    if (value != null && (value.isEmpty() || forceNull.contains(column) && value.equals(nullString))) {
                        value = null;
                    }
                    if (value != null) {
                        checkType(datasetName, column, types.get(column), value, line);
                    }
                    row.put(column, value);
                }
                rows.add(row);
                line = parser.getCurrentLineNumber() + 1;
            }
        } catch (IOException | IllegalStateException ex) {
            // the record iterator wraps the parser's IOException in an IllegalStateException
            Throwable cause = ex.getCause() instanceof IOException ? ex.getCause() : ex;
            throw new IllegalArgumentException("Malformed CSV file for dataset " + datasetName + ": " + cause.getMessage(), ex);
        }
        return rows;
    }

    private static char charOption(JsonNode options, String name, char defaultValue) {
        String value = options.path(name).asText("");
        return value.isEmpty() ? defaultValue : value.charAt(0);
    }

    private static void checkType(String datasetName, String column, String type, String value, long line) {
        String text = value.trim();
        boolean valid = true;
        try {
            switch (type) {
                case "integer":
                    new BigInteger(text);
                    break;
                case "decimal":
                    new BigDecimal(text);
                    break;
                case "date":
                    LocalDate.parse(text);
                    break;
                case "boolean":
                    valid = BOOLEANS.contains(text.toLowerCase());
                    break;
                default:
                    break;
            }
        } catch (NumberFormatException | DateTimeParseException ex) {
            valid = false;
        }
        if (!valid) {
            throw new IllegalArgumentException("Invalid " + type + " value '" + value + "' in column '" + column + "' on line "
                    + line + " of the CSV file for dataset " + datasetName);
        }
    }
}
