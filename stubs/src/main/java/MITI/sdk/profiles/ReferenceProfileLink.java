/* Stand-in for the MIR SDK's reference link (see README). */
package MITI.sdk.profiles;

/** A reference between two objects. */
public class ReferenceProfileLink extends ProfileLink {

    private final MIRProfileLink profileLink;

    public ReferenceProfileLink(ProfiledObject source, ProfiledObject destination, MIRProfileLink profileLink) {
        super(source, destination, LINK_TYPE.REFERENCE);
        this.profileLink = profileLink;
    }

    /** A link with the reference's role and path. */
    public MIRProfileLink getProfileLink() {
        return profileLink;
    }

    public String getSourceToDestinationLinkMPath() {
        return profileLink.getPath();
    }
}
