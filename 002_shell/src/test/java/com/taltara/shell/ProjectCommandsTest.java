/*
 * Tests the shell's project commands: listing, creating, editing, opening, deleting and truncating
 * projects. Each test checks the printed text and reads the server state back through api.
 * Projects made through /stub/projects let a test choose the organization, the share and the
 * caller's role, including no membership. row reduces a table line to pipe-separated cells so that
 * whole rows can be compared as strings. Each run call here starts a new shell session with the
 * login line, so commands that need an open project are preceded by openProject in the same call.
 */
package com.taltara.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Projects: listProjects (--verbose, --share, --organization), createProject, editProject, openProject (with and
 * without a dump), deleteProject, truncateProject.
 */
class ProjectCommandsTest extends ShellTestSupport {

    private static String organization(String title) throws Exception {
        return api("POST", "/stub/organizations", "{\"title\":\"" + title + "\"}").path("id").asText();
    }

    /** A project made through the stand-in's test API; role null: the caller is no member. */
    private static String project(String title, String organizationId, String share, String role) throws Exception {
        // A null role is written as unquoted JSON null. The 70-character description exceeds the
        // 64 characters the verbose listing shows before "...".
        return api("POST", "/stub/projects", "{\"title\":\"" + title + "\",\"organizationId\":\"" + organizationId
                + "\",\"share\":\"" + share + "\",\"role\":" + (role == null ? "null" : "\"" + role + "\"")
                + ",\"description\":\"" + "d".repeat(70) + "\"}").path("id").asText();
    }

    /** The table row of the project: its cells without the border characters. */
    private static String row(String output, String projectId) {
        // The match runs from "│ <id> " to the end of that line, so only the row that starts with
        // the project id is taken.
        Matcher m = Pattern.compile("│ " + projectId + " .*").matcher(output);
        // Each border with its surrounding spaces becomes one "|", so "│ id │ alpha │" turns into
        // "|id|alpha|". No match gives "", which makes the row assertions fail with a visible
        // value.
        return m.find() ? m.group().replaceAll("\\s*│\\s*", "|") : "";
    }

    private static JsonNode job(String projectId, String type, String content) throws Exception {
        JsonNode job = api("POST", "/rest/jobs", "{\"type\":\"" + type + "\",\"projectId\":\"" + projectId
                + "\",\"content\":" + content + "}");
        // The job is polled every 100 ms until its status is no longer RUNNING, with no time
        // limit, and the last fetched state is returned.
        while ("RUNNING".equals(job.path("status").asText())) {
            Thread.sleep(100);
            job = api("GET", "/rest/jobs/" + job.path("id").asText(), null);
        }
        return job;
    }

    @Test
    void listProjectsSortsByTitleFiltersByShareAndOrganizationAndGoesVerbose() throws Exception {
        String org = organization("Second org");
        String beta = createProject("Beta");
        String alpha = project("alpha", org, "demo", "VIEWER");
        String gamma = project("Gamma", org, "template", "EDITOR");
        String outsider = project("Outsider", org, "dimension", null);
        String secret = project("Secret", org, "private", null);
        // There are six listings, the last one for an organization id that does not exist.
        Result r = run(loginLine(), "listProjects", "listProjects --verbose", "listProjects --share demo",
                "listProjects --organization " + org, "listProjects --share template --organization " + org,
                "listProjects --share demo --organization nosuchorg");
        assertEquals(0, r.exitCode, r.toString());
        // Splitting on both headings gives the text before the first listing plus one piece per
        // command, 7 in all. The last piece starts after "There are no".
        String[] listings = r.output.split("Listing available|There are no");
        assertEquals(7, listings.length, r.output);

        String all = listings[1];
        // The role is printed in lower case and the organization by its title.
        assertEquals("|" + alpha + "|alpha|Second org|viewer|demo|", row(all, alpha));
        assertEquals("|" + beta + "|Beta|" + EMAIL + "'s organization|admin|private|", row(all, beta));
        assertEquals("|" + gamma + "|Gamma|Second org|editor|template|", row(all, gamma));
        // The expected order is alpha, Beta, Gamma, so titles sort without regard to case. A plain
        // String comparison would put "alpha" after "Gamma".
        assertTrue(all.indexOf(alpha) < all.indexOf(beta) && all.indexOf(beta) < all.indexOf(gamma), all);
        // a shared project of which the caller is no member: 403 on its details and membership
        assertEquals("|" + outsider + "|Outsider|forbidden access|disabled|dimension|", row(all, outsider));
        // A private project the caller is not a member of is not listed at all.
        assertFalse(all.contains(secret), all);

        String created = api("GET", "/rest/projects/" + alpha, null).path("createdAt").asText();
        // An unedited project shows createdAt in both date columns. The description shows 64
        // characters followed by "...".
        assertEquals("|" + alpha + "|alpha|Second org|viewer|" + "d".repeat(64) + "...|enabled|" + created + "|"
                + created + "|demo|", row(listings[2], alpha));
        assertTrue(listings[3].startsWith(" demo projects for " + EMAIL) && listings[3].contains(alpha)
                && !listings[3].contains(beta) && !listings[3].contains(gamma), listings[3]);
        assertTrue(listings[4].startsWith(" projects in organization " + org) && listings[4].contains(alpha)
                && listings[4].contains(gamma) && !listings[4].contains(beta), listings[4]);
        assertTrue(listings[5].contains(gamma) && !listings[5].contains(alpha), listings[5]);
        // An organization with no match still names the filters in its "There are no" line.
        assertTrue(listings[6].startsWith(" demo projects in organization nosuchorg available to " + EMAIL), listings[6]);
    }

