/* Stand-in for the bridge library's web-service value classes (see README): type of a bridge parameter. */
package MITI.sf.client.axis.gen;

/** Kind of value a bridge parameter takes. */
public enum BridgeParameterType {
    FILE, DIRECTORY, STRING, PASSWORD, BOOLEAN, ENUMERATION, NUMERIC
}
