/*
 * Stand-in for the RenderScript runtime (androidx.renderscript, the RenderScript support library).
 * No package registry serves that library. A Type is an element plus the X and Y extent of an
 * allocation; a 1D type has Y 0, as in the library.
 */
package androidx.renderscript;

public class Type {
    final Element element;
    final int dimX;
    final int dimY;

    Type(Element element, int dimX, int dimY) {
        this.element = element;
        this.dimX = dimX;
        this.dimY = dimY;
    }

    public static Type createXY(RenderScript rs, Element e, int dimX, int dimY) {
        if (dimX < 1 || dimY < 1) {
            throw new RSRuntimeException("Dimension must be >= 1.");
        }
        return new Type(e, dimX, dimY);
    }

    public Element getElement() {
        return element;
    }

    public int getX() {
        return dimX;
    }

    public int getY() {
        return dimY;
    }

    public int getZ() {
        return 0;
    }

    public boolean hasFaces() {
        return false;
    }

    public boolean hasMipmaps() {
        return false;
    }

    /** Number of cells: X times Y, Y counting as 1 for a 1D type. */
    public int getCount() {
        return dimX * (dimY > 0 ? dimY : 1);
    }
}
