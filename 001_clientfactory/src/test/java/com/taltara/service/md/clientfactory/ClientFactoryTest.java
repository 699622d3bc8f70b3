/*
 * Tests start one StubServer, build real REST clients on its base URL, and share them with every
 * test through static fields set once in @BeforeAll. Two projects are created, one through
 * ProjectClient and one by a raw POST that names the metadata service, and each gets the same
 * three datasets. The dataset tests check that DatasetClientFacade picks the service from the
 * project and answers every lookup from the seeded data. The permission tests check that the md
 * project reads its stored permissions while the legacy project refuses most calls.
 */
package com.taltara.service.md.clientfactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.taltara.common.client.CanRestClient;
import com.taltara.service.authn.client.GeneratedTokenClient;
import com.taltara.service.md.client.MdDataPermissionClient;
import com.taltara.service.md.client.MdDatasetClient;
import com.taltara.service.md.rest.dto.MdObjectDTO;
import com.taltara.service.md.rest.dto.dataset.DatasetDTO;
import com.taltara.service.md.rest.dto.dataset.DatasetDwhTypeDTO;
import com.taltara.service.metadata.client.MetadataDatasetClient;
import com.taltara.service.metadata.rest.dto.dataset.IDatasets;
import com.taltara.service.project.client.ProjectClient;
import com.taltara.stub.server.StubServer;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.client.SimpleClientHttpRequestFactory;

/** Both facades through the real clients against the stand-in server, for an md and a legacy (metadata) project. */
class ClientFactoryTest {

    /**
     * Filter entries are compared by map equality with what the facade returns, so key names and
     * values must match the posted content exactly.
     */
    private static final Map<String, String> NORTH = Map.of("property", "shops.region", "value", "north");
    private static final Map<String, String> SOUTH = Map.of("property", "shops.region", "value", "south");

    private static StubServer server;
    private static CanRestClient rest;
    private static DatasetClientFacade datasets;
    private static DataPermissionClientFacade permissions;
    private static String mdProject;
    private static String legacyProject;

