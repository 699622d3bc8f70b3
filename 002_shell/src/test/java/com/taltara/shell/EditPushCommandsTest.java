/*
 * Tests the shell's metadata editing and push commands. Each test builds a project on the server,
 * dumps it through the shell, and then edits files under the dump's metadata folder or changes
 * server objects through api. It then runs a command sequence and checks the exit code, the
 * printed text, the server objects and the dump files. shell puts the login line and openProject
 * ahead of the given commands, so they act on the opened project and its dump. dump runs its own
 * earlier session, so the later session finds a dump to open. Sequences expected to exit with 1
 * contain a refused command, and the tests still check what the other commands in that sequence
 * did.
 */
package com.taltara.shell;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** addMetadata, createMetadata, copyMetadata, renameMetadata, removeMetadata, restoreMetadata, pushProject, applyDiff. */
class EditPushCommandsTest extends ShellTestSupport {

    /** Logs in, opens the project (and its dump) and runs the commands. */
    private static Result shell(String projectId, String... commands) throws Exception {
        // List.of gives an immutable list, so it is copied into an ArrayList before the test's
        // commands are appended after login and openProject.
        List<String> lines = new ArrayList<>(List.of(loginLine(), "openProject --project " + projectId));
        lines.addAll(List.of(commands));
        return run(lines.toArray(new String[0]));
    }

    /** Dumps the project through the shell and returns its metadata folder. */
    private static Path dump(String projectId, String command) throws Exception {
        // Asserting exit code 0 here stops the test at a failed dump, before any file is edited.
        assertOutput(shell(projectId, command), 0);
        // The dump lives under dumps/<projectId>, with one subfolder per object type such as
        // metrics, datasets or indicators below metadata.
        return dumps.resolve(projectId).resolve("metadata");
    }

    /**
     * Each text only has to appear somewhere in the output, so the order of messages is not
     * checked. The whole output is the failure message, so a failing run shows what the shell
     * printed.
     */
    private static void assertOutput(Result result, int exitCode, String... texts) {
        assertEquals(exitCode, result.exitCode, result.output);
        for (String text : texts) {
            assertTrue(result.output.contains(text), result.output);
        }
    }

    private static JsonNode server(String projectId, String types, String name) throws Exception {
        // The lookup is by name, and types is the plural path segment, for example "metrics" or
        // "datasets".
        return api("GET", "/rest/projects/" + projectId + "/md/" + types + "?name=" + name, null);
    }

    private static String metric(String name, String content) {
        // content is spliced in raw, so it must already be JSON text. For example, metric("m",
        // "{}") gives {"name":"m","type":"metric","title":"m","content":{}}, with the title equal
        // to the name.
        return "{\"name\":\"" + name + "\",\"type\":\"metric\",\"title\":\"" + name + "\",\"content\":" + content + "}";
    }

    private static String link(String projectId, String types, String name) {
        // The result carries its own quotes so it can be dropped in as a JSON string value.
        // Passing "$projectId" produces the form that dump files use.
        return "\"/rest/projects/" + projectId + "/md/" + types + "?name=" + name + "\"";
    }

    private static JsonNode read(Path file) throws Exception {
        return JSON.readTree(file.toFile());
    }

    @Test
    void addMetadataPostsNewFilesInDependencyOrderAndWrapsThem() throws Exception {
        // --skipData keeps CSV data out of the dump, so only metadata files matter to this test.
        String p = createProject("add");
        Path md = dump(p, "dumpProject --skipData");
        // the indicator references a_metric, a_metric b_metric (same type), b_metric the dataset
        Files.writeString(md.resolve("indicators/ind.json"), "{\"name\":\"ind\",\"type\":\"indicator\",\"content\":{\"metric\":"
                + link("$projectId", "metrics", "a_metric") + "}}");
        // The chain runs ind to a_metric to b_metric to stores. A success count of 4 can only come
        // if addMetadata posts stores first and ind last, whatever order the files were written
        // in.
        Files.writeString(md.resolve("metrics/a_metric.json"), metric("a_metric", "{\"base\":" + link("$projectId", "metrics", "b_metric") + "}"));
        Files.writeString(md.resolve("metrics/b_metric.json"), metric("b_metric", "{\"dataset\":" + link("$projectId", "datasets", "stores") + "}"));
        Files.writeString(md.resolve("datasets/stores.json"), dataset("stores", "id:integer"));

        // status after the upload shows whether the dump and the server agree once the new files
        // are wrapped.
        Result result = shell(p, "addMetadata", "status");

        // The 4 objects are ind, a_metric, b_metric and stores.
        assertOutput(result, 0, "4 new objects have been successfully uploaded", "All files are up to date");
        // Once uploaded, the local file holds the server object under "content", so the server id
        // appears at content.id.
        assertEquals(server(p, "metrics", "a_metric").path("id"), read(md.resolve("metrics/a_metric.json")).path("content").path("id"));
        // dumpMetadata.json records each uploaded file name under metadataContent.
        assertTrue(read(dumps.resolve(p).resolve("dumpMetadata.json")).path("metadataContent").has("stores.json"));
    }

