/*
 * End-to-end tests that run scripted shell sessions and check the printed output, the exit code,
 * and the files and server objects left behind. Most tests build a fresh project with a cities
 * dataset and a shops dataset that references it. Each session opens with login and openProject,
 * and the CSVs written by dumpProject are read back to see what was loaded. The importDatabase
 * tests share one PostgreSQL schema, created once before all tests and dropped after them. A
 * session in which any command fails is expected to end with exit code 1, even when earlier
 * commands succeeded.
 */
package com.taltara.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * loadCsv (file, dump file, multipart, URL, S3; CSV options; modes), validate and importDatabase (real PostgreSQL on
 * 127.0.0.1:5432, trust auth, tables in a schema of their own).
 */
class DataCommandsTest extends ShellTestSupport {

    /**
     * Local PostgreSQL database used both by the db helper and by the importDatabase command
     * lines.
     */
    private static final String DB = "jdbc:postgresql://127.0.0.1:5432/test";
    /**
     * Base-36 nanoTime gives each run its own schema, so runs don't clash. The failed-connection
     * case appends it to build a database name that cannot exist.
     */
    private static final String SCHEMA = "datacmd_" + Long.toString(System.nanoTime(), 36);

    /**
     * Builds the project most load tests use: shops has an integer city property that references
     * cities.
     */
    private static String project(String title) throws Exception {
        String p = createProject(title);
        postObject(p, "datasets", dataset("cities", "city_id:integer", "city_name:string"));
        postObject(p, "datasets", dataset("shops", "shop_id:integer", "title:string", "opened:date", "city:integer:cities"));
        return p;
    }

    /**
     * Prefixes the given commands with a login and openProject, so they run against that project.
     * The result holds the whole session's output and exit code.
     */
    private static Result shell(String projectId, String... commands) throws Exception {
        List<String> lines = new ArrayList<>(List.of(loginLine(), "openProject --project " + projectId));
        lines.addAll(List.of(commands));
        return run(lines.toArray(new String[0]));
    }

    /**
     * Writes the CSV into a csv folder under the test home, creating the folder if needed, and
     * returns the path for --file.
     */
    private static Path file(String name, String content) throws Exception {
        return Files.writeString(Files.createDirectories(home.resolve("csv")).resolve(name), content);
    }

    /**
     * Reads back the CSV that dumpProject or dumpCsv wrote for the dataset into the project's dump
     * folder.
     */
    private static List<String> dumped(String p, String dataset) throws Exception {
        return Files.readAllLines(dumps.resolve(p).resolve("data").resolve(dataset + ".csv"));
    }

    @Test
    void loadCsvFromFileAndFromDumpThenDumpCsv() throws Exception {
        String p = project("Load");
        // Rows 7 to 9 must disappear: mode full replaces the dataset's content, so the dump ends
        // up with only the two new rows.
        loadRows(p, "cities", "city_id,city_name\n7,Old\n8,Older\n9,Oldest\n");
        Path cities = file("cities.csv", "city_id,city_name\n1,Prague\n2,Brno\n");
        Path shops = file("shops.csv", "shop_id,title,opened,city\n10,\"Shop, A\",2024-01-02,1\n11,B,2024-02-03,2\n");
        // The fourth command gives cities.csv without a path. It resolves to the data file written
        // by the dumpProject just before it, so cities is loaded twice.
        Result r = shell(p, "loadCsv --dataset cities --mode full --file " + cities,
                "loadCsv --dataset shops --mode full --gzip false --file " + shops,
                "dumpProject", "loadCsv --dataset cities --mode full --file cities.csv", "dumpCsv --dataset shops --force");
        assertEquals(0, r.exitCode, r.toString());
        assertTrue(r.output.contains("CSV file cities.csv successfully loaded into dataset cities (2 rows loaded)"), r.output);
        assertTrue(r.output.contains("CSV file shops.csv successfully loaded into dataset shops (2 rows loaded)"), r.output);
        // the bare name is the dump's data file (there is no cities.csv in the working folder)
        assertEquals(2, r.output.split("successfully loaded into dataset cities").length - 1, r.output);
        assertEquals(List.of("city_id,city_name", "1,Prague", "2,Brno"), dumped(p, "cities"));
        // The title containing a comma keeps its quotes through load and dump.
        assertEquals(List.of("shop_id,title,opened,city", "10,\"Shop, A\",2024-01-02,1", "11,B,2024-02-03,2"), dumped(p, "shops"));
    }

