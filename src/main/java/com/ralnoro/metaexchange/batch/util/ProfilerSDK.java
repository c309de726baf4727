/*
 * Writes two kinds of XML from a metadata model library. doProcessProfile lists a profile's entity
 * definitions, with their properties, links, groups and nested content profiles, to a print
 * stream. processModel loads a model file or directory and builds a profiler, then walks the
 * profiler's links from the root object, building a tree of PartnerProfiledObject nodes keyed by
 * object definition. Whenever an aggregation link moves into another model, flush hands the
 * finished tree to a ten-thread pool that writes one XML file per model. setRootProfileId and
 * setUseNewProfiler must be called before processModel to take effect, and close() waits for
 * pending writes.
 */
package com.ralnoro.metaexchange.batch.util;

import MITI.MIRException;
import MITI.messages.MIRProfiler.PRFLR;
import MITI.sdk.MIRDirectoryStructureModel;
import MITI.sdk.MIRElementType;
import MITI.sdk.MIRModel;
import MITI.sdk.MIR_Object;
import MITI.sdk.mix.MIRMixCache;
import MITI.sdk.mix.MIRMixManager;
import MITI.sdk.profiles.AggregationProfileLink;
import MITI.sdk.profiles.LineageProfileLink;
import MITI.sdk.profiles.MIRProfile;
import MITI.sdk.profiles.MIRProfileEntity;
import MITI.sdk.profiles.MIRProfileGroup;
import MITI.sdk.profiles.MIRProfileLink;
import MITI.sdk.profiles.MIRProfileProperty;
import MITI.sdk.profiles.ProfileLink;
import MITI.sdk.profiles.ProfiledAttribute;
import MITI.sdk.profiles.ProfiledObject;
import MITI.sdk.profiles.Profiler;
import MITI.sdk.profiles.ProfilerFactory;
import MITI.sdk.profiles.ProfilerOptions;
import MITI.sdk.profiles.ReferenceProfileLink;
import MITI.sdk.profiles.impl.MIRProfiler;
import MITI.sdk.profiles.impl.memory.MIRContentLoopDetector;
import MITI.server.services.common.mir.ObjectIdentifier;

