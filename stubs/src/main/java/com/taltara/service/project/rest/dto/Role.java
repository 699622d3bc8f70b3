// Stand-in for the platform's client library: the caller's role in a project.
package com.taltara.service.project.rest.dto;

public enum Role {
    ADMIN, EDITOR, VIEWER, DUMP_DATA
}