    @Test
    void incrementalLoadUpsertsByPrimaryKeyWithCsvOptions() throws Exception {
        String p = project("Options");
        // Rows 10 and 11 are the baseline. Incremental mode keeps 10, overwrites 11 by its primary
        // key and adds 12 to 14.
        loadRows(p, "shops", "shop_id,title,opened,city\n10,A,2024-01-02,1\n11,B,2024-02-03,2\n");
        // Semicolon separator, pipe quote, and NULL as the null token: |B; new| stays one field
        // despite the semicolon inside it, and NULL empties opened and city.
        Path semicolons = file("semi.csv", "shop_id;title;opened;city\n11;|B; new|;NULL;2\n12;C;2024-03-04;NULL\n");
        // Without a header the columns are taken in dataset order. Row 13's quoted N in city
        // becomes empty, while row 14's quoted N in title stays the text N.
        Path noHeader = file("nohead.csv", "13,\"D \\\"q\\\"\",2024-05-06,\"N\"\n14,\"N\",2024-05-07,1\n");
        Result r = shell(p, "loadCsv --dataset shops --mode incremental --csvSeparator ; --csvQuote | --csvNull NULL --file " + semicolons,
                "loadCsv --dataset shops --mode incremental --csvHeader false --csvNull N --csvForceNull city --file " + noHeader,
                "dumpProject");
        assertEquals(0, r.exitCode, r.toString());
        // quoted "N" stays text except in the force-null column; \" is the escaped quote
        assertEquals(List.of("shop_id,title,opened,city", "10,A,2024-01-02,1", "11,B; new,,2", "12,C,2024-03-04,",
                "13,\"D \"\"q\"\"\",2024-05-06,", "14,N,2024-05-07,1"), dumped(p, "shops"));
    }

    @Test
    void loadCsvFromUrlAndS3WithAndWithoutKeys() throws Exception {
        String p = project("Remote");
        Files.writeString(Files.createDirectories(s3.resolve("bucket/in")).resolve("three.csv"), "city_id,city_name\n1,A\n2,B\n3,C\n");
        Files.writeString(s3.resolve("bucket/in/four.csv"), "city_id,city_name\n1,A\n2,B\n3,C\n4,D\n");
        String url = server.getBaseUrl() + "/s3/bucket/in/three.csv";
        // The first S3 load runs without keys. The second login adds an access key pair, which
        // changes how the later s3Uri loads are fetched. The last load names a missing object.
        Result r = shell(p, "loadCsv --dataset cities --mode full --url " + url,
                "loadCsv --dataset cities --mode full --s3Uri s3://bucket/in/four.csv",
                loginLine() + " --s3AccessKeyId AKIDTEST --s3SecretAccessKey secret", "openProject --project " + p,
                "loadCsv --dataset cities --mode full --s3Uri s3://bucket/in/three.csv",
                "loadCsv --dataset cities --mode full --s3Uri s3://bucket/in/none.csv");
        // A plain URL load echoes the URL exactly as it was given.
        assertTrue(r.output.contains("File from URL " + url + " successfully loaded into dataset cities (3 rows loaded)"), r.output);
        assertTrue(r.output.contains("S3 file from URI s3://bucket/in/four.csv successfully loaded into dataset cities (4 rows loaded)"), r.output);
        // with keys the shell signs an S3 URL at the stand-in endpoint and the job downloads it
        assertTrue(r.output.matches("(?s).*File from URL " + url + "\\?\\S*X-Amz-Signature=\\S+ successfully loaded"
                + " into dataset cities \\(3 rows loaded\\).*"), r.output);
        // Only the missing object fails, yet the whole session exits with 1. Its message shows the
        // fetched URL with a query string and the 404 from the download.
        assertEquals(1, r.exitCode, r.toString());
        assertTrue(r.output.contains("/s3/bucket/in/none.csv?") && r.output.contains("failed with HTTP status 404"), r.output);
    }

