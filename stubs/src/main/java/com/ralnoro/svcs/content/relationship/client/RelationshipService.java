/* Stand-in for the platform relationship client: calls the relationship service of the platform server. */
package com.ralnoro.svcs.content.relationship.client;

import com.ralnoro.svcs.commons.Http;
import com.ralnoro.svcs.content.framework.client.ObjectNotFoundException;

import java.io.IOException;

import org.w3c.dom.Element;

/**
 * Client of the relationship service. A resource is keyed by its object type and id.
 */
public class RelationshipService {
    private final String baseUrl;

    public RelationshipService(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** The stored resource, or null when there is none. */
    public Resource getResource(long objectType, String id) throws RelationshipException {
        Http.Reply reply = call("GET", resourceUrl(objectType, id), null);
        if (reply.status() == 404) {
            return null;
        }
        check(reply, 200);
        try {
            Element e = reply.xml();
            return new ExternalResource(text(e, "label"), Long.parseLong(text(e, "objectType")), text(e, "externalId"));
        } catch (IOException | RuntimeException e) {
            throw new RelationshipException("Invalid resource answer for " + objectType + "/" + id, e);
        }
    }

    /** Stores the model's subject, related resources and relationships. */
    public void addRelationships(RelationshipModel model) throws RelationshipException {
        Element m = Http.add(Http.newRoot("relationshipModels"), "relationshipModel");
        resource(m, model.subject);
        for (Relationship rel : model.relationships) {
            Element r = Http.add(m, "relationship");
            r.setAttribute("type", rel.type);
            resource(r, rel.related);
            rel.attributes.forEach((name, value) -> {
                Element a = Http.add(r, "attribute");
                a.setAttribute("name", name);
                a.setAttribute("value", value == null ? "" : value);
            });
        }
        check(call("POST", baseUrl + "/SASWIPClientAccess/rest/relsvc/relationships", m), 201);
    }

    /** Removes the resource together with its relationships and ownership entries. */
    public void deleteResource(Resource resource) throws ObjectNotFoundException, RelationshipException {
        Http.Reply reply = call("DELETE", resourceUrl(resource.getObjectType(), resource.getId()), null);
        if (reply.status() == 404) {
            throw new ObjectNotFoundException("Resource not found: " + resource.getObjectType() + "/" + resource.getId());
        }
        check(reply, 204);
    }

    private String resourceUrl(long objectType, String id) {
        return Http.url(baseUrl, "/relsvc/resources", "type", objectType, "id", id);
    }

    private Http.Reply call(String method, String url, Element body) throws RelationshipException {
        try {
            return Http.send(method, url, null, body);
        } catch (IOException e) {
            throw new RelationshipException("Relationship service call failed: " + method + " " + url, e);
        }
    }

    private static void check(Http.Reply reply, int expected) throws RelationshipException {
        if (reply.status() != expected) {
            throw new RelationshipException("Relationship service answered HTTP " + reply.status() + ": " + reply.text().strip());
        }
    }

    private static void resource(Element parent, Resource resource) {
        Element e = Http.add(parent, "resource");
        e.setAttribute("externalId", resource.getId());
        e.setAttribute("objectType", String.valueOf(resource.getObjectType()));
        e.setAttribute("label", resource.getLabel() == null ? "" : resource.getLabel());
    }

    private static String text(Element parent, String name) {
        return parent.getElementsByTagName(name).item(0).getTextContent();
    }
}
