/*
 * Turns a byte buffer of sample lines into a colour bitmap with a RenderScript kernel script held
 * in `script`. renderLutPass and renderCurvePass upload the source bytes and colour tables into
 * allocations bound to numbered script slots, then start IndexTask or CurveTask on the thread pool
 * and block until it ends. Each task maps the region's corner samples through project and
 * rotatePoint to a clamped grid box, prepares a grid, fills it from one of five script fields
 * chosen by orientation, invokes the kernel over the box and converts the grid into rgbaAlloc,
 * which is copied into resultBitmap. All state lives in public fields that must be set before a
 * pass: renderScript, script, the fields, rgbaAlloc, resultBitmap and the geometry values.
 * ParamUploadTask, IndexCopyTask and LutUploadTask are separate tasks that push the geometry to
 * the script, copy the index field into indexBitmap, and run the orientation kernel on four
 * fields.
 */
package app.frame.process;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.FieldPacker;
import androidx.renderscript.RSRuntimeException;
import androidx.renderscript.RenderScript;
import androidx.renderscript.Type;

/**
 * Every value a pass needs is held in public fields. The render methods write them on the calling
 * thread, and a task reads them on a pool thread while the caller waits in get().
 */
public class RsImageFilter {
    public RenderScript renderScript;
    public RsKernelScript script;
    /**
     * Per-orientation script fields. The render tasks take their grid source from one of them:
     * orientation 0 uses indexField, -7 uses sourceField, any other negative value uses
     * weightField, 7 uses colorField, and any other positive value uses outputField.
     */
    public RsScriptField indexField, colorField, sourceField, weightField, outputField;
    public ParamUploadTask pendingTask = null;
    /**
     * Cache for rotatePoint. It starts at angle 0 with sin(0) = 0 and cos(0) = 1, so the cached
     * pair matches lastAngle before any rotation, and it is refreshed only when a different angle
     * arrives.
     */
    public int lastAngle = 0;
    public double sinAngle = Math.sin(0.0);
    public double cosAngle = Math.cos(0.0);
    /**
     * indexBitmap is written by IndexCopyTask. resultBitmap receives rgbaAlloc at the end of every
     * pass, and the same object is returned to every caller.
     */
    public Bitmap indexBitmap, resultBitmap;
    /**
     * inputAlloc (signed bytes) and inputAllocB (unsigned bytes) hold the source lines. lutAllocA,
     * lutAllocB and lutPacked hold colour tables. strideAllocA/strideAllocB and
     * strideAllocC/workAlloc are gridWidth x gridHeight grids. rgbaAlloc and indexAlloc are U8_4
     * outputs whose dimensions must equal the grids they receive from.
     */
    public Allocation indexAlloc, rgbaAlloc, curveInput, curveOutput, inputAlloc, inputAllocB,
            strideAllocA, strideAllocB, strideAllocC, lutAllocA, lutAllocB, workAlloc, lutPacked;
    /** B-mode samples, width * height bytes, line after line; bound to script slot 4. */
    public Allocation inputAllocation;
    /**
     * The inverted flag the index tables were last built with. A change makes renderLutPass
     * rebuild its tables and grids.
     */
    public boolean lastInverted = false;
    /**
     * Projection inputs for project: tilt shifts the scaled radius, span is the total angle across
     * all width lines, scaleFactor multiplies and baseRadius divides the radius.
     */
    public double tilt = 0, span = 0, offset = 0, baseRadius, scaleFactor;
    /**
     * width is the number of lines and height the bytes per line; the source allocations hold
     * width * height bytes. gridWidth and gridHeight size the output grids. The sample and line
     * bounds and orientation are rewritten by every render call.
     */
    public int width = 0, height = 0, gridWidth = 0, gridHeight = 0, sampleFirst, sampleLast, lineFirst, lineLast, orientation, padding = 0;
    /**
     * Added to each projected offset, so it is the grid position of the projection centre.
     */
    public Point origin = new Point();

    /**
     * A position in output-grid coordinates, as project and rotatePoint produce it.
     */
    public static class Point {
        public double posX, posY;
    }

    /**
     * index is a line position, possibly fractional, and radius is a sample position along that
     * line; project turns the pair into a grid Point.
     */
    public static class Sample {
        public double index, radius;
    }

    /** A sample given as x = line index, y = radius. */
    public static class FloatPoint {
        public float x, y;
    }

    /** A grid position, as rotate returns it. */
    public static class DoublePoint {
        public double x, y;
    }

    /**
     * 64 RGB triples. renderLutPass flattens them into 192 ints for lutAllocA when inverted is
     * false and for lutAllocB when it is true.
     */
    public static int[][] lutPrimary = {{0, 2, 159}, {0, 8, 160}, {0, 14, 160}, {0, 20, 161}, {0, 27, 162}, {0, 33, 163},
            {0, 40, 164}, {0, 47, 165}, {0, 54, 166}, {0, 61, 167}, {0, 67, 168}, {0, 72, 168}, {0, 77, 169},
            {0, 82, 170}, {0, 87, 171}, {0, 92, 172}, {0, 97, 173}, {0, 102, 173}, {0, 107, 173}, {0, 112, 173},
            {0, 117, 173}, {0, 121, 173}, {0, 126, 173}, {0, 131, 173}, {0, 136, 173}, {0, 141, 173}, {0, 145, 173},
            {0, 150, 173}, {0, 155, 173}, {0, 160, 173}, {0, 165, 173}, {0, 169, 173}, {0, 172, 171}, {0, 173, 167},
            {0, 173, 162}, {0, 173, 157}, {0, 173, 152}, {0, 173, 148}, {0, 173, 143}, {0, 173, 138}, {0, 173, 133},
            {0, 173, 128}, {0, 173, 124}, {0, 173, 119}, {0, 173, 114}, {0, 173, 109}, {0, 173, 104}, {0, 173, 100},
            {0, 173, 95}, {0, 173, 90}, {0, 173, 85}, {0, 173, 80}, {0, 173, 76}, {0, 173, 71}, {0, 173, 66},
            {0, 173, 61}, {0, 173, 56}, {0, 173, 52}, {0, 173, 47}, {0, 173, 43}, {1, 173, 39}, {3, 173, 35},
            {5, 173, 32}, {6, 173, 31}};

