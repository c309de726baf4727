/* Stand-in for the MIR server's object definition (see README). */
package MITI.server.services.common.mir;

/** An object's identifier plus its element type and name; equal when model and object ids are equal. */
public class ObjectDefinition implements ObjectIdentifier {

    private final int modelId;
    private final int objectId;
    private final short objectType;
    private final String objectName;

    public ObjectDefinition(int modelId, int objectId, short objectType, String objectName) {
        this.modelId = modelId;
        this.objectId = objectId;
        this.objectType = objectType;
        this.objectName = objectName;
    }

    @Override
    public int getModelId() {
        return modelId;
    }

    @Override
    public int getObjectId() {
        return objectId;
    }

    public short getObjectType() {
        return objectType;
    }

    public String getObjectName() {
        return objectName;
    }

    /** "[modelId,objectId]". */
    public String serialize() {
        return "[" + modelId + "," + objectId + "]";
    }

    @Override
    public String toString() {
        return serialize();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectIdentifier id && id.getModelId() == modelId && id.getObjectId() == objectId;
    }

    @Override
    public int hashCode() {
        return 31 * modelId + objectId;
    }
}
