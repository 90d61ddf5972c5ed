/*
 * Stand-in for the RenderScript runtime (androidx.renderscript, the RenderScript support library).
 * No package registry serves that library. A Script keeps what the app hands to the script's
 * globals: allocations bound to a slot and 32-bit values set in a slot. Its kernels and
 * invokables are run by the generated subclass; this base has none of its own.
 */
package androidx.renderscript;

import java.util.HashMap;

public class Script {
    private final HashMap<Integer, Allocation> boundAllocations = new HashMap<>();
    private final HashMap<Integer, Integer> intVars = new HashMap<>();

    Script(RenderScript rs) {
    }

    public void bindAllocation(Allocation va, int slot) {
        boundAllocations.put(slot, va);
    }

    public void setVar(int index, int v) {
        intVars.put(index, v);
    }

    /** The allocation bound at slot, or null when none is. */
    protected Allocation getBoundAllocation(int slot) {
        return boundAllocations.get(slot);
    }

    /** The value set at index, or 0 when none was, as a global starts zeroed. */
    protected int getVarI32(int index) {
        Integer v = intVars.get(index);
        return v == null ? 0 : v;
    }

    protected void forEach(int slot, Allocation ain, Allocation aout, FieldPacker v, LaunchOptions sc) {
        throw new RSRuntimeException("No kernel at slot " + slot);
    }

    protected void invoke(int slot, FieldPacker v) {
        throw new RSRuntimeException("No invokable at slot " + slot);
    }

    public static final class LaunchOptions {
    }
}
