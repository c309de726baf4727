/* Stand-in for the MIR SDK's profile property (see README). */
package MITI.sdk.profiles;

/** A property an entity shows. */
public record MIRProfileProperty(String name) {

    public String getName() {
        return name;
    }
}
