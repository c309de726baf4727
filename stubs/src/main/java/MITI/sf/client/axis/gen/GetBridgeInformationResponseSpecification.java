/* Stand-in for the bridge library's web-service value classes (see README): bridge specification. */
package MITI.sf.client.axis.gen;

/** Capabilities of a bridge. */
public class GetBridgeInformationResponseSpecification {
    private final boolean multiModel;

    public GetBridgeInformationResponseSpecification(boolean multiModel) { this.multiModel = multiModel; }
    /** True when the bridge reads or writes a multi-model directory. */
    public boolean isIsMultiModel() { return multiModel; }
}
