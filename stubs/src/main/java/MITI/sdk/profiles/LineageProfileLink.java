/* Stand-in for the MIR SDK's lineage link (see README). */
package MITI.sdk.profiles;

/** A lineage link with its expressions. */
public class LineageProfileLink extends ProfileLink {

    private final String[] expressions;
    private final String[] parentExpressions;

    public LineageProfileLink(ProfiledObject source, ProfiledObject destination, LINK_TYPE type,
                              String[] expressions, String[] parentExpressions) {
        super(source, destination, type);
        this.expressions = expressions;
        this.parentExpressions = parentExpressions;
    }

    public String[] getLinkExpressions() {
        return expressions.clone();
    }

    public String[] getParentLinkExpressions() {
        return parentExpressions.clone();
    }
}