    /**
     * 64 RGB triples, the counterpart of lutPrimary. They go into whichever of lutAllocA and
     * lutAllocB lutPrimary does not take.
     */
    public static int[][] lutAlternate = {{132, 2, 0}, {134, 4, 0}, {139, 8, 0}, {144, 12, 0}, {148, 17, 0}, {150, 22, 0},
            {151, 27, 0}, {152, 32, 0}, {153, 37, 0}, {154, 42, 0}, {155, 46, 0}, {156, 49, 0}, {157, 51, 0},
            {158, 53, 0}, {159, 55, 0}, {160, 57, 0}, {161, 59, 0}, {162, 62, 0}, {163, 64, 0}, {164, 66, 0},
            {165, 68, 0}, {166, 70, 0}, {167, 72, 0}, {168, 74, 0}, {169, 76, 0}, {170, 79, 0}, {171, 81, 0},
            {172, 84, 1}, {172, 87, 3}, {173, 90, 4}, {174, 92, 5}, {175, 95, 6}, {176, 98, 8}, {177, 101, 9},
            {178, 103, 10}, {179, 106, 12}, {180, 109, 13}, {181, 112, 14}, {182, 114, 16}, {183, 117, 17},
            {184, 120, 18}, {185, 123, 20}, {186, 125, 21}, {187, 128, 22}, {188, 131, 24}, {189, 133, 25},
            {190, 136, 27}, {191, 139, 28}, {192, 141, 30}, {193, 144, 31}, {194, 146, 33}, {195, 149, 34},
            {196, 151, 36}, {197, 154, 37}, {198, 157, 39}, {199, 159, 40}, {200, 162, 42}, {201, 164, 43},
            {202, 167, 45}, {203, 169, 46}, {204, 171, 48}, {205, 174, 50}, {206, 176, 51}, {207, 179, 53}};

    /**
     * 128 RGB triples, flattened by renderCurvePass into the 384-int lutPacked table bound to slot
     * 15.
     */
    public static int[][] lutCurve = {{145, 13, 0}, {146, 13, 0}, {147, 14, 0}, {149, 14, 0}, {151, 15, 0}, {152, 16, 0},
            {154, 16, 0}, {155, 17, 0}, {157, 17, 0}, {159, 18, 0}, {160, 19, 0}, {162, 19, 0}, {164, 21, 0},
            {166, 22, 0}, {168, 22, 0}, {169, 24, 0}, {171, 25, 0}, {172, 26, 0}, {174, 26, 0}, {176, 28, 0},
            {178, 29, 0}, {180, 30, 0}, {181, 32, 0}, {183, 32, 0}, {185, 34, 0}, {187, 34, 0}, {189, 36, 0},
            {191, 38, 0}, {193, 39, 0}, {195, 40, 0}, {197, 41, 0}, {198, 43, 0}, {199, 44, 0}, {200, 46, 0},
            {201, 47, 0}, {202, 48, 0}, {203, 50, 0}, {204, 52, 0}, {205, 54, 0}, {206, 56, 0}, {207, 58, 0},
            {207, 60, 0}, {208, 62, 0}, {209, 64, 0}, {209, 66, 0}, {210, 68, 0}, {211, 70, 0}, {211, 72, 0},
            {212, 74, 0}, {212, 76, 0}, {213, 78, 0}, {214, 80, 0}, {214, 82, 0}, {215, 84, 0}, {216, 86, 0},
            {216, 88, 0}, {217, 90, 0}, {217, 92, 0}, {217, 94, 0}, {218, 96, 0}, {219, 98, 0}, {220, 100, 0},
            {220, 102, 0}, {221, 104, 0}, {221, 106, 0}, {222, 108, 0}, {222, 110, 0}, {223, 112, 0}, {224, 114, 0},
            {225, 116, 0}, {225, 118, 0}, {225, 120, 0}, {226, 122, 0}, {227, 124, 0}, {227, 126, 0}, {228, 128, 0},
            {228, 130, 0}, {229, 132, 0}, {229, 134, 0}, {229, 136, 0}, {230, 138, 0}, {230, 140, 0}, {231, 142, 0},
            {231, 144, 0}, {231, 146, 0}, {232, 148, 0}, {232, 150, 0}, {233, 152, 0}, {233, 154, 0}, {233, 156, 0},
            {233, 159, 0}, {234, 163, 0}, {235, 167, 0}, {235, 170, 0}, {236, 174, 0}, {237, 178, 0}, {237, 182, 0},
            {238, 186, 0}, {239, 191, 0}, {239, 195, 0}, {240, 199, 0}, {241, 203, 0}, {241, 207, 0}, {241, 211, 0},
            {241, 216, 0}, {241, 220, 0}, {241, 224, 0}, {241, 228, 0}, {241, 233, 0}, {241, 233, 0}, {242, 235, 0},
            {242, 237, 0}, {243, 241, 0}, {243, 243, 0}, {243, 243, 0}, {244, 244, 0}, {244, 244, 0}, {245, 245, 0},
            {245, 245, 0}, {246, 246, 0}, {246, 246, 5}, {247, 247, 10}, {247, 247, 16}, {247, 247, 22}, {248, 248, 30},
            {249, 249, 36}, {250, 250, 42}, {251, 251, 48}};


