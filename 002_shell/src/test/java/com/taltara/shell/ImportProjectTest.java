/*
 * Tests importProject, which copies a seeded source project into a destination. It covers three
 * routes: from the server into the open dump, from the source's local dump (--dump), and as a
 * server job (--serverSide). seedSource builds one source in @BeforeAll that all tests share, so
 * the tests only read from it and each makes its own destination. shell opens the destination and
 * dumps it before the given commands, so file-based imports land in an existing dump. Tests
 * needing another order, such as dumping the source first or importing before any dump, call run
 * directly.
 */
package com.taltara.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * importProject: from a project on the server into the open destination dump, from the source's local dump (--dump),
 * and as a server job (--serverSide); type flags, --prefix, --cascadeFrom, --skipData, --force.
 */
class ImportProjectTest extends ShellTestSupport {

    /**
     * Set once by seedSource and read by every test, never changed.
     */
    private static String source;

    /** Two related datasets with rows, a metric on "orders.amount", an indicator linking it by name, projectSettings. */
    private static String seed(String title, String role, String orders) throws Exception {
        // Projects made through /stub/projects let the test pick the caller's role, which decides
        // whether the source is validated.
        String p = api("POST", "/stub/projects", "{\"title\":\"" + title + "\",\"share\":\"private\",\"role\":\"" + role + "\"}")
                .path("id").asText();
        postObject(p, "datasets", dataset("customers", "id:integer", "cname:string"));
        // The third part of customer:integer:customers makes the property refer to customers. The
        // server-side test reads it back as the foreignKey of property 1.
        postObject(p, "datasets", dataset("orders", "id:integer", "customer:integer:customers", "amount:decimal"));
        // The metric refers to orders by the property text "orders.amount", not by a link, so an
        // import with a prefix must rewrite plain strings too.
        postObject(p, "metrics", "{\"name\":\"revenue\",\"type\":\"metric\",\"content\":{\"type\":\"function_sum\","
                + "\"content\":[{\"type\":\"property\",\"value\":\"orders.amount\"}]}}");
        postObject(p, "indicators", "{\"name\":\"revenue_ind\",\"type\":\"indicator\",\"content\":{\"metric\":"
                + "\"/rest/projects/" + p + "/md/metrics?name=revenue\"}}");
        postObject(p, "projectSettings", "{\"name\":\"settings\",\"type\":\"projectSettings\",\"content\":{\"x\":1}}");
        loadRows(p, "customers", "id,cname\n1,Ann\n2,Bob\n");
        // orders rows come from the caller, so a test can seed a row such as 13,99,2 whose
        // customer 99 does not exist.
        loadRows(p, "orders", "id,customer,amount\n" + orders);
        return p;
    }

    @BeforeAll
    static void seedSource() throws Exception {
        // Every order points at customer 1 or 2, so this source has no integrity violations.
        source = seed("Source", "ADMIN", "10,1,5.5\n11,2,7\n12,1,1\n");
    }

    /** Logs in, opens the destination and dumps it, then runs the commands. */
    private static Result shell(String destination, String... commands) throws Exception {
        List<String> lines = new ArrayList<>(List.of(loginLine(), "openProject --project " + destination, "dumpProject"));
        lines.addAll(List.of(commands));
        return run(lines.toArray(new String[0]));
    }

    private static Path dump(String project, String path) {
        // The path is resolved inside dumps/<project>, for example data/p_orders.csv or
        // metadata/metrics/revenue.json.
        return dumps.resolve(project).resolve(path);
    }

    private static String read(String project, String path) throws Exception {
        return Files.readString(dump(project, path));
    }

    private static JsonNode object(String project, String types, String name) throws Exception {
        return api("GET", "/rest/projects/" + project + "/md/" + types + "?name=" + name, null);
    }

