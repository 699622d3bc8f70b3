// Stand-in for the platform's client library: the caller's membership in a project.
package com.taltara.service.project.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MembershipDTO {

    private Role role;

    public Role getRole() {
        return role;
    }
}
