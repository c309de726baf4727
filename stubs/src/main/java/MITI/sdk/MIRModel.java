/* Stand-in for the MIR SDK's model (see README): objects, references and lineage of one model. */
package MITI.sdk;

import java.util.List;
import java.util.Map;

/** One model: its root object, objects by id, references and lineage links. */
public class MIRModel {

    /** A reference between two objects of the model. */
    public record Reference(int source, int destination, String role, String path) {
    }

    /** A lineage link; type is data, stitching, semantic, summary or control. */
    public record Lineage(int source, int destination, String type, List<String> expressions,
                          List<String> parentExpressions) {
    }

    private final int modelId;
    private final String name;
    private final MIR_Object root;
    private final Map<Integer, MIR_Object> objects;
    private final List<Reference> references;
    private final List<Lineage> lineage;

    public MIRModel(int modelId, String name, MIR_Object root, Map<Integer, MIR_Object> objects,
                    List<Reference> references, List<Lineage> lineage) {
        this.modelId = modelId;
        this.name = name;
        this.root = root;
        this.objects = objects;
        this.references = references;
        this.lineage = lineage;
    }

    public int getModelId() {
        return modelId;
    }

    public String getName() {
        return name;
    }

    public MIR_Object getRoot() {
        return root;
    }

    /** The object with this id, or null. */
    public MIR_Object getObject(int id) {
        return objects.get(id);
    }

    public List<Reference> getReferences() {
        return references;
    }

    public List<Lineage> getLineage() {
        return lineage;
    }
}