    /**
     * Uploads the source bytes, runs IndexTask and waits for it. Every call that succeeds returns
     * the same shared resultBitmap; a failed pass returns null.
     */
    public Bitmap renderLutPass(byte[] source, int sampleFirst, int sampleLast, int lineFirst, int lineLast, int steer, int fillMode, boolean inverted) {
        // These are stored in fields and not passed to the task, because IndexTask reads them on
        // its own thread.
        this.sampleFirst = sampleFirst;
        this.sampleLast = sampleLast;
        this.lineFirst = lineFirst;
        this.lineLast = lineLast;
        orientation = steer;
        // Tables and grids are built on the first call and rebuilt only when inverted flips. width,
        // height and the grid sizes are read only here, so a later size change needs inputAlloc
        // cleared first.
        if (inputAlloc == null || lastInverted != inverted) {
            lastInverted = inverted;
            // Sized for a whole frame of width * height signed bytes, the upper limit for each
            // later copy.
            inputAlloc = Allocation.createSized(renderScript, Element.I8(renderScript), width * height);
            // 192 = 64 entries x 3 channels, and entry i occupies rgb[3i], rgb[3i+1] and
            // rgb[3i+2]. For i = 2 with lutPrimary that puts 0, 14 and 160 into rgb[6..8].
            int[] rgb = new int[192];
            // When inverted is true, lutAlternate goes to slot 13 and lutPrimary to slot 14; when
            // false the order is reversed. Flipping the flag swaps which table each slot holds.
            if (inverted) {
                for (int i = 0; i < 64; i++) {
                    rgb[i * 3] = lutAlternate[i][0];
                    rgb[(i * 3) + 1] = lutAlternate[i][1];
                    rgb[(i * 3) + 2] = lutAlternate[i][2];
                }
            } else {
                for (int i = 0; i < 64; i++) {
                    rgb[i * 3] = lutPrimary[i][0];
                    rgb[(i * 3) + 1] = lutPrimary[i][1];
                    rgb[(i * 3) + 2] = lutPrimary[i][2];
                }
            }

            lutAllocA = Allocation.createSized(renderScript,
                    Element.I32(renderScript), rgb.length);
            lutAllocA.copy1DRangeFrom(0, rgb.length, rgb);
            // Each table is stored on the script object and bound to a numbered slot. The slot
            // numbers must match the kernel's globals, and they are fixed here: 13 and 14 for the
            // tables, and 7, 8 and 9 for the per-call bindings below.
            script.lutAllocA = lutAllocA;
            script.bindAllocation(lutAllocA, 13);
            /* The second table takes the other colour set. */
            if (inverted) {
                // The same rgb array is reused; all 192 entries are overwritten, so nothing from
                // the first table remains in the second.
                for (int i = 0; i < 64; i++) {
                    rgb[i * 3] = lutPrimary[i][0];
                    rgb[(i * 3) + 1] = lutPrimary[i][1];
                    rgb[(i * 3) + 2] = lutPrimary[i][2];
                }
            } else {
                for (int i = 0; i < 64; i++) {
                    rgb[i * 3] = lutAlternate[i][0];
                    rgb[(i * 3) + 1] = lutAlternate[i][1];
                    rgb[(i * 3) + 2] = lutAlternate[i][2];
                }
            }

            lutAllocB = Allocation.createSized(renderScript,
                    Element.I32(renderScript), rgb.length);
            lutAllocB.copy1DRangeFrom(0, rgb.length, rgb);
            script.lutAllocB = lutAllocB;
            script.bindAllocation(lutAllocB, 14);
            // strideAllocA and strideAllocB share this signed-byte gridWidth x gridHeight type, so
            // they have equal dimensions. rgbaAlloc must have the same dimensions, or the check in
            // IndexTask before kernel 7 throws.
            Type type = Type.createXY(renderScript, Element.I8(renderScript), gridWidth, gridHeight);
            strideAllocA = Allocation.createTyped(renderScript, type);
            // Script variable 6 gets the byte row pitch of the grid, which can be larger than
            // gridWidth. renderCurvePass writes its own grid's pitch to the same variable, so it
            // holds the value of whichever pass last built its grids. The lock on script
            // serialises these writes.
            synchronized (script) {
                script.setVar(6, ((int) strideAllocA.getStride()));
            }
            strideAllocB = Allocation.createTyped(renderScript, type);
        }
        // Copies (lineLast - lineFirst + 1) index columns of height bytes each. With lineFirst=10, lineLast=19
        // and height=480 that is 4800 bytes. source must hold at least that many, and the count
        // must not exceed width * height, the allocation's size.
        inputAlloc.copy1DRangeFrom(0, ((lineLast - lineFirst) + 1) * height, source);
        // The three allocations are rebound on every call, not only when they are rebuilt, so the
        // slots always point at the current objects.
        script.inputAlloc = inputAlloc;
        script.bindAllocation(inputAlloc, 7);
        script.strideAllocA = strideAllocA;
        script.bindAllocation(strideAllocA, 8);
        script.strideAllocB = strideAllocB;
        script.bindAllocation(strideAllocB, 9);
        try {
            /* Prepares the computational thread. */
            IndexTask task = new IndexTask();
            // fillMode 0 gives kernelMode 0, 1 or 2 gives 1, and any other value, negative ones
            // included, gives 2, the same value the constructor sets.
            switch (fillMode) {
                case 0: {
                    task.kernelMode = 0;
                    break;
                }
                case 1:
                case 2: {
                    task.kernelMode = 1;
                    break;
                }
                default: {
                    task.kernelMode = 2;
                    break;
                }
            }
            /* Launches a new task. */
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{0});
            // get() blocks until the pass ends, so resultBitmap is filled before return. An
            // exception from the task is printed and null is returned, not the bitmap holding
            // whatever it last received.
            task.get();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // On success this is the shared resultBitmap, whose pixels the next pass on this object
        // will overwrite.
        return resultBitmap;
    }

