/* Stand-in for the bridge library's logger settings (see README): the global log level. */
package MITI.util.log;

/** Process-wide logging level of the bridge library (higher is more verbose). */
public final class MIRLogger {
    private static volatile int globalLevel;

    private MIRLogger() {
    }

    public static void setGlobalLevel(int level) { globalLevel = level; }
}
