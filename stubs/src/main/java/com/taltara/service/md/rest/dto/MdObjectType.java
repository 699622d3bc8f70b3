// Stand-in for the platform's client library: the plural metadata type names, in the order objects can be added.
package com.taltara.service.md.rest.dto;

import java.util.ArrayList;
import java.util.List;

public class MdObjectType {

    /** Plural type names; a type comes after the types its objects reference. */
    public static List<String> getList() {
        List<String> types = new ArrayList<>();
        for (MdObjectTypeEnum type : MdObjectTypeEnum.values()) {
            types.add(type.toStringPlural());
        }
        return types;
    }

    public static boolean isValidMdType(String pluralType) {
        return getList().contains(pluralType);
    }

    /** Position of the type in {@link #getList()}, -1 for an unknown type. */
    public static int getOrderedOfType(String pluralType) {
        return getList().indexOf(pluralType);
    }
}