    @BeforeAll
    static void start() throws Exception {
        server = new StubServer(0, List.of("token"), "me@example.com", null, null);
        // Every helper and facade below goes through this one client, so all requests carry the
        // same token and reach the same server.
        rest = new GeneratedTokenClient("test", server.getBaseUrl(), "token", new SimpleClientHttpRequestFactory());
        ProjectClient projects = new ProjectClient(rest);
        datasets = new DatasetClientFacade(new MetadataDatasetClient(rest), new MdDatasetClient(rest), projects);
        permissions = new DataPermissionClientFacade(new MdDataPermissionClient(rest), projects);
        mdProject = projects.createProject("md", null).getId();
        // Created by a raw POST instead of ProjectClient so that its services entry names
        // metadata; the tests expect getMetadataServiceType to answer "metadata" for it.
        legacyProject = (String) rest.postForObject(server.getBaseUrl() + "/stub/projects",
                Map.of("title", "legacy", "services", Map.of("metadata", Map.of())), Map.class).get("id");
        for (String project : List.of(mdProject, legacyProject)) {
            post(project, "datasets", Map.of("type", "dataset", "name", "shops", "ref", dwhRef()));
            // The origin points at another project, so getNativeDatasets must leave this dataset
            // out while getDatasets keeps it.
            post(project, "datasets", Map.of("type", "dataset", "name", "imported", "origin", "/rest/projects/other",
                    "ref", dwhRef()));
            // Its ref type is h3Grid rather than dwh, so getDatasetsByType with DatasetDwhTypeDTO
            // must leave it out.
            post(project, "datasets", Map.of("type", "dataset", "name", "grid", "ref", Map.of("type", "h3Grid")));
        }
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void datasetFacadeRoutesMdProjectToMdService() {
        assertEquals("md", datasets.getMetadataServiceType(mdProject));
        assertDatasets(mdProject, "/md/datasets?name=shops");
    }

    @Test
    void datasetFacadeRoutesLegacyProjectToMetadataService() {
        assertEquals("metadata", datasets.getMetadataServiceType(legacyProject));
        assertDatasets(legacyProject, "/metadata/datasets?name=shops");
    }

    @Test
    void dataPermissionFacadeAnswersMdProjectFromStoredPermissions() {
        // The current account id is read from the server so that "mine" is tied to the caller and
        // getDataPermissions returns only its filter.
        String me = (String) rest.getForObject(rest.url("/accounts/current"), Map.class).get("id");
        post(mdProject, "dataPermissions", permission("mine", me, NORTH));
        post(mdProject, "dataPermissions", permission("theirs", "otheraccount0001", SOUTH));

        // The expected names follow the order in which the two permissions were posted.
        assertEquals(List.of("mine", "theirs"), permissions.getAllAccountsDataPermissions(mdProject).stream()
                .map(MdObjectDTO::getName).collect(Collectors.toList()));
        assertEquals(List.of(NORTH), permissions.getDataPermissions(mdProject));
        assertEquals(List.of(SOUTH), permissions.getDataPermissionsByAccountId(mdProject, "otheraccount0001"));
    }

    @Test
    void dataPermissionFacadeRefusesLegacyProject() {
        post(legacyProject, "dataPermissions", permission("theirs", "otheraccount0001", SOUTH));

        assertThrows(UnsupportedOperationException.class, () -> permissions.getAllAccountsDataPermissions(legacyProject));
        assertThrows(UnsupportedOperationException.class, () -> permissions.getDataPermissions(legacyProject));
        // Unlike the two calls above, the by-account lookup answers an empty list for the legacy
        // project, even though a permission was posted for that account.
        assertEquals(List.of(), permissions.getDataPermissionsByAccountId(legacyProject, "otheraccount0001"));
    }

    /** Every dataset call of the facade answers the stored datasets; the absolute URI names the service chosen. */
    private static void assertDatasets(String project, String uriPath) {
        assertEquals("shops", ((DatasetDTO) datasets.getDatasetByName(project, "shops")).getName());
        assertEquals(List.of("shops", "imported", "grid"), names(datasets.getDatasets(project)));
        assertEquals(List.of("shops", "imported"), names(datasets.getDatasetsByType(project, DatasetDwhTypeDTO.class)));
        assertEquals(List.of("shops", "grid"), names(datasets.getNativeDatasets(project)));
        // For example, the md project expects the base URL, then /rest/projects/ and its id, then
        // /md/datasets?name=shops.
        assertEquals(server.getBaseUrl() + "/rest/projects/" + project + uriPath,
                datasets.getAbsoluteDatasetURI(project, "shops"));
    }

    private static List<String> names(IDatasets list) {
        // The result is cast to List, so an IDatasets that is not a List fails here with
        // ClassCastException.
        return ((List<?>) list).stream().map(dataset -> ((DatasetDTO) dataset).getName()).collect(Collectors.toList());
    }

    private static Map<String, Object> dwhRef() {
        // A basic dwh ref whose primary key names its only property, an integer id.
        return Map.of("type", "dwh", "subtype", "basic", "primaryKey", "id",
                "properties", List.of(Map.of("name", "id", "type", "integer")));
    }

    private static Map<String, Object> permission(String name, String account, Map<String, String> filter) {
        // The content holds the owning account and a one-item filterBy list, which the facade
        // returns per account.
        return Map.of("type", "dataPermission", "name", name,
                "content", Map.of("account", account, "filterBy", List.of(filter)));
    }

    private static void post(String project, String types, Map<String, Object> object) {
        // Both projects are seeded through the md path, including the legacy project, and the
        // response body is not checked.
        rest.postForObject(rest.url("/projects/" + project + "/md/" + types), object, Map.class);
    }
}
