/* Stand-in for the bridge library's in-process driver (see README): runs the catalogue's XML bridges. */
package MITI.sf.client.mimb;

import static com.ralnoro.svcs.commons.Http.children;

import MITI.bridges.mimb.MIRModelBridges;
import MITI.sdk.MIRElementType;
import MITI.sf.client.axis.Log;
import MITI.sf.client.axis.gen.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Driver running the bridges of the class-path catalogue (see {@link MIRModelBridges}) in this
 * process. The import bridge MetaIntegrationXml reads and validates a model file; the export bridges
 * write it to a file (MetaIntegrationXml) or as Model.xml into a directory
 * (MetaIntegrationMultiModelXml). Error codes: MIMB_E0001 unknown bridge, E0002 missing mandatory
 * parameter, E0003 invalid parameter value, E0004 input file not found or unreadable, E0005
 * malformed model, E0006 wrong or missing password, E0007 output cannot be written.
 */
public class LocalMimbDriver implements MimbDriver {
    private static final Set<String> LINEAGE_TYPES = Set.of("data", "stitching", "semantic", "summary", "control");
    private static final String VERBOSENESS = "Verboseness Level";
    private static final int LOW = 0, MEDIUM = 1, HIGH = 2;

    private final String homeDirectory;
    private final String applicationName;

    public LocalMimbDriver(String homeDirectory, String applicationName) {
        this.homeDirectory = homeDirectory;
        this.applicationName = applicationName;
    }

    @Override
    public GetBridgeListResponse getBridgeList(DirectionType direction) {
        List<GetBridgeInformationResponse> bridges = MIRModelBridges.getBridges(direction);
        BridgeType[] list = new BridgeType[bridges.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = new BridgeType(bridges.get(i).getBridgeIdentifier(), bridges.get(i).getBridgeDisplayName());
        }
        return new GetBridgeListResponse(list);
    }

    @Override
    public GetBridgeInformationResponse getBridgeInfo(String bridgeIdentifier, DirectionType direction)
            throws MimbErrorResponse {
        GetBridgeInformationResponse b = MIRModelBridges.getBridge(bridgeIdentifier, direction);
        if (b == null) {
            throw error("MIMB_E0001", "No " + direction + " bridge has the identifier '" + bridgeIdentifier + "'", null);
        }
        return b;
    }

    /**
     * Runs the import bridge, then the export bridge. The configurations, the validation level
     * (the model is always checked fully) and logLevel are not used: the higher of the two
     * bridges' Verboseness Level decides which INFO and DEBUG messages are reported.
     */
    @Override
    public boolean executeImportExport(String importBridgeIdentifier, String importConfiguration, Map<?, ?> importValues,
            String exportBridgeIdentifier, String exportConfiguration, Map<?, ?> exportValues,
            ValidationLevelType validationLevel, Log log, int logLevel) throws MimbErrorResponse {
        Log out = log != null ? log : new Log();
        GetBridgeInformationResponse imp = getBridgeInfo(importBridgeIdentifier, DirectionType.IMPORT);
        GetBridgeInformationResponse exp = getBridgeInfo(exportBridgeIdentifier, DirectionType.EXPORT);
        Map<String, String> in = parameters(imp, importValues, out);
        Map<String, String> ex = parameters(exp, exportValues, out);
        int level = Math.max(verboseness(in), verboseness(ex));

        say(out, MessageLevel.INFO, "MIMB_I0001", "Starting import bridge " + imp.getBridgeDisplayName()
                + " (" + imp.getBridgeIdentifier() + ")");
        if (level == HIGH) {
            say(out, MessageLevel.DEBUG, "MIMB_D0001", "Driver for " + applicationName + ", home " + homeDirectory);
        }
        listParameters(out, imp, in, level);
        Document model = read(in.get("File"), in.get("Password"), out, level);
        Element root = model.getDocumentElement();
        int objects = root.getElementsByTagName("Object").getLength();
        List<Element> lineage = children(root, "Lineage");
        say(out, MessageLevel.INFO, "MIMB_I0002", "Read " + objects + " objects, "
                + children(root, "Reference").size() + " references and " + lineage.size()
                + " lineage links from " + in.get("File"));
        if ("false".equalsIgnoreCase(in.get("Import Lineage")) && !lineage.isEmpty()) {
            lineage.forEach(root::removeChild);
            say(out, MessageLevel.INFO, "MIMB_I0003", "Import Lineage is False: " + lineage.size()
                    + " lineage links were not imported");
        }

        say(out, MessageLevel.INFO, "MIMB_I0001", "Starting export bridge " + exp.getBridgeDisplayName()
                + " (" + exp.getBridgeIdentifier() + ")");
        listParameters(out, exp, ex, level);
        File target = exp.getSpecification().isIsMultiModel()
                ? new File(ex.get("Directory"), "Model.xml") : new File(ex.get("File"));
        write(root, target, out, level);
        say(out, MessageLevel.INFO, "MIMB_I0004", "Wrote " + objects + " objects to " + target.getPath());
        return true;
    }

