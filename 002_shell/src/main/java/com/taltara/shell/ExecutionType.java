/*
 * Converts between the strings "async" and "sync" and the two execution modes, parsing a string
 * through a lookup table filled once at class load.
 */
package com.taltara.shell;

import java.util.HashMap;
import java.util.Map;

public enum ExecutionType {
    ASYNCHRONOUS("async"),
    SYNCHRONOUS("sync");

    private final String value;
    private static Map<String, ExecutionType> constants = new HashMap<>();

    static {
        for (ExecutionType c : ExecutionType.values()) {
            constants.put(c.value, c);
        }
    }

    private ExecutionType(final String value) {
        this.value = value;
    }

    public static ExecutionType fromValue(final String value) {
        final ExecutionType constant = constants.get(value);

        // Any unmatched string, null included, throws with the input as message.
        if (constant == null) {
            throw new IllegalArgumentException(value);
        } else {
            return constant;
        }
    }

    /**
     * Gives back the short string, so fromValue(mode.toString()) returns mode.
     */
    @Override
    public String toString() {
        return this.value;
    }
}
