/* Stand-in for the platform navigation client: finds content objects by path on the platform server. */
package com.ralnoro.svcs.content.navigation.client;

import com.ralnoro.svcs.commons.Http;
import com.ralnoro.svcs.content.framework.client.ContentException;

import java.io.IOException;

import org.w3c.dom.Element;

public class NavigationService {
    private final String baseUrl;

    public NavigationService(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** The content object with exactly that path and object type, or null when there is none. */
    public NavigationNode getObjectByPath(String path, long objectTypeId) throws ContentException {
        String url = Http.url(baseUrl, "/navigation", "path", path, "type", objectTypeId);
        try {
            Http.Reply reply = Http.send("GET", url, null, null);
            if (reply.status() == 404) {
                return null;
            }
            if (reply.status() != 200) {
                throw new ContentException("Navigation service answered HTTP " + reply.status() + " for " + url);
            }
            Element e = reply.xml();
            return new NavigationNode(e.getAttribute("id"), Long.parseLong(e.getAttribute("objectType")),
                    new ContentObject(e.getAttribute("name")));
        } catch (IOException | NumberFormatException e) {
            throw new ContentException("Navigation lookup failed: " + url, e);
        }
    }
}
