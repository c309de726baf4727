/* Stand-in for the MIR SDK's profile link (see README): one link produced by the profiler's iterator. */
package MITI.sdk.profiles;

/** A link between two profiled objects. */
public abstract class ProfileLink {

    public enum LINK_TYPE {
        AGGREGATION, REFERENCE, DATA_LINEAGE, STITCHING, SEMANTIC_LINK, SUMMARY_LINEAGE, CONTROL_LINEAGE
    }

    private final ProfiledObject source;
    private final ProfiledObject destination;
    private final LINK_TYPE type;

    protected ProfileLink(ProfiledObject source, ProfiledObject destination, LINK_TYPE type) {
        this.source = source;
        this.destination = destination;
        this.type = type;
    }

    public ProfiledObject getSourceNode() {
        return source;
    }

    public ProfiledObject getDestinationNode() {
        return destination;
    }

    public LINK_TYPE getLinkType() {
        return type;
    }
}
