/* Stand-in for the bridge library's web-service value classes (see README): the bridge list of one direction. */
package MITI.sf.client.axis.gen;

/** The bridges available for one direction. */
public class GetBridgeListResponse {
    private final BridgeType[] bridge;

    public GetBridgeListResponse(BridgeType[] bridge) { this.bridge = bridge; }
    public BridgeType[] getBridge() { return bridge; }
}
