/* Stand-in for the bridge library's bridge registry (see README): loads the bridge catalogue. */
package MITI.bridges.mimb;

import static com.ralnoro.svcs.commons.Http.children;

import MITI.sf.client.axis.gen.*;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * The bridges this library provides, read once from the class-path catalogue MIRModelBridges.xml
 * beside this class.
 */
public final class MIRModelBridges {
    private static Map<DirectionType, List<GetBridgeInformationResponse>> catalogue;

    private MIRModelBridges() {
    }

    /** The bridges of a direction, in catalogue order. */
    public static synchronized List<GetBridgeInformationResponse> getBridges(DirectionType direction) {
        if (catalogue == null) {
            catalogue = load();
        }
        return catalogue.get(direction);
    }

    /** The bridge with this exact identifier for the direction, or null. */
    public static GetBridgeInformationResponse getBridge(String identifier, DirectionType direction) {
        for (GetBridgeInformationResponse b : getBridges(direction)) {
            if (b.getBridgeIdentifier().equals(identifier)) {
                return b;
            }
        }
        return null;
    }

    private static Map<DirectionType, List<GetBridgeInformationResponse>> load() {
        Map<DirectionType, List<GetBridgeInformationResponse>> m = new EnumMap<>(DirectionType.class);
        for (DirectionType d : DirectionType.values()) {
            m.put(d, new ArrayList<>());
        }
        try (InputStream in = MIRModelBridges.class.getResourceAsStream("MIRModelBridges.xml")) {
            if (in == null) {
                throw new IllegalStateException("bridge catalogue MIRModelBridges.xml not found");
            }
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            for (Element b : children(root, "Bridge")) {
                List<GetBridgeInformationResponseBridgeParameter> params = new ArrayList<>();
                for (Element p : children(b, "Parameter")) {
                    List<GetBridgeInformationResponseBridgeParameterPossibleValue> values = new ArrayList<>();
                    for (Element v : children(p, "PossibleValue")) {
                        values.add(new GetBridgeInformationResponseBridgeParameterPossibleValue(
                                v.getTextContent().trim(), v.getAttribute("identifier")));
                    }
                    List<String> exts = new ArrayList<>();
                    for (Element e : children(p, "FileExtension")) {
                        exts.add(e.getTextContent().trim());
                    }
                    params.add(new GetBridgeInformationResponseBridgeParameter(p.getAttribute("identifier"),
                            p.getAttribute("displayName"), description(p), BridgeParameterType.valueOf(p.getAttribute("type")),
                            Boolean.parseBoolean(p.getAttribute("mandatory")),
                            p.hasAttribute("default") ? p.getAttribute("default") : null,
                            values.toArray(new GetBridgeInformationResponseBridgeParameterPossibleValue[0]),
                            exts.toArray(new String[0])));
                }
                m.get(DirectionType.valueOf(b.getAttribute("direction"))).add(new GetBridgeInformationResponse(
                        b.getAttribute("identifier"), b.getAttribute("displayName"), description(b),
                        Boolean.parseBoolean(b.getAttribute("multiModel")),
                        params.toArray(new GetBridgeInformationResponseBridgeParameter[0])));
            }
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the bridge catalogue: " + e.getMessage(), e);
        }
        return m;
    }

    private static String description(Element e) {
        List<Element> d = children(e, "Description");
        return d.isEmpty() ? "" : d.get(0).getTextContent().trim();
    }
}