import com.ralnoro.text.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public class ProfilerSDK {

    private Integer profileId = null;
    /**
     * Maps each object identity to the first object seen with it, so checkUniqueId can detect
     * repeats; flush clears it, so duplicates are detected only within one model.
     */
    private TreeMap<String, ProfiledObject> uniqueIds = new TreeMap<String, ProfiledObject>();
    /**
     * Holds the tree of the model being built, keyed by object definition; flush replaces it with
     * a fresh map and gives the old one to the writer thread.
     */
    private Map<ObjectIdentifier, PartnerProfiledObject> objectMap = new TreeMap<ObjectIdentifier, PartnerProfiledObject>();
    private Profiler profiler;
    private ProfilerOptions options;
    /**
     * Runs the file writes queued by flush, so walking the next model overlaps with writing the
     * previous one.
     */
    private ExecutorService executor;
    /**
     * Entity names already written by processEntity; nothing clears it, so names used by an
     * earlier processProfile call still force the id prefix in later calls on the same instance.
     */
    private HashSet<String> uniqueNames = new HashSet<String>();
    /**
     * Name each harvested entity will carry in its Entity element, rebuilt per doProcessProfile so
     * EntityRef and LinkedEntity elements can refer to entities not yet written.
     */
    private Map<MIRProfileEntity, String> entityNames = new HashMap<MIRProfileEntity, String>();
    private boolean useProfiledObjectIdentity = true;
    private boolean useNewProfilerImpl = false;
    private Map<String, String> objectIdentityMap = new TreeMap<String, String>();

    static String fileSep = File.separator;
    protected Logger logger;

    /**
     * The pool created here lives until close() is called.
     */
    public ProfilerSDK(Logger logger) throws MIRException {

        this.logger = logger;
        executor = Executors.newFixedThreadPool(10);
    }

    public void setRootProfileId(int profileId) {
        this.profileId = profileId;
    }

    public void setUseNewProfiler(boolean useNewProfiler) {
        this.useNewProfilerImpl = useNewProfiler;
    }

    public void close() {

        // shutdown refuses new tasks but lets already queued dumpFile tasks finish.
        executor.shutdown();
        try {
            // Waits with effectively no time limit; an interrupt ends the wait without error while
            // queued writes keep running.
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Collects names and entities depth first: each entity is followed at once by the entities of
     * its content profile. Example: profile A holds e1 (content profile B) and e2, and B holds b1;
     * the result is names [A, B] and entities [e1, b1, e2]. A content profile reached from two
     * entities is harvested twice, so the list can hold the same entity more than once.
     */
    private void harvestProfileEntities(ArrayList<String> profileNames, ArrayList<MIRProfileEntity> entities,
                                        MIRProfile profile) {


        profileNames.add(profile.getName());
        MIRProfileEntity[] profileEntities = profile.getProfileEntities();
        for (MIRProfileEntity entity : profileEntities) {
            entities.add(entity);
            if (entity.getContentProfile() != null) {
                MIRProfile childProfile = MIRProfiler.getProfile(entity.getContentProfile());
                harvestProfileEntities(profileNames, entities, childProfile);
            }
        }
    }

    /**
     * Writes one Entity element with its Props, Links, LinkedEntity and Groups children; links
     * name their targets through entityNames instead of writing them inline.
     */
    private void processEntity(MIRProfileEntity entity, PrintStream outputStream) throws MIRException {

        boolean isClassifier = entity.isClassifier();
        boolean isFeature = entity.isFeature();
        boolean isDataPackage = entity.isDataPackage();

        String condition = (entity.getCondition() == null ? "" : entity.getCondition().toMPath());
        String iconFileName = entity.getIcon();
        // Without an icon the element type name is used, e.g. a type named Table gives
        // "Table.gif".
        if (null == iconFileName || 0 == iconFileName.length()) {
            String mirElementTypeName = MIRElementType.getName(entity.getElementType());
            iconFileName = mirElementTypeName + ".gif";
        }

        String entityName = entity.getName();
        // A repeated name gets the entity id as prefix, e.g. a second "Customer" with id 42
        // becomes "42.Customer". This is the same rule doProcessProfile applies in the same order,
        // so the written name matches the one links already use.
        if (uniqueNames.contains(entityName)) {
            entityName = String.format("%d.%s", entity.getId(), entityName);
        }
        uniqueNames.add(entityName);

        outputStream.println(" <Entity name=\"" + entityName +
                "\" icon=\"" + iconFileName +
                "\" class=\"" + MIRElementType.toString(entity.getElementType()) +
                "\" condition=\"" + condition +
                "\" isDataPackage=\"" + isDataPackage +
                "\" isClassifier=\"" + isClassifier +
                "\" isFeature=\"" + isFeature +
                "\" isRoot=\"" + entity.isRoot() + "\">");

        outputStream.println("  <Props>");
        MIRProfileProperty[] attributes = entity.getProfileAttributes();
        for (MIRProfileProperty property : attributes) {
            outputStream.println("    <prop name=\"" + property.getName() + "\"/>");
        }
        outputStream.println("  </Props>");

        MIRProfileLink[] links = entity.getProfileLinks();
        if (links != null && links.length > 0) {
            outputStream.println("  <Links>");
            for (MIRProfileLink link : links) {
                MIRProfileEntity[] childrenProfileClasses = link.getChildren();
                // Links without child entities are left out, and the Links element is written even
                // when all of them are left out.
                if (childrenProfileClasses != null && childrenProfileClasses.length > 0) {
                    outputStream.println("    <link name=\"" + link.getRoleName() + "\" path=\"" + link.getPath() + "\" isChild=\"" + link.isChildLinkType() + "\">");
                    for (int i = 0; i < childrenProfileClasses.length; i++) {
                        MIRProfileEntity childEntity = childrenProfileClasses[i];
                        // Only entities harvested for the current profile have an entry in
                        // entityNames.
                        outputStream.println("      <EntityRef name=\"" + entityNames.get(childEntity) + "\"/>");
                    }
                    outputStream.println("    </link>");
                }
            }
            outputStream.println("  </Links>");
        }

        if (entity.getContentProfile() != null) {

            // The content profile is referred to through its root entity, under the name given
            // during harvesting.
            MIRProfile childProfile = MIRProfiler.getProfile(entity.getContentProfile());
            MIRProfileEntity childEntity = childProfile.getRootProfileEntity();
            if (childEntity != null) {
                outputStream.println("  <LinkedEntity profile =\"" + entity.getContentProfile() + "\" name=\"" + entityNames.get(childEntity) + "\"/>");
            }
        }

        MIRProfileGroup[] groups = entity.getProfileGroups();
        if (groups != null && groups.length > 0) {

            outputStream.println("  <Groups>");
            // Each group writes the same link elements as the Links section, and a group without
            // links still writes an empty group element.
            for (MIRProfileGroup group : groups) {
                outputStream.println("    <group>");

                MIRProfileLink[] groupLinks = group.getProfileLinks();
                if (groupLinks != null) {
                    for (MIRProfileLink link : groupLinks) {
                        MIRProfileEntity[] childrenProfileClasses = link.getChildren();
                        if (childrenProfileClasses != null && childrenProfileClasses.length > 0) {
                            outputStream.println("    <link name=\"" + link.getRoleName() + "\" path=\"" + link.getPath() + "\" isChild=\"" + link.isChildLinkType() + "\">");
                            for (int i = 0; i < childrenProfileClasses.length; i++) {
                                MIRProfileEntity childEntity = childrenProfileClasses[i];
                                outputStream.println("      <EntityRef name=\"" + entityNames.get(childEntity) + "\"/>");
                            }
                            outputStream.println("    </link>");
                        }
                    }
                }
                outputStream.println("    </group>");
            }
            outputStream.println("  </Groups>");
        }
        outputStream.println(" </Entity>");
    }

    /**
     * Harvests all entities reachable from the profile, precomputes their names, logs every
     * profile visited, then writes the entities in harvest order inside one Entities element.
     */
    private void doProcessProfile(MIRProfile profile, PrintStream outputStream) throws MIRException {

        logger.info(Message.format(RB.getResources(), "ProfilerSDK.modelgen.fmt.txt",
                profile.getName(), profile.getProfileId()));
        ArrayList<String> profileNames = new ArrayList<String>();
        ArrayList<MIRProfileEntity> entities = new ArrayList<MIRProfileEntity>();
        harvestProfileEntities(profileNames, entities, profile);
        // Links name each entity as its Entity element will, so the renaming rule of
        // processEntity is first applied to a copy of the names in use.
        entityNames.clear();
        // The precomputation works on a copy so that it does not mark names used before
        // processEntity writes them.
        HashSet<String> names = new HashSet<String>(uniqueNames);
        for (MIRProfileEntity entity : entities) {
            String entityName = names.contains(entity.getName()) ? String.format("%d.%s", entity.getId(), entity.getName()) : entity.getName();
            names.add(entityName);
            // For an entity harvested twice, putIfAbsent keeps the name of its first occurrence,
            // which is the one its first Entity element carries.
            entityNames.putIfAbsent(entity, entityName);
        }

        logger.info(RB.getStringResource("ProfilerSDK.profile.look.txt"));
        for (String pName : profileNames) {
            logger.info(pName);
        }

        outputStream.println("<Entities>");
        for (MIRProfileEntity entity : entities) {
            processEntity(entity, outputStream);
        }
        outputStream.println("</Entities>");
    }

    /**
     * This method displays information about all of the entities which this profile uses.
     *
     * @param profileName The name of the MIT profile to query
     * @param outputStream Where the output is sent
     */
    public void processProfile(String profileName, PrintStream outputStream) throws MIRException {

        MIRProfile profile = MIRProfiler.getProfile(profileName);
        // An unknown profile is only logged, and nothing is written to the stream.
        if (profile == null) {
            logger.error(Message.format(RB.getResources(), "ProfilerSDK.noProfile.err.fmt.txt", profileName));
            return;
        }
        doProcessProfile(profile, outputStream);
    }

    /**
     * This method displays information about all of the entities which this profile uses.
     *
     * @param profileId The ID of the MIT profile to query
     * @param outputStream Where the output is sent
     */
    public void processProfile(int profileId, PrintStream outputStream) throws MIRException {

        MIRProfile profile = MIRProfiler.getProfile(profileId);
        // Same lookup as the name-based overload, keyed by numeric id.
        if (profile == null) {
            logger.error(Message.format(RB.getResources(), "ProfilerSDK.noProfile.err.fmt.txt", profileId));
            return;
        }
        doProcessProfile(profile, outputStream);
    }

    /**
     * Profiles one model into the given output file or directory; OLAP models are included because
     * skipping is turned off.
     */
    public void processModel(File modelFile, File file) throws MIRException, FileNotFoundException {

        options = new ProfilerOptions();
        options.setSkipOverOlapModels(false);
        // Each call profiles its own model, so the profiler and the identities of a previous
        // model are dropped.
        profiler = null;
        objectIdentityMap.clear();
        // createProfiler reads profileId and useNewProfilerImpl at this point, so their setters
        // must be called earlier.
        createProfiler(modelFile);
        processModel(file);
    }

    /**
     * Clears the output target first: in a directory each entry is deleted and failures are only
     * logged, so a non-empty subdirectory stays behind; a plain file is deleted.
     */
    private void processModel(File file) throws MIRException, FileNotFoundException {
        if (file.isDirectory()) {
            // Delete files
            File[] files = file.listFiles();

            for (final File f : files) {
                if (!f.delete()) {
                    logger.warn(Message.format(RB.getResources(), "ProfilerSDK.deleteFail.err.fmt.txt", f));
                }
            }
        } else {
            file.delete();
        }
        // The first object inserted for the current model, which becomes the root of the tree that
        // flush writes.
        PartnerProfiledObject currentRoot = null;

        ProfiledObject rootObj = profiler.getRootObject();

        if (rootObj == null) {
            logger.error(RB.getStringResource("ProfilerSDK.rootObject.err.txt"));
            return;
        }
        profiler.getRootProfile();

        // The iterator yields links in traversal order: aggregation links bring in new objects,
        // other links connect objects already inserted.
        Iterator<ProfileLink> linkIterator = profiler.createIterator(rootObj);

        // Check that the iterator exists
        if (linkIterator == null) {
            logger.error(RB.getStringResource("ProfilerSDK.rootObject.interator.err.txt"));
            return;
        }

        while (linkIterator.hasNext()) {

            // Get the next child link
            ProfileLink link = linkIterator.next();
            ProfiledObject dst = link.getDestinationNode();
            // A change of model id closes the current tree. Example: with objects of model 7
            // inserted, a destination in model 9 flushes the model-7 tree, and the model-9 object
            // then becomes the new root.
            if (link.getLinkType() == ProfileLink.LINK_TYPE.AGGREGATION) {
                //Check if we need to start a new root
                if (currentRoot != null && currentRoot.getProfiledObject().getObjectDefinition().getModelId() != dst.getObjectDefinition().getModelId()) {
                    flush(currentRoot, file);
                    currentRoot = null;
                }
                PartnerProfiledObject partnerObject = insertObject(link, profiler);
                if (currentRoot == null) {
                    currentRoot = partnerObject;
                }
            } else {
                // Reference and lineage links are resolved against the current model's objectMap
                // and root.
                insertLink(currentRoot, link);
            }
        }
        // Writes the tree of the last model, which no later model change has flushed.
        flush(currentRoot, file);
    }

    /**
     * Swapping objectMap lets the writer thread own the old tree while the walk fills a new map.
     * Write failures are printed inside the task and never reach processModel's caller, and the
     * write may still be running when processModel returns.
     */
    private void flush(final PartnerProfiledObject currentRoot, final File file) throws FileNotFoundException, MIRException {
        //re-initialize objectMap
        final Map<ObjectIdentifier, PartnerProfiledObject> oldObjectMap = objectMap;
        objectMap = new HashMap<ObjectIdentifier, PartnerProfiledObject>();
        uniqueIds.clear();
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    dumpFile(currentRoot, file, oldObjectMap);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (MIRException e) {
                    e.printStackTrace();
                }
            }
        };
        executor.execute(runnable);
    }

    /**
     * Writes one model's tree as a ProfileOutput document with Objects, References and Lineage
     * sections, each produced by the root node's own printing methods.
     */
    private void dumpFile(PartnerProfiledObject currentRoot, File file, Map<ObjectIdentifier, PartnerProfiledObject> oldObjectMap) throws FileNotFoundException, MIRException {
        PrintStream outputStream;

        try {
            // Print out the results for the root object
            PartnerProfiledObject root = oldObjectMap.get(currentRoot.getProfiledObject().getObjectDefinition());
            if (file.isDirectory()) {
                String fileName;
                // In a directory, a root of element type 286 is written to model.xml and any other
                // root to <modelId>.xml; a plain file target is opened without append, so each
                // write replaces its content.
                if (MIR_Object.isInstanceOf(currentRoot.getProfiledObject().getObjectDefinition().getObjectType(), (short) 286)) {
                    fileName = file.getAbsolutePath() + fileSep + "model.xml";
                } else {
                    fileName = file.getAbsolutePath() + fileSep + currentRoot.getProfiledObject().getObjectDefinition().getModelId() + ".xml";
                }
                // Auto-flushing UTF-8 stream; an unsupported encoding is rethrown as MIRException.
                outputStream = new PrintStream(new FileOutputStream(fileName), true, "UTF-8");
            } else {
                outputStream = new PrintStream(new FileOutputStream(file), true, "UTF-8");
            }

            outputStream.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            outputStream.println("<ProfileOutput>");
            outputStream.println(" <Objects>");
            root.printTree(1, outputStream);
            outputStream.println(" </Objects>");
            outputStream.println(" <References>");
            root.printTreeReferenceLinks(outputStream);
            outputStream.println(" </References>");
            outputStream.println(" <Lineage>");
            root.printLineageLinks(outputStream);
            outputStream.println(" </Lineage>");
            outputStream.println("</ProfileOutput>");
            outputStream.close();
            // Emptying the handed-over map after writing lets the finished tree be collected.
            oldObjectMap.clear();
        } catch (UnsupportedEncodingException e) {
            throw new MIRException(e.getMessage(), e);
        }
    }

    /**
     * Reference links add a reference from source to destination labelled "role:path", e.g. role
     * owner and path P give "owner:P". Both ends are looked up in the current model's objectMap.
     * Lineage links are attached to the current root together with the profiler.
     */
    private void insertLink(PartnerProfiledObject currentRoot, ProfileLink link) throws MIRException {
        //
        // we are only dealing with Reference and Lineage link,
        // aggregation and package assignment are handled by insertObject
        //
        if (link instanceof ReferenceProfileLink) {
            PartnerProfiledObject src = objectMap.get(link.getSourceNode().getObjectDefinition());
            PartnerProfiledObject dst = objectMap.get(link.getDestinationNode().getObjectDefinition());
            ReferenceProfileLink referenceLink = (ReferenceProfileLink) link;
            String profileLinkName = referenceLink.getProfileLink().getRoleName();
            if (profileLinkName != null && profileLinkName.length() > 0) {
                src.addReference(dst, profileLinkName + ":" + referenceLink.getSourceToDestinationLinkMPath());
            } else {
                src.addReference(dst, referenceLink.getProfileLink().getRoleName() + ":" + referenceLink.getSourceToDestinationLinkMPath());
            }
        } else if (link instanceof LineageProfileLink) {
            currentRoot.addLineageLink((LineageProfileLink) link, profiler);
        }
    }

    /**
     * Builds the tree node for an aggregation link's destination and attaches it under its
     * parent's node. The parent is looked up in the current objectMap, so a parent inserted before
     * the last flush is not found there, and its child becomes a root.
     */
    private PartnerProfiledObject insertObject(ProfileLink link, Profiler profiler) throws MIRException {
        ProfiledObject parent = link.getSourceNode();
        ProfiledObject child = link.getDestinationNode();

        // Get the attributes for the obj we are going down to now
        ProfiledAttribute[] atts = profiler.getAttributes(child);

        String objectId = getObjectIdentity(child);
        try {
            // Duplicate identities are only logged: the object is still inserted, and its
            // objectMap entry replaces any earlier one with the same definition.
            checkUniqueId(parent, child, objectId);
        } catch (Exception e) {
            logger.warn(e.getMessage());
        }
        MIRProfileEntity profileEntity = profiler.getProfileEntity(child);

        MIRProfileGroup profileEntityGroup = profiler.getProfileGroup(child);

        PartnerProfiledObject partnerParent = parent == null ? null : objectMap.get(parent.getObjectDefinition());
        PartnerProfiledObject partnerObject = new PartnerProfiledObject(partnerParent, objectId, profiler.isRepeatableIdentity(child),
                profileEntity, profileEntityGroup, child, atts);
        if (partnerParent != null) {
            // Members of a profile group go to the parent's group children, others to its plain
            // children with the aggregation path; processModel calls this only for aggregation
            // links, which keeps the cast valid.
            if (profileEntityGroup != null) {
                partnerParent.addGroupChild(partnerObject);
            } else {
                partnerParent.addChild(partnerObject, ((AggregationProfileLink) link).getSourceToDestinationLinkMPath());
            }
        }
        partnerObject.setParent(partnerParent);
        if (profileEntity != null) {
            ProfiledObject classifier = null;
            // Features point to their classifier and report items to their report-item parent,
            // each resolved through objectMap; a classifier not yet inserted in this model leaves
            // the node without one.
            if (profileEntity.isFeature()) {
                classifier = profiler.getClassifier(child);
            } else if (profileEntity.isReportItem()) {
                classifier = profiler.getReportItemParent(child);
            }
            if (classifier != null) {
                PartnerProfiledObject profiledClassifier = objectMap.get(classifier.getObjectDefinition());
                partnerObject.setClassifier(profiledClassifier);
            }
        }
        partnerObject.setIsConnection(profiler.isConnection(partnerObject.getProfiledObject()));

        // Registering under the definition lets later links and children of this object find its
        // node.
        objectMap.put(child.getObjectDefinition(), partnerObject);
        // Every object other than the root must have a parent in the profiler, otherwise the
        // exception ends processModel after the object has been stored.
        if (!child.equals(profiler.getRootObject())) {
            ProfiledObject parentObj = profiler.getParent(child);
            if (parentObj == null) {
                throw new MIRException("Parent obj is null for: " + child);
            }
        }
        return partnerObject;
    }

    private String getObjectIdentity(ProfiledObject obj) throws MIRException {
        // Identities are cached by the object's toString() for one processModel call, and
        // flush does not clear them. useProfiledObjectIdentity is never set false in this class,
        // so the profiled identity is always used.
        String objIdentity = objectIdentityMap.get(obj.toString());
        if (objIdentity == null) {
            if (useProfiledObjectIdentity) {
                objIdentity = profiler.getProfiledObjectIdentity(obj);
            } else {
                objIdentity = profiler.getObjectIdentity(obj);
            }
            objectIdentityMap.put(obj.toString(), objIdentity);
        }
        return objIdentity;
    }

    /**
     * Records the first object for each identity; a null identity is never checked. A second
     * object with a known identity throws: with the same definition it is one object under two
     * aggregations, otherwise two objects share one identity. insertObject turns either exception
     * into a warning.
     */
    private void checkUniqueId(ProfiledObject parent, ProfiledObject child, String objectId) throws MIRException {

        // if objectId is null then we consider that object as unique as we do not have information to judge its uniqueness
        if (objectId == null)
            return;

        ProfiledObject obj = uniqueIds.get(objectId);
        if (obj != null) {

            //
            // Throw an exception to indicate that there is one object
            // which is repeated under multiple aggregations.
            //
            if (obj.getObjectDefinition().equals(child.getObjectDefinition())) {
                PartnerProfiledObject partnerObj = objectMap.get(obj.getObjectDefinition());
                // parent1 is the parent of the object being inserted now, parent2 that of the node
                // already stored under the same definition.
                throw new MIRException("Same object is repeated under different aggregations:" + obj + ", parent1: " + parent + ", parent2: " + partnerObj.getParent());

            } else {
                // Throw an exception, as we have a repeated objectId
                throw new MIRException("Two objects found with the same system id [" + objectId + "]: " + obj + ", " + child);
            }
        } else {
            uniqueIds.put(objectId, child);
        }
    }

    /**
     * Loads the model: a missing input fails at once; a directory is read through its multi-model
     * file if present, else through its single model file, else fails naming the multi-model file;
     * a plain file is read directly.
     */
    private void createProfiler(File input) throws MIRException {
        MIRMixCache mixCache = null;
        Object model = null;
        // Read the model
        if (!input.exists()) {
            throw new MIRException(PRFLR.INPUT_FILE_NOT_FOUND.getMessage(input.getAbsolutePath()));
        }

        if (input.isDirectory()) {
            File multiModelFile = MIRMixManager.getMultiModelFile(input);
            File modelFile = MIRMixManager.getModelFile(input);
            if (multiModelFile.exists()) {
                mixCache = new MIRMixCache(input);
                model = mixCache.loadDirectoryStructure();
            } else if (modelFile.exists()) {
                mixCache = new MIRMixCache(input);
                model = mixCache.readFile(modelFile);
            } else {
                throw new MIRException(PRFLR.INPUT_FILE_NOT_FOUND.getMessage(multiModelFile.getAbsolutePath()));
            }
        } else {
            mixCache = new MIRMixCache(input);
            model = mixCache.readFile(input);
        }
        // Both read paths yield the loaded model, which the overload below checks for a
        // directory-structure model.
        createProfiler((MIRModel) model, mixCache);
    }

    /**
     * Picks the extended profiler only for directory-structure models of type 4, and then only
     * when it was requested or the loop detector finds content loops; in all other cases the
     * standard factory is used. The null check relies on the public processModel having reset
     * profiler before this call.
     */
    private void createProfiler(MIRModel model, MIRMixCache mixCache) throws MIRException {

        if (model instanceof MIRDirectoryStructureModel) {
            MIRDirectoryStructureModel dirModel = ((MIRDirectoryStructureModel) model);
            if (dirModel.getType() == 4) {
                if (useNewProfilerImpl) {
                    profiler = ProfilerFactory.createExtended(model, mixCache);
                } else {
                    MIRContentLoopDetector loopDetector = new MIRContentLoopDetector();
                    boolean loops = loopDetector.detectLoops(dirModel, true);
                    if (loops) {  // Loops were found, use the extended profiler
                        profiler = ProfilerFactory.createExtended(model, mixCache);
                    }
                }
            }
        }

        if (profiler == null) {
            profiler = ProfilerFactory.create(model, mixCache);
        }

        // If a profile id is set then set it on the profiler
        if (profileId != null) {
            // The root profile is applied only when one was set; the options built by processModel
            // are always applied.
            profiler.setRootProfile(profileId);
        }
        profiler.setOptions(options);
    }

    /**
     * Builds a slash-separated path of object names with their element types, e.g. objects db and
     * orders give "/db[Type]/orders[Type]/" with each type name in brackets; an empty array gives
     * "/" and null gives "No Path found".
     */
    public String convertObjPath(ProfiledObject[] objectPath) {
        if (objectPath == null) {
            return "No Path found";
        }

        StringBuilder str = new StringBuilder("/");
        for (ProfiledObject obj : objectPath) {
            str.append(obj.getObjectDefinition().getObjectName());
            str.append("[" + MIRElementType.toString(obj.getObjectDefinition().getObjectType()) + "]/");
        }
        return str.toString();
    }

    /**
     * Retrieves the partner profiled object containing this object identifier.
     *
     * @param objId The object identifier
     * @return The partner profiled object, if found
     */
    public PartnerProfiledObject getObject(ObjectIdentifier objId) {
        // Reads the map of the model under construction; once processModel returns, its final
        // flush has already put an empty map in place, so lookups then find nothing.
        return objectMap.get(objId);
    }


}
