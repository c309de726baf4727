/* Stand-in for the platform's metadata server and web services (see README): a small HTTP server
 * with an in-memory store seeded from an XML data file, answering the calls of the service clients. */
package com.ralnoro.stubs.server;

import static com.ralnoro.svcs.commons.Http.children;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Platform server stand-in. Start with {@code PlatformServer PORT [DATAFILE]} or in-process with
 * {@link #start(int, File)}. Listens on the loopback interface only.
 */
public class PlatformServer {

    private static final String HOST = "localhost";
    private static final String INFRA_GROUP = "SAS Application Infrastructure";

    /** An HTTP error answer with a short text message. */
    private static class HttpError extends RuntimeException {
        final int status;
        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private record User(String password, List<String> classes) { }
    private record Content(String id, String path, String name, String type) { }
    private record Resource(String type, String id, String label) { }
    private record Rel(String subject, String type, String related) { }

    private final HttpServer server;
    /**
     * Each of these maps is filled once by loadData and then changed only by requests, so all
     * stored resources, relationships and owners are lost on stop() or a restart, unlike the
     * platform's metadata server, which keeps its metadata across restarts.
     */
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Properties> settings = new HashMap<>();
    private final Map<String, String> objectTypes = new HashMap<>();          // name -> id
    private final List<Content> contents = new ArrayList<>();
    private final Map<String, List<String>> textStores = new HashMap<>();     // docName + "\n" + role -> texts
    private final Map<String, Resource> resources = new LinkedHashMap<>();    // "type/id" -> resource
    private final Map<Rel, Map<String, String>> relationships = new LinkedHashMap<>(); // -> attributes
    private final Map<String, Map<String, String>> owners = new HashMap<>();  // namespace -> owned key -> owner key

    private PlatformServer(int port, File dataFile) throws IOException {
        loadData(dataFile);
        // The server binds to the loopback address, so only clients on this machine can reach it,
        // and settings() reports the host as localhost to match.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on the given port (0 = any free port) seeded from the data file. */
    public static PlatformServer start(int port, File dataFile) throws IOException {
        return new PlatformServer(port, dataFile);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: PlatformServer PORT [DATAFILE]");
            System.exit(2);
        }
        PlatformServer s = start(Integer.parseInt(args[0]),
                new File(args.length > 1 ? args[1] : "stubs/platform-data.xml"));
        System.out.println("Platform server listening on http://" + HOST + ":" + s.getPort());
    }

    private void loadData(File file) throws IOException {
        Element root;
        try (InputStream in = new java.io.FileInputStream(file)) {
            root = parse(in);
        } catch (HttpError e) {
            throw new IOException("Bad data file " + file + ": " + e.getMessage());
        }
        for (Element u : children(root, "user")) {
            List<String> classes = new ArrayList<>();
            for (Element c : children(u, "userClass")) {
                classes.add(c.getTextContent().trim());
            }
            users.put(u.getAttribute("name"), new User(u.getAttribute("password"), classes));
        }
        settings.put(INFRA_GROUP, new Properties());
        for (Element g : children(root, "settings")) {
            Properties p = settings.computeIfAbsent(g.getAttribute("group"), k -> new Properties());
            for (Element s : children(g, "setting")) {
                p.setProperty(s.getAttribute("name"), s.getAttribute("value"));
            }
        }
        for (Element t : children(root, "objectType")) {
            objectTypes.put(t.getAttribute("name"), t.getAttribute("id"));
        }
        for (Element c : children(root, "content")) {
            String folder = c.getAttribute("folder");
            String name = c.getAttribute("name");
            String path = (folder.endsWith("/") ? folder : folder + "/") + name;
            contents.add(new Content(c.getAttribute("id"), path, name, c.getAttribute("type")));
        }
        for (Element d : children(root, "document")) {
            List<String> texts = textStores.computeIfAbsent(d.getAttribute("name") + "\n" + d.getAttribute("role"),
                    k -> new ArrayList<>());
            for (Element t : children(d, "textStore")) {   // lines are trimmed so the file may be indented
                texts.add(t.getTextContent().trim().replaceAll("[ \\t]*\\R[ \\t]*", "\n"));
            }
        }
    }

    /**
     * Being synchronized, handle serves one request at a time, and that is what keeps the plain
     * HashMap and LinkedHashMap fields consistent without other locking; a slow request therefore
     * delays every other client.
     */
    private synchronized void handle(HttpExchange ex) throws IOException {
        int status;
        String type = "text/plain; charset=UTF-8";
        String body;
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            switch (route) {
                case "GET /metadata/identity" -> {
                    String user = authenticate(ex);
                    StringBuilder sb = new StringBuilder("<Identity name=\"" + esc(user) + "\">");
                    for (String c : users.get(user).classes()) {
                        sb.append("<UserClass>").append(esc(c)).append("</UserClass>");
                    }
                    body = sb.append("</Identity>").toString();
                }
                case "GET /metadata/search" -> {
                    authenticate(ex);
                    // Search understands only the TextStore type, looked up by document name and
                    // role through the "name\nrole" key built in loadData; any other type gets an
                    // empty Objects list rather than an error, where the platform's metadata
                    // server would search objects of that type.
                    List<String> texts = "TextStore".equals(need(q, "type"))
                            ? textStores.getOrDefault(need(q, "name") + "\n" + need(q, "role"), List.of())
                            : List.of();
                    StringBuilder sb = new StringBuilder("<Objects>");
                    for (String t : texts) {
                        sb.append("<Object nativeType=\"TextStore\"><Attribute name=\"StoredText\">")
                                .append(esc(t)).append("</Attribute></Object>");
                    }
                    body = sb.append("</Objects>").toString();
                }
                case "GET /config/settings" -> body = settings(need(q, "group"));
                case "GET /objecttypes" -> {
                    String name = need(q, "name");
                    String id = Optional.ofNullable(objectTypes.get(name))
                            .orElseThrow(() -> new HttpError(404, "Unknown object type: " + name));
                    body = "<objectType id=\"" + esc(id) + "\" name=\"" + esc(name) + "\"/>";
                }
                case "GET /navigation" -> {
                    String path = need(q, "path");
                    String t = number(need(q, "type"));
                    Content c = contents.stream().filter(o -> o.path().equals(path) && o.type().equals(t))
                            .findFirst().orElseThrow(() -> new HttpError(404, "No object " + path + " of type " + t));
                    body = "<node id=\"" + esc(c.id()) + "\" objectType=\"" + esc(c.type()) + "\" name=\""
                            + esc(c.name()) + "\"/>";
                }
                case "POST /SASWIPClientAccess/rest/relsvc/relationships" ->
                        body = postRelationships(parse(ex.getRequestBody()));
                case "GET /relsvc/resources" -> body = resourceXml(existing(q));
                case "DELETE /relsvc/resources" -> body = deleteResource(existing(q));
                case "GET /idmapping/owned" -> {
                    String owner = number(need(q, "type")) + "/" + need(q, "id");
                    StringBuilder sb = new StringBuilder("<identities>");
                    owners.getOrDefault(need(q, "namespace"), Map.of()).forEach((k, o) -> {
                        if (o.equals(owner)) {
                            Resource r = resources.get(k);
                            sb.append("<identity objectType=\"").append(esc(r.type())).append("\" externalId=\"")
                                    .append(esc(r.id())).append("\"/>");
                        }
                    });
                    body = sb.append("</identities>").toString();
                }
                case "POST /idmapping/owner" -> body = setOwner(q, parse(ex.getRequestBody()));
                case "GET /listing" -> body = listing();
                default -> throw new HttpError(404, "Not found: " + route);
            }
            if (body == null) {
                ex.sendResponseHeaders(204, -1);
                ex.close();
                return;
            }
            status = route.startsWith("POST /SASWIP") ? 201 : 200;
            if (body.startsWith("<")) {
                type = "application/xml; charset=UTF-8";
            }
        } catch (HttpError e) {
            status = e.status;
            body = e.getMessage() + "\n";
            if (status == 401) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"platform\"");
            }
        } catch (RuntimeException e) {
            status = 500;
            body = "Internal error: " + e + "\n";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Returns the authenticated user name or throws 401. */
    private String authenticate(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h != null && h.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                String cred = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = cred.indexOf(':');
                User u = colon < 0 ? null : users.get(cred.substring(0, colon));
                if (u != null && u.password().equals(cred.substring(colon + 1))) {
                    return cred.substring(0, colon);
                }
            } catch (IllegalArgumentException e) {
                // bad base64: falls through to 401
            }
        }
        throw new HttpError(401, "Authentication failed");
    }

    private String settings(String group) {
        Properties p = settings.get(group);
        if (p == null) {
            throw new HttpError(404, "Unknown settings group: " + group);
        }
        Properties out = new Properties();
        out.putAll(p);
        // For the infrastructure group the host and port are overwritten with this server's
        // loopback name and actual bound port, so a server started with port 0 still reports the
        // port it really got, and clients that read these settings connect back to this stub
        // whatever the data file says.
        if (INFRA_GROUP.equals(group)) {
            out.setProperty("Metadata.Host", HOST);
            out.setProperty("Metadata.Port", String.valueOf(getPort()));
        }
        StringWriter w = new StringWriter();
        try {
            out.store(w, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return w.toString().replaceFirst("^#.*\\R", "");   // without the date comment
    }

    private String postRelationships(Element root) {
        if (!root.getTagName().equals("relationshipModels")) {
            throw new HttpError(400, "Expected <relationshipModels>");
        }
        // Validate the whole body first so a bad request changes nothing.
        List<Element> models = children(root, "relationshipModel");
        for (Element m : models) {
            subject(m);
            for (Element rel : children(m, "relationship")) {
                subject(rel);
                if (rel.getAttribute("type").isEmpty()) {
                    throw new HttpError(400, "relationship without type");
                }
            }
        }
        Set<String> met = new LinkedHashSet<>();
        for (Element m : models) {
            String subj = store(subject(m), met);
            for (Element rel : children(m, "relationship")) {
                String related = store(subject(rel), met);
                Map<String, String> attrs = new TreeMap<>();
                for (Element a : children(rel, "attribute")) {
                    attrs.put(a.getAttribute("name"), a.getAttribute("value"));
                }
                relationships.put(new Rel(subj, rel.getAttribute("type"), related), attrs);
            }
        }
        StringBuilder sb = new StringBuilder("<resources>");
        for (String k : met) {
            sb.append(resourceXml(resources.get(k)));
        }
        return sb.append("</resources>").toString();
    }

    /** The single resource child of a model or relationship element, checked. */
    private Resource subject(Element parent) {
        List<Element> rs = children(parent, "resource");
        if (rs.size() != 1) {
            throw new HttpError(400, "<" + parent.getTagName() + "> needs exactly one <resource>");
        }
        Element r = rs.get(0);
        if (r.getAttribute("externalId").isEmpty()) {
            throw new HttpError(400, "resource without externalId");
        }
        return new Resource(number(r.getAttribute("objectType")), r.getAttribute("externalId"), r.getAttribute("label"));
    }

    private String store(Resource r, Set<String> met) {
        String key = r.type() + "/" + r.id();
        Resource old = resources.get(key);
        resources.put(key, old == null || !r.label().isEmpty() ? r : old);
        met.add(key);
        return key;
    }

    private Resource existing(Map<String, String> q) {
        String key = number(need(q, "type")) + "/" + need(q, "id");
        Resource r = resources.get(key);
        if (r == null) {
            throw new HttpError(404, "Unknown resource " + key);
        }
        return r;
    }

    private String deleteResource(Resource r) {
        String key = r.type() + "/" + r.id();
        resources.remove(key);
        relationships.keySet().removeIf(k -> k.subject().equals(key) || k.related().equals(key));
        for (Map<String, String> ns : owners.values()) {
            ns.remove(key);
        }
        return null;
    }

    private String setOwner(Map<String, String> q, Element root) {
        String owner = number(need(q, "type")) + "/" + need(q, "id");
        String ns = need(q, "namespace");
        if (!root.getTagName().equals("identities")) {
            throw new HttpError(400, "Expected <identities>");
        }
        List<String> keys = new ArrayList<>();
        for (Element i : children(root, "identity")) {
            if (i.getAttribute("externalId").isEmpty()) {
                throw new HttpError(400, "identity without externalId");
            }
            keys.add(number(i.getAttribute("objectType")) + "/" + i.getAttribute("externalId"));
        }
        int listed = keys.size();
        keys.removeIf(k -> !resources.containsKey(k));
        keys.forEach(k -> owners.computeIfAbsent(ns, n -> new LinkedHashMap<>()).put(k, owner));
        if (keys.size() < listed) {
            throw new HttpError(404, "Some identities are not stored resources");
        }
        return null;
    }

    private String listing() {
        List<String> res = new ArrayList<>();
        for (Map.Entry<String, Resource> e : resources.entrySet()) {
            Resource r = e.getValue();
            String head = r.type() + " " + r.id() + " \"" + r.label() + "\" owner=";
            int before = res.size();
            owners.forEach((ns, m) -> {
                if (m.containsKey(e.getKey())) {
                    res.add(head + m.get(e.getKey()) + " namespace=" + ns);
                }
            });
            if (res.size() == before) {
                res.add(head + "-");
            }
        }
        List<String> rels = new ArrayList<>();
        relationships.forEach((k, attrs) -> rels.add(k.subject() + " -" + k.type() + "-> " + k.related() + " " + attrs));
        res.sort(null);
        rels.sort(null);
        res.add(0, "RESOURCES");
        res.add("RELATIONSHIPS");
        res.addAll(rels);
        return String.join("\n", res) + "\n";
    }

    private static String resourceXml(Resource r) {
        return "<resource><externalId>" + esc(r.id()) + "</externalId><objectType>" + esc(r.type())
                + "</objectType><label>" + esc(r.label()) + "</label></resource>";
    }

    private static Element parse(InputStream in) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder b = f.newDocumentBuilder();
            b.setErrorHandler(new DefaultHandler());   // report errors by exception only, not on stderr
            return b.parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new HttpError(400, "Malformed XML body: " + e.getMessage());
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                try {
                    q.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8),
                            eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
                } catch (IllegalArgumentException e) {
                    throw new HttpError(400, "Bad query string");
                }
            }
        }
        return q;
    }

    private static String need(Map<String, String> q, String name) {
        String v = q.get(name);
        if (v == null || v.isEmpty()) {
            throw new HttpError(400, "Missing query parameter: " + name);
        }
        return v;
    }

    /** Checks that an object type is a number and returns it in canonical form. */
    private static String number(String s) {
        try {
            return String.valueOf(Long.parseLong(s.trim()));
        } catch (NumberFormatException e) {
            throw new HttpError(400, "Object type is not a number: " + s);
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