    /**
     * Same flow as renderLutPass, but with no inverted flag: unsigned source bytes in slot 10, the
     * single 128-entry lutPacked table in slot 15, grids strideAllocC and workAlloc in slots 11
     * and 12, and CurveTask. It returns resultBitmap on success and null when the task throws.
     */
    public Bitmap renderCurvePass(byte[] source, int sampleFirst, int sampleLast, int lineFirst, int lineLast, int steer, int fillMode) {
        this.sampleFirst = sampleFirst;
        this.sampleLast = sampleLast;
        this.lineFirst = lineFirst;
        this.lineLast = lineLast;
        orientation = steer;
        if (inputAllocB == null) {
            // The curve pass uses unsigned bytes, unlike the signed I8 input of the index pass.
            // Its tables and grids are built again only once inputAllocB is cleared (a size change).
            inputAllocB = Allocation.createSized(renderScript, Element.U8(renderScript), width * height);
            lutPacked = Allocation.createSized(renderScript, Element.I32(renderScript), 384);
            // 384 = 128 entries x 3 channels, the same layout as the index tables, with entry i at
            // rgb[3i..3i+2].
            int[] rgb = new int[384];
            for (int i = 0; i < 128; i++) {
                rgb[i * 3] = lutCurve[i][0];
                rgb[(i * 3) + 1] = lutCurve[i][1];
                rgb[(i * 3) + 2] = lutCurve[i][2];
            }
            /* Packs the lookup tables to an allocation. */
            lutPacked = Allocation.createSized(renderScript, Element.I32(renderScript), rgb.length);
            lutPacked.copy1DRangeFrom(0, rgb.length, rgb);
            script.lutPacked = lutPacked;
            script.bindAllocation(lutPacked, 15);
            // An unsigned-byte gridWidth x gridHeight type shared by strideAllocC and workAlloc.
            // rgbaAlloc must match its dimensions for kernel 9 in CurveTask.
            Type type = Type.createXY(renderScript, Element.U8(renderScript), gridWidth, gridHeight);
            strideAllocC = Allocation.createTyped(renderScript, type);
            synchronized (script) {
                script.setVar(6, ((int) strideAllocC.getStride()));
            }
            workAlloc = Allocation.createTyped(renderScript, type);
        }
        // The same byte count rule as the index pass: (lineLast - lineFirst + 1) * height bytes
        // from source, which must not exceed width * height.
        inputAllocB.copy1DRangeFrom(0, ((lineLast - lineFirst) + 1) * height, source);
        script.inputAllocB = inputAllocB;
        script.bindAllocation(inputAllocB, 10);
        script.strideAllocC = strideAllocC;
        script.bindAllocation(strideAllocC, 11);
        script.workAlloc = workAlloc;
        script.bindAllocation(workAlloc, 12);
        try {
            /* Prepares the computational thread. */
            CurveTask task = new CurveTask();
            // The same fillMode mapping as renderLutPass: 0 gives 0, 1 and 2 give 1, and anything
            // else gives 2.
            switch (fillMode) {
                case 0: {
                    task.kernelMode = 0;
                    break;
                }
                case 1:
                case 2: {
                    task.kernelMode = 1;
                    break;
                }
                default: {
                    task.kernelMode = 2;
                    break;
                }
            }
            /* Launches a new task. */
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{0});
            // Blocks the caller until the curve pass finishes. An exception from the task,
            // including a failed type check, is printed and makes the method return null.
            task.get();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return resultBitmap;
    }

    /**
     * The line index gives an angle proportional to its distance from the centre line (width - 1)
     * / 2, and the scaled, tilted radius divided by baseRadius gives the distance from origin.
     * Example: width 129, span 1.0, index 96 gives angle 0.25 rad. Radius 100, scaleFactor 1, tilt
     * 28 and baseRadius 0.5 give modulus 256, so the point is origin + (63.3, 248.0). width must
     * be above 1, or the angle divides by zero.
     */
    public Point project(Sample sample) {
        double scaled = sample.radius * scaleFactor;
        double profile = scaled + tilt;
        double modulus;
        modulus = profile / baseRadius;
        // For negative tilt the modulus is negated and posY is subtracted at the end. The Y term
        // therefore still adds cos * profile / baseRadius, while the X term changes sign,
        // mirroring the point left to right.
        if (tilt < 0) modulus = -modulus;
        double angle = (span / (width - 1)) * (sample.index - ((double) (width - 1) / 2));
        double posX = Math.sin(angle) * modulus;
        double posY = Math.cos(angle) * modulus;
        Point point = new Point();
        point.posX = (origin.posX + posX);
        point.posY = (origin.posY + posY);
        if (tilt < 0) point.posY = (origin.posY - posY);
        return point;
    }

