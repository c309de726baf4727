/* Stand-in for the MIR SDK's profile registry (see README): reads the profile set profiles.xml once from the class path. */
package MITI.sdk.profiles.impl;

import static com.ralnoro.svcs.commons.Http.children;

import MITI.sdk.MIRElementType;
import MITI.sdk.profiles.MIRProfile;
import MITI.sdk.profiles.MIRProfileCondition;
import MITI.sdk.profiles.MIRProfileEntity;
import MITI.sdk.profiles.MIRProfileGroup;
import MITI.sdk.profiles.MIRProfileLink;
import MITI.sdk.profiles.MIRProfileProperty;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;

/** The profiles, by name and by id. */
public final class MIRProfiler {

    private static final Map<String, MIRProfile> BY_NAME = new HashMap<>();
    private static final Map<Integer, MIRProfile> BY_ID = new HashMap<>();

    static {
        try (InputStream in = MIRProfiler.class.getResourceAsStream("profiles.xml")) {
            if (in == null) {
                throw new IllegalStateException("profiles.xml not found on the class path");
            }
            for (Element p : children(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getDocumentElement(), "Profile")) {
                MIRProfile profile = readProfile(p);
                if (BY_NAME.put(profile.getName(), profile) != null || BY_ID.put(profile.getProfileId(), profile) != null) {
                    throw new IllegalStateException("duplicate profile " + profile.getName());
                }
            }
            for (MIRProfile profile : BY_ID.values()) {
                checkContent(profile, profile, new HashSet<>());
            }
        } catch (Exception e) {
            throw new ExceptionInInitializerError(new IllegalStateException("Bad profile set profiles.xml: " + e.getMessage(), e));
        }
    }

    private MIRProfiler() {
    }

    /** The profile with this name, or null. */
    public static MIRProfile getProfile(String name) {
        return BY_NAME.get(name);
    }

    /** The profile with this id, or null. */
    public static MIRProfile getProfile(int id) {
        return BY_ID.get(id);
    }

    private static MIRProfile readProfile(Element p) {
        Map<String, MIRProfileEntity> entities = new LinkedHashMap<>();
        List<Element> elements = children(p, "Entity");
        for (Element e : elements) {
            short type = MIRElementType.getCode(e.getAttribute("type"));
            if (type < 0) {
                throw new IllegalStateException("unknown element type " + e.getAttribute("type"));
            }
            List<MIRProfileProperty> props = new ArrayList<>();
            for (Element prop : children(e, "Property")) {
                props.add(new MIRProfileProperty(prop.getAttribute("name")));
            }
            entities.put(e.getAttribute("name"), new MIRProfileEntity(Integer.parseInt(e.getAttribute("id")),
                    e.getAttribute("name"), type, optional(e, "icon"),
                    e.hasAttribute("condition") ? new MIRProfileCondition(e.getAttribute("condition")) : null,
                    Set.of(e.getAttribute("flags").split(" +")), optional(e, "content"),
                    props.toArray(new MIRProfileProperty[0])));
        }
        for (Element e : elements) {
            List<MIRProfileGroup> groups = new ArrayList<>();
            for (Element g : children(e, "Group")) {
                groups.add(new MIRProfileGroup(g.getAttribute("name"), links(g, entities)));
            }
            entities.get(e.getAttribute("name")).setLinks(links(e, entities), groups.toArray(new MIRProfileGroup[0]));
        }
        return new MIRProfile(Integer.parseInt(p.getAttribute("id")), p.getAttribute("name"),
                entities.values().toArray(new MIRProfileEntity[0]));
    }

    /** The Link children; "to" lists the reached entities' names separated by commas. */
    private static MIRProfileLink[] links(Element parent, Map<String, MIRProfileEntity> entities) {
        List<MIRProfileLink> links = new ArrayList<>();
        for (Element l : children(parent, "Link")) {
            List<MIRProfileEntity> to = new ArrayList<>();
            for (String name : l.getAttribute("to").split(",")) {
                MIRProfileEntity entity = entities.get(name.trim());
                if (entity == null) {
                    throw new IllegalStateException("link " + l.getAttribute("role") + " reaches unknown entity " + name);
                }
                to.add(entity);
            }
            links.add(new MIRProfileLink(l.getAttribute("role"), l.getAttribute("path"),
                    to.toArray(new MIRProfileEntity[0]), Boolean.parseBoolean(l.getAttribute("child"))));
        }
        return links.toArray(new MIRProfileLink[0]);
    }

    /** Fails when a content profile is unknown or leads back to start. */
    private static void checkContent(MIRProfile start, MIRProfile profile, Set<String> seen) {
        for (MIRProfileEntity e : profile.getProfileEntities()) {
            String content = e.getContentProfile();
            if (content == null || !seen.add(content)) {
                continue;
            }
            MIRProfile next = BY_NAME.get(content);
            if (next == null || next == start) {
                throw new IllegalStateException("profile " + start.getName() + ": content profile " + content
                        + (next == null ? " is unknown" : " reaches the profile itself"));
            }
            checkContent(start, next, seen);
        }
    }

    private static String optional(Element e, String att) {
        return e.getAttribute(att).isEmpty() ? null : e.getAttribute(att);
    }
}
