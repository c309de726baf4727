/* Stand-in for the MIR SDK's in-memory profiler (see README): walks a model read by MIRMixCache through a profile. */
package MITI.sdk.profiles.impl.memory;

import MITI.MIRException;
import MITI.sdk.MIRDirectoryStructureModel;
import MITI.sdk.MIRElementType;
import MITI.sdk.MIRModel;
import MITI.sdk.MIR_Object;
import MITI.sdk.profiles.AggregationProfileLink;
import MITI.sdk.profiles.LineageProfileLink;
import MITI.sdk.profiles.MIRProfile;
import MITI.sdk.profiles.MIRProfileEntity;
import MITI.sdk.profiles.MIRProfileGroup;
import MITI.sdk.profiles.MIRProfileLink;
import MITI.sdk.profiles.ProfileLink;
import MITI.sdk.profiles.ProfiledAttribute;
import MITI.sdk.profiles.ProfiledObject;
import MITI.sdk.profiles.Profiler;
import MITI.sdk.profiles.ProfilerOptions;
import MITI.sdk.profiles.ReferenceProfileLink;
import MITI.sdk.profiles.impl.MIRProfiler;
import MITI.server.services.common.mir.ObjectDefinition;
import MITI.server.services.common.mir.ProfiledObjectDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Profiles a single model or a directory structure. Objects whose type the applicable profile does not
 * map are skipped with their subtree. Inside a directory structure, the models' objects use the content
 * profile of the root profile's StoredModel entity when it has one, else the root profile.
 */
public class MemoryProfiler implements Profiler {

    private final MIRModel top;
    private final Map<Integer, MIRModel> models = new LinkedHashMap<>();
    private MIRProfile rootProfile = MIRProfiler.getProfile(0);
    private ProfilerOptions options = new ProfilerOptions();

    public MemoryProfiler(MIRModel model) {
        top = model;
        models.put(model.getModelId(), model);
        if (model instanceof MIRDirectoryStructureModel ds) {
            for (MIRModel m : ds.getModels()) {
                models.put(m.getModelId(), m);
            }
        }
    }

    @Override
    public void setRootProfile(int profileId) throws MIRException {
        MIRProfile profile = MIRProfiler.getProfile(profileId);
        if (profile == null) {
            throw new MIRException("Unknown profile id: " + profileId);
        }
        rootProfile = profile;
    }

    @Override
    public MIRProfile getRootProfile() {
        return rootProfile;
    }

    @Override
    public void setOptions(ProfilerOptions options) {
        this.options = options;
    }

    @Override
    public ProfiledObject getRootObject() {
        return wrap(top.getRoot());
    }

    @Override
    public Iterator<ProfileLink> createIterator(ProfiledObject root) {
        List<ProfileLink> links = new ArrayList<>();
        MIR_Object r = resolve(root);
        if (entity(r) == null) {
            return links.iterator();
        }
        Set<MIR_Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        seen.add(r);
        links.add(new AggregationProfileLink(null, wrap(r), MIRElementType.getName(r.getType())));
        walkModel(r, models.get(r.getModelId()), links, seen);
        if (r == top.getRoot() && top instanceof MIRDirectoryStructureModel ds) {
            for (MIRModel m : ds.getModels()) {
                MIR_Object entry = top.getObject(m.getModelId());
                if (seen.contains(entry) && entity(m.getRoot()) != null) {
                    links.add(aggregation(entry, m.getRoot()));
                    seen.add(m.getRoot());
                    walkModel(m.getRoot(), m, links, seen);
                }
            }
        }
        return links.iterator();
    }

    /** The aggregation links below root, then the model's references and lineage between objects seen. */
    private void walkModel(MIR_Object root, MIRModel model, List<ProfileLink> links, Set<MIR_Object> seen) {
        walk(root, links, seen);
        for (MIRModel.Reference ref : model.getReferences()) {
            MIR_Object s = model.getObject(ref.source()), d = model.getObject(ref.destination());
            if (seen.contains(s) && seen.contains(d)) {
                links.add(new ReferenceProfileLink(wrap(s), wrap(d), new MIRProfileLink(ref.role(), ref.path(),
                        new MIRProfileEntity[] {entity(d)}, false)));
            }
        }
        for (MIRModel.Lineage lin : model.getLineage()) {
            MIR_Object s = model.getObject(lin.source()), d = model.getObject(lin.destination());
            if (seen.contains(s) && seen.contains(d)) {
                ProfileLink.LINK_TYPE type = switch (lin.type()) {
                    case "stitching" -> ProfileLink.LINK_TYPE.STITCHING;
                    case "semantic" -> ProfileLink.LINK_TYPE.SEMANTIC_LINK;
                    case "summary" -> ProfileLink.LINK_TYPE.SUMMARY_LINEAGE;
                    case "control" -> ProfileLink.LINK_TYPE.CONTROL_LINEAGE;
                    default -> ProfileLink.LINK_TYPE.DATA_LINEAGE;
                };
                links.add(new LineageProfileLink(wrap(s), wrap(d), type, lin.expressions().toArray(new String[0]),
                        lin.parentExpressions().toArray(new String[0])));
            }
        }
    }

    private void walk(MIR_Object obj, List<ProfileLink> links, Set<MIR_Object> seen) {
        for (MIR_Object child : obj.getChildren()) {
            if (entity(child) != null) {
                links.add(aggregation(obj, child));
                seen.add(child);
                walk(child, links, seen);
            }
        }
    }

