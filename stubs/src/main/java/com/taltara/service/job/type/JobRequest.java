// Stand-in for the platform's client library: common shape of job requests {"type","projectId","content"}.
package com.taltara.service.job.type;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class JobRequest<C, R extends JobRequest<C, R>> {

    private String type;
    private String projectId;
    private C content;

    @SuppressWarnings("unchecked")
    private R self() {
        return (R) this;
    }

    public R withType(String type) {
        this.type = type;
        return self();
    }

    public R withProjectId(String projectId) {
        this.projectId = projectId;
        return self();
    }

    public R withContent(C content) {
        this.content = content;
        return self();
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }
}
