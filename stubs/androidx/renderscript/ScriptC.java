/*
 * Stand-in for the RenderScript runtime (androidx.renderscript, the RenderScript support library).
 * No package registry serves that library. ScriptC is the base of a script class generated from
 * a .rs file; here the generated class carries its kernels as Java code.
 */
package androidx.renderscript;

public class ScriptC extends Script {

    protected ScriptC(RenderScript rs) {
        super(rs);
    }
}
