/*
 * Keeps a document's shapes in two groups, overlays (type 1) in polylines and labels (type 2) in
 * labels, and sends add, remove, count and hit tests to a group by getType; add and remove ignore
 * any other type. Each child list is created on first add. Overlays take a slot from the polylines
 * free-slot stack when added, and removing one returns slots 0 to 3 to that stack. Drawing paints
 * polylines first, so labels appear on top.
 */
package app.annotation;

import android.graphics.Canvas;

import app.frame.process.BitmapCache.Point;

import java.io.Serializable;
import java.util.ArrayList;

public class ShapeContainer extends Shape implements Serializable {

    public MeasureGroup polylines;
    public AnnotationGroup labels;
    /**
     * Set once an area-measurable overlay is added; neither clear nor remove resets it.
     */
    public boolean closed = false;

    public ShapeContainer() {
        polylines = new MeasureGroup();
        labels = new AnnotationGroup();
        closed = false;
    }

    @Override
    public void clear() {
        // The overlay group is reset while the label group is cleared.
        polylines.reset();
        labels.clear();
    }

    @Override
    public void draw(Canvas canvas) {
        polylines.draw(canvas);
        labels.draw(canvas);
    }

    public void add(Shape shape) {
    	if (shape.getType() == 2) {
            Annotation label = (Annotation) shape;
            if (labels.children == null) {
                labels.children = new ArrayList<>();
            }
            labels.children.add(label);
        } else if (shape.getType() == 1) {
            BaseOverlay polyLine = (BaseOverlay) shape;
            if (polyLine.isAreaMeasurable()){
                closed = true;
            }
            if (polylines.children == null) {
                polylines.children = new ArrayList<>();
            }
            // reuse the most recently released slot, or -1 when none is free
            int slot = -1;
            // Pops the stack: with freeSlots holding 2 and then 0 and a count of 2, the count
            // drops to 1 and slot 0 is taken, so the last returned slot is reused first.
            if (polylines.freeSlotCount > 0) {
                polylines.freeSlotCount = polylines.freeSlotCount - 1;
                slot = polylines.freeSlots[polylines.freeSlotCount];
            }
            // An overlay added with no free slot keeps -1.
            polyLine.slot = slot;
            polylines.children.add(polyLine);
        }
    }

    public Shape findTool(Point coord) {
        // Labels are tested first, so a label lying over an overlay wins the hit.
        Shape annotation = labels.hitTest(coord);
        if (annotation != null) {
            return annotation;
        }
        Shape baseTool = polylines.findTool(coord);
        return baseTool;
    }

    public BaseOverlay getClosedPolyline() {
        BaseOverlay targetLine = null;
        if (null != polylines.children) {
            // The whole list is scanned, so the last area-measurable overlay in list order is
            // returned, or null if there is none.
            for (int i = 0; i < polylines.children.size(); i++) {
                BaseOverlay line = polylines.children.get(i);
                if(line.isAreaMeasurable()) {
                    targetLine = line;
                }
            }
        }

        return targetLine;
    }


    public void remove(Shape shape) {
    	if (shape.getType() == 2) {
            Annotation label = (Annotation) shape;
            if (labels.children != null) {
                for (int i = 0; i < labels.children.size(); i++) {
                    // Matching uses identity (==), and only the first matching entry is removed.
                    if (labels.children.get(i) == label) {
                        labels.children.remove(i);
                        return;
                    }
                }
            }
        } else if (shape.getType() == 1) {
            BaseOverlay polyLine = (BaseOverlay) shape;
            if (polylines.children != null) {
                for (int i = 0; i < polylines.children.size(); i++) {
                    if (polylines.children.get(i) == polyLine) {
                        int slot = polyLine.slot;
                        // hand a valid slot back to the free list unless it is already there
                        if (slot >= 0 && slot <= 3) {
                            // A slot already on the stack is not pushed twice: removing an overlay
                            // with slot 1 when the stack holds 1 removes the overlay and leaves
                            // the count at 1.
                            for (int j = 0; j < polylines.freeSlotCount; j++) {
                                if (slot == polylines.freeSlots[j]) {
                                    polylines.children.remove(i);
                                    return;
                                }
                            }
                            polylines.freeSlots[polylines.freeSlotCount] = slot;
                            polylines.freeSlotCount = polylines.freeSlotCount + 1;
                        }
                        // Overlays with slot -1 or above 3 are removed without touching the stack.
                        polylines.children.remove(i);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Type 2 counts labels and type 1 counts overlays, while any other value adds both; a list not
     * yet created counts as 0.
     */
    public int countShapes(int type) {
        if (type == 2) {
            return labels.children == null ? 0 : labels.children.size();
        } else if (type == 1) {
            return polylines.children == null ? 0 : polylines.children.size();
        } else {
            int count = labels.children == null ? 0 : labels.children.size();
            count += polylines.children == null ? 0 : polylines.children.size();
            return count;
        }
    }
}
