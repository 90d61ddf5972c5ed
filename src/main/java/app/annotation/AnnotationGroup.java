/*
 * Makes a list of annotations act as one. Drawing and clearing go to every child in list order,
 * and a hit test returns the first child that reports a hit. The group counts as bounded only when
 * all its children have bounds. A null or empty list draws nothing and hits nothing, yet counts as
 * bounded.
 */
package app.annotation;

import android.graphics.Canvas;

import app.frame.process.BitmapCache;

import java.util.ArrayList;

public class AnnotationGroup extends Annotation {

    public ArrayList<Annotation> children;

    @Override
    public void draw(Canvas canvas) {
        if (children != null)
            for (int i = 0; i < children.size(); i++) {
                children.get(i).draw(canvas);
            }
    }

    @Override
    public void clear() {
        if (children != null)
            for (int i = 0; i < children.size(); i++) {
                children.get(i).clear();
            }
    }

    @Override
    public Shape hitTest(BitmapCache.Point point) {
        if (children != null)
            for (int i = 0; i < children.size(); i++) {
                Shape shape = children.get(i).hitTest(point);
                if (shape != null) return shape;
            }
        return null;
    }

    @Override
    public boolean hasBounds() {
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                if (!children.get(i).hasBounds()) return false;
            }
        }
        return true;
    }

}
