/*
 * Stand-in for the RenderScript runtime (androidx.renderscript, the RenderScript support library).
 * No package registry serves that library. An Element describes one cell of an allocation: a
 * primitive (signed or unsigned 8-bit, signed 32-bit, a vector of four unsigned bytes) or a struct
 * built with Element.Builder.
 */
package androidx.renderscript;

import java.util.ArrayList;
import java.util.Arrays;

public class Element {
    static final int KIND_I8 = 1;
    static final int KIND_U8 = 2;
    static final int KIND_I32 = 3;
    static final int KIND_F32 = 4;
    static final int KIND_STRUCT = 5;

    final int kind;
    final int vectorSize;
    /** Bytes per cell. */
    final int size;
    final Element[] fields;
    final String[] names;

    Element(int kind, int vectorSize, int size, Element[] fields, String[] names) {
        this.kind = kind;
        this.vectorSize = vectorSize;
        this.size = size;
        this.fields = fields;
        this.names = names;
    }

    public static Element I8(RenderScript rs) {
        return new Element(KIND_I8, 1, 1, null, null);
    }

    public static Element U8(RenderScript rs) {
        return new Element(KIND_U8, 1, 1, null, null);
    }

    public static Element I32(RenderScript rs) {
        return new Element(KIND_I32, 1, 4, null, null);
    }

    public static Element F32(RenderScript rs) {
        return new Element(KIND_F32, 1, 4, null, null);
    }

    public static Element U8_4(RenderScript rs) {
        return new Element(KIND_U8, 4, 4, null, null);
    }

    /**
     * Primitives are compatible when data type and vector size agree; structs when their fields
     * agree in order, type and name.
     */
    public boolean isCompatible(Element e) {
        if (this == e) {
            return true;
        }
        if (kind != e.kind || vectorSize != e.vectorSize || size != e.size) {
            return false;
        }
        if (kind != KIND_STRUCT) {
            return true;
        }
        if (!Arrays.equals(names, e.names) || fields.length != e.fields.length) {
            return false;
        }
        for (int i = 0; i < fields.length; i++) {
            if (!fields[i].isCompatible(e.fields[i])) {
                return false;
            }
        }
        return true;
    }

    public static class Builder {
        ArrayList<Element> fields = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();

        public Builder(RenderScript rs) {
        }

        public Builder add(Element element, String name) {
            fields.add(element);
            names.add(name);
            return this;
        }

        /** Fields are packed one after another with no padding. */
        public Element create() {
            int size = 0;
            for (Element e : fields) {
                size += e.size;
            }
            return new Element(KIND_STRUCT, 1, size, fields.toArray(new Element[0]), names.toArray(new String[0]));
        }
    }
}