    @Test
    void addMetadataByNameAndItsRefusals() throws Exception {
        String p = createProject("addOne");
        Path md = dump(p, "dumpProject --skipData");
        Files.writeString(md.resolve("metrics/one.json"), metric("one", "{}"));
        Files.writeString(md.resolve("views/broken.json"), "{\"name\":\"broken\",\"type\":\"view\",\"content\":{\"indicator\":"
                + link("$projectId", "indicators", "missing") + "}}");

        // "one.json" and "one" name the same file, so --objectName works with or without the
        // extension. The second call finds the object is no longer new. "broken" links to an
        // indicator that does not exist, and the server answers 400.
        Result result = shell(p, "addMetadata --objectName one.json", "addMetadata --objectName one",
                "addMetadata --objectName nothere", "addMetadata --objectName broken");

        assertOutput(result, 1, "Object one.json successfully uploaded", "Object one.json was found in dump, but it's not new",
                "Object nothere not found in dump", "Failed to add object broken.json", "400 - Bad Request");
        // The refusals after it do not undo the first upload.
        assertEquals("one", server(p, "metrics", "one").path("name").asText());

        Files.delete(md.resolve("views/broken.json"));
        // The file name says file, but the JSON name says other, and this mismatch is refused
        // before any upload.
        Files.writeString(md.resolve("metrics/file.json"), metric("other", "{}"));
        result = shell(p, "addMetadata --objectName file");
        assertOutput(result, 1, "JSON object name=other and the filename=file.json do not match.");
    }

    @Test
    void createMetadataGeneratesBareDatasetsFromCsvSamples() throws Exception {
        String p = createProject("create");
        Path md = dump(p, "dumpProject --skipData");
        // The semicolon separator is paired with a quoted field "A;x", so the sample row must
        // still split into 6 values to match the 6 types expected below.
        Path points = Files.writeString(home.resolve("points.csv"), "ID;Name;lat;lng;Opened;Price\n1;\"A;x\";50.1;14.4;2020-01-02;1.5\n");
        // This file uses commas, the separator used when --csvSeparator is not given.
        Path areas = Files.writeString(home.resolve("areas.csv"), "code,name\nA1,x\n");

        // There are four cases: a point dataset, a polygon with --geometry, a polygon without it
        // (refused), and an unknown subtype (refused).
        Result result = shell(p,
                "createMetadata --objectName points --type dataset --subtype geometryPoint --file " + points + " --primaryKey ID --csvSeparator ;",
                "createMetadata --objectName areas --type dataset --subtype geometryPolygon --file " + areas + " --primaryKey code --geometry districts",
                "createMetadata --objectName nogeo --type dataset --subtype geometryPolygon --file " + areas + " --primaryKey code",
                "createMetadata --objectName wrong --type dataset --subtype cubic --file " + areas + " --primaryKey code");

        assertOutput(result, 1, "Dataset name points of subtype geometryPoint generated successfully",
                "You should specify option (--geometry)", "Unknown dataset subtype=cubic");
        // A refused createMetadata leaves no file behind.
        assertFalse(Files.exists(md.resolve("datasets/nogeo.json")));
        JsonNode pointsRef = read(md.resolve("datasets/points.json")).path("ref");
        // The primary key given as ID is stored in lower case.
        assertEquals("id", pointsRef.path("primaryKey").asText());
        List<String> types = new ArrayList<>();
        pointsRef.path("properties").forEach(property -> types.add(property.path("type").asText()));
        // Each type is matched to the one sample row: 1 is integer, "A;x" is string, lat is
        // latitude, lng is longitude, 2020-01-02 is date and 1.5 is decimal.
        assertEquals(List.of("integer", "string", "latitude", "longitude", "date", "decimal"), types);
        JsonNode areasFile = read(md.resolve("datasets/areas.json"));
        assertEquals("districts", areasFile.path("ref").path("geometry").asText());
        // Generated files are bare, with no "content" wrapper, because they were never uploaded.
        assertFalse(areasFile.has("content"));
    }