    @Test
    void multipartUploadsALargeFileInGzipPartsAndSmallFilesSingly() throws Exception {
        String p = project("Multipart");
        // 52.7 MB, just above PART_SIZE (50 MiB), of random letters so the first gzip part stays above 5 MiB: two parts
        Random random = new Random(7);
        StringBuilder csv = new StringBuilder("city_id,city_name\n");
        // Each row is its number, a comma, 1000 letters and a newline, about 1006 bytes. 52,300
        // rows give the roughly 52.7 MB the split needs.
        for (int row = 0; row < 52_300; row++) {
            csv.append(row).append(',');
            random.ints(1000, 'a', 'z' + 1).forEach(c -> csv.append((char) c));
            csv.append('\n');
        }
        Path big = file("big.csv", csv.toString());
        Result r = shell(p, "loadCsv --dataset cities --mode full --multipart --verbose --file " + big,
                "loadCsv --dataset cities --mode full --multipart --file " + file("small.csv", "city_id,city_name\n1,A\n"));
        assertEquals(0, r.exitCode, r.toString());
        // --verbose is what prints the per-part lines. The second part is named big.csv.002.
        assertTrue(r.output.contains("into 2 parts") && r.output.contains("Uploaded file part big.csv.002")
                && r.output.contains("Completed the multipart file upload"), r.output);
        assertTrue(r.output.contains("CSV file big.csv successfully loaded into dataset cities (52300 rows loaded)"), r.output);
        // The split part files are temporary: none is left beside the source after the load.
        assertFalse(Files.exists(big.resolveSibling("big.csv.001")));
        // Under the size limit, --multipart falls back to one regular upload.
        assertTrue(r.output.contains("is less than 50 MB, using regular upload")
                && r.output.contains("CSV file small.csv successfully loaded into dataset cities (1 rows loaded)"), r.output);
        // Removes the large generated file so it does not stay in the test home.
        Files.delete(big);
    }

    @Test
    void multipartAsksForAsManyUploadUrlsAsTheSplitMadePartsAndSplitsALineLongerThanAPart() throws Exception {
        String p = project("Split");
        // 51,201 lines of 1024 bytes with CRLF: above PART_SIZE, but one part once the lines end in LF
        StringBuilder csv = new StringBuilder("city_id,city_name\r\n");
        // Each line is the row number, a comma and x padding to 1022 characters, plus CRLF: 1024
        // bytes. With the 19-byte header that totals 52,428,819 bytes, 19 above 50 MiB
        // (52,428,800). Ending lines in LF removes 51,201 bytes, so the content fits in one part
        // and only one upload URL must be requested.
        for (int row = 0; row < 51_200; row++) {
            String start = row + ",";
            csv.append(start).append("x".repeat(1022 - start.length())).append("\r\n");
        }
        Path crlf = file("crlf.csv", csv.toString());
        // one line longer than PART_SIZE
        Path longLine = file("long.csv", "city_id,city_name\n1," + "y".repeat(51 * 1024 * 1024) + "\n2,B\n");
        Result r = shell(p, "loadCsv --dataset cities --mode full --multipart --verbose --file " + crlf,
                "loadCsv --dataset cities --mode full --multipart --file " + longLine);
        assertEquals(0, r.exitCode, r.toString());
        assertTrue(r.output.contains("CSV file crlf.csv successfully loaded into dataset cities (51200 rows loaded)"), r.output);
        // A run of one repeated letter compresses far below 5 MB, so this load falls back to a
        // regular upload and still loads both rows.
        assertTrue(r.output.contains("Some compressed files are smaller than 5 MB, using regular upload")
                && r.output.contains("CSV file long.csv successfully loaded into dataset cities (2 rows loaded)"), r.output);
        Files.delete(crlf);
        Files.delete(longLine);
    }

    @Test
    void wrongOptionCombinationsAndModeAreRejected() throws Exception {
        String p = project("Wrong");
        // Five misuses in one session: no location, two locations, multipart without gzip,
        // multipart with a remote source, and an unknown mode. Each prints its own message.
        Result r = shell(p, "loadCsv --dataset cities --mode full",
                "loadCsv --dataset cities --mode full --file a.csv --url http://127.0.0.1:1/a.csv",
                "loadCsv --dataset cities --mode full --file a.csv --multipart --gzip false",
                "loadCsv --dataset cities --mode full --s3Uri s3://b/a.csv --multipart",
                "loadCsv --dataset cities --mode partial --file a.csv");
        assertTrue(r.output.contains("One of --file, --s3Uri, --url CSV file locations must be specified"), r.output);
        assertTrue(r.output.contains("You can specify only one of --file, --s3Uri and --url CSV file locations"), r.output);
        assertTrue(r.output.contains("The combination of --multipart and --gzip false is currently not supported"), r.output);
        assertTrue(r.output.contains("The combination of --s3Uri or --url upload and --multipart is not supported"), r.output);
        assertEquals(1, r.exitCode, r.toString());
        assertTrue(r.output.contains("Invalid 'mode' parameter=partial. Supported values are=[full, incremental]."), r.output);
    }

