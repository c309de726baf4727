/* Stand-in for the bridge library's web-service value classes (see README): direction of a bridge. */
package MITI.sf.client.axis.gen;

/** Whether a bridge reads (IMPORT) or writes (EXPORT) metadata. */
public enum DirectionType {
    IMPORT, EXPORT
}
