/* Stand-in for the MIR server's profiled object definition (see README). */
package MITI.server.services.common.mir;

import MITI.sdk.MIR_Object;

/** The definition of a profiled object. */
public class ProfiledObjectDefinition extends ObjectDefinition {

    public ProfiledObjectDefinition(int modelId, int objectId, short objectType, String objectName) {
        super(modelId, objectId, objectType, objectName);
    }

    /** True when the object's type is the given type or one of its subtypes. */
    public boolean isInstanceOf(short type) {
        return MIR_Object.isInstanceOf(getObjectType(), type);
    }
}
