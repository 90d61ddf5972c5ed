/*
 * Base shape with no-op clear and draw and type 0, carrying sizes scaled by the application's
 * pixel units; ShapeContainer and the touch listener treat type 1 as overlays and type 2 as
 * labels.
 */
package app.annotation;

import android.graphics.Canvas;

import com.mimero.dumanscanner_android.MyApplication;

import java.io.Serializable;

public class Shape implements Serializable {
    public static float defaultSize = 30.0f * MyApplication.pixelUnit;
    public float textSize = 14.0f * MyApplication.scaledPixelUnit;
    public float radius = 20.0f * MyApplication.pixelUnit;

    public Shape() {
    }

    public void clear() {
    }

    public void draw(Canvas canvas) {
    }
    public int getType() {
        return 0;
    }
}
