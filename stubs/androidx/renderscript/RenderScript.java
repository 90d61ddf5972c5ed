/*
 * Stand-in for the RenderScript runtime (androidx.renderscript, the RenderScript support library).
 * No package registry serves that library, so this plain-Java runtime takes its place: the context
 * object the app creates and hands to elements, types, allocations and scripts.
 */
package androidx.renderscript;

import android.content.Context;

public class RenderScript {

    RenderScript() {
    }

    /**
     * Creates a context. The stand-in runs every kernel on the calling thread in Java, so the
     * application context is not needed beyond the call.
     */
    public static RenderScript create(Context ctx) {
        return new RenderScript();
    }
}
