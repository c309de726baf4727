/* Stand-in for the platform relationship client: a resource of the relationship service. */
package com.ralnoro.svcs.content.relationship.client;

/**
 * A resource keyed by object type and id, with a display label.
 */
public class Resource {
    private String id;
    private long objectType;
    private String label;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getObjectType() {
        return objectType;
    }

    public void setObjectType(long objectType) {
        this.objectType = objectType;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
