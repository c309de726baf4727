/* Stand-in for the MIR SDK's profiler factory (see README). */
package MITI.sdk.profiles;

import MITI.sdk.MIRModel;
import MITI.sdk.mix.MIRMixCache;
import MITI.sdk.profiles.impl.memory.MemoryProfiler;

/** Creates profilers over a model; both kinds use the same in-memory walker. */
public final class ProfilerFactory {

    private ProfilerFactory() {
    }

    public static Profiler create(MIRModel model, MIRMixCache mixCache) {
        return new MemoryProfiler(model);
    }

    /** The profiler for directory structures. */
    public static Profiler createExtended(MIRModel model, MIRMixCache mixCache) {
        return new MemoryProfiler(model);
    }
}
