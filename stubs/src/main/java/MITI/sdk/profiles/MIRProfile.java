/* Stand-in for the MIR SDK's profile (see README): a named set of entities over the element types. */
package MITI.sdk.profiles;

import MITI.sdk.MIR_Object;

/** A profile: id, name and the entities mapping element types. */
public class MIRProfile {

    private final int id;
    private final String name;
    private final MIRProfileEntity[] entities;

    public MIRProfile(int id, String name, MIRProfileEntity[] entities) {
        this.id = id;
        this.name = name;
        this.entities = entities;
    }

    public int getProfileId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public MIRProfileEntity[] getProfileEntities() {
        return entities.clone();
    }

    /** The entity flagged as root, or null. */
    public MIRProfileEntity getRootProfileEntity() {
        for (MIRProfileEntity e : entities) {
            if (e.isRoot()) {
                return e;
            }
        }
        return null;
    }

    /** The entity mapping this element type exactly, else one mapping an ancestor type, else null. */
    public MIRProfileEntity getEntity(short type) {
        MIRProfileEntity ancestor = null;
        for (MIRProfileEntity e : entities) {
            if (e.getElementType() == type) {
                return e;
            }
            if (ancestor == null && MIR_Object.isInstanceOf(type, e.getElementType())) {
                ancestor = e;
            }
        }
        return ancestor;
    }
}
