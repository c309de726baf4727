/* Stand-in for the MIR SDK's profile group (see README). */
package MITI.sdk.profiles;

/** A named group of an entity's links. */
public record MIRProfileGroup(String name, MIRProfileLink[] links) {

    public String getName() {
        return name;
    }

    public MIRProfileLink[] getProfileLinks() {
        return links.clone();
    }
}