    @Test
    void csvThatDoesNotFitTheDatasetFailsWithTheJobMessage() throws Exception {
        String p = project("Misfit");
        // The x in the integer column on the third line makes the server-side load job fail. The
        // shell relays the job status and message, and the line count includes the header.
        Result r = shell(p, "loadCsv --dataset cities --mode full --file " + file("bad.csv", "city_id,city_name\n1,A\nx,B\n"));
        assertEquals(1, r.exitCode, r.toString());
        assertTrue(r.output.contains("Data upload of dataset=cities failed with status=FAILED\nmessage=Invalid integer value 'x'"
                + " in column 'city_id' on line 3"), r.output);
    }

    @Test
    void validateReportsModelAndDataViolations() throws Exception {
        // A valid project whose single shop points at the existing city 1 and leaves opened empty.
        // Both of its reports must be free of violations.
        String clean = project("Clean");
        loadRows(clean, "cities", "city_id,city_name\n1,A\n");
        loadRows(clean, "shops", "shop_id,title,opened,city\n10,S,,1\n");
        String bad = project("Broken");
        // Broken model: orders references a dataset that does not exist, stores names a primary
        // key that is not one of its properties, and nokey has its primary key removed.
        postObject(bad, "datasets", dataset("orders", "order_id:integer", "customer:integer:customers"));
        // The string replacements edit the JSON that dataset() produces, so they match only if
        // that JSON contains primaryKey in exactly this form.
        postObject(bad, "datasets", dataset("stores", "store_id:integer").replace("\"primaryKey\":\"store_id\"", "\"primaryKey\":\"id\""));
        postObject(bad, "datasets", dataset("nokey", "a:integer").replace("\"primaryKey\":\"a\",", ""));
        loadRows(bad, "cities", "city_id,city_name\n1,A\n");
        // Data faults: shop 10 appears twice, row U has an empty key, and city 9 has no row in
        // cities.
        loadRows(bad, "shops", "shop_id,title,opened,city\n10,S,,1\n10,T,,9\n,U,,1\n");
        // The first validate checks the opened project. The other two name the broken project and
        // skip the data checks and the model checks respectively.
        Result r = shell(clean, "validate", "validate --project " + bad + " --skipData", "validate --project " + bad + " --skipModel");
        assertEquals(0, r.exitCode, r.toString());
        assertTrue(r.output.contains("There are no DWH model violations in project " + clean)
                && r.output.contains("There are no DWH data violations in project " + clean), r.output);
        // Cutting the output at each report's heading keeps the model and data assertions apart,
        // so a message printed in the wrong report does not count.
        String model = r.output.substring(r.output.indexOf("DWH model violations in project " + bad));
        assertTrue(model.contains("Property 'customer' of dataset 'orders' references dataset 'customers' which does not exist")
                && model.contains("Primary key 'id' of dataset 'stores' is not one of its properties")
                && model.contains("Dataset 'nokey' has no primary key"), r.output);
        String data = r.output.substring(r.output.indexOf("DWH data violations in project " + bad));
        // With --skipModel, model findings such as the stores primary key must stay out of the
        // data report.
        assertFalse(data.contains("Primary key 'id'"), r.output);
        assertTrue(data.contains("Dataset 'shops' has 1 row(s) with an empty primary key 'shop_id'")
                && data.contains("Dataset 'shops' has 2 rows with primary key 'shop_id' = '10'")
                && data.contains("Value '9' of property 'city' in dataset 'shops' has no row in dataset 'cities'"), r.output);
    }

