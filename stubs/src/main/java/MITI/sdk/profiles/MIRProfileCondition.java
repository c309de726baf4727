/* Stand-in for the MIR SDK's profile entity condition (see README). */
package MITI.sdk.profiles;

/** The condition an object must meet to be shown as an entity, as a model path expression. */
public record MIRProfileCondition(String mpath) {

    public String toMPath() {
        return mpath;
    }
}
