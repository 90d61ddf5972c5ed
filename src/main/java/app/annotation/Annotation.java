/*
 * Draws an annotation's text in white, anti-aliased and word-wrapped to the width of its bounds,
 * with the top-left corner at the bounds' origin. It reports itself as hit when a point lies
 * inside those bounds. Without bounds it draws nothing and never hits.
 */
package app.annotation;

import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import app.frame.process.BitmapCache;

public class Annotation extends Shape {

    @Override
    public int getType() {
        return 2;
    }

    public String text;
    public BaseOverlay.Bounds bounds = null;

    @Override
    public void draw(Canvas canvas) {
        if (bounds == null) return;
        // Null or empty text falls back to a fixed placeholder, so an annotation that has bounds
        // always shows something.
        CharSequence text = this.text != null && this.text.length() > 0 ? this.text : "ANNOTATE";
        TextPaint paint = new TextPaint();
        paint.setARGB(255, 255, 255, 255);
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        StaticLayout layout = new StaticLayout(text, paint, (int) bounds.width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
        // Saving and restoring keeps the translation from shifting whatever is drawn on this
        // canvas afterwards.
        canvas.save();
        canvas.translate(bounds.x, bounds.y);
        layout.draw(canvas);
        canvas.restore();
    }

    @Override
    public void clear() {
    }

    public Shape hitTest(BitmapCache.Point point) {
        if (bounds == null || point == null) return null;
        return bounds.contains(point.x, point.y) ? this : null;
    }

    public boolean hasBounds() {
        return bounds != null;
    }

}