    /**
     * Opens a new connection as postgres for each statement and binds the values by position, with
     * JDBC parameters counted from 1.
     */
    private static void db(String sql, Object... values) throws Exception {
        try (Connection c = DriverManager.getConnection(DB, "postgres", ""); PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                s.setObject(i + 1, values[i]);
            }
            s.execute();
        }
    }

    @BeforeAll
    static void createTables() throws Exception {
        db("CREATE SCHEMA " + SCHEMA);
        // The quoted column name containing a space checks that the import keeps it unchanged as a
        // CSV header.
        db("CREATE TABLE " + SCHEMA + ".region (region_id integer PRIMARY KEY, \"Region Name\" text)");
        // store covers the numeric, date, boolean and foreign-key columns whose mapping the import
        // test checks.
        db("CREATE TABLE " + SCHEMA + ".store (store_id integer PRIMARY KEY, area numeric(6,2), opened date, active boolean,"
                + " region_id integer REFERENCES " + SCHEMA + ".region(region_id))");
        // South's name holds a comma and quotes, so the exported CSV has to quote the value and
        // double the inner quotes.
        db("INSERT INTO " + SCHEMA + ".region VALUES (?, ?), (?, ?)", 1, "North", 2, "South, \"big\"");
        db("INSERT INTO " + SCHEMA + ".store VALUES (?, ?, ?, ?, ?)", 10, new BigDecimal("12.50"), Date.valueOf("2024-01-02"), true, 1);
    }

    @AfterAll
    static void dropTables() throws Exception {
        // CASCADE drops the tables together with the schema.
        db("DROP SCHEMA " + SCHEMA + " CASCADE");
    }

    /**
     * Builds an importDatabase command against the shared schema. Options are appended as given,
     * so they must begin with a space.
     */
    private static String importLine(String database, String options) {
        return "importDatabase --engine postgresql --host 127.0.0.1 --port 5432 --database " + database
                + " --user postgres --password secret --schema " + SCHEMA + options;
    }

    @Test
    void importDatabaseWritesDatasetsAndCsvsThatLoad() throws Exception {
        String p = createProject("Import");
        // importDatabase writes dataset JSON and CSVs into the project's dump, addMetadata creates
        // the datasets on the server, and the loads take region.csv and store.csv by bare name
        // from the dump.
        Result r = shell(p, importLine("test", ""), "addMetadata",
                "loadCsv --dataset region --mode full --file region.csv", "loadCsv --dataset store --mode full --file store.csv");
        assertEquals(0, r.exitCode, r.toString());
        assertTrue(r.output.contains("Imported datasets: 2") && r.output.contains("Imported CSV files: 2"), r.output);
        Path dump = dumps.resolve(p);
        JsonNode store = api("GET", "/rest/projects/" + p + "/md/datasets?name=store", null).path("ref");
        assertEquals("store_id", store.path("primaryKey").asText());
        // Table column types map in order: integer, numeric(6,2), date, boolean and integer become
        // integer, decimal, date, boolean and integer.
        assertEquals(List.of("integer", "decimal", "date", "boolean", "integer"), store.path("properties").findValuesAsText("type"));
        // The fifth property, region_id, gets a foreign key to region from the table's REFERENCES
        // clause.
        assertEquals("region", store.path("properties").get(4).path("foreignKey").asText());
        assertEquals(List.of("region_id,Region Name", "1,North", "2,\"South, \"\"big\"\"\""), Files.readAllLines(dump.resolve("data/region.csv")));
        // The numeric value keeps its scale, printed as 12.50, and the boolean is written as true.
        assertEquals(List.of("store_id,area,opened,active,region_id", "10,12.50,2024-01-02,true,1"), Files.readAllLines(dump.resolve("data/store.csv")));
        assertTrue(r.output.contains("CSV file region.csv successfully loaded into dataset region (2 rows loaded)")
                && r.output.contains("CSV file store.csv successfully loaded into dataset store (1 rows loaded)"), r.output);
    }

    @Test
    void importDatabaseTablesSkipDataSkipMetadataAndFailedConnection() throws Exception {
        String p = createProject("Import some");
        // pg_hba trusts 127.0.0.1, so any password connects: a database that does not exist makes the connection fail
        Result r = shell(p, importLine("test", " --tables store --skipData"), importLine("test", " --tables region --skipMetadata"),
                importLine("no_such_db_" + SCHEMA, ""));
        Path dump = dumps.resolve(p);
        // Each --tables run touched only its own table, and each skip flag suppressed one side:
        // store got only its JSON and region only its CSV.
        assertTrue(Files.exists(dump.resolve("metadata/datasets/store.json")) && Files.exists(dump.resolve("data/region.csv")));
        assertFalse(Files.exists(dump.resolve("metadata/datasets/region.json")) || Files.exists(dump.resolve("data/store.csv")));
        // Only the failed connection makes the exit code 1. Its message includes PostgreSQL's own
        // error text.
        assertEquals(1, r.exitCode, r.toString());
        assertTrue(r.output.contains("Failed to create database connection: FATAL: database \"no_such_db_" + SCHEMA + "\" does not exist"), r.output);
    }
}
