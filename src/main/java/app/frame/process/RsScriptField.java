package app.frame.process;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.Type;

/**
 * Generated wrapper of the scan converter's struct DSC_INDEX_TAG, held in a table with one entry
 * per pixel of the display grid. An entry names the beam line and the sample that feed its pixel,
 * both fractional so the fractions weight the neighbours; a negative line marks a pixel outside
 * the scanned area.
 */
public class RsScriptField {
    private final Allocation allocation;

    private RsScriptField(Allocation allocation) {
        this.allocation = allocation;
    }

    /** float line; float sample; */
    public static Element createElement(RenderScript rs) {
        Element.Builder eb = new Element.Builder(rs);
        eb.add(Element.F32(rs), "line");
        eb.add(Element.F32(rs), "sample");
        return eb.create();
    }

    /** A table of dimX by dimY entries. */
    public static RsScriptField create2D(RenderScript rs, int dimX, int dimY) {
        Type type = Type.createXY(rs, createElement(rs), dimX, dimY);
        return new RsScriptField(Allocation.createTyped(rs, type));
    }

    public Allocation getAllocation() {
        return allocation;
    }
}
