/* Stand-in for the MIR SDK's multi-model directory (see README). */
package MITI.sdk;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * A multi-model directory as model 0: the root is a DirectoryStructure object [0,0] whose children
 * are the StoredModel entries [0,k]; the entries' models are kept in entry order with their files.
 */
public class MIRDirectoryStructureModel extends MIRModel {

    private final List<MIRModel> models;
    private final List<File> modelFiles;

    public MIRDirectoryStructureModel(String name, MIR_Object root, Map<Integer, MIR_Object> objects,
                                      List<MIRModel> models, List<File> modelFiles) {
        super(0, name, root, objects, List.of(), List.of());
        this.models = models;
        this.modelFiles = modelFiles;
    }

    /** The model type of a directory structure: 4. */
    public int getType() {
        return 4;
    }

    /** The entries' models in entry order; model k has model id k. */
    public List<MIRModel> getModels() {
        return models;
    }

    /** The entries' files, parallel to getModels(). */
    public List<File> getModelFiles() {
        return modelFiles;
    }
}
