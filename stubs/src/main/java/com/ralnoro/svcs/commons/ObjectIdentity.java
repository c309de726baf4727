/* Stand-in for the platform commons library: identity of a content object. */
package com.ralnoro.svcs.commons;

/**
 * A content object identified by its object type and id.
 */
public class ObjectIdentity {
    private final long objectType;
    private final String id;

    public ObjectIdentity(long objectType, String id) {
        this.objectType = objectType;
        this.id = id;
    }

    public long getObjectType() {
        return objectType;
    }

    public String getId() {
        return id;
    }
}
