/* Stand-in for the MIR SDK's profile link (see README). */
package MITI.sdk.profiles;

/** A link of an entity: role, model path, the entities it reaches and whether it is a child link. */
public class MIRProfileLink {

    private final String roleName;
    private final String path;
    private final MIRProfileEntity[] children;
    private final boolean childLink;

    public MIRProfileLink(String roleName, String path, MIRProfileEntity[] children, boolean childLink) {
        this.roleName = roleName;
        this.path = path;
        this.children = children;
        this.childLink = childLink;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getPath() {
        return path;
    }

    public MIRProfileEntity[] getChildren() {
        return children.clone();
    }

    public boolean isChildLinkType() {
        return childLink;
    }

    /** True when the link reaches the entity. */
    public boolean reaches(MIRProfileEntity entity) {
        for (MIRProfileEntity e : children) {
            if (e == entity) {
                return true;
            }
        }
        return false;
    }
}
