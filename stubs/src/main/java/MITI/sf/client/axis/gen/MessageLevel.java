/* Stand-in for the bridge library's web-service value classes (see README): severity of a log message. */
package MITI.sf.client.axis.gen;

/** Severity of a bridge log message. */
public enum MessageLevel {
    DEBUG, INFO, WARNING, ERROR;

    /** The level's name, e.g. "INFO". */
    public String getValue() { return name(); }
}