    private AggregationProfileLink aggregation(MIR_Object parent, MIR_Object child) {
        MIRProfileEntity pe = entity(parent), ce = entity(child);
        String path = MIRElementType.getName(child.getType());
        for (MIRProfileLink l : linksOf(pe)) {
            if (l.isChildLinkType() && l.reaches(ce)) {
                path = l.getPath();
                break;
            }
        }
        return new AggregationProfileLink(wrap(parent), wrap(child), path);
    }

    /** The entity's links, then its groups' links. */
    private static List<MIRProfileLink> linksOf(MIRProfileEntity entity) {
        List<MIRProfileLink> links = new ArrayList<>();
        if (entity != null) {
            links.addAll(List.of(entity.getProfileLinks()));
            for (MIRProfileGroup g : entity.getProfileGroups()) {
                links.addAll(List.of(g.getProfileLinks()));
            }
        }
        return links;
    }

    @Override
    public ProfiledAttribute[] getAttributes(ProfiledObject obj) {
        MIR_Object o = resolve(obj);
        List<ProfiledAttribute> atts = new ArrayList<>();
        atts.add(new ProfiledAttribute("Object Id", String.valueOf(o.getId())));
        atts.add(new ProfiledAttribute("Name", o.getName()));
        for (String[] att : o.getAttributes()) {
            atts.add(new ProfiledAttribute(att[0], att[1]));
        }
        return atts.toArray(new ProfiledAttribute[0]);
    }

    @Override
    public String getProfiledObjectIdentity(ProfiledObject obj) {
        String path = namePath(resolve(obj));
        return path != null ? path : getObjectIdentity(obj);
    }

    @Override
    public String getObjectIdentity(ProfiledObject obj) {
        ObjectDefinition def = obj.getObjectDefinition();
        return models.get(def.getModelId()).getRoot().getName() + def.serialize();
    }

    @Override
    public boolean isRepeatableIdentity(ProfiledObject obj) {
        return namePath(resolve(obj)) != null;
    }

    /** "Type:name" segments from the top root down, joined by "/"; null when a name on the path is empty. */
    private String namePath(MIR_Object obj) {
        String path = null;
        for (MIR_Object o = obj; o != null; o = parent(o)) {
            if (o.getName().isEmpty()) {
                return null;
            }
            String segment = MIRElementType.getName(o.getType()) + ":" + o.getName();
            path = path == null ? segment : segment + "/" + path;
        }
        return path;
    }

    @Override
    public MIRProfileEntity getProfileEntity(ProfiledObject obj) {
        return entity(resolve(obj));
    }

    @Override
    public MIRProfileGroup getProfileGroup(ProfiledObject obj) {
        MIR_Object o = resolve(obj), p = parent(o);
        MIRProfileEntity ce = entity(o);
        if (p != null && entity(p) != null) {
            for (MIRProfileGroup g : entity(p).getProfileGroups()) {
                for (MIRProfileLink l : g.getProfileLinks()) {
                    if (l.reaches(ce)) {
                        return g;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public ProfiledObject getClassifier(ProfiledObject obj) {
        for (MIR_Object p = parent(resolve(obj)); p != null; p = parent(p)) {
            MIRProfileEntity e = entity(p);
            if (e != null && e.isClassifier()) {
                return wrap(p);
            }
        }
        return null;
    }

    @Override
    public ProfiledObject getReportItemParent(ProfiledObject obj) {
        return getParent(obj);
    }

    @Override
    public boolean isConnection(ProfiledObject obj) {
        MIRProfileEntity e = entity(resolve(obj));
        return e != null && e.isConnection();
    }

    @Override
    public ProfiledObject getParent(ProfiledObject obj) {
        MIR_Object p = parent(resolve(obj));
        return p == null ? null : wrap(p);
    }

    /** The aggregation parent; a directory model's root has its StoredModel entry [0,k]. */
    private MIR_Object parent(MIR_Object obj) {
        if (obj.getParent() != null || obj.getModelId() == top.getModelId()) {
            return obj.getParent();
        }
        return top.getObject(obj.getModelId());
    }

    /** The entity mapping the object's type in the profile of its model, or null. */
    private MIRProfileEntity entity(MIR_Object obj) {
        MIRProfile profile = rootProfile;
        if (obj.getModelId() != top.getModelId()) {
            MIRProfileEntity stored = rootProfile.getEntity(MIRElementType.STORED_MODEL);
            if (stored != null && stored.getContentProfile() != null) {
                profile = MIRProfiler.getProfile(stored.getContentProfile());
            }
        }
        return profile.getEntity(obj.getType());
    }

    private ProfiledObject wrap(MIR_Object obj) {
        MIRProfileEntity e = entity(obj);
        return new ProfiledObject(new ProfiledObjectDefinition(obj.getModelId(), obj.getId(), obj.getType(),
                obj.getName()), e == null ? null : e.getName());
    }

    private MIR_Object resolve(ProfiledObject obj) {
        ObjectDefinition def = obj.getObjectDefinition();
        MIRModel model = models.get(def.getModelId());
        MIR_Object o = model == null ? null : model.getObject(def.getObjectId());
        if (o == null) {
            throw new IllegalArgumentException("Not an object of the profiled model: " + def);
        }
        return o;
    }
}
