/*
 * Tests drive the dump-related shell commands against a server project that each test seeds
 * through the REST helpers of ShellTestSupport. Each test runs one or more scripted shell
 * sessions, each of which logs in and opens the project before its own commands. Between sessions
 * it changes the server copy through the API or the dumped files on disk, so that the two sides
 * diverge. It then checks the console output, the exit code, the files under the dump directory
 * and the MD5 checksums kept in dumpMetadata.json.
 */
package com.taltara.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/**
 * dumpProject, openDump, status, diff, fetch and dumpCsv: the dump of a project and reading it against the server.
 */
class DumpCommandsTest extends ShellTestSupport {

    /** Two DWH datasets with rows, a non-DWH one, an imported DWH one, and a metric, indicator and view linked by name. */
    private static String seed(String title) throws Exception {
        String p = createProject(title);
        // Objects refer to one another by this per-project URL plus a name query; the dump later
        // stores such references with the literal $projectId in place of the id.
        String link = "/rest/projects/" + p + "/md/";
        postObject(p, "datasets", dataset("cities", "city:string", "pop:integer"));
        postObject(p, "datasets", dataset("shops", "id:integer", "city:string:cities"));
        // This dataset has only a ref of type h3Grid; the tests expect its metadata to be dumped
        // but its data to be refused as non-DWH.
        postObject(p, "datasets", "{\"name\":\"ext\",\"type\":\"dataset\",\"title\":\"Ext\",\"ref\":{\"type\":\"h3Grid\"}}");
        // The regex brace is escaped, and replaceFirst puts the origin key first in the object;
        // --nativeDatasetsOnly later leaves this dataset's CSV out.
        postObject(p, "datasets", dataset("imported", "k:integer")
                .replaceFirst("\\{", "{\"origin\":\"/rest/projects/other/md/datasets?name=imported\","));
        postObject(p, "metrics", "{\"name\":\"shop_count\",\"type\":\"metric\",\"content\":{\"type\":\"function_count\","
                + "\"dataset\":\"" + link + "datasets?name=shops\"}}");
        postObject(p, "indicators", "{\"name\":\"shop_ind\",\"type\":\"indicator\",\"title\":\"Shops\",\"content\":{"
                + "\"metric\":\"" + link + "metrics?name=shop_count\",\"format\":{\"type\":\"number\",\"fraction\":0}}}");
        postObject(p, "views", "{\"name\":\"main_view\",\"type\":\"view\",\"title\":\"Main\",\"content\":{"
                + "\"indicators\":[\"" + link + "indicators?name=shop_ind\"],\"dataset\":\"" + link + "datasets?name=cities\"}}");
        // The first line of each CSV is the header; shops gets three rows, which is where the
        // expected "(3 rows dumped)" comes from.
        loadRows(p, "cities", "city,pop\nBrno,380000\nPraha,1300000\n");
        loadRows(p, "shops", "id,city\n1,Brno\n2,Praha\n3,Brno\n");
        return p;
    }

    private static Result shell(String projectId, String... commands) throws Exception {
        // All commands of a call run in one shell session after login and openProject, so a later
        // command sees the state an earlier one left; the Result holds the combined output and one
        // exit code.
        List<String> lines = new ArrayList<>(List.of(loginLine(), "openProject --project " + projectId));
        lines.addAll(List.of(commands));
        return run(lines.toArray(new String[0]));
    }

    private static Path md(String p, String types, String name) {
        // This is the dump layout the tests expect: <dumps>/<project>/metadata/<type
        // plural>/<name>.json.
        return dumps.resolve(p).resolve("metadata").resolve(types).resolve(name + ".json");
    }

    private static Path csv(String p, String dataset) {
        return dumps.resolve(p).resolve("data").resolve(dataset + ".csv");
    }

    private static JsonNode dumpMetadata(String p) throws Exception {
        return JSON.readTree(dumps.resolve(p).resolve("dumpMetadata.json").toFile());
    }

