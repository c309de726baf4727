/* Stand-in for the platform relationship client: a subject resource with its relationships. */
package com.ralnoro.svcs.content.relationship.client;

import java.util.ArrayList;
import java.util.List;

public class RelationshipModel {
    final Resource subject;
    final List<Relationship> relationships = new ArrayList<>();

    public RelationshipModel(Resource subject) {
        this.subject = subject;
    }

    public void addRelationship(Relationship relationship) {
        relationships.add(relationship);
    }
}