    @Test
    void listProjectsRejectsUnknownShare() throws Exception {
        Result r = run(loginLine(), "listProjects --share public");
        assertEquals(1, r.exitCode, r.toString());
        assertTrue(r.output.contains("General error=Invalid 'share' parameter=public. "
                + "Supported values are: [\"demo\", \"dimension\", \"template\"]"), r.output);
    }

    @Test
    void createProjectPrintsNewIdAndOpensIt() throws Exception {
        // The quoted title holds a space and must arrive as one value.
        Result r = run(loginLine(), "createProject --title \"Fresh one\" --description \"About it\"", "dumpProject --skipData");
        assertEquals(0, r.exitCode, r.toString());
        // The new id is 16 lowercase letters or digits, taken from the first line printed after
        // creation.
        Matcher m = Pattern.compile("Created project ([a-z0-9]{16})\n").matcher(r.output);
        assertTrue(m.find(), r.output);
        String id = m.group(1);
        assertTrue(r.output.contains("Project " + id + " successfully opened\n\tProject title: Fresh one"), r.output);
        assertTrue(r.output.contains("You don't have dump to open for this project."), r.output);
        // the next command works on the new project
        assertTrue(r.output.contains("Creating project directory " + dumps.resolve(id)), r.output);
        JsonNode project = api("GET", "/rest/projects/" + id, null);
        assertEquals("About it", project.path("description").asText());
        assertEquals("private", project.path("share").asText());
        assertTrue(project.path("services").has("md"), project.toString());
        // The creator becomes ADMIN of the new project.
        assertEquals("ADMIN", api("GET", "/rest/projects/" + id + "/members/current", null).path("role").asText());
    }

    @Test
    void editProjectChangesEachGivenFieldAndRejectsUnknownStatus() throws Exception {
        String org = organization("Edit org");
        String p = createProject("Before");
        // The first edit sets all four fields. The second gives no field and is refused. The
        // verbose listing then shows the result in the new organization.
        Result r = run(loginLine(), "editProject --project " + p + " --newTitle \"After edit\" --newDescription "
                + "\"New text\" --newStatus disabled --newOrganization " + org, "editProject --project " + p,
                "listProjects --verbose --organization " + org);
        assertEquals(0, r.exitCode, r.toString());
        // One message is printed per changed field, in this order.
        assertTrue(r.output.contains("Project title changed to \"After edit\"\nProject description changed to \"New text\"\n"
                + "Project status changed to \"disabled\"\nProject organization changed to \"" + org + "\""), r.output);
        assertTrue(r.output.contains("You should specify at least one option"), r.output);
        JsonNode project = api("GET", "/rest/projects/" + p, null);
        // After the edit, modifiedAt no longer equals createdAt, so both are read from the server.
        assertEquals("|" + p + "|After edit|Edit org|admin|New text|disabled|" + project.path("createdAt").asText() + "|"
                + project.path("modifiedAt").asText() + "|private|", row(r.output, p));

        // The refused status leaves the server at DISABLED from the earlier edit.
        r = run(loginLine(), "editProject --project " + p + " --newStatus archived");
        assertEquals(1, r.exitCode, r.toString());
        assertTrue(r.output.contains("General error=Invalid project status=archived. Supported values are=[enabled, disabled]"),
                r.output);
        assertEquals("DISABLED", api("GET", "/rest/projects/" + p, null).path("status").asText());
    }

