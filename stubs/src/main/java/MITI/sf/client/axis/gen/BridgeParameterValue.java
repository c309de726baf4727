/* Stand-in for the bridge library's web-service value classes (see README): a bridge parameter value. */
package MITI.sf.client.axis.gen;

/** A parameter value (default or historical); the value may be null when there is none. */
public class BridgeParameterValue {
    private final String value;

    public BridgeParameterValue(String value) { this.value = value; }
    public String get_value() { return value; }
}