    /**
     * Rotates the projected sample by angle degrees. The branch depends on tilt compared with
     * BitmapCache.STRAIGHT_TILT.
     */
    public Point rotatePoint(Sample sample, int angle) {
        Point point1 = project(sample);
        // Only the other branch uses the cached cosAngle and sinAngle; it avoids recomputing them
        // while calls keep the same angle, as the tasks do for their five samples.
        if (angle != lastAngle) {
            lastAngle = angle;
            double rotation = Math.PI * (((double) angle) / 180.0D);
            cosAngle = Math.cos(rotation);
            sinAngle = Math.sin(rotation);
        }
        // At or above STRAIGHT_TILT the point is not rotated about a pivot: X is shifted by -y *
        // sin and Y becomes y * cos. With angle 30 and posY 200, posX drops by 100 and posY
        // becomes 173.2.
        if (tilt >= BitmapCache.STRAIGHT_TILT) {
            double magnitude = point1.posY;
            double rotation = Math.PI * (((double) angle) / 180.0D);
            point1.posX = (point1.posX - (magnitude * Math.sin(rotation)));
            point1.posY = (magnitude * Math.cos(rotation));
        } else {
            /* Rotates around the projection of the zero radius. */
            sample.radius = 0;
            Point point2 = project(sample);
            double xPos = point1.posX - point2.posX;
            double yPos = point1.posY - point2.posY;
            // Standard 2D rotation of the offset from the pivot. With angle 90 (cos 0, sin 1), an
            // offset of (10, 0) becomes (0, 10).
            point1.posX = (point2.posX + ((cosAngle * xPos) - (sinAngle * yPos)));
            point1.posY = (point2.posY + ((cosAngle * yPos) + (sinAngle * xPos)));
        }
        return point1;
    }

    /** rotatePoint for a sample given as a FloatPoint. */
    public DoublePoint rotate(FloatPoint source, int angle) {
        // A fresh Sample is built, so the radius zeroing inside rotatePoint does not touch the
        // caller's FloatPoint.
        Sample sample = new Sample();
        sample.index = source.x;
        sample.radius = source.y;
        Point point = rotatePoint(sample, angle);
        DoublePoint result = new DoublePoint();
        result.x = point.posX;
        result.y = point.posY;
        return result;
    }


    /**
     * Runs the curve pass on a pool thread. It derives a clamped grid box from five rotated region
     * samples, prepares workAlloc with kernel 6, fills strideAllocC from the field picked by
     * orientation, and invokes function 6 over the box. Kernel 9 then turns workAlloc into
     * rgbaAlloc, which is copied into resultBitmap.
     */
    public class CurveTask extends AsyncTask {

        /**
         * Packed as the fifth int for the kernel call; renderCurvePass sets it from fillMode.
         */
        public int kernelMode;

        public CurveTask() {
            this.kernelMode = 2;
        }

