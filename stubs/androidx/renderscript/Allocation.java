/*
 * Stand-in for the RenderScript runtime (androidx.renderscript, the RenderScript support library).
 * No package registry serves that library. An Allocation holds its cells in a plain byte array,
 * little-endian as on the device; the copy methods move data in and out of it, and copyTo(Bitmap)
 * turns RGBA cells into the bitmap's pixels.
 */
package androidx.renderscript;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Allocation {
    final Type type;
    /** Backing store: type.getCount() cells of the element's size each. */
    final byte[] data;

    Allocation(Type type) {
        this.type = type;
        this.data = new byte[type.getCount() * type.element.size];
    }

    public static Allocation createSized(RenderScript rs, Element e, int count) {
        return new Allocation(new Type(e, count, 0));
    }

    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(type);
    }

    public Type getType() {
        return type;
    }

    /** Bytes from the start of one row to the next; rows are not padded here. */
    public long getStride() {
        return (long) type.dimX * type.element.size;
    }

    private ByteBuffer buffer() {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Copies count cells of 32-bit values into the cells starting at off. */
    public void copy1DRangeFrom(int off, int count, int[] d) {
        ByteBuffer b = buffer();
        b.position(off * type.element.size);
        b.asIntBuffer().put(d, 0, count * type.element.size / 4);
    }

    /** Copies count cells of byte values into the cells starting at off. */
    public void copy1DRangeFrom(int off, int count, byte[] d) {
        System.arraycopy(d, 0, data, off * type.element.size, count * type.element.size);
    }

    public void copyFrom(byte[] d) {
        System.arraycopy(d, 0, data, 0, data.length);
    }

    public void copyFrom(float[] d) {
        buffer().asFloatBuffer().put(d, 0, data.length / 4);
    }

    public void copyTo(byte[] d) {
        System.arraycopy(data, 0, d, 0, data.length);
    }

    public void copyTo(int[] d) {
        buffer().asIntBuffer().get(d, 0, data.length / 4);
    }

    public void copyTo(float[] d) {
        buffer().asFloatBuffer().get(d, 0, data.length / 4);
    }

    /**
     * Copies an allocation of four unsigned bytes per cell (R, G, B, A) into a bitmap of the same
     * width and height.
     */
    public void copyTo(Bitmap b) {
        if (b.getWidth() != type.dimX || b.getHeight() != type.dimY) {
            throw new RSRuntimeException("Cannot update allocation from bitmap, sizes mismatch");
        }
        int[] pixels = new int[type.getCount()];
        for (int i = 0, k = 0; i < pixels.length; i++, k += 4) {
            pixels[i] = ((data[k + 3] & 0xFF) << 24) | ((data[k] & 0xFF) << 16)
                    | ((data[k + 1] & 0xFF) << 8) | (data[k + 2] & 0xFF);
        }
        b.setPixels(pixels, 0, type.dimX, 0, 0, type.dimX, type.dimY);
    }
}
