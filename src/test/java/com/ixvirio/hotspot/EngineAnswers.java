package com.ixvirio.hotspot;

/**
 * Sets the next answer of the native engine's stand-in (stubs/ixvirio-jni) to one call, so that a
 * test can take the branches that depend on the engine: a failed login, a blacklisted network,
 * terms to accept. The answer is used once; the calls after it get the stand-in's plain answers.
 */
public class EngineAnswers {
    static {
        // Hotspot's static block loads the stand-in into this class loader, which links next().
        try {
            Class.forName("com.ixvirio.hotspot.Hotspot");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @param nativeMethod the name of Hotspot's native method, e.g. "nativeHotspotLogin"
     * @param value its next result, e.g. Hotspot.DS_CONNECT_BLACKLISTED; 0 or 1 for a boolean
     */
    public static native void next(String nativeMethod, int value);
}