    @Test
    void openProjectShowsTitleOrganizationLinksAndOpensExistingDump() throws Exception {
        String p = createProject("Opened");
        // The first session dumps the project so the second session's openProject finds the dump.
        Result r = run(loginLine(), "openProject --project " + p, "dumpProject --skipData");
        assertEquals(0, r.exitCode, r.toString());
        r = run(loginLine(), "openProject --project " + p);
        assertEquals(0, r.exitCode, r.toString());
        String base = server.getBaseUrl();
        assertTrue(r.output.contains("Project " + p + " successfully opened\n\tProject title: Opened\n\tOrganization: "
                + EMAIL + "'s organization\n\tProject link: " + base + "/#/projectList/project/" + p
                + "\n\tData model link: " + base + "/#/" + p + "/dataModel\n"), r.output);
        assertTrue(r.output.contains("Dump of project " + p + " opened."), r.output);

        // An unknown id fails with the server's 404 and a project-not-found line.
        r = run(loginLine(), "openProject --project nosuchproject000");
        assertEquals(1, r.exitCode, r.toString());
        assertTrue(r.output.contains("General error=404 Not Found") && r.output.contains("Project nosuchproject000 not found"),
                r.output);
    }

    @Test
    void deleteProjectRemovesItOnServerAndReportsUnknownId() throws Exception {
        String p = createProject("Doomed");
        Result r = run(loginLine(), "deleteProject --project " + p, "listProjects");
        assertEquals(0, r.exitCode, r.toString());
        assertTrue(r.output.contains("Project deleted successfully"), r.output);
        // Only output after the delete message is searched, so the deleted id must be missing from
        // the later listing.
        assertFalse(r.output.substring(r.output.indexOf("deleted successfully")).contains(p), r.output);
        assertThrows(IllegalStateException.class, () -> api("GET", "/rest/projects/" + p, null));

        // Deleting the same id again gives a 404 that names the id and the server URL.
        r = run(loginLine(), "deleteProject --project " + p);
        assertEquals(1, r.exitCode, r.toString());
        assertTrue(r.output.contains("General error=404 Project id=" + p + " not found on server=" + server.getBaseUrl()),
                r.output);
    }

    @Test
    void truncateProjectRemovesMetadataObjectsAndData() throws Exception {
        String p = createProject("Full");
        // The same JSON is posted again after truncation.
        String shops = dataset("shops", "id:integer", "name:string");
        postObject(p, "datasets", shops);
        postObject(p, "metrics", "{\"name\":\"count\",\"type\":\"metric\",\"content\":{}}");
        loadRows(p, "shops", "id,name\n1,a\n2,b\n");
        // truncateProject works on the project opened just before it.
        Result r = run(loginLine(), "openProject --project " + p, "truncateProject");
        assertEquals(0, r.exitCode, r.toString());
        assertTrue(r.output.contains("Truncation of project started...") && r.output.contains("Project was successfully truncated."),
                r.output);
        assertEquals(0, api("GET", "/rest/projects/" + p + "/md/datasets", null).size());
        assertEquals(0, api("GET", "/rest/projects/" + p + "/md/metrics", null).size());
        // the same dataset defined again holds no rows
        postObject(p, "datasets", shops);
        // The dataset defined again after truncation holds no rows; the dataDump job reports
        // numberOfRows 0.
        assertEquals(0, job(p, "dataDump", "{\"dataset\":\"shops\"}").at("/result/numberOfRows").asInt());
    }
}
