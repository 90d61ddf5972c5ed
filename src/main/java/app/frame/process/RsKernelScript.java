package app.frame.process;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.FieldPacker;
import androidx.renderscript.RenderScript;
import androidx.renderscript.Script;
import androidx.renderscript.ScriptC;
import androidx.renderscript.Type;

/**
 * Generated class of the scan converter script: beam-space data (lines x samples per line) to a
 * Cartesian display grid, for the grey B-mode image and for signed colour-velocity and unsigned
 * power overlays inside a steerable box, then lookup-table colouring to RGBA. The kernels run here
 * in Java.
 * <p>
 * Globals by slot: 2 input width (beam lines), 3 input height (samples per line), 4 input (B-mode
 * samples, U8), 5 steer angle of applyOrientation, 6 row stride in bytes of the grids, 7 colour
 * samples (I8), 8 and 9 signed grids, 10 power samples (U8), 11 and 12 unsigned grids, 13 colour
 * map of negative velocities, 14 colour map of positive velocities, 15 power map (I32, R G B per
 * entry).
 * <p>
 * Invokables: 0 geometry, 2 region (setRegion), 4 fill of the signed grid, 6 fill of the unsigned
 * grid. Kernels: 1 index table, 2 steered index table (applyOrientation), 3 grey render, 4 signed
 * gather (fillIndexGrid), 5 clear of the signed grid, 6 clear of the unsigned grid, 7 signed grid
 * to RGBA, 8 unsigned gather (fillCurveGrid), 9 power grid to RGBA.
 */
public class RsKernelScript extends ScriptC {
    public Element elementI8, elementU8, elementU8x4, elementIndexTag;
    public Allocation input, inputAlloc, inputAllocB, strideAllocA, strideAllocB, strideAllocC, workAlloc,
            lutAllocA, lutAllocB, lutPacked;

    // Globals set by invokable 0: the geometry of RsImageFilter.project.
    private int lineCount, sampleCount;
    private double tilt, span, baseRadius, scaleFactor, originX, originY;

    // Globals set by invokable 2: the colour box in beam space and the samples per input line.
    private int sampleFirst, sampleLast, lineFirst, lineLast, samplesPerLine;

    public RsKernelScript(RenderScript rs) {
        super(rs);
        elementI8 = Element.I8(rs);
        elementU8 = Element.U8(rs);
        elementU8x4 = Element.U8_4(rs);
        elementIndexTag = RsScriptField.createElement(rs);
    }

    public void setRegion(int sampleFirst, int sampleLast, int lineFirst, int lineLast, int steer, int samplesPerLine) {
        FieldPacker packer = new FieldPacker(24);
        packer.addI32(sampleFirst);
        packer.addI32(sampleLast);
        packer.addI32(lineFirst);
        packer.addI32(lineLast);
        packer.addI32(steer);
        packer.addI32(samplesPerLine);
        invoke(2, packer);
    }

    public void setOrientation(int angle) {
        setVar(5, angle);
    }

    public void applyOrientation(Allocation ain, Allocation aout) {
        forEach(2, ain, aout, null, null);
    }

    public void fillIndexGrid(Allocation ain, Allocation aout) {
        forEach(4, ain, aout, null, null);
    }

    public void fillCurveGrid(Allocation ain, Allocation aout) {
        forEach(8, ain, aout, null, null);
    }

    @Override
    public synchronized void forEach(int slot, Allocation ain, Allocation aout, FieldPacker v, Script.LaunchOptions sc) {
        switch (slot) {
            case 1:
                buildIndexTable(aout, 0);
                break;
            case 2:
                buildIndexTable(aout, getVarI32(5));
                break;
            case 3:
                renderGrey(ain, aout);
                break;
            case 4:
                gather(ain, aout, getBoundAllocation(7));
                break;
            case 5:
            case 6:
                aout.copyFrom(new byte[aout.getType().getCount()]);
                break;
            case 7:
                colourSigned(ain, aout);
                break;
            case 8:
                gather(ain, aout, getBoundAllocation(10));
                break;
            case 9:
                colourPower(ain, aout);
                break;
            default:
                super.forEach(slot, ain, aout, v, sc);
        }
    }

    @Override
    public synchronized void invoke(int slot, FieldPacker v) {
        v.reset();
        switch (slot) {
            case 0:
                lineCount = (int) v.subU32();
                sampleCount = (int) v.subU32();
                tilt = v.subF32();
                span = v.subF32();
                baseRadius = v.subF32();
                scaleFactor = v.subF32();
                originX = v.subF32();
                originY = v.subF32();
                break;
            case 2:
                sampleFirst = v.subI32();
                sampleLast = v.subI32();
                lineFirst = v.subI32();
                lineLast = v.subI32();
                v.subI32();
                samplesPerLine = v.subI32();
                break;
            case 4:
                fillGrid(v, getBoundAllocation(8), getBoundAllocation(9), true);
                break;
            case 6:
                fillGrid(v, getBoundAllocation(11), getBoundAllocation(12), false);
                break;
            default:
                super.invoke(slot, v);
        }
    }

