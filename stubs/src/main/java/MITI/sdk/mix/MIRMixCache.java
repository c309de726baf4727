/* Stand-in for the MIR SDK's model reader (see README): reads the stand-in XML model format. */
package MITI.sdk.mix;

import static com.ralnoro.svcs.commons.Http.children;

import MITI.MIRException;
import MITI.sdk.MIRDirectoryStructureModel;
import MITI.sdk.MIRElementType;
import MITI.sdk.MIRModel;
import MITI.sdk.MIR_Object;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.xml.sax.helpers.DefaultHandler;

/** Reads single model files and multi-model directories. */
public class MIRMixCache {

    private static final Set<String> LINEAGE_TYPES = Set.of("data", "stitching", "semantic", "summary", "control");

    private final File input;

    /** @param input a model file or a model directory */
    public MIRMixCache(File input) {
        this.input = input;
    }

    /** Reads one model file as model 0. */
    public MIRModel readFile(File modelFile) throws MIRException {
        return read(modelFile, 0);
    }

    /** Reads the input directory's MultiModel.xml and the model file of every entry. */
    public MIRDirectoryStructureModel loadDirectoryStructure() throws MIRException {
        File dir = input.isFile() ? input.getAbsoluteFile().getParentFile() : input;
        File file = MIRMixManager.getMultiModelFile(dir);
        Element doc = parse(file, "DirectoryStructure");
        MIR_Object root = new MIR_Object(0, 0, MIRElementType.DIRECTORY_STRUCTURE, doc.getAttribute("name"));
        Map<Integer, MIR_Object> objects = new LinkedHashMap<>();
        objects.put(0, root);
        List<MIRModel> models = new ArrayList<>();
        List<File> files = new ArrayList<>();
        for (Element e : children(doc, "ModelEntry")) {
            int id = id(e, "id", file);
            if (objects.containsKey(id)) {
                throw malformed(file, "duplicate model entry id " + id);
            }
            if (e.getAttribute("file").isEmpty()) {
                throw malformed(file, "model entry " + id + " has no file");
            }
            MIR_Object entry = new MIR_Object(id, 0, MIRElementType.STORED_MODEL, e.getAttribute("name"));
            root.addChild(entry);
            objects.put(id, entry);
            File modelFile = new File(dir, e.getAttribute("file"));
            files.add(modelFile);
            models.add(read(modelFile, id));
        }
        return new MIRDirectoryStructureModel(root.getName(), root, objects, models, files);
    }

    private MIRModel read(File file, int modelId) throws MIRException {
        Element doc = parse(file, "Model");
        List<Element> tops = children(doc, "Object");
        if (tops.size() != 1) {
            throw malformed(file, "expected exactly one top-level Object, found " + tops.size());
        }
        Map<Integer, MIR_Object> objects = new HashMap<>();
        MIR_Object root = readObject(tops.get(0), modelId, objects, file);
        List<MIRModel.Reference> refs = new ArrayList<>();
        for (Element e : children(doc, "Reference")) {
            refs.add(new MIRModel.Reference(end(e, "source", objects, file), end(e, "destination", objects, file),
                    e.getAttribute("role"), e.getAttribute("path")));
        }
        List<MIRModel.Lineage> lineage = new ArrayList<>();
        for (Element e : children(doc, "Lineage")) {
            String type = e.hasAttribute("type") ? e.getAttribute("type") : "data";
            if (!LINEAGE_TYPES.contains(type)) {
                throw malformed(file, "unknown lineage type '" + type + "'");
            }
            lineage.add(new MIRModel.Lineage(end(e, "source", objects, file), end(e, "destination", objects, file),
                    type, texts(e, "Expression"), texts(e, "ParentExpression")));
        }
        String name = doc.getAttribute("name").isEmpty() ? root.getName() : doc.getAttribute("name");
        return new MIRModel(modelId, name, root, objects, refs, lineage);
    }

    private MIR_Object readObject(Element e, int modelId, Map<Integer, MIR_Object> objects, File file)
            throws MIRException {
        int id = id(e, "id", file);
        short type = MIRElementType.getCode(e.getAttribute("type"));
        if (type < 0) {
            throw malformed(file, "object " + id + " has unknown type '" + e.getAttribute("type") + "'");
        }
        if (objects.containsKey(id)) {
            throw malformed(file, "duplicate object id " + id);
        }
        MIR_Object obj = new MIR_Object(id, modelId, type, e.getAttribute("name"));
        objects.put(id, obj);
        for (Element c : children(e, null)) {
            if (c.getTagName().equals("Attribute")) {
                obj.addAttribute(c.getAttribute("name"), c.getAttribute("value"));
            } else if (c.getTagName().equals("Object")) {
                obj.addChild(readObject(c, modelId, objects, file));
            }
        }
        return obj;
    }

    /** A positive integer attribute. */
    private static int id(Element e, String att, File file) throws MIRException {
        try {
            int id = Integer.parseInt(e.getAttribute(att).trim());
            if (id > 0) {
                return id;
            }
        } catch (NumberFormatException ex) {
            // reported below
        }
        throw malformed(file, "<" + e.getTagName() + "> has a missing or invalid " + att + " '" + e.getAttribute(att) + "'");
    }

    /** A link end: the id of an object of the model. */
    private static int end(Element e, String att, Map<Integer, MIR_Object> objects, File file) throws MIRException {
        int id = id(e, att, file);
        if (!objects.containsKey(id)) {
            throw malformed(file, "<" + e.getTagName() + "> " + att + " " + id + " is not an object of the model");
        }
        return id;
    }

    private static List<String> texts(Element e, String tag) {
        List<String> texts = new ArrayList<>();
        for (Element c : children(e, tag)) {
            texts.add(c.getTextContent());
        }
        return texts;
    }

    private static Element parse(File file, String rootTag) throws MIRException {
        if (!file.isFile()) {
            throw new MIRException("File not found: " + file.getAbsolutePath());
        }
        Element root;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = f.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            root = builder.parse(file).getDocumentElement();
        } catch (Exception e) {
            throw new MIRException("Malformed model file " + file.getAbsolutePath() + ": not XML: " + e.getMessage(), e);
        }
        if (!root.getTagName().equals(rootTag)) {
            throw malformed(file, "root element is <" + root.getTagName() + ">, expected <" + rootTag + ">");
        }
        return root;
    }

    private static MIRException malformed(File file, String message) {
        return new MIRException("Malformed model file " + file.getAbsolutePath() + ": " + message);
    }
}
