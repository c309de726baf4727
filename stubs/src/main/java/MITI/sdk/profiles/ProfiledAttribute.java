/* Stand-in for the MIR SDK's profiled attribute (see README). */
package MITI.sdk.profiles;

/** A display name and value of a profiled object. */
public record ProfiledAttribute(String displayName, String value) {

    public String getDisplayName() {
        return displayName;
    }

    public String getValue() {
        return value;
    }
}
