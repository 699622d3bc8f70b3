// Stand-in for the platform server: projects, organizations and memberships, the stand-in API tests use to set them
// up, and the truncate job.
package com.taltara.stub.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProjectApi {

    /** account id -> id of its default organization, created on the account's first project */
    private final Map<String, String> defaultOrganizations = new HashMap<>();

    void register(Router router, Store store) {
        router.add("GET", "/rest/projects", ex -> {
            String share = ex.query("share");
            String organizationId = ex.query("organizationId");
            ArrayNode list = store.json.createArrayNode();
            synchronized (store) {
                for (ObjectNode project : store.projects.values()) {
                    String id = project.path("id").asText();
                    // a shared project is listed to everyone; a non-member gets 403 on its details and membership
                    if (!store.roles.getOrDefault(id, Map.of()).containsKey(ex.accountId())
                            && "private".equals(project.path("share").asText())) {
                        continue;
                    }
                    if (share != null && !share.equalsIgnoreCase(project.path("share").asText())) {
                        continue;
                    }
                    if (organizationId != null && !organizationId.equals(project.path("organizationId").asText())) {
                        continue;
                    }
                    list.add(project.deepCopy());
                }
            }
            return list;
        });
        router.add("POST", "/rest/projects", ex -> {
            JsonNode body = ex.json();
            ObjectNode project = store.json.createObjectNode();
            project.set("title", body.get("title"));
            project.set("description", body.get("description"));
            ex.sendJson(201, create(store, project, ex.accountId(), "ADMIN"));
            return null;
        });
        router.add("GET", "/rest/projects/([^/]+)", ex -> {
            synchronized (store) {
                store.role(ex.path(1), ex.accountId());
                return store.project(ex.path(1)).deepCopy();
            }
        });
        router.add("PUT", "/rest/projects/([^/]+)", ex -> {
            JsonNode update = ex.json();
            synchronized (store) {
                store.role(ex.path(1), ex.accountId());
                ObjectNode project = store.project(ex.path(1));
                String status = update.path("status").asText(null);
                if (status != null && !status.equals("ENABLED") && !status.equals("DISABLED")) {
                    throw new HttpError(400, "Invalid status=" + status);
                }
                String organizationId = update.path("organizationId").asText(null);
                if (organizationId != null && !store.organizations.containsKey(organizationId)) {
                    throw new HttpError(404, "Organization " + organizationId + " not found");
                }
                for (String field : new String[] {"title", "description", "status", "organizationId"}) {
                    if (update.hasNonNull(field)) {
                        project.set(field, update.get(field));
                    }
                }
                project.put("modifiedAt", now());
                return project.deepCopy();
            }
        });
        router.add("DELETE", "/rest/projects/([^/]+)", ex -> {
            synchronized (store) {
                store.role(ex.path(1), ex.accountId());
                store.projects.remove(ex.path(1));
                store.objects.remove(ex.path(1));
                store.rows.remove(ex.path(1));
                store.roles.remove(ex.path(1));
            }
            return null;
        });
        router.add("GET", "/rest/projects/([^/]+)/members/current", ex -> {
            ObjectNode member = store.json.createObjectNode();
            member.put("accountId", ex.accountId());
            member.put("projectId", ex.path(1));
            member.put("role", store.role(ex.path(1), ex.accountId()));
            return member;
        });
        router.add("GET", "/rest/organizations/([^/]+)", ex -> {
            synchronized (store) {
                ObjectNode organization = store.organizations.get(ex.path(1));
                if (organization == null) {
                    throw new HttpError(404, "Organization " + ex.path(1) + " not found");
                }
                return organization.deepCopy();
            }
        });
        router.add("POST", "/stub/organizations", ex -> {
            JsonNode body = ex.json();
            ObjectNode organization = store.json.createObjectNode();
            organization.put("id", body.hasNonNull("id") ? body.get("id").asText() : store.newId());
            organization.set("title", body.get("title"));
            synchronized (store) {
                store.organizations.put(organization.get("id").asText(), organization);
            }
            ex.sendJson(201, organization);
            return null;
        });
        router.add("POST", "/stub/projects", ex -> {
            ObjectNode project = (ObjectNode) ex.json();
            String caller = store.accountOfBearer(ex.header("Authorization"));
            if (caller == null) {
                caller = store.accountId;
            }
            // "role": null makes a project the caller is no member of
            String role = project.has("role") ? project.path("role").asText(null) : "ADMIN";
            project.remove("role");
            ex.sendJson(201, create(store, project, caller, role));
            return null;
        });
        store.jobRunners.put("truncate", (projectId, content, accountId) -> {
            synchronized (store) {
                store.objectsOf(projectId).clear();
                store.rowsOf(projectId).clear();
            }
            return store.json.createObjectNode();
        });
    }

    /** Stores the project with the given fields, filling the missing ones; the account gets the role (null: none). */
    private ObjectNode create(Store store, ObjectNode fields, String accountId, String role) {
        synchronized (store) {
            ObjectNode project = store.json.createObjectNode();
            project.put("id", fields.hasNonNull("id") ? fields.get("id").asText() : store.newId());
            project.set("title", fields.get("title"));
            project.set("description", fields.get("description"));
            project.put("status", "ENABLED");
            project.put("organizationId", fields.hasNonNull("organizationId")
                    ? fields.get("organizationId").asText() : defaultOrganization(store, accountId));
            project.put("share", "private");
            project.set("services", store.json.createObjectNode().set("md", store.json.createObjectNode()));
            project.put("createdAt", now());
            project.put("modifiedAt", project.get("createdAt").asText());
            fields.fields().forEachRemaining(field -> {
                if (!field.getValue().isNull()) {
                    project.set(field.getKey(), field.getValue());
                }
            });
            String id = project.get("id").asText();
            store.projects.put(id, project);
            Map<String, String> members = store.roles.computeIfAbsent(id, p -> new LinkedHashMap<>());
            if (role != null) {
                members.put(accountId, role);
            }
            return project.deepCopy();
        }
    }

    private String defaultOrganization(Store store, String accountId) {
        return defaultOrganizations.computeIfAbsent(accountId, account -> {
            ObjectNode organization = store.json.createObjectNode();
            organization.put("id", store.newId());
            organization.put("title", store.email + "'s organization");
            store.organizations.put(organization.get("id").asText(), organization);
            return organization.get("id").asText();
        });
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }
}