    @Test
    void copyMetadataWritesARenamedBareCopyOrUnwrapsInPlace() throws Exception {
        String p = createProject("copy");
        postObject(p, "metrics", metric("m", "{\"type\":\"function_count\"}"));
        postObject(p, "metrics", metric("n", "{}"));
        postObject(p, "metrics", metric("u", "{}"));
        Path md = dump(p, "dumpProject --skipData");

        // The cases are: m copied to m_copy.json (the .json suffix is accepted), u copied onto its
        // own name (unwrapped in place), a missing source, and a target name that already exists
        // in the dump.
        Result result = shell(p, "copyMetadata --objectName m --newName m_copy.json", "copyMetadata --objectName u --newName u",
                "copyMetadata --objectName nothere --newName x", "copyMetadata --objectName m --newName n");

        assertOutput(result, 1, "Metadata object nothere not found in dump", "File=n.json already exists in dump.");
        JsonNode copy = read(md.resolve("metrics/m_copy.json"));
        assertEquals("m_copy", copy.path("name").asText());
        assertEquals("function_count", copy.path("content").path("type").asText());
        // The copy has no server id, so it is a new bare object rather than a wrapped one.
        assertFalse(copy.has("id"));
        JsonNode unwrapped = read(md.resolve("metrics/u.json"));
        assertEquals("u", unwrapped.path("name").asText());
        // The unwrapped file keeps its name but loses the server's version field.
        assertFalse(unwrapped.has("version"));

        // A name containing "!" fails the name pattern check.
        result = shell(p, "copyMetadata --objectName m --newName Bad!");
        assertOutput(result, 1, "Object name=Bad! does not match");
    }

    @Test
    void renameMetadataRenamesTheObjectAndItsReferencesLocallyAndOnTheServer() throws Exception {
        String p = createProject("rename");
        // The id is kept to show that the rename changes the existing server object instead of
        // creating a new one.
        String id = postObject(p, "datasets", dataset("shops", "id:integer", "sales:decimal")).path("id").asText();
        // The metric names the dataset in two ways, by link and by the "shops.sales" property
        // text, and the rename must rewrite both.
        postObject(p, "metrics", metric("sales", "{\"dataset\":" + link(p, "datasets", "shops") + ",\"value\":\"shops.sales\"}"));
        loadRows(p, "shops", "id,sales\n1,2.5\n2,4\n3,1\n");
        Path md = dump(p, "dumpProject --skipData");

        // The last rename is refused even though the existing outlets.json is a dataset and sales
        // is a metric, so the name clash is checked across types.
        Result result = shell(p, "renameMetadata --objectName shops --newName outlets", "status",
                "dumpCsv --dataset outlets", "renameMetadata --objectName sales --newName outlets");

        assertOutput(result, 1, "All files are up to date", "File=outlets.json already exists in dump.");
        // There are 4 lines: the header plus the 3 rows loaded above, now exported under the new
        // name.
        assertEquals(4, Files.readAllLines(md.resolveSibling("data/outlets.csv")).size());
        assertEquals(id, server(p, "datasets", "outlets").path("id").asText());
        // The old name no longer resolves; api throws IllegalStateException for it.
        assertThrows(IllegalStateException.class, () -> server(p, "datasets", "shops"));
        JsonNode content = server(p, "metrics", "sales").path("content");
        assertEquals("/rest/projects/" + p + "/md/datasets?name=outlets", content.path("dataset").asText());
        assertEquals("outlets.sales", content.path("value").asText());
        assertFalse(Files.exists(md.resolve("datasets/shops.json")));
        // A wrapped dump file nests the server object under content, so the metric's own content
        // is one level deeper.
        assertEquals("outlets.sales", read(md.resolve("metrics/sales.json")).path("content").path("content").path("value").asText());
    }

