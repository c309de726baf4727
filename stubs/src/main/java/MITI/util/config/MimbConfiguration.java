/* Stand-in for the bridge library's configuration (see README): the bridge home directory. */
package MITI.util.config;

/** Process-wide bridge configuration. */
public final class MimbConfiguration {
    private static volatile String mimbHome;

    private MimbConfiguration() {
    }

    /** Sets the bridge home directory. */
    public static void setMimbHome(String home) {
        mimbHome = home;
    }
}