    /** Grid position of a sample, as RsImageFilter.project computes it. */
    private void project(double line, double sample, double[] out) {
        double modulus = (sample * scaleFactor + tilt) / baseRadius;
        if (tilt < 0) modulus = -modulus;
        double angle = (span / (lineCount - 1)) * (line - (lineCount - 1) / 2.0);
        out[0] = originX + Math.sin(angle) * modulus;
        out[1] = tilt < 0 ? originY - Math.cos(angle) * modulus : originY + Math.cos(angle) * modulus;
    }

    /** Inverse of project: the line and sample that land on grid position (x, y). */
    private void toBeam(double x, double y, double[] out) {
        double dx = (x - originX) * baseRadius;
        double dy = (y - originY) * baseRadius;
        double angle, distance;
        if (tilt < 0) {
            angle = Math.atan2(dx, -dy);
            distance = -Math.hypot(dx, dy);
        } else {
            angle = Math.atan2(dx, dy);
            distance = Math.hypot(dx, dy);
        }
        out[0] = angle / (span / (lineCount - 1)) + (lineCount - 1) / 2.0;
        out[1] = (distance - tilt) / scaleFactor;
    }

    /**
     * Inverse of RsImageFilter.rotatePoint for the angle whose cosine and sine are given. Straight
     * lines (tilt at least 99999) undo the shear directly. Otherwise the pivot, the radius-0 point
     * of the line, depends on the line sought, so the line is refined by turning the position back
     * about the pivot of the current estimate until it settles.
     */
    private void toBeamSteered(double x, double y, double cos, double sin, double[] out) {
        if (tilt >= BitmapCache.STRAIGHT_TILT) {
            double py = y / cos;
            toBeam(x + py * sin, py, out);
            return;
        }
        double[] pivot = new double[2];
        toBeam(x, y, out);
        for (int i = 0; i < 8; i++) {
            project(out[0], 0, pivot);
            double ox = x - pivot[0];
            double oy = y - pivot[1];
            toBeam(pivot[0] + cos * ox + sin * oy, pivot[1] + cos * oy - sin * ox, out);
        }
    }

    /**
     * Kernels 1 and 2: for each grid pixel, the line and sample that feed it, with beams turned by
     * angle degrees; -1 where the pixel lies outside the lines and samples of the scan.
     */
    private void buildIndexTable(Allocation aout, int angle) {
        Type type = aout.getType();
        int w = type.getX();
        int h = type.getY();
        float[] table = new float[w * h * 2];
        double rotation = Math.PI * (angle / 180.0);
        double cos = Math.cos(rotation);
        double sin = Math.sin(rotation);
        double[] beam = new double[2];
        for (int y = 0, k = 0; y < h; y++) {
            for (int x = 0; x < w; x++, k += 2) {
                if (angle == 0) {
                    toBeam(x, y, beam);
                } else {
                    toBeamSteered(x, y, cos, sin, beam);
                }
                boolean inside = beam[0] >= 0 && beam[0] <= lineCount - 1 && beam[1] >= 0 && beam[1] <= sampleCount - 1;
                table[k] = inside ? (float) beam[0] : -1;
                table[k + 1] = inside ? (float) beam[1] : -1;
            }
        }
        aout.copyFrom(table);
    }

    /**
     * Kernel 3: grey B-mode image. Each pixel takes the samples named by its table entry from the
     * input bound at 4 (line after line, var 3 samples each, var 2 lines), weighted by the
     * fractions of line and sample; pixels outside the scan are black.
     */
    private void renderGrey(Allocation ain, Allocation aout) {
        int w = getVarI32(2);
        int h = getVarI32(3);
        Allocation in = getBoundAllocation(4);
        byte[] samples = new byte[in.getType().getCount()];
        in.copyTo(samples);
        int count = ain.getType().getCount();
        float[] table = new float[count * 2];
        ain.copyTo(table);
        byte[] rgba = new byte[count * 4];
        for (int i = 0; i < count; i++) {
            float line = table[i * 2];
            int grey = 0;
            if (line >= 0) {
                float sample = table[i * 2 + 1];
                int l0 = Math.min((int) line, w - 1);
                int s0 = Math.min((int) sample, h - 1);
                int l1 = Math.min(l0 + 1, w - 1);
                int s1 = Math.min(s0 + 1, h - 1);
                float fl = line - l0;
                float fs = sample - s0;
                float top = (samples[l0 * h + s0] & 0xFF) * (1 - fl) + (samples[l1 * h + s0] & 0xFF) * fl;
                float bottom = (samples[l0 * h + s1] & 0xFF) * (1 - fl) + (samples[l1 * h + s1] & 0xFF) * fl;
                grey = Math.round(top * (1 - fs) + bottom * fs);
            }
            rgba[i * 4] = (byte) grey;
            rgba[i * 4 + 1] = (byte) grey;
            rgba[i * 4 + 2] = (byte) grey;
            rgba[i * 4 + 3] = (byte) 255;
        }
        aout.copyFrom(rgba);
    }

