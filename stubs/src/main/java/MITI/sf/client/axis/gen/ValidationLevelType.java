/* Stand-in for the bridge library's web-service value classes (see README): model validation level. */
package MITI.sf.client.axis.gen;

/** How strictly the driver validates the imported model; BASIC checks the model format. */
public enum ValidationLevelType {
    BASIC
}