        @Override
        public Object doInBackground(Object... o) {
            // Corner samples take their radius from the first or last sample and their index from the
            // first or last line.
            Sample nearLast = new Sample();
            nearLast.radius = sampleFirst;
            nearLast.index = lineLast;
            Sample farFirst = new Sample();
            farFirst.radius = sampleLast;
            farFirst.index = lineFirst;
            Sample nearFirst = new Sample();
            nearFirst.radius = sampleFirst;
            nearFirst.index = lineFirst;
            Sample farLast = new Sample();
            farLast.radius = sampleLast;
            farLast.index = lineLast;
            // A far sample on the middle line width / 2 bounds maxY in addition to the four
            // corners.
            Sample farMiddle = new Sample();
            farMiddle.radius = sampleLast;
            farMiddle.index = width / 2;
            // Each call may zero its sample's radius, which is harmless because these samples are
            // not read again. All five calls use the same angle, so only the first can refresh the
            // sin/cos cache.
            Point nearLastPoint = rotatePoint(nearLast, orientation);
            Point farFirstPoint = rotatePoint(farFirst, orientation);
            Point nearFirstPoint = rotatePoint(nearFirst, orientation);
            Point farLastPoint = rotatePoint(farLast, orientation);
            Point farMiddlePoint = rotatePoint(farMiddle, orientation);
            // Bounding box of the rotated corners: min X over the first-line corners, max X over
            // the last-line corners, min Y over the first-sample corners, max Y over the
            // last-sample corners.
            double minX = (nearFirstPoint.posX < farFirstPoint.posX) ? nearFirstPoint.posX : farFirstPoint.posX;
            double maxX = (nearLastPoint.posX > farLastPoint.posX) ? nearLastPoint.posX : farLastPoint.posX;
            double minY = (nearFirstPoint.posY < nearLastPoint.posY) ? nearFirstPoint.posY : nearLastPoint.posY;
            double maxY = (farFirstPoint.posY > farLastPoint.posY) ? farFirstPoint.posY : farLastPoint.posY;
            // Only when the region covers the middle line (lineFirst <= width / 2 <= lineLast) can
            // the middle point raise maxY. Its Y is taken whenever maxY is not already greater.
            if (lineFirst <= width / 2 && lineLast >= width / 2) {
                if (!(maxY > farMiddlePoint.posY)) maxY = farMiddlePoint.posY;
            }
            /* Rounds-up to nearest greater whole. */
            int startX = ((int) (minX + 0.9999999));
            // Start values round up and end values truncate, so only whole cells inside the box
            // are covered: minX 12.3 gives 13, minX 12.0 gives 12, and maxX 40.7 gives 40. A
            // negative minX such as -3.5 truncates toward zero to -2, and the clamp then raises it
            // to 1.
            int endX = ((int) maxX);
            int startY = ((int) (minY + 0.9999999));
            int endY = ((int) maxY);
            /* Corrects out of bound coordinates. */
            if (startX < 1) startX = 1;
            if (startY < 1) startY = 1;
            // The ends are capped at gridWidth - 2 and gridHeight - 2, and the starts are raised
            // to 1, leaving a one-cell border. With gridWidth 640, endX is at most 638. If start
            // ends up above end, the box is passed on as it is.
            if (endX > gridWidth - 1 - 1)
                endX = gridWidth - 1 - 1;
            if (endY > gridHeight - 1 - 1)
                endY = gridHeight - 1 - 1;
            // Hands the region bounds, orientation and line length to the script before its
            // kernels run.
            script.setRegion(sampleFirst, sampleLast, lineFirst, lineLast, orientation, height);
            /* Checks element types and dimensions before launching the kernel. */
            if (!workAlloc.getType().getElement().isCompatible(script.elementU8)) {
                throw new RSRuntimeException("Type mismatch with U8!");
            }
            if (!workAlloc.getType().getElement().isCompatible(script.elementU8)) {
                throw new RSRuntimeException("Type mismatch with U8!");
            }
            Type inType = workAlloc.getType();
            Type outType = workAlloc.getType();
            if (inType.getCount() != outType.getCount() || inType.getX() != outType.getX()
                    || inType.getY() != outType.getY() || inType.getZ() != outType.getZ()
                    || inType.hasFaces() != outType.hasFaces() || inType.hasMipmaps() != outType.hasMipmaps()) {
                throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
            }
            // Kernel 6 runs over workAlloc in place, before strideAllocC is filled and the box is
            // processed.
            script.forEach(6, workAlloc, workAlloc, null, null);
            // The two exact tests must stay ahead of the sign tests: if mode == -7 came after mode
            // < 0, orientation -7 would use weightField, and 7 would likewise fall to outputField.
            // For example, -12 selects weightField and 12 selects outputField.
            int mode = orientation;
            if (mode == 0) {
                script.fillCurveGrid(indexField.getAllocation(), strideAllocC);
            } else if (mode == -7) {
                script.fillCurveGrid(sourceField.getAllocation(), strideAllocC);
            } else if (mode < 0) {
                script.fillCurveGrid(weightField.getAllocation(), strideAllocC);
            } else if (mode == 7) {
                script.fillCurveGrid(colorField.getAllocation(), strideAllocC);
            } else if (mode > 0) {
                script.fillCurveGrid(outputField.getAllocation(), strideAllocC);
            }
            if (startX < 1) startX = 1;
            if (startY < 1) startY = 1;
            if (endX > gridWidth - 1 - 1)
                endX = gridWidth - 1 - 1;
            if (endY > gridHeight - 1 - 1)
                endY = gridHeight - 1 - 1;
            // 24 bytes = six 32-bit ints: startX, endX, startY, endY, kernelMode and the constant
            // 1. The curve pass invokes function 6 with them and the index pass invokes function
            // 4.
            FieldPacker packer = new FieldPacker(24);
            packer.addI32(startX);
            packer.addI32(endX);
            packer.addI32(startY);
            packer.addI32(endY);
            packer.addI32(kernelMode);
            packer.addI32(1);
            script.invoke(6, packer);
            if (!workAlloc.getType().getElement().isCompatible(script.elementU8)) {
                throw new RSRuntimeException("Type mismatch with U8!");
            }
            // rgbaAlloc must be U8_4 with exactly workAlloc's gridWidth x gridHeight dimensions;
            // any difference throws here and renderCurvePass returns null.
            if (!rgbaAlloc.getType().getElement().isCompatible(script.elementU8x4)) {
                throw new RSRuntimeException("Type mismatch with U8_4!");
            }
            Type srcType = workAlloc.getType();
            Type dstType = rgbaAlloc.getType();
            if (srcType.getCount() != dstType.getCount() || srcType.getX() != dstType.getX()
                    || srcType.getY() != dstType.getY() || srcType.getZ() != dstType.getZ()
                    || srcType.hasFaces() != dstType.hasFaces() || srcType.hasMipmaps() != dstType.hasMipmaps()) {
                throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
            }
            // Kernel 9 maps each workAlloc cell to an RGBA pixel in rgbaAlloc.
            script.forEach(9, workAlloc, rgbaAlloc, null, null);
            /* Finally copies allocation to a bitmap. */
            rgbaAlloc.copyTo(resultBitmap);
            // The result is discarded; task.get() in renderCurvePass is used only to wait and to
            // surface exceptions.
            return 0;
        }
    }


    /**
     * Runs the index pass on a pool thread, with the same box computation as CurveTask. It
     * prepares strideAllocB with kernel 5, fills strideAllocA through fillIndexGrid from the field
     * picked by orientation, and invokes function 4. Kernel 7 then converts strideAllocB into
     * rgbaAlloc, which is copied into resultBitmap.
     */
    public class IndexTask extends AsyncTask {

