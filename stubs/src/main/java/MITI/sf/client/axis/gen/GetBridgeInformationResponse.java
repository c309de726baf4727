/* Stand-in for the bridge library's web-service value classes (see README): description of one bridge. */
package MITI.sf.client.axis.gen;

/** Description of one bridge of one direction, with its parameters. */
public class GetBridgeInformationResponse {
    private final String bridgeIdentifier;
    private final String bridgeDisplayName;
    private final String description;
    private final GetBridgeInformationResponseSpecification specification;
    private final GetBridgeInformationResponseBridgeParameter[] bridgeParameter;

    public GetBridgeInformationResponse(String bridgeIdentifier, String bridgeDisplayName, String description,
            boolean multiModel, GetBridgeInformationResponseBridgeParameter[] bridgeParameter) {
        this.bridgeIdentifier = bridgeIdentifier;
        this.bridgeDisplayName = bridgeDisplayName;
        this.description = description;
        this.specification = new GetBridgeInformationResponseSpecification(multiModel);
        this.bridgeParameter = bridgeParameter;
    }

    public String getBridgeIdentifier() { return bridgeIdentifier; }
    public String getBridgeDisplayName() { return bridgeDisplayName; }
    public String getDescription() { return description; }
    public GetBridgeInformationResponseSpecification getSpecification() { return specification; }
    public GetBridgeInformationResponseBridgeParameter[] getBridgeParameter() { return bridgeParameter; }
}
