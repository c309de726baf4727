/* Stand-in for the MIR SDK's profiler options (see README). */
package MITI.sdk.profiles;

/** Profiler options. The stand-in model format has no OLAP models, so skipping them changes nothing. */
public class ProfilerOptions {

    private boolean skipOverOlapModels;

    public void setSkipOverOlapModels(boolean skip) {
        this.skipOverOlapModels = skip;
    }
}
