/* Stand-in for the MIR server's object identifier (see README). */
package MITI.server.services.common.mir;

/** Identifies an object by model id and object id; ordered by model id, then object id. */
public interface ObjectIdentifier extends Comparable<ObjectIdentifier> {

    int getModelId();

    int getObjectId();

    @Override
    default int compareTo(ObjectIdentifier o) {
        int c = Integer.compare(getModelId(), o.getModelId());
        return c != 0 ? c : Integer.compare(getObjectId(), o.getObjectId());
    }
}
