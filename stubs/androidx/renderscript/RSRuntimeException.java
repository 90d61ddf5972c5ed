/*
 * Stand-in for the RenderScript runtime (androidx.renderscript, the RenderScript support library).
 * No package registry serves that library; this is its unchecked error, thrown by the type and
 * dimension checks before a kernel launch.
 */
package androidx.renderscript;

public class RSRuntimeException extends RuntimeException {

    public RSRuntimeException(String string) {
        super(string);
    }
}
