/* Stand-in for the platform object type client: looks object types up on the platform server. */
package com.ralnoro.svcs.content.objecttype.client;

import com.ralnoro.svcs.commons.Http;
import com.ralnoro.svcs.content.framework.client.ContentException;

import java.io.IOException;

import org.w3c.dom.Element;

public class ObjectTypeService {
    private final String baseUrl;

    public ObjectTypeService(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** The object type with that name, or null when there is none. */
    public ObjectType getObjectTypeByName(String name) throws ContentException {
        String url = Http.url(baseUrl, "/objecttypes", "name", name);
        try {
            Http.Reply reply = Http.send("GET", url, null, null);
            if (reply.status() == 404) {
                return null;
            }
            if (reply.status() != 200) {
                throw new ContentException("Object type service answered HTTP " + reply.status() + " for " + url);
            }
            Element e = reply.xml();
            return new ObjectType(Long.parseLong(e.getAttribute("id")), e.getAttribute("name"));
        } catch (IOException | NumberFormatException e) {
            throw new ContentException("Object type lookup failed: " + url, e);
        }
    }
}
