/* Stand-in for the MIR SDK's profiled object (see README). */
package MITI.sdk.profiles;

import MITI.server.services.common.mir.ProfiledObjectDefinition;

/** An object as seen through a profile; equal when the definitions are equal. */
public class ProfiledObject {

    private final ProfiledObjectDefinition definition;
    private final String entityName;

    public ProfiledObject(ProfiledObjectDefinition definition, String entityName) {
        this.definition = definition;
        this.entityName = entityName;
    }

    public ProfiledObjectDefinition getObjectDefinition() {
        return definition;
    }

    /** The name of the object's profile entity, or null. */
    public String getEntityName() {
        return entityName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProfiledObject p && definition.equals(p.definition);
    }

    @Override
    public int hashCode() {
        return definition.hashCode();
    }

    @Override
    public String toString() {
        return entityName + " " + definition.getObjectName() + " " + definition.serialize();
    }
}
