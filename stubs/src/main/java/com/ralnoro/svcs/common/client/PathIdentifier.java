/* Stand-in for the platform common client library: a metadata path with an optional type name. */
package com.ralnoro.svcs.common.client;

/**
 * A content object path such as "/Shared Data/Sales/CUSTOMERS" and the name of its object type.
 */
public class PathIdentifier {
    private final String path;
    private final String typeName;

    public PathIdentifier(String path, String typeName) {
        this.path = path;
        this.typeName = typeName;
    }

    public String getPath() {
        return path;
    }

    /** The object type name, or null when none was given. */
    public String getTypeName() {
        return typeName;
    }
}
