/*
 * Holds a list of measurement overlays and forwards drawing, reset, hit testing and completeness
 * checks to them. When drawing, it gives each child a fresh bounds box, stacked vertically from
 * the shared defaultBounds. None of these methods touch the free-slot fields.
 */
package app.annotation;

import android.graphics.Canvas;

import app.frame.process.BitmapCache.Point;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A group of measured shapes.
 */
public class MeasureGroup extends BaseOverlay implements Serializable {
    public MeasureGroup() {
        }

    @Override
    public void draw(Canvas canvas) {
        if (children != null) {
            Bounds cbound = defaultBounds;
            float step = cbound.height;
            // Child i is placed at defaultBounds.y + i·height with the same width and height; with
            // a height of 40, the third child starts 80 below the first.
            for (int i = 0; i < children.size(); i++) {
                BaseOverlay child = children.get(i);
                float x = 0 + cbound.x;
                float y = i * step + cbound.y;
                float width = cbound.width;
                float height = cbound.height;
                child.setBounds(new Bounds(x, y, width, height));
                child.draw(canvas);
            }
        }
    }

    @Override
    public void reset() {
        if (children != null) {
            for (int i = 0; i< children.size(); i++) {
                children.get(i).reset();
            }
        }
                }

    @Override
    public Shape findTool(Point point) {
        BaseOverlay tool= null;
        if (children != null) {
            for (int i = 0; i< children.size(); i++) {
                // The first child in list order that reports a hit wins, and later children are
                // not tested.
                tool = (BaseOverlay) children.get(i).findTool(point);
                if (tool != null) {
                    break;
                }
            }
        }
        return tool;
    }

    @Override
    public boolean isComplete() {
        // A null or empty list counts as complete.
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                if (!children.get(i).isComplete()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The child overlays.
     */
    public ArrayList<BaseOverlay> children;

    /**
     * The number of free slots in freeSlots; ShapeContainer takes and returns them.
     */
    public int freeSlotCount = 4;

    /**
     * The free slots, used as a stack: the last free one is taken first.
     */
    public int[] freeSlots = {0, 1, 2, 3};

    /**
     * Static, so every group shares one layout origin and row size; while its height is zero, all
     * children stack on the same row.
     */
    public static Bounds defaultBounds = new Bounds(0, 0, 0, 0);

}