        /**
         * Packed as the fifth int for function 4; renderLutPass sets it from fillMode.
         */
        public int kernelMode;

        public IndexTask() {
            this.kernelMode = 2;
        }

        @Override
        public Object doInBackground(Object... o) {
            Sample nearLast = new Sample();
            nearLast.radius = sampleFirst;
            nearLast.index = lineLast;
            Sample farFirst = new Sample();
            farFirst.radius = sampleLast;
            farFirst.index = lineFirst;
            Sample nearFirst = new Sample();
            nearFirst.radius = sampleFirst;
            nearFirst.index = lineFirst;
            Sample farLast = new Sample();
            farLast.radius = sampleLast;
            farLast.index = lineLast;
            Sample farMiddle = new Sample();
            farMiddle.radius = sampleLast;
            farMiddle.index = width / 2;
            Point nearLastPoint = rotatePoint(nearLast, orientation);
            Point farFirstPoint = rotatePoint(farFirst, orientation);
            Point nearFirstPoint = rotatePoint(nearFirst, orientation);
            Point farLastPoint = rotatePoint(farLast, orientation);
            Point farMiddlePoint = rotatePoint(farMiddle, orientation);
            double minX = (nearFirstPoint.posX < farFirstPoint.posX) ? nearFirstPoint.posX : farFirstPoint.posX;
            double maxX = (nearLastPoint.posX > farLastPoint.posX) ? nearLastPoint.posX : farLastPoint.posX;
            double minY = (nearFirstPoint.posY < nearLastPoint.posY) ? nearFirstPoint.posY : nearLastPoint.posY;
            double maxY = (farFirstPoint.posY > farLastPoint.posY) ? farFirstPoint.posY : farLastPoint.posY;
            // The same middle-line rule as the curve pass: maxY takes the middle point's Y when
            // the region spans width / 2.
            if (lineFirst <= width / 2 && lineLast >= width / 2) {
                if (!(maxY > farMiddlePoint.posY)) maxY = farMiddlePoint.posY;
            }
            /* Rounds-up to nearest greater whole. */
            int startX = ((int) (minX + 0.9999999));
            // The same rounding as the curve pass: the start rounds up and the end truncates, so
            // minX 5.2 and maxX 90.9 give the range 6 to 90 before clamping.
            int endX = ((int) maxX);
            int startY = ((int) (minY + 0.9999999));
            int endY = ((int) maxY);
            /* Corrects out of bound coordinates. */
            if (startX < 1) startX = 1;
            if (startY < 1) startY = 1;
            if (endX > gridWidth - 1 - 1)
                endX = gridWidth - 1 - 1;
            if (endY > gridHeight - 1 - 1)
                endY = gridHeight - 1 - 1;
            // The same region hand-off as the curve pass, before kernel 5 runs.
            script.setRegion(sampleFirst, sampleLast, lineFirst, lineLast, orientation, height);
            /* Checks element types and dimensions before launching the kernel. */
            if (!strideAllocB.getType().getElement().isCompatible(script.elementI8)) {
                throw new RSRuntimeException("Type mismatch with I8!");
            }
            if (!strideAllocB.getType().getElement().isCompatible(script.elementI8)) {
                throw new RSRuntimeException("Type mismatch with I8!");
            }
            Type inType = strideAllocB.getType();
            Type outType = strideAllocB.getType();
            if (inType.getCount() != outType.getCount() || inType.getX() != outType.getX()
                    || inType.getY() != outType.getY() || inType.getZ() != outType.getZ()
                    || inType.hasFaces() != outType.hasFaces() || inType.hasMipmaps() != outType.hasMipmaps()) {
                throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
            }
            // Kernel 5 runs over strideAllocB in place, before the geometry grid is filled and
            // function 4 runs.
            script.forEach(5, strideAllocB, strideAllocB, null, null);
            // The same ordered mapping as the curve pass: 0, then exactly -7, other negatives,
            // exactly 7, then other positives.
            int mode = orientation;
            if (mode == 0) {
                script.fillIndexGrid(indexField.getAllocation(), strideAllocA);
            } else if (mode == -7) {
                script.fillIndexGrid(sourceField.getAllocation(), strideAllocA);
            } else if (mode < 0) {
                script.fillIndexGrid(weightField.getAllocation(), strideAllocA);
            } else if (mode == 7) {
                script.fillIndexGrid(colorField.getAllocation(), strideAllocA);
            } else if (mode > 0) {
                script.fillIndexGrid(outputField.getAllocation(), strideAllocA);
            }
            if (startX < 1) startX = 1;
            if (startY < 1) startY = 1;
            if (endX > gridWidth - 1 - 1)
                endX = gridWidth - 1 - 1;
            if (endY > gridHeight - 1 - 1)
                endY = gridHeight - 1 - 1;
            FieldPacker packer = new FieldPacker(24);
            packer.addI32(startX);
            packer.addI32(endX);
            packer.addI32(startY);
            packer.addI32(endY);
            packer.addI32(kernelMode);
            packer.addI32(1);
            // Function 4 receives the clamped box, kernelMode and the constant 1.
            script.invoke(4, packer);
            if (!strideAllocB.getType().getElement().isCompatible(script.elementI8)) {
                throw new RSRuntimeException("Type mismatch with I8!");
            }
            if (!rgbaAlloc.getType().getElement().isCompatible(script.elementU8x4)) {
                throw new RSRuntimeException("Type mismatch with U8_4!");
            }
            // rgbaAlloc must match strideAllocB's gridWidth x gridHeight dimensions; a mismatch
            // throws and renderLutPass returns null.
            Type srcType = strideAllocB.getType();
            Type dstType = rgbaAlloc.getType();
            if (srcType.getCount() != dstType.getCount() || srcType.getX() != dstType.getX()
                    || srcType.getY() != dstType.getY() || srcType.getZ() != dstType.getZ()
                    || srcType.hasFaces() != dstType.hasFaces() || srcType.hasMipmaps() != dstType.hasMipmaps()) {
                throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
            }
            // Kernel 7 converts the signed grid into RGBA pixels using the bound colour tables.
            script.forEach(7, strideAllocB, rgbaAlloc, null, null);
            /* Finally copies allocation to a bitmap. */
            rgbaAlloc.copyTo(resultBitmap);
            return 0;
        }
    }

