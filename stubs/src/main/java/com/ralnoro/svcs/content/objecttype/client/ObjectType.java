/* Stand-in for the platform object type client: an object type known to the content services. */
package com.ralnoro.svcs.content.objecttype.client;

public class ObjectType {
    private final long id;
    private final String name;

    ObjectType(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