    /**
     * Kernels 4 and 8: each grid pixel whose table entry falls inside the box of setRegion takes
     * the nearest sample of the box data (line lineFirst first, samplesPerLine samples per line);
     * other pixels are 0.
     */
    private void gather(Allocation ain, Allocation aout, Allocation in) {
        byte[] samples = new byte[in.getType().getCount()];
        in.copyTo(samples);
        int count = ain.getType().getCount();
        float[] table = new float[count * 2];
        ain.copyTo(table);
        byte[] grid = new byte[count];
        for (int i = 0; i < count; i++) {
            float line = table[i * 2];
            if (line < 0) continue;
            int l = Math.round(line);
            int s = Math.round(table[i * 2 + 1]);
            if (l >= lineFirst && l <= lineLast && s >= sampleFirst && s <= sampleLast) {
                grid[i] = samples[(l - lineFirst) * samplesPerLine + s];
            }
        }
        aout.copyFrom(grid);
    }

    /**
     * Invokables 4 and 6: arguments startX, endX, startY, endY, mode, passes. Inside that box the
     * second grid takes the first: mode 0 copies; mode 1 keeps set pixels and fills an empty one
     * that has at least 4 set neighbours with their mean; mode 2 also replaces each set pixel by
     * the mean of the set pixels around it. Each further pass works on the result of the last.
     * Outside the box the second grid keeps what it holds (cleared by kernel 5 or 6).
     */
    private void fillGrid(FieldPacker v, Allocation from, Allocation to, boolean signed) {
        int startX = v.subI32();
        int endX = v.subI32();
        int startY = v.subI32();
        int endY = v.subI32();
        int mode = v.subI32();
        int passes = v.subI32();
        int stride = getVarI32(6);
        byte[] src = new byte[from.getType().getCount()];
        from.copyTo(src);
        byte[] dst = new byte[to.getType().getCount()];
        to.copyTo(dst);
        for (int pass = 0; pass < passes; pass++) {
            if (pass > 0) src = dst.clone();
            for (int y = startY; y <= endY; y++) {
                for (int x = startX; x <= endX; x++) {
                    int k = y * stride + x;
                    int centre = signed ? src[k] : src[k] & 0xFF;
                    if (mode == 0 || (mode == 1 && centre != 0)) {
                        dst[k] = src[k];
                        continue;
                    }
                    int sum = 0, set = 0, neighbours = 0;
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            int value = signed ? src[k + dy * stride + dx] : src[k + dy * stride + dx] & 0xFF;
                            if (value == 0) continue;
                            sum += value;
                            set++;
                            if (dx != 0 || dy != 0) neighbours++;
                        }
                    }
                    if (centre == 0 && neighbours < 4) {
                        dst[k] = 0;
                    } else {
                        dst[k] = (byte) Math.round(sum / (float) set);
                    }
                }
            }
        }
        to.copyFrom(dst);
    }

    /**
     * Kernel 7: signed velocity to RGBA. Positive values take the map at 14, negative ones the map
     * at 13, entry (|v| - 1) / 2 of 64; 0 is transparent.
     */
    private void colourSigned(Allocation ain, Allocation aout) {
        int[] negative = new int[192];
        int[] positive = new int[192];
        getBoundAllocation(13).copyTo(negative);
        getBoundAllocation(14).copyTo(positive);
        int count = ain.getType().getCount();
        byte[] grid = new byte[count];
        ain.copyTo(grid);
        byte[] rgba = new byte[count * 4];
        for (int i = 0; i < count; i++) {
            int value = grid[i];
            if (value == 0) continue;
            int[] lut = value > 0 ? positive : negative;
            int entry = (Math.abs(value) - 1) / 2 * 3;
            rgba[i * 4] = (byte) lut[entry];
            rgba[i * 4 + 1] = (byte) lut[entry + 1];
            rgba[i * 4 + 2] = (byte) lut[entry + 2];
            rgba[i * 4 + 3] = (byte) 255;
        }
        aout.copyFrom(rgba);
    }

    /** Kernel 9: power to RGBA through the map at 15, entry (v - 1) / 2 of 128; 0 is transparent. */
    private void colourPower(Allocation ain, Allocation aout) {
        int[] lut = new int[384];
        getBoundAllocation(15).copyTo(lut);
        int count = ain.getType().getCount();
        byte[] grid = new byte[count];
        ain.copyTo(grid);
        byte[] rgba = new byte[count * 4];
        for (int i = 0; i < count; i++) {
            int value = grid[i] & 0xFF;
            if (value == 0) continue;
            int entry = (value - 1) / 2 * 3;
            rgba[i * 4] = (byte) lut[entry];
            rgba[i * 4 + 1] = (byte) lut[entry + 1];
            rgba[i * 4 + 2] = (byte) lut[entry + 2];
            rgba[i * 4 + 3] = (byte) 255;
        }
        aout.copyFrom(rgba);
    }
}
