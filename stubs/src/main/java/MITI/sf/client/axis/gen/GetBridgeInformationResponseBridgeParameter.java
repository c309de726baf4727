/* Stand-in for the bridge library's web-service value classes (see README): one bridge parameter. */
package MITI.sf.client.axis.gen;

/** Description of one bridge parameter. */
public class GetBridgeInformationResponseBridgeParameter {
    private final String bridgeParameterIdentifier;
    private final String displayName;
    private final String description;
    private final BridgeParameterType type;
    private final boolean mandatory;
    private final BridgeParameterValue defaultValue;
    private final GetBridgeInformationResponseBridgeParameterPossibleValue[] possibleValue;
    private final String[] fileExtension;

    public GetBridgeInformationResponseBridgeParameter(String bridgeParameterIdentifier, String displayName,
            String description, BridgeParameterType type, boolean mandatory, String defaultValue,
            GetBridgeInformationResponseBridgeParameterPossibleValue[] possibleValue, String[] fileExtension) {
        this.bridgeParameterIdentifier = bridgeParameterIdentifier;
        this.displayName = displayName;
        this.description = description;
        this.type = type;
        this.mandatory = mandatory;
        this.defaultValue = new BridgeParameterValue(defaultValue);
        this.possibleValue = possibleValue;
        this.fileExtension = fileExtension;
    }

    public String getBridgeParameterIdentifier() { return bridgeParameterIdentifier; }
    public String getDisplayName() { return displayName; }
    public String getDescription() { return description; }
    public BridgeParameterType getType() { return type; }
    public boolean isMandatory() { return mandatory; }
    /** Never null; its value is null when the parameter has no default. */
    public BridgeParameterValue getDefaultValue() { return defaultValue; }
    public GetBridgeInformationResponseBridgeParameterPossibleValue[] getPossibleValue() { return possibleValue; }
    public String[] getFileExtension() { return fileExtension; }
    /** This driver keeps no history of values: always empty. */
    public BridgeParameterValue[] getHistoricalValue() { return new BridgeParameterValue[0]; }
}
