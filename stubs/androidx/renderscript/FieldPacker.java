/*
 * Stand-in for the RenderScript runtime (androidx.renderscript, the RenderScript support library).
 * No package registry serves that library. A FieldPacker packs the arguments of an invokable into
 * a little-endian byte array; the script reads them back with the sub methods after reset().
 */
package androidx.renderscript;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FieldPacker {
    private final ByteBuffer buffer;

    public FieldPacker(int len) {
        buffer = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
    }

    public void addI32(int v) {
        buffer.putInt(v);
    }

    /** Unsigned 32-bit value: the low 32 bits of v. */
    public void addU32(long v) {
        buffer.putInt((int) v);
    }

    public void addF32(float v) {
        buffer.putFloat(v);
    }

    public void reset() {
        buffer.position(0);
    }

    public int subI32() {
        return buffer.getInt();
    }

    public long subU32() {
        return buffer.getInt() & 0xFFFFFFFFL;
    }

    public float subF32() {
        return buffer.getFloat();
    }
}