    @Test
    void importsFromServerWithPrefixThenAddMetadataAndPushProject() throws Exception {
        String d = createProject("Dest");
        // The import only writes files into the dump. addMetadata then creates the objects on the
        // server, and pushProject loads the CSVs.
        Result r = shell(d, "importProject --project " + source + " --prefix p_", "addMetadata", "pushProject");
        assertEquals(0, r.exitCode, r.toString());
        // The 3 metadata objects are the metric, the indicator and projectSettings. The 2 datasets
        // are counted apart from them.
        assertTrue(r.output.contains("Imported datasets: 2") && r.output.contains("Imported metadata objects: 3")
                && r.output.contains("Imported CSV files: 2"), r.output);
        assertTrue(read(d, "data/p_orders.csv").contains("12,1,1"));
        // The foreign key inside orders gets the prefix along with the dataset names.
        assertTrue(read(d, "metadata/datasets/p_orders.json").contains("\"p_customers\""));
        assertTrue(read(d, "metadata/metrics/p_revenue.json").contains("\"p_orders.amount\""));
        assertTrue(read(d, "metadata/indicators/p_revenue_ind.json").contains("md/metrics?name=p_revenue\""));
        // On the server the link points at the destination's id, not the source's.
        assertEquals("/rest/projects/" + d + "/md/metrics?name=p_revenue",
                object(d, "indicators", "p_revenue_ind").path("content").path("metric").asText());
        assertEquals("p_orders.amount", object(d, "metrics", "p_revenue").at("/content/content/0/value").asText());
        // origin keeps the full source URL of the object the copy came from.
        assertEquals(server.getBaseUrl() + "/rest/projects/" + source + "/md/metrics?name=revenue",
                object(d, "metrics", "p_revenue").path("origin").asText());
        assertTrue(r.output.contains("dataset p_orders (3 rows loaded)"), r.output);
    }

    @Test
    void typeFlagsCascadeFromAndSkipDataSelectWhatIsCopied() throws Exception {
        String d = createProject("Selected");
        // The first import cascades from revenue without data. The second takes only indicators
        // with prefix i_.
        Result r = shell(d, "importProject --project " + source + " --cascadeFrom revenue --skipData",
                "importProject --project " + source + " --indicators --prefix i_");
        assertEquals(0, r.exitCode, r.toString());
        // revenue references orders, orders references customers; nothing else and no CSVs
        assertTrue(Files.exists(dump(d, "metadata/metrics/revenue.json")));
        assertTrue(Files.exists(dump(d, "metadata/datasets/orders.json")));
        assertTrue(Files.exists(dump(d, "metadata/datasets/customers.json")));
        assertFalse(Files.exists(dump(d, "metadata/indicators/revenue_ind.json")));
        assertFalse(Files.exists(dump(d, "metadata/projectSettings/settings.json")));
        assertFalse(Files.exists(dump(d, "data/orders.csv")));
        assertTrue(Files.exists(dump(d, "metadata/indicators/i_revenue_ind.json")));
        // --indicators alone does not bring the metric that the indicator links to.
        assertFalse(Files.exists(dump(d, "metadata/metrics/i_revenue.json")));
    }

    @Test
    void sourceViolationsStopImportUnlessForceOrReadOnlyRoleAndNonMemberFails() throws Exception {
        // Both projects contain one order with missing customer 99, giving foreignKeyViolation=1.
        // They differ only in the caller's role.
        String bad = seed("Bad", "ADMIN", "10,1,5.5\n13,99,2\n");
        String viewer = seed("Viewer", "VIEWER", "10,1,5.5\n13,99,2\n");
        // role null leaves the caller outside the project.
        String stranger = api("POST", "/stub/projects", "{\"title\":\"Stranger\",\"share\":\"private\",\"role\":null}")
                .path("id").asText();
        String d = createProject("Checked");
        // The cases are: bad without --force (stopped), viewer's source (imported unchecked), bad
        // with --force (imported), and a project the caller is not a member of (refused).
        Result r = shell(d, "importProject --project " + bad + " --datasets",
                "importProject --project " + viewer + " --datasets --prefix v_ --skipData",
                "importProject --project " + bad + " --datasets --prefix f_ --force",
                "importProject --project " + stranger);
        assertEquals(1, r.exitCode, r.toString());
        assertTrue(r.output.contains("{foreignKeyViolation=1}")
                && r.output.contains("use the --force argument"), r.output);
        // The stopped import leaves no unprefixed orders file.
        assertFalse(Files.exists(dump(d, "metadata/datasets/orders.json")));
        // a VIEWER's source is not validated
        assertTrue(Files.exists(dump(d, "metadata/datasets/v_orders.json")));
        assertFalse(r.output.contains("integrity of project " + viewer), r.output);
        // --force copies even the row that breaks the foreign key.
        assertTrue(read(d, "data/f_orders.csv").contains("13,99,2"));
        assertTrue(r.output.contains("Account is not a member of project " + stranger), r.output);
    }