    /**
     * Sends the geometry to the script and then runs kernel 1 in place over the index field's
     * allocation.
     */
    public class ParamUploadTask extends AsyncTask {
        public ParamUploadTask() {
        }

        @Override
        public Object doInBackground(Object... o) {
            // 32 bytes = two unsigned 32-bit ints (width, height) and six 32-bit floats. The
            // double fields are narrowed to float, so the script sees tilt, span, baseRadius,
            // scaleFactor and origin at single precision. Function 0 must be invoked before kernel
            // 1 so the kernel works from these values.
            FieldPacker packer = new FieldPacker(32);
            packer.addU32(width);
            packer.addU32(height);
            packer.addF32((float) tilt);
            packer.addF32((float) span);
            packer.addF32((float) baseRadius);
            packer.addF32((float) scaleFactor);
            packer.addF32((float) origin.posX);
            packer.addF32((float) origin.posY);
            script.invoke(0, packer);
            // Input and output are the same allocation, so kernel 1 rewrites the index field in
            // place.
            Allocation inAlloc = indexField.getAllocation();
            Allocation outAlloc = indexField.getAllocation();
            /* Checks element types and dimensions before launching the kernel. */
            if (!inAlloc.getType().getElement().isCompatible(script.elementIndexTag)) {
                throw new RSRuntimeException("Type mismatch with ScriptField_DSC_INDEX_TAG!");
            }
            if (!outAlloc.getType().getElement().isCompatible(script.elementIndexTag)) {
                throw new RSRuntimeException("Type mismatch with ScriptField_DSC_INDEX_TAG!");
            }
            Type inType = inAlloc.getType();
            Type outType = outAlloc.getType();
            if (inType.getCount() != outType.getCount() || inType.getX() != outType.getX()
                    || inType.getY() != outType.getY() || inType.getZ() != outType.getZ()
                    || inType.hasFaces() != outType.hasFaces() || inType.hasMipmaps() != outType.hasMipmaps()) {
                throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
            }
            script.forEach(1, inAlloc, outAlloc, null, null);
            return 0;
        }
    }

    /**
     * Runs kernel 3 from the index field into indexAlloc, then copies indexAlloc into indexBitmap.
     */
    public class IndexCopyTask extends AsyncTask {
        public IndexCopyTask() {
        }

        @Override
        public Object doInBackground(Object... o) {
            Allocation inAlloc = indexField.getAllocation();
            /* Checks element types and dimensions before launching the kernel. */
            if (!inAlloc.getType().getElement().isCompatible(script.elementIndexTag)) {
                throw new RSRuntimeException("Type mismatch with ScriptField_DSC_INDEX_TAG!");
            }
            // indexAlloc must be U8_4 with the same dimensions as the index field's allocation, or
            // the task throws before anything is written.
            if (!indexAlloc.getType().getElement().isCompatible(script.elementU8x4)) {
                throw new RSRuntimeException("Type mismatch with U8_4!");
            }
            Type inType = inAlloc.getType();
            Type outType = indexAlloc.getType();
            if (inType.getCount() != outType.getCount() || inType.getX() != outType.getX()
                    || inType.getY() != outType.getY() || inType.getZ() != outType.getZ()
                    || inType.hasFaces() != outType.hasFaces() || inType.hasMipmaps() != outType.hasMipmaps()) {
                throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
            }
            script.forEach(3, inAlloc, indexAlloc, null, null);
            indexAlloc.copyTo(indexBitmap);
            return 0;
        }
    }

    /**
     * Runs applyOrientation in place on four fields, each right after a setOrientation call. The
     * pairs (-7 with sourceField, 7 with colorField, -12 with weightField, 12 with outputField)
     * match the field each value selects in the render tasks; indexField is not processed here.
     */
    public class LutUploadTask extends AsyncTask {
        public LutUploadTask() {
        }

        @Override
        public Object doInBackground(Object... o) {
            script.setOrientation(-7);
            script.applyOrientation(sourceField.getAllocation(),
                    sourceField.getAllocation());
            script.setOrientation(7);
            script.applyOrientation(colorField.getAllocation(),
                    colorField.getAllocation());
            script.setOrientation(-12);
            script.applyOrientation(weightField.getAllocation(),
                    weightField.getAllocation());
            script.setOrientation(12);
            script.applyOrientation(outputField.getAllocation(),
                    outputField.getAllocation());
            return 0;
        }
    }
}
