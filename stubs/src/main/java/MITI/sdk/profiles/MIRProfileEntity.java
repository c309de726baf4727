/* Stand-in for the MIR SDK's profile entity (see README): how a profile shows one element type. */
package MITI.sdk.profiles;

import java.util.Set;

/**
 * An entity of a profile. Flags: root, classifier, feature, dataPackage, reportItem, connection.
 * Links and groups are set once all entities of the profile exist.
 */
public class MIRProfileEntity {

    private final int id;
    private final String name;
    private final short elementType;
    private final String icon;
    private final MIRProfileCondition condition;
    private final Set<String> flags;
    private final String contentProfile;
    private final MIRProfileProperty[] properties;
    private MIRProfileLink[] links = {};
    private MIRProfileGroup[] groups = {};

    public MIRProfileEntity(int id, String name, short elementType, String icon, MIRProfileCondition condition,
                            Set<String> flags, String contentProfile, MIRProfileProperty[] properties) {
        this.id = id;
        this.name = name;
        this.elementType = elementType;
        this.icon = icon;
        this.condition = condition;
        this.flags = flags;
        this.contentProfile = contentProfile;
        this.properties = properties;
    }

    public void setLinks(MIRProfileLink[] links, MIRProfileGroup[] groups) {
        this.links = links;
        this.groups = groups;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public short getElementType() {
        return elementType;
    }

    /** The icon file name, or null. */
    public String getIcon() {
        return icon;
    }

    /** The entity's condition, or null. */
    public MIRProfileCondition getCondition() {
        return condition;
    }

    public boolean isRoot() {
        return flags.contains("root");
    }

    public boolean isClassifier() {
        return flags.contains("classifier");
    }

    public boolean isFeature() {
        return flags.contains("feature");
    }

    public boolean isDataPackage() {
        return flags.contains("dataPackage");
    }

    public boolean isReportItem() {
        return flags.contains("reportItem");
    }

    public boolean isConnection() {
        return flags.contains("connection");
    }

    /** The name of the profile applied to the content of objects of this entity, or null. */
    public String getContentProfile() {
        return contentProfile;
    }

    public MIRProfileProperty[] getProfileAttributes() {
        return properties.clone();
    }

    public MIRProfileLink[] getProfileLinks() {
        return links.clone();
    }

    public MIRProfileGroup[] getProfileGroups() {
        return groups.clone();
    }
}
