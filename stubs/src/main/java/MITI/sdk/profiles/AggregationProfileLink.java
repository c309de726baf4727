/* Stand-in for the MIR SDK's aggregation link (see README). */
package MITI.sdk.profiles;

/** A parent to child link. */
public class AggregationProfileLink extends ProfileLink {

    private final String mpath;

    public AggregationProfileLink(ProfiledObject source, ProfiledObject destination, String mpath) {
        super(source, destination, LINK_TYPE.AGGREGATION);
        this.mpath = mpath;
    }

    /** The path of the parent entity's link holding the child's entity, else the child's type name. */
    public String getSourceToDestinationLinkMPath() {
        return mpath;
    }
}
