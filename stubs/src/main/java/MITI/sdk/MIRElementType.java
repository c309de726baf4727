/* Stand-in for the MIR SDK's element type table (see README): the only table of the model's element types. */
package MITI.sdk;

/** Element type codes, names and parent types of the stand-in model format. */
public final class MIRElementType {

    public static final short MODEL = 1, DIRECTORY_STRUCTURE = 286, STORED_MODEL = 287;

    // code, name, parent code (-1: none); Classifier and Feature are abstract
    private static final short[] CODES = {1, 2, 75, 76, 77, 78, 82, 123, 286, 287};
    private static final String[] NAMES = {"Model", "DesignPackage", "Classifier", "Class", "Feature",
            "Attribute", "ForeignKey", "FeatureMap", "DirectoryStructure", "StoredModel"};
    private static final short[] PARENTS = {-1, -1, -1, 75, -1, 77, -1, -1, -1, -1};

    private MIRElementType() {
    }

    private static int index(short code) {
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i] == code) {
                return i;
            }
        }
        return -1;
    }

    /** The type name, or "Unknown(code)". */
    public static String getName(short code) {
        int i = index(code);
        return i < 0 ? "Unknown(" + code + ")" : NAMES[i];
    }

    public static String toString(short code) {
        return getName(code);
    }

    /** The code of a type name (case-sensitive), or -1. */
    public static short getCode(String name) {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) {
                return CODES[i];
            }
        }
        return -1;
    }

    /** The parent type code, or -1. */
    static short parentOf(short code) {
        int i = index(code);
        return i < 0 ? -1 : PARENTS[i];
    }
}
