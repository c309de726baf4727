/* Stand-in for the MIR SDK's model object (see README): one object of an in-memory model. */
package MITI.sdk;

import java.util.ArrayList;
import java.util.List;

/** A model object: id, owning model id, element type, name, ordered attributes and aggregated children. */
public class MIR_Object {

    private final int id;
    private final int modelId;
    private final short type;
    private final String name;
    private final List<String[]> attributes = new ArrayList<>();
    private final List<MIR_Object> children = new ArrayList<>();
    private MIR_Object parent;

    public MIR_Object(int id, int modelId, short type, String name) {
        this.id = id;
        this.modelId = modelId;
        this.type = type;
        this.name = name == null ? "" : name;
    }

    /** True when type is parent or one of its subtypes. */
    public static boolean isInstanceOf(short type, short parent) {
        for (short t = type; t != -1; t = MIRElementType.parentOf(t)) {
            if (t == parent) {
                return true;
            }
        }
        return false;
    }

    public void addAttribute(String attName, String value) {
        attributes.add(new String[] {attName, value});
    }

    public void addChild(MIR_Object child) {
        child.parent = this;
        children.add(child);
    }

    public int getId() {
        return id;
    }

    public int getModelId() {
        return modelId;
    }

    public short getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /** Attributes in document order, each {name, value}. */
    public List<String[]> getAttributes() {
        return attributes;
    }

    public List<MIR_Object> getChildren() {
        return children;
    }

    public MIR_Object getParent() {
        return parent;
    }
}