    @Test
    void renameMetadataLeavesTheSameNamedObjectOfAnotherTypeAlone() throws Exception {
        String p = createProject("renameShared");
        // A dataset and a metric share the name shops, and an indicator links the metric. This
        // sets up a rename by name that can match either object.
        postObject(p, "datasets", dataset("shops", "id:integer"));
        postObject(p, "metrics", metric("shops", "{\"dataset\":" + link(p, "datasets", "shops") + "}"));
        postObject(p, "indicators", "{\"name\":\"ind\",\"type\":\"indicator\",\"content\":{\"metric\":" + link(p, "metrics", "shops") + "}}");
        Path md = dump(p, "dumpProject --skipData");

        assertOutput(shell(p, "renameMetadata --objectName shops --newName outlets"), 0);

        // which of the two the dump lookup renames is up to the file system; the other keeps its name
        String metric = Files.exists(md.resolve("metrics/outlets.json")) ? "outlets" : "shops";
        String dataset = metric.equals("outlets") ? "shops" : "outlets";
        assertEquals(dataset, server(p, "datasets", dataset).path("name").asText());
        assertEquals(metric, server(p, "metrics", metric).path("name").asText());
        // Whichever object was renamed, each link follows the current name of the object it points
        // to.
        assertEquals("/rest/projects/" + p + "/md/datasets?name=" + dataset, server(p, "metrics", metric).at("/content/dataset").asText());
        assertEquals("/rest/projects/" + p + "/md/metrics?name=" + metric, server(p, "indicators", "ind").at("/content/metric").asText());
    }

    @Test
    void removeMetadataByNameByIdAndListingOrphans() throws Exception {
        String p = createProject("remove");
        postObject(p, "datasets", dataset("d", "id:integer"));
        postObject(p, "metrics", metric("m", "{\"dataset\":" + link(p, "datasets", "d") + "}"));
        String ind = postObject(p, "indicators", "{\"name\":\"ind\",\"type\":\"indicator\",\"content\":{\"metric\":"
                + link(p, "metrics", "m") + "}}").path("id").asText();
        postObject(p, "metrics", metric("lone", "{}"));
        Path md = dump(p, "dumpProject --skipData");

        // The sequence is: list orphans, remove by name, remove by id, remove with no option
        // (refused), remove with both options (refused), then status.
        Result result = shell(p, "removeMetadata --orphanObjects", "removeMetadata --objectName lone",
                "removeMetadata --objectId " + ind, "removeMetadata", "removeMetadata --objectName m --objectId " + ind, "status");

        // The listing names m, lone and ind but not dataset d. Each expected text ends in a
        // newline so the name must end its line. The two argument refusals are printed, yet the
        // expected exit code is 0.
        assertOutput(result, 0, "Run these 3 commands to remove all orphan objects", "removeMetadata --objectName m\n",
                "removeMetadata --objectName lone\n", "removeMetadata --objectName ind\n", "You must specify at least one of",
                "You can specify only one of", "All files are up to date");
        assertThrows(IllegalStateException.class, () -> server(p, "metrics", "lone"));
        assertThrows(IllegalStateException.class, () -> server(p, "indicators", "ind"));
        // Removing by id also deletes the object's file from the dump.
        assertFalse(Files.exists(md.resolve("indicators/ind.json")));
    }

    @Test
    void restoreMetadataOverwritesServerChangesAndReAddsDeletedObjects() throws Exception {
        String p = createProject("restore");
        // The posted JSON is kept so a full object can be sent back with PUT after the dump.
        JsonNode m = postObject(p, "metrics", metric("m", "{}"));
        JsonNode ind = postObject(p, "indicators", "{\"name\":\"ind\",\"type\":\"indicator\",\"content\":{\"metric\":"
                + link(p, "metrics", "m") + "}}");
        // The dump is taken before the server changes, so it holds the original title and the
        // indicator.
        dump(p, "dumpProject --skipData");
        ((ObjectNode) m).put("title", "changed");
        api("PUT", "/rest/projects/" + p + "/md/metrics/" + m.path("id").asText(), m.toString());
        api("DELETE", "/rest/projects/" + p + "/md/indicators/" + ind.path("id").asText(), null);
        postObject(p, "metrics", metric("extra", "{}"));

        // The first restore fixes only m. The second restores the whole dump, including the
        // deleted indicator.
        Result result = shell(p, "restoreMetadata --objectName m", "restoreMetadata", "status");

        // extra exists only on the server, so restore prints a removeMetadata command for it
        // instead of deleting it.
        assertOutput(result, 0, "removeMetadata --objectName extra", "No files have been modified on the server");
        assertEquals("m", server(p, "metrics", "m").path("title").asText());
        assertEquals("ind", server(p, "indicators", "ind").path("name").asText());
    }

