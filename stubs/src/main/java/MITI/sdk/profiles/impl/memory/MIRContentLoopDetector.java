/* Stand-in for the MIR SDK's content loop detector (see README). */
package MITI.sdk.profiles.impl.memory;

import MITI.sdk.MIRDirectoryStructureModel;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/** Finds models reached more than once from a directory structure. */
public class MIRContentLoopDetector {

    /**
     * True when a model file is listed by two entries, so that its content is reached twice.
     * The stand-in always stops at the first loop found, whatever stopOnFirst says.
     */
    public boolean detectLoops(MIRDirectoryStructureModel model, boolean stopOnFirst) {
        Set<File> files = new HashSet<>();
        for (File f : model.getModelFiles()) {
            if (!files.add(f.getAbsoluteFile().toPath().normalize().toFile())) {
                return true;
            }
        }
        return false;
    }
}
