/* Stand-in for the platform navigation client: a content object found by path. */
package com.ralnoro.svcs.content.navigation.client;

public class NavigationNode {
    private final String id;
    private final long objectType;
    private final ContentObject contentObject;

    NavigationNode(String id, long objectType, ContentObject contentObject) {
        this.id = id;
        this.objectType = objectType;
        this.contentObject = contentObject;
    }

    public String getId() {
        return id;
    }

    public long getObjectType() {
        return objectType;
    }

    public ContentObject getContentObject() {
        return contentObject;
    }
}
