/* Stand-in for the platform relationship client: a typed link from a model's subject to a resource. */
package com.ralnoro.svcs.content.relationship.client;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A relationship of a given type to a related resource, with optional attributes.
 */
public class Relationship {
    final Resource related;
    final String type;
    final Map<String, String> attributes = new LinkedHashMap<>();

    public Relationship(Resource related, String type) {
        this.related = related;
        this.type = type;
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }
}
