/* Stand-in for the MIR SDK's profiler interface (see README). */
package MITI.sdk.profiles;

import MITI.MIRException;

import java.util.Iterator;

/** Walks a model through a profile. */
public interface Profiler {

    /** Sets the active profile; unknown id -> MIRException. The default is profile 0. */
    void setRootProfile(int profileId) throws MIRException;

    MIRProfile getRootProfile();

    void setOptions(ProfilerOptions options);

    /** The model's root object. */
    ProfiledObject getRootObject();

    /** Aggregation links (first one: null to root) depth first, then reference and lineage links, per model. */
    Iterator<ProfileLink> createIterator(ProfiledObject root);

    /** "Object Id", "Name", then the object's own attributes. */
    ProfiledAttribute[] getAttributes(ProfiledObject obj);

    /** Repeatable identity from the names on the path, else getObjectIdentity. */
    String getProfiledObjectIdentity(ProfiledObject obj);

    /** The model root's name followed by "[modelId,objectId]". */
    String getObjectIdentity(ProfiledObject obj);

    boolean isRepeatableIdentity(ProfiledObject obj);

    MIRProfileEntity getProfileEntity(ProfiledObject obj);

    MIRProfileGroup getProfileGroup(ProfiledObject obj);

    ProfiledObject getClassifier(ProfiledObject obj);

    ProfiledObject getReportItemParent(ProfiledObject obj);

    boolean isConnection(ProfiledObject obj);

    /** The aggregation parent; a model root in a directory structure has its StoredModel entry. */
    ProfiledObject getParent(ProfiledObject obj);
}
