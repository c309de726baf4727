/* Stand-in helper shared by the stand-ins: one HTTP exchange with XML bodies, and DOM helpers. */
package com.ralnoro.svcs.commons;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Sends requests to the platform server and parses or builds the XML documents it exchanges.
 */
public final class Http {

    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private static final DocumentBuilderFactory FACTORY = DocumentBuilderFactory.newInstance();

    static {
        try {
            FACTORY.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Http() {
    }

    /** Status code and body of one answer. */
    public record Reply(int status, byte[] body) {

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The root element of the XML body. */
        public Element xml() throws IOException {
            try {
                return FACTORY.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
            } catch (ParserConfigurationException | SAXException e) {
                throw new IOException("Invalid XML answer: " + e.getMessage(), e);
            }
        }
    }

    /** Builds base + path + a query from name/value pairs (values URL-encoded). */
    public static String url(String base, String path, Object... params) {
        StringBuilder sb = new StringBuilder(base).append(path);
        for (int i = 0; i < params.length; i += 2) {
            sb.append(i == 0 ? '?' : '&').append(params[i]).append('=')
                    .append(URLEncoder.encode(String.valueOf(params[i + 1]), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    /** The value of a Basic Authorization header. */
    public static String basic(String user, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** A new, empty document holding only a root element of the given name. */
    public static Element newRoot(String name) {
        try {
            org.w3c.dom.Document doc = FACTORY.newDocumentBuilder().newDocument();
            return (Element) doc.appendChild(doc.createElement(name));
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Child elements with the tag, or all child elements when tag is null. */
    public static List<Element> children(Element parent, String tag) {
        List<Element> r = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e && (tag == null || e.getTagName().equals(tag))) {
                r.add(e);
            }
        }
        return r;
    }

    /** Appends a new child element to parent and returns it. */
    public static Element add(Element parent, String name) {
        return (Element) parent.appendChild(parent.getOwnerDocument().createElement(name));
    }

    /**
     * Sends one request. auth (an Authorization header value) and body (sent as the whole document
     * that holds it) may be null.
     */
    public static Reply send(String method, String url, String auth, Element body) throws IOException {
        HttpRequest.BodyPublisher publisher = HttpRequest.BodyPublishers.noBody();
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
        if (body != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                TransformerFactory.newInstance().newTransformer()
                        .transform(new DOMSource(body.getOwnerDocument()), new StreamResult(out));
            } catch (TransformerException e) {
                throw new IOException(e);
            }
            publisher = HttpRequest.BodyPublishers.ofByteArray(out.toByteArray());
            request.header("Content-Type", "application/xml; charset=UTF-8");
        }
        if (auth != null) {
            request.header("Authorization", auth);
        }
        try {
            HttpResponse<byte[]> response = CLIENT.send(request.method(method, publisher).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            return new Reply(response.statusCode(), response.body());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while calling " + url, e);
        }
    }
}