    /** The bridge's parameter values: given values (trimmed, except passwords), else defaults; checked. */
    private static Map<String, String> parameters(GetBridgeInformationResponse bridge, Map<?, ?> values, Log log)
            throws MimbErrorResponse {
        Map<String, String> r = new HashMap<>();
        Set<String> known = new HashSet<>();
        for (GetBridgeInformationResponseBridgeParameter p : bridge.getBridgeParameter()) {
            String id = p.getBridgeParameterIdentifier();
            known.add(id);
            Object given = values == null ? null : values.get(id);
            String v = given == null ? null : p.getType() == BridgeParameterType.PASSWORD
                    ? given.toString() : given.toString().trim();
            if (v == null || v.isEmpty()) {
                v = p.getDefaultValue().get_value();
            }
            if (v == null || v.isEmpty()) {
                if (p.isMandatory()) {
                    throw error("MIMB_E0002", "The mandatory parameter '" + id + "' of bridge "
                            + bridge.getBridgeIdentifier() + " has no value", null);
                }
                continue;
            }
            if (p.getType() == BridgeParameterType.BOOLEAN && !v.equalsIgnoreCase("true")
                    && !v.equalsIgnoreCase("false")) {
                throw error("MIMB_E0003", "Parameter '" + id + "' must be True or False, not '" + v + "'", null);
            }
            if (p.getType() == BridgeParameterType.ENUMERATION) {
                String match = null;
                for (GetBridgeInformationResponseBridgeParameterPossibleValue pv : p.getPossibleValue()) {
                    if (pv.getIdentifier().equalsIgnoreCase(v)) {
                        match = pv.getIdentifier();
                    }
                }
                if (match == null) {
                    throw error("MIMB_E0003", "Parameter '" + id + "' does not accept the value '" + v + "'", null);
                }
                v = match;
            }
            r.put(id, v);
        }
        if (values != null) {
            for (Object k : values.keySet()) {
                if (!known.contains(k)) {
                    say(log, MessageLevel.WARNING, "MIMB_W0001", "Bridge " + bridge.getBridgeIdentifier()
                            + " has no parameter '" + k + "': its value is ignored");
                }
            }
        }
        return r;
    }

    private static int verboseness(Map<String, String> values) {
        String v = values.get(VERBOSENESS);
        return "High".equals(v) ? HIGH : "Medium".equals(v) ? MEDIUM : LOW;
    }

    private static void listParameters(Log log, GetBridgeInformationResponse bridge, Map<String, String> values,
            int level) {
        if (level < MEDIUM) {
            return;
        }
        for (GetBridgeInformationResponseBridgeParameter p : bridge.getBridgeParameter()) {
            String v = values.get(p.getBridgeParameterIdentifier());
            if (v != null) {
                say(log, MessageLevel.INFO, "MIMB_I0005", "Parameter " + p.getBridgeParameterIdentifier() + " = "
                        + (p.getType() == BridgeParameterType.PASSWORD ? "********" : v));
            }
        }
    }

