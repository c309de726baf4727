/* Stand-in for the MIR SDK's multi-model manager (see README): file names inside a model directory. */
package MITI.sdk.mix;

import java.io.File;

/** Names of the files of a model directory. */
public final class MIRMixManager {

    private MIRMixManager() {
    }

    /** The multi-model file of a directory: dir/MultiModel.xml. */
    public static File getMultiModelFile(File dir) {
        return new File(dir, "MultiModel.xml");
    }

    /** The single model file of a directory: dir/Model.xml. */
    public static File getModelFile(File dir) {
        return new File(dir, "Model.xml");
    }
}