    @Test
    void pushProjectPushesModifiedMetadataAndDataThenValidates() throws Exception {
        String p = createProject("push");
        postObject(p, "datasets", dataset("shops", "id:integer", "city:string"));
        postObject(p, "metrics", metric("m", "{}"));
        loadRows(p, "shops", "id,city\n1,Prague\n");
        // This dump includes data, so data/shops.csv exists to be overwritten.
        Path md = dump(p, "dumpProject");
        Path metricFile = md.resolve("metrics/m.json");
        // The replacement depends on the dump's exact spacing, "title": "m". If that format
        // changed, nothing would be replaced and the title check below would fail.
        Files.writeString(metricFile, Files.readString(metricFile).replace("\"title\": \"m\"", "\"title\": \"pushed\""));
        // Three rows with id 1 twice give exactly one duplicate primary key.
        Files.writeString(dumps.resolve(p).resolve("data/shops.csv"), "id,city\n1,Prague\n1,Brno\n2,Ostrava\n");

        // The first push sends metadata only and skips validation. The second sends data only and
        // runs validation, which reports the duplicate.
        Result result = shell(p, "pushProject --skipData --skipValidate", "pushProject --skipMetadata", "status");

        assertOutput(result, 0, "(3 rows loaded)", "{duplicatePrimaryKey=1}", "All files are up to date");
        assertEquals("pushed", server(p, "metrics", "m").path("title").asText());

        // Inserting "x", after the first "name" key breaks the JSON syntax of the file.
        Files.writeString(metricFile, Files.readString(metricFile).replaceFirst("\"name\"", "\"name\" \"x\","));
        result = shell(p, "pushProject");
        assertOutput(result, 1, "Failed to push object m.json", "JSON syntax error at line");
    }

    @Test
    void applyDiffBringsTheSourceObjectsIntoTheDump() throws Exception {
        String source = createProject("source");
        String target = createProject("target");
        // Both projects hold metric m with different content types. Indicator added exists only in
        // the source, and indicator gone exists only in the target.
        postObject(source, "metrics", metric("m", "{\"type\":\"new\"}"));
        postObject(target, "metrics", metric("m", "{\"type\":\"old\"}"));
        postObject(source, "indicators", "{\"name\":\"added\",\"type\":\"indicator\",\"content\":{\"metric\":" + link(source, "metrics", "m") + "}}");
        postObject(target, "indicators", "{\"name\":\"gone\",\"type\":\"indicator\",\"content\":{}}");
        Path md = dump(target, "dumpProject --skipData");

        // The first applyDiff touches only metrics and changes m.json in the dump. The second is
        // then refused because the dump holds that locally modified file.
        Result result = shell(target, "applyDiff --sourceProject " + source + " --objectTypes metrics",
                "applyDiff --sourceProject " + source);

        assertOutput(result, 1, "Currently opened dump contains 1 locally modified files");
        assertEquals("new", read(md.resolve("metrics/m.json")).path("content").path("content").path("type").asText());
        // The refused second applyDiff brought nothing in, so the source-only indicator is still
        // missing.
        assertFalse(Files.exists(md.resolve("indicators/added.json")));

        // Pushing first leaves no local modifications, so the full applyDiff can proceed. Objects
        // found only in the target are offered as removeMetadata commands.
        result = shell(target, "pushProject --skipData --skipValidate", "applyDiff --sourceProject " + source);
        assertOutput(result, 0, "removeMetadata --objectName gone");
        assertEquals("new", server(target, "metrics", "m").path("content").path("type").asText());
        // The copied link is rewritten to the dump's $projectId form, not the source project's id.
        assertEquals("/rest/projects/$projectId/md/metrics?name=m", read(md.resolve("indicators/added.json")).path("content").path("metric").asText());
    }
}