    private static String md5(Path file) throws Exception {
        // HexFormat.of() gives lowercase hex of the 16-byte digest; dumpMetadata.json is expected
        // to hold the same string per file.
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file)));
    }

    private static JsonNode serverObject(String p, String types, String name) throws Exception {
        return api("GET", "/rest/projects/" + p + "/md/" + types + "?name=" + name, null);
    }

    private static void serverEdit(String p, String types, String name, Consumer<ObjectNode> change) throws Exception {
        // The object is read by name to learn its id, and the PUT body is that GET response
        // without its links field and with the caller's change applied.
        ObjectNode object = (ObjectNode) serverObject(p, types, name);
        object.remove("links");
        change.accept(object);
        api("PUT", "/rest/projects/" + p + "/md/" + types + "/" + object.path("id").asText(), object.toString());
    }

    private static void serverDelete(String p, String types, String name) throws Exception {
        // The id comes from a GET by name, so the object must still exist on the server when this
        // is called.
        api("DELETE", "/rest/projects/" + p + "/md/" + types + "/" + serverObject(p, types, name).path("id").asText(), null);
    }

    private static void localEdit(Path file, String from, String to) throws Exception {
        // String.replace changes every occurrence, not just the first; for example, replacing "{"
        // with "{{" doubles every brace in the file.
        Files.writeString(file, Files.readString(file).replace(from, to));
    }

    /** True when a line starts with the sign and holds the text after it (diff output). */
    private static boolean hasLine(String output, String sign, String text) {
        // substring(1) drops the sign and trim drops indentation, so "+    \"title\": \"Main
        // changed\"," matches sign "+" and text "\"title\": \"Main changed\",".
        return output.lines().anyMatch(line -> line.startsWith(sign) && line.substring(1).trim().equals(text));
    }

    /** The merged file with every conflict resolved to one side. */
    private static JsonNode side(String merged, boolean local) throws Exception {
        StringBuilder kept = new StringBuilder();
        boolean keep = true;
        for (String line : merged.split("\n")) {
            if (line.equals("<<<<<<< local") || line.equals("=============") || line.equals(">>>>>>> server")) {
                // Traced for local=true: "<<<<<<< local" sets keep to true, "=============" sets
                // it to false, and ">>>>>>> server" sets it back to true. The local block survives
                // and the server block is dropped, text outside conflicts is always kept, and
                // marker lines are never copied.
                keep = line.equals("<<<<<<< local") ? local : line.equals("=============") ? !local : true;
            } else if (keep) {
                kept.append(line).append("\n");
            }
        }
        return JSON.readTree(kept.toString());
    }

    @Test
    void dumpProjectWritesWrappedObjectsAndCheckedCsvsAndOpenDumpShowsIt() throws Exception {
        String p = seed("dump");
        // The second dumpProject finds the dump already present and only prints a hint, so the
        // files checked below come from the first run.
        Result r = shell(p, "dumpProject", "dumpProject", "openDump");

        assertEquals(0, r.exitCode, r.toString());
        assertTrue(r.output.contains("Dump opened"), r.output);
        assertTrue(r.output.contains("Dump already present. Use openDump to open dump or dumpProject --force"), r.output);
        JsonNode view = JSON.readTree(md(p, "views", "main_view").toFile());
        // The url uses the server id path, whereas references inside content keep the name form
        // with $projectId; the fresh object is at version 1.
        assertEquals("/rest/projects/" + p + "/md/views/" + serverObject(p, "views", "main_view").path("id").asText(),
                view.path("url").asText());
        assertEquals("1", view.path("version").asText());
        assertFalse(view.path("dumpTime").asText().isEmpty());
        assertEquals("/rest/projects/$projectId/md/datasets?name=cities", view.at("/content/content/dataset").asText());
        assertEquals("/rest/projects/$projectId/md/metrics?name=shop_count",
                JSON.readTree(md(p, "indicators", "shop_ind").toFile()).at("/content/content/metric").asText());
        for (String dataset : List.of("cities", "shops", "ext", "imported")) {
            assertTrue(Files.exists(md(p, "datasets", dataset)), dataset);
        }
        JsonNode meta = dumpMetadata(p);
        // Checksums are keyed by bare file name, not by type directory, under metadataContent and
        // dataContent.
        assertEquals(md5(md(p, "metrics", "shop_count")), meta.at("/metadataContent/shop_count.json").asText());
        assertEquals(List.of("city,pop", "Brno,380000", "Praha,1300000"), Files.readAllLines(csv(p, "cities")));
        assertEquals(List.of("id,city", "1,Brno", "2,Praha", "3,Brno"), Files.readAllLines(csv(p, "shops")));
        assertEquals(md5(csv(p, "shops")), meta.at("/dataContent/shops.csv").asText());
        assertTrue(r.output.contains("(3 rows dumped)"), r.output);
        assertTrue(Files.exists(csv(p, "imported")));
        // The imported dataset still gets a CSV here, while the h3Grid dataset gets none and the
        // run still ends with exit code 0.
        assertFalse(Files.exists(csv(p, "ext")));
        assertTrue(r.output.contains("Dump of project " + p + " opened."), r.output);
        assertTrue(r.output.contains("Last update to dump was " + meta.path("dumpTime").asText()), r.output);
        assertTrue(r.output.contains("Full path: " + dumps.resolve(p)), r.output);
    }

    @Test
    void dumpProjectOptionsSkipPartsSelectNativeDatasetsAndIgnoreFailedOnes() throws Exception {
        String p = seed("options");
        // With both parts skipped, the first command writes nothing, so the second one is allowed
        // to run and writes metadata only.
        Result r = shell(p, "dumpProject --skipData --skipMetadata", "dumpProject --skipData");
        assertTrue(r.output.contains("Skipping project dump - nothing to dump"), r.output);
        assertTrue(Files.exists(md(p, "views", "main_view")));
        assertFalse(Files.exists(csv(p, "shops")));

        r = shell(p, "dumpProject --force --skipMetadata --nativeDatasetsOnly --ignoreFailedDatasets");
        assertEquals(0, r.exitCode, r.toString());
        assertTrue(r.output.contains("Dataset ext is not a DWH dataset"), r.output);
        // After a forced run with --skipMetadata, the view file written by the earlier run is no
        // longer there.
        assertFalse(Files.exists(md(p, "views", "main_view")));
        assertTrue(Files.exists(csv(p, "shops")) && Files.exists(csv(p, "cities")));
        assertFalse(Files.exists(csv(p, "imported")));

        // Without --ignoreFailedDatasets, the same refusal of the ext dataset fails the whole data
        // dump and sets exit code 1.
        r = shell(p, "dumpProject --force --nativeDatasetsOnly");
        assertEquals(1, r.exitCode, r.toString());
        assertTrue(r.output.contains("Data dump failed with status=FAILED"), r.output);
    }

    @Test
    void openDumpWithoutDumpFails() throws Exception {
        String p = createProject("no dump");
        Result r = shell(p, "openDump");
        assertEquals(1, r.exitCode, r.toString());
        assertTrue(r.output.contains("Dump of project=" + p + " not found in directory " + dumps), r.output);
    }

    @Test
    void statusSortsLocalAndServerChangesAndRemoteListsServerObjects() throws Exception {
        String p = seed("status");
        shell(p, "dumpProject");
        // Each of the next steps sets up one status category: a local edit, a new local file,
        // broken JSON, a server edit and a server deletion.
        localEdit(md(p, "metrics", "shop_count"), "function_count", "function_sum");
        Files.writeString(md(p, "metrics", "new_metric"), "{\"name\":\"new_metric\",\"type\":\"metric\",\"content\":{}}");
        localEdit(md(p, "indicators", "shop_ind"), "{", "{{");
        serverEdit(p, "views", "main_view", view -> view.put("title", "Main changed"));
        serverDelete(p, "datasets", "imported");

        // With --remote, status lists the server objects by type in name order; imported is absent
        // because it was deleted, and empty types show a placeholder.
        Result r = shell(p, "status", "status --remote");
        assertEquals(0, r.exitCode, r.toString());
        assertTrue(r.output.contains("1 file contains syntax errors and/or constraint violations:\n\t"
                + md(p, "indicators", "shop_ind")), r.output);
        assertTrue(r.output.contains("1 file has been modified locally:\n\t" + md(p, "metrics", "shop_count") + "\n"), r.output);
        // A file deleted on the server is listed with a prefix in the same group as server edits,
        // so the group counts two files.
        assertTrue(r.output.contains("2 files have been modified on the server:\n\t(deleted on server) "
                + md(p, "datasets", "imported") + "\n\t" + md(p, "views", "main_view") + "\n"), r.output);
        assertTrue(r.output.contains("1 new file has been detected:\n\t" + md(p, "metrics", "new_metric") + "\n"), r.output);
        assertTrue(r.output.contains("datasets:\n\tcities\n\text\n\tshops\n"), r.output);
        assertTrue(r.output.contains("metrics:\n\tshop_count\n"), r.output);
        assertTrue(r.output.contains("dashboards:\n\t[no objects]\n"), r.output);
        assertTrue(r.output.contains("views:\n\tmain_view\n"), r.output);
    }

    @Test
    void diffShowsChangedLinesOfEditedObjects() throws Exception {
        String p = seed("diff");
        // Right after the dump, diff reports no difference; the edits below then change one file
        // on each side.
        Result r = shell(p, "dumpProject --skipData", "diff");
        assertTrue(r.output.contains("Local dump and project " + p + " are identical"), r.output);
        localEdit(md(p, "metrics", "shop_count"), "function_count", "function_sum");
        serverEdit(p, "views", "main_view", view -> view.put("title", "Main changed"));

        r = shell(p, "diff", "diff --objectName shop_count", "diff --objectName cities");
        assertEquals(0, r.exitCode, r.toString());
        assertTrue(hasLine(r.output, "+", "\"type\": \"function_sum\","), r.output);
        assertTrue(hasLine(r.output, "-", "\"type\": \"function_count\","), r.output);
        assertTrue(hasLine(r.output, "-", "\"title\": \"Main\","), r.output);
        assertTrue(hasLine(r.output, "+", "\"title\": \"Main changed\","), r.output);
        // Three pieces mean the shop_count path header appears twice: once in the full diff and
        // once in the diff limited to --objectName shop_count.
        assertEquals(3, r.output.split("/metrics/shop_count.json\n").length, r.output);
        assertTrue(r.output.contains("Local object cities.json and its project version are identical"), r.output);
    }

    @Test
    void fetchPullsServerChangesRemovesDeletedAndMergesConflicts() throws Exception {
        String p = seed("fetch");
        // The permission is created before the dump so that it has a dumped copy to diverge from.
        postObject(p, "dataPermissions", "{\"name\":\"perm\",\"type\":\"dataPermission\",\"content\":{\"filterBy\":[\"Brno\"]}}");
        shell(p, "dumpProject --skipData");
        // The setup below gives five impacted objects: a server-only edit, a server deletion of an
        // untouched file, a local edit against a server deletion, and two objects edited on both
        // sides.
        serverEdit(p, "views", "main_view", view -> view.put("title", "Main changed"));
        serverDelete(p, "datasets", "ext");
        localEdit(md(p, "metrics", "shop_count"), "function_count", "function_sum");
        serverDelete(p, "metrics", "shop_count");
        localEdit(md(p, "indicators", "shop_ind"), "\"fraction\": 0", "\"fraction\": 1");
        serverEdit(p, "indicators", "shop_ind", indicator -> indicator.put("description", "Added"));
        // a data permission in conflict is merged too for the project's ADMIN
        localEdit(md(p, "dataPermissions", "perm"), "Brno", "Praha");
        serverEdit(p, "dataPermissions", "perm", permission -> permission.put("title", "Changed"));

        Result r = shell(p, "fetch");
        assertEquals(0, r.exitCode, r.toString());
        assertTrue(r.output.contains("Fetching completed. 5 objects impacted."), r.output);
        String mergedPermission = Files.readString(md(p, "dataPermissions", "perm"));
        assertEquals("Praha", side(mergedPermission, true).at("/content/content/filterBy/0").asText(), mergedPermission);
        assertEquals("Changed", side(mergedPermission, false).at("/content/title").asText(), mergedPermission);
        assertEquals("Main changed", JSON.readTree(md(p, "views", "main_view").toFile()).at("/content/title").asText());
        // Pulling a server edit also refreshes the wrapper, so the version rises from 1 to 2 after
        // the one PUT.
        assertEquals("2", JSON.readTree(md(p, "views", "main_view").toFile()).path("version").asText());
        assertFalse(Files.exists(md(p, "datasets", "ext")));
        assertFalse(dumpMetadata(p).path("metadataContent").has("ext.json"));
        // A locally edited file whose server object is gone stays on disk, but without its wrapper
        // and without a checksum, so status later sees it as new.
        JsonNode unwrapped = JSON.readTree(md(p, "metrics", "shop_count").toFile());
        assertEquals("function_sum", unwrapped.at("/content/type").asText());
        assertFalse(unwrapped.has("url"));
        assertFalse(dumpMetadata(p).path("metadataContent").has("shop_count.json"));
        String merged = Files.readString(md(p, "indicators", "shop_ind"));
        // Both sides changed shop_ind, so the file now holds conflict blocks rather than valid
        // JSON, and side() is used to read each version.
        assertTrue(merged.contains("<<<<<<< local") && merged.contains(">>>>>>> server"), merged);
        JsonNode local = side(merged, true);
        assertEquals(1, local.at("/content/content/format/fraction").asInt(), merged);
        assertFalse(local.path("content").has("description"), merged);
        JsonNode server = side(merged, false);
        assertEquals(0, server.at("/content/content/format/fraction").asInt(), merged);
        assertEquals("Added", server.at("/content/description").asText(), merged);

        serverEdit(p, "datasets", "cities", dataset -> dataset.put("title", "Towns"));
        // --objectName accepts the name with or without .json; --force takes the server version
        // over the conflict and drops the local fraction of 1.
        r = shell(p, "fetch --objectName cities", "fetch --objectName shop_ind.json --force", "status");
        assertEquals(0, r.exitCode, r.toString());
        assertEquals("Towns", JSON.readTree(md(p, "datasets", "cities").toFile()).at("/content/title").asText());
        JsonNode forced = JSON.readTree(md(p, "indicators", "shop_ind").toFile());
        assertEquals("Added", forced.at("/content/description").asText());
        assertEquals(0, forced.at("/content/content/format/fraction").asInt());
        assertTrue(r.output.contains("No files have been modified on the server"), r.output);
        assertTrue(r.output.contains("1 new file has been detected:\n\t" + md(p, "metrics", "shop_count") + "\n"), r.output);
    }

    @Test
    void dumpCsvWritesOneDatasetKeepsExistingDataAndRefusesNonDwh() throws Exception {
        String p = seed("csv");
        // The first dumpCsv creates and opens a dump, the second is refused because the CSV
        // exists, the third overwrites it with --force, and the last is refused for a non-DWH
        // dataset.
        Result r = shell(p, "dumpCsv --dataset shops", "dumpCsv --dataset shops", "dumpCsv --dataset shops --force",
                "dumpCsv --dataset ext");
        assertTrue(r.output.contains("Dump opened and set as current"), r.output);
        assertEquals(List.of("id,city", "1,Brno", "2,Praha", "3,Brno"), Files.readAllLines(csv(p, "shops")));
        assertEquals(md5(csv(p, "shops")), dumpMetadata(p).at("/dataContent/shops.csv").asText());
        assertTrue(r.output.contains("DWH data of dataset shops exist in current dump. Use --force to overwrite existing data."),
                r.output);
        // With limit -1, trailing empty pieces are kept, so three pieces mean exactly two
        // successful dumps: the first call and the forced one.
        assertEquals(3, r.output.split("successfully dumped to shops.csv", -1).length, r.output);
        // Only the named dataset is dumped; other datasets get no CSV.
        assertFalse(Files.exists(csv(p, "cities")));
        // The exit code is 1 because the last command, the refused ext dataset, fails.
        assertEquals(1, r.exitCode, r.toString());
        assertTrue(r.output.contains("Dataset ext is not of DWH type, it's data cannot be dumped."), r.output);
    }
}
