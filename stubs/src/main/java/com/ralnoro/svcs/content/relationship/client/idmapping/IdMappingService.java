/* Stand-in for the platform id mapping client: calls the ownership endpoints of the platform server. */
package com.ralnoro.svcs.content.relationship.client.idmapping;

import com.ralnoro.svcs.commons.Http;
import com.ralnoro.svcs.commons.ObjectIdentity;
import com.ralnoro.svcs.content.framework.client.ObjectNotFoundException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Client of the id mapping service, which records per namespace which object owns a resource.
 * Failures other than a missing resource are thrown unchecked.
 */
public class IdMappingService {
    private final String baseUrl;

    public IdMappingService(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** Every stored resource that owner owns in namespace. */
    public List<ExternalIdentity> getExternalIdentitiesByOwningObject(ObjectIdentity owner, String namespace) {
        Http.Reply reply = call("GET", ownerUrl("/idmapping/owned", owner, namespace), null);
        check(reply, 200);
        List<ExternalIdentity> ids = new ArrayList<>();
        try {
            NodeList list = reply.xml().getElementsByTagName("identity");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                ids.add(new ExternalIdentity(Long.parseLong(e.getAttribute("objectType")), e.getAttribute("externalId")));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return ids;
    }

    /**
     * Makes owner the owner of each identity in namespace. Throws ObjectNotFoundException when any
     * of them is not a stored resource; the others are still set.
     */
    public void setOwningObjectIdentity(List<ExternalIdentity> ids, ObjectIdentity owner, String namespace)
            throws ObjectNotFoundException {
        Element root = Http.newRoot("identities");
        for (ExternalIdentity id : ids) {
            Element e = Http.add(root, "identity");
            e.setAttribute("objectType", String.valueOf(id.getObjectType()));
            e.setAttribute("externalId", id.getExternalId());
        }
        Http.Reply reply = call("POST", ownerUrl("/idmapping/owner", owner, namespace), root);
        if (reply.status() == 404) {
            throw new ObjectNotFoundException("Not every identity is a stored resource: " + reply.text().strip());
        }
        check(reply, 204);
    }

    private String ownerUrl(String path, ObjectIdentity owner, String namespace) {
        return Http.url(baseUrl, path, "type", owner.getObjectType(), "id", owner.getId(), "namespace", namespace);
    }

    private static Http.Reply call(String method, String url, Element body) {
        try {
            return Http.send(method, url, null, body);
        } catch (IOException e) {
            throw new UncheckedIOException("Id mapping service call failed: " + method + " " + url, e);
        }
    }

    private static void check(Http.Reply reply, int expected) {
        if (reply.status() != expected) {
            throw new IllegalStateException("Id mapping service answered HTTP " + reply.status() + ": " + reply.text().strip());
        }
    }
}
