/* Stand-in for the bridge library's web-service value classes (see README): one choice of an ENUMERATION parameter. */
package MITI.sf.client.axis.gen;

/** One choice of an enumerated parameter: display text and identifier. */
public class GetBridgeInformationResponseBridgeParameterPossibleValue {
    private final String value;
    private final String identifier;

    public GetBridgeInformationResponseBridgeParameterPossibleValue(String value, String identifier) {
        this.value = value;
        this.identifier = identifier;
    }

    /** The display text. */
    public String get_value() { return value; }
    public String getIdentifier() { return identifier; }
}
