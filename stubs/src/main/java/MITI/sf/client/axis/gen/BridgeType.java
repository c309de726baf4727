/* Stand-in for the bridge library's web-service value classes (see README): one entry of a bridge list. */
package MITI.sf.client.axis.gen;

/** A bridge in a bridge list: identifier and display name. */
public class BridgeType {
    private final String bridgeIdentifier;
    private final BridgeTypeDisplayName displayName;

    public BridgeType(String bridgeIdentifier, String displayName) {
        this.bridgeIdentifier = bridgeIdentifier;
        this.displayName = new BridgeTypeDisplayName(displayName);
    }

    public String getBridgeIdentifier() { return bridgeIdentifier; }
    public BridgeTypeDisplayName getDisplayName() { return displayName; }
}
