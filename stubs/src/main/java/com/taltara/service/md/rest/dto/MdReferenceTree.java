// Stand-in for the platform's client library: a metadata object and the objects it references (or that reference it).
package com.taltara.service.md.rest.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class MdReferenceTree {

    @JsonProperty
    private String id;
    private String name;
    private MdObjectTypeEnum type;
    private List<MdReferenceTree> references = new ArrayList<>();

    public String getName() {
        return name;
    }

    public MdObjectTypeEnum getType() {
        return type;
    }

    public List<MdReferenceTree> getReferences() {
        return references;
    }

    /** One node per object: trees are equal when they stand for the same object. */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MdReferenceTree)) {
            return false;
        }
        MdReferenceTree tree = (MdReferenceTree) other;
        return Objects.equals(id, tree.id) && Objects.equals(name, tree.name) && type == tree.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, type);
    }
}
