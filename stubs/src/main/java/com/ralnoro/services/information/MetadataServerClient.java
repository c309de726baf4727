/* Stand-in for the platform information services: client of the metadata endpoints of the platform server. */
package com.ralnoro.services.information;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.browse.BrowseMetadataInterface;
import com.ralnoro.svcs.commons.Http;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Talks to the metadata server at http://host:port with Basic authentication.
 */
public class MetadataServerClient implements MetadataServerInterface {
    /** The only search form understood: objects of a type attached to a named Document with a text role. */
    private static final Pattern SEARCH = Pattern.compile(
            "<XMLSelect\\s+search=\"(\\w+)\\[Objects/Document\\[@Name='([^']*)' and @TextRole='([^']*)'\\]\\]\"\\s*/>");

    private final String baseUrl;
    private final String user;
    private final String auth;

    public MetadataServerClient(String host, String port, String user, String password) {
        this.baseUrl = "http://" + host + ":" + port;
        this.user = user;
        this.auth = Http.basic(user, password);
    }

    @Override
    public IdentityInfo getIdentityInfo() throws ServiceException {
        NodeList classes = get(Http.url(baseUrl, "/metadata/identity")).getElementsByTagName("UserClass");
        List<String> userClass = new ArrayList<>();
        for (int i = 0; i < classes.getLength(); i++) {
            userClass.add(classes.item(i).getTextContent());
        }
        return new IdentityInfo(userClass);
    }

    @Override
    public List<BrowseMetadataInterface> browseSearch(FilterInterface filter) throws ServiceException {
        String search = filter.getExplicitSearchString();
        // Only one search form is understood here: the trimmed search string must match SEARCH
        // exactly, and a null or any other search, such as one with extra predicates, ends in a
        // ServiceException below, whereas the platform's own client hands general metadata
        // searches to the server.
        Matcher m = SEARCH.matcher(search == null ? "" : search.trim());
        if (!m.matches()) {
            throw new ServiceException("Unsupported metadata search: " + search);
        }
        NodeList objects = get(Http.url(baseUrl, "/metadata/search", "type", m.group(1), "name", m.group(2),
                "role", m.group(3))).getElementsByTagName("Object");
        List<BrowseMetadataInterface> result = new ArrayList<>();
        for (int i = 0; i < objects.getLength(); i++) {
            Element object = (Element) objects.item(i);
            Map<String, Object> attributes = new HashMap<>();
            NodeList list = object.getElementsByTagName("Attribute");
            for (int j = 0; j < list.getLength(); j++) {
                attributes.put(((Element) list.item(j)).getAttribute("name"), list.item(j).getTextContent());
            }
            String nativeType = object.getAttribute("nativeType");
            result.add(new BrowseMetadataInterface() {
                @Override
                public String getNativeType() {
                    return nativeType;
                }

                @Override
                public Object get(String attributeName) {
                    return attributes.get(attributeName);
                }
            });
        }
        return result;
    }

    /** GETs url as the user and returns the root element of the answer. */
    private Element get(String url) throws ServiceException {
        Http.Reply reply;
        try {
            reply = Http.send("GET", url, auth, null);
        } catch (IOException e) {
            throw new ServiceException("Cannot connect to the metadata server at "
                    + baseUrl.substring("http://".length()), e);
        }
        if (reply.status() == 401) {
            throw new ServiceException("Login failed for user " + user);
        }
        if (reply.status() != 200) {
            throw new ServiceException("Metadata server answered HTTP " + reply.status() + " for " + url);
        }
        try {
            return reply.xml();
        } catch (IOException e) {
            throw new ServiceException("Invalid metadata server answer for " + url, e);
        }
    }
}
