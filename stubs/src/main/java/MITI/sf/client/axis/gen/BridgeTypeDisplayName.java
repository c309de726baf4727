/* Stand-in for the bridge library's web-service value classes (see README): display name of a listed bridge. */
package MITI.sf.client.axis.gen;

/** Display name of a bridge in a bridge list. */
public class BridgeTypeDisplayName {
    private final String bridgeDisplayName;

    public BridgeTypeDisplayName(String bridgeDisplayName) { this.bridgeDisplayName = bridgeDisplayName; }
    public String getBridgeDisplayName() { return bridgeDisplayName; }
}