    @Test
    void importsLocalDumpAndRefusesNonEmptyDestinationWithoutForce() throws Exception {
        String d = createProject("FromDump");
        // The source is dumped first because --dump reads the source's local dump; the destination
        // is then opened and dumped. The last two imports are refusals, yet the exit code is 0.
        Result r = run(loginLine(), "openProject --project " + source, "dumpProject",
                "openProject --project " + d, "dumpProject",
                "importProject --project " + source + " --dump --prefix d_",
                "importProject --project " + source + " --serverSide --dump",
                "importProject --dump");
        assertEquals(0, r.exitCode, r.toString());
        // From a local dump the file gets the d_ prefix, but the property text stays
        // orders.amount, and the orders CSV keeps its name.
        assertTrue(read(d, "metadata/metrics/d_revenue.json").contains("\"orders.amount\""));
        assertTrue(Files.exists(dump(d, "metadata/projectSettings/d_settings.json")));
        assertTrue(read(d, "data/orders.csv").contains("11,2,7"));
        assertTrue(r.output.contains("You cannot use --serverSide with --dump option.")
                && r.output.contains("Option --project has to be specified."), r.output);

        // An object on the server makes the destination non-empty. shell dumps again, so the dump
        // holds it too.
        postObject(d, "metrics", "{\"name\":\"own\",\"type\":\"metric\",\"content\":{}}");
        // Without --force the n_ import is refused over the existing object. With --force the f_
        // import proceeds.
        r = shell(d, "importProject --project " + source + " --dump --metrics --prefix n_",
                "importProject --project " + source + " --dump --metrics --prefix f_ --force");
        assertEquals(0, r.exitCode, r.toString());
        assertTrue(r.output.contains("The project already contains 1 metadata objects."), r.output);
        assertFalse(Files.exists(dump(d, "metadata/metrics/n_revenue.json")));
        assertTrue(Files.exists(dump(d, "metadata/metrics/f_revenue.json")));
    }

    @Test
    void serverSideJobCopiesObjectsAndRows() throws Exception {
        String d = createProject("ServerSide");
        // The first two jobs run with no dump open. The last job repeats the s_ metric import
        // after dumpProject and fails on the existing name, which gives exit code 1.
        Result r = run(loginLine(), "openProject --project " + d,
                "importProject --project " + source + " --serverSide --prefix s_",
                "importProject --project " + source + " --serverSide --dashboards",
                "dumpProject",
                "importProject --project " + source + " --serverSide --metrics --prefix s_");
        assertEquals(1, r.exitCode, r.toString());
        assertTrue(r.output.contains("Importing of project " + source + " was successful."), r.output);
        assertEquals("/rest/projects/" + d + "/md/metrics?name=s_revenue",
                object(d, "indicators", "s_revenue_ind").path("content").path("metric").asText());
        assertEquals("s_orders.amount", object(d, "metrics", "s_revenue").at("/content/content/0/value").asText());
        assertEquals("s_customers", object(d, "datasets", "s_orders").at("/ref/properties/1/foreignKey").asText());
        // The total of 5 is 2 datasets plus 1 metric, 1 indicator and 1 projectSettings, so the
        // --dashboards job added nothing to these four types.
        assertEquals(5, api("GET", "/rest/projects/" + d + "/md/datasets", null).size()
                + api("GET", "/rest/projects/" + d + "/md/metrics", null).size()
                + api("GET", "/rest/projects/" + d + "/md/indicators", null).size()
                + api("GET", "/rest/projects/" + d + "/md/projectSettings", null).size());
        // The dump taken after the jobs holds the rows the server-side job copied.
        assertTrue(read(d, "data/s_orders.csv").contains("10,1,5.5"));
        // without --force an existing name fails the job
        assertTrue(r.output.contains("metrics name=s_revenue already exists"), r.output);
    }

    @Test
    void projectSettingsAreDroppedWhenTheDestinationHasThemUnlessForce() throws Exception {
        String d = createProject("Settings");
        // The destination already has its own projectSettings.
        postObject(d, "projectSettings", "{\"name\":\"own\",\"type\":\"projectSettings\",\"content\":{}}");
        // The cases are: settings only (dropped, so nothing is imported), metrics plus settings
        // (metrics arrive, settings are dropped), and settings with --force under prefix x_.
        Result r = run(loginLine(), "openProject --project " + d,
                "importProject --project " + source + " --serverSide --projectSettings",
                "importProject --project " + source + " --serverSide --metrics --projectSettings",
                "importProject --project " + source + " --serverSide --projectSettings --force --prefix x_");
        assertEquals(0, r.exitCode, r.toString());
        assertTrue(r.output.contains("Skipping import project - nothing to import"), r.output);
        assertEquals("revenue", object(d, "metrics", "revenue").path("name").asText());
        JsonNode settings = api("GET", "/rest/projects/" + d + "/md/projectSettings", null);
        // The own settings and x_settings are both present, with the imported one expected at
        // index 1.
        assertEquals(2, settings.size(), settings.toString());
        assertEquals("x_settings", settings.get(1).path("name").asText());
    }
}
