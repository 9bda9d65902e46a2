// Stand-in for the SemiLink protocol library, ECR ("host") side (vendor library, not available): only what the
// ECR adapter calls. Frames are a 4-byte big-endian length followed by the data, the same as the POS-side stand-in.
package pax.comm.protocol.api;

public class Debug {
    public enum EDebugLevel {DEBUG_LEVEL_ALL, DEBUG_LEVEL_NONE}

    static volatile EDebugLevel level = EDebugLevel.DEBUG_LEVEL_NONE;

    public static void setDebugLevel(EDebugLevel debugLevel) {
        level = debugLevel;
    }
}