    /** Parses and validates a model file (see the model format of the README). */
    private static Document read(String path, String password, Log log, int level) throws MimbErrorResponse {
        File file = new File(path);
        if (!file.isFile()) {
            throw error("MIMB_E0004", "The model file " + path + " does not exist", null);
        }
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder b = f.newDocumentBuilder();
            b.setErrorHandler(new DefaultHandler());
            doc = b.parse(file);
        } catch (SAXException e) {
            throw error("MIMB_E0005", "The model file " + path + " is not well-formed XML: " + e.getMessage(), null);
        } catch (Exception e) {
            throw error("MIMB_E0004", "The model file " + path + " cannot be read: " + e.getMessage(), e);
        }
        Element root = doc.getDocumentElement();
        if (!root.getTagName().equals("Model")) {
            throw malformed(path, "the root element is <" + root.getTagName() + ">, not <Model>");
        }
        if (root.hasAttribute("password") && !root.getAttribute("password").equals(password)) {
            throw error("MIMB_E0006", "The model file " + path + " is protected by a password and the "
                    + "Password parameter is " + (password == null ? "missing" : "wrong"), null);
        }
        Set<String> ids = new HashSet<>();
        List<Element> objects = children(root, "Object");
        if (objects.size() != 1) {
            throw malformed(path, "the model must have exactly one top-level Object, not " + objects.size());
        }
        if (!objects.get(0).getAttribute("id").trim().equals("1")) {
            throw malformed(path, "the top-level Object must have id 1");
        }
        readObject(objects.get(0), ids, path, log, level);
        for (Element e : children(root, null)) {
            String tag = e.getTagName();
            if (tag.equals("Reference") || tag.equals("Lineage")) {
                for (String end : new String[] {"source", "destination"}) {
                    if (!ids.contains(e.getAttribute(end).trim())) {
                        throw malformed(path, tag + " " + end + " '" + e.getAttribute(end)
                                + "' is not an object id of the model");
                    }
                }
                if (tag.equals("Lineage") && e.hasAttribute("type") && !LINEAGE_TYPES.contains(e.getAttribute("type"))) {
                    throw malformed(path, "unknown lineage type '" + e.getAttribute("type") + "'");
                }
            } else if (!tag.equals("Object")) {
                throw malformed(path, "unexpected element <" + tag + "> in <Model>");
            }
        }
        return doc;
    }

    private static void readObject(Element o, Set<String> ids, String path, Log log, int level)
            throws MimbErrorResponse {
        String id = o.getAttribute("id").trim();
        if (!id.matches("[1-9][0-9]{0,9}")) {
            throw malformed(path, "an Object has the id '" + id + "', not a positive integer");
        }
        if (!ids.add(id)) {
            throw malformed(path, "the object id " + id + " is used twice");
        }
        String type = o.getAttribute("type");
        if (MIRElementType.getCode(type) < 0) {
            throw malformed(path, "Object " + id + " has the unknown type '" + type + "'");
        }
        if (level == HIGH) {
            say(log, MessageLevel.DEBUG, "MIMB_D0002", "Read " + type + " '" + o.getAttribute("name") + "' (id " + id + ")");
        }
        for (Element c : children(o, null)) {
            if (c.getTagName().equals("Object")) {
                readObject(c, ids, path, log, level);
            } else if (!c.getTagName().equals("Attribute") || !c.hasAttribute("name")) {
                throw malformed(path, "Object " + id + " holds <" + c.getTagName() + ">, expected Object or named Attribute");
            }
        }
    }

    /** Writes the model indented, without its password attribute, comments and layout whitespace. */
    private static void write(Element model, File target, Log log, int level) throws MimbErrorResponse {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = (Element) doc.importNode(model, true);
            doc.appendChild(root);
            root.removeAttribute("password");
            clean(root);
            File dir = target.getAbsoluteFile().getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create the directory " + dir);
            }
            if (level == HIGH) {
                say(log, MessageLevel.DEBUG, "MIMB_D0003", "Writing " + target.getAbsolutePath());
            }
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            try (OutputStream os = new FileOutputStream(target)) {
                t.transform(new DOMSource(doc), new StreamResult(os));
            }
        } catch (Exception e) {
            throw error("MIMB_E0007", "The model cannot be written to " + target.getPath() + ": " + e.getMessage(), e);
        }
    }

    private static void clean(Node n) {
        for (Node c = n.getFirstChild(); c != null;) {
            Node next = c.getNextSibling();
            boolean blank = c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().isEmpty()
                    && !n.getNodeName().endsWith("Expression");
            if (blank || c.getNodeType() == Node.COMMENT_NODE || c.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE) {
                n.removeChild(c);
            } else {
                clean(c);
            }
            c = next;
        }
    }

    private static void say(Log log, MessageLevel level, String code, String text) {
        log.printMimbLog(new LogType(new MessageType(level, code, text, null)));
    }

    private static MimbErrorResponse malformed(String path, String why) {
        return error("MIMB_E0005", "The model file " + path + " is malformed: " + why, null);
    }

    private static MimbErrorResponse error(String code, String text, Exception cause) {
        String trace = null;
        if (cause != null) {
            StringWriter sw = new StringWriter();
            cause.printStackTrace(new PrintWriter(sw));
            trace = sw.toString();
        }
        return new MimbErrorResponse(code, new LogType(new MessageType(MessageLevel.ERROR, code, text, trace)));
    }
}
