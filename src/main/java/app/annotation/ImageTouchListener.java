/*
 * Maps a finger drag on the image view back to a source line and sample. It uses the scale of the
 * cached view bitmap and the geometry of its filter, then clamps the result. The clamped point is
 * mapped back to view coordinates for the marker, and a changed line index is pushed to the shared
 * codec. Down and up events change nothing, and the listener always returns false, so it never
 * consumes the event.
 */
package app.annotation;

import android.view.MotionEvent;
import android.view.View;

import app.frame.process.AppInitializer;
import app.frame.process.BitmapCache;
import app.frame.process.CodecUtil;
import app.frame.process.RsImageFilter;

import com.mimero.dumanscanner_android.USBMImageView;

public class ImageTouchListener implements View.OnTouchListener {
    public final USBMImageView imageView;

    public ImageTouchListener(USBMImageView view) {
        imageView = view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float x = event.getX(), y = event.getY();
        // With flipY set, y is mirrored so it matches the image's vertical orientation.
        if (imageView.flipY) y = imageView.getHeight() - y;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (x >= imageView.markerPoint.x - 30 && x <= imageView.markerPoint.x + 30 && y >= imageView.markerPoint.y - 30 && y < imageView.markerPoint.y + 30) {
                }
                break;
            case MotionEvent.ACTION_MOVE:
                BitmapCache cache = BitmapCache.get("BM_VIEW_DSCOR");
                // Dividing by the cache scale turns view pixels into bitmap pixels: with scale 2,
                // x 300 becomes 150.
                double px = x / cache.scale;
                double py = y / cache.scale;
                RsImageFilter geometry = cache.filter;
                // touch position relative to the probe origin, converted to polar coordinates
                double dx = (px - geometry.origin.posX) * geometry.baseRadius;
                double dy = (py - geometry.origin.posY) * geometry.baseRadius;
                double distance = Math.sqrt(dy * dy + dx * dx);
                // The angle is measured from the vertical axis through the origin, so a point with
                // dx 0 gives angle 0.
                double angle = Math.atan(dx / dy);
                if (geometry.tilt < 0.0) {
                    distance = -distance;
                    angle = -angle;
                }
                // Example: distance 50, tilt 10 and scaleFactor 2 give sample 20.
                double sample = (distance - geometry.tilt) / geometry.scaleFactor;
                double angleRange = geometry.span;
                BitmapCache.Point sourcePoint = new BitmapCache.Point();
                sourcePoint.x = (float) ((angleRange / 2.0 + angle) / (angleRange / (geometry.width - 1.0)));
                sourcePoint.y = (float) sample;
                // Adding 0.5 and truncating rounds to the nearest line, which is then clamped to
                // the current image's line range.
                float line = (int) (sourcePoint.x + 0.5F);
                sourcePoint.x = line;
                if (line < 0.0F) {
                    sourcePoint.x = 0.0F;
                } else {
                    int lineTotal = imageView.currentImage.imageState.dimensions.width;
                    if (line > lineTotal - 1) {
                        sourcePoint.x = lineTotal - 1.0F;
                    }
                }
                float sampleY = sourcePoint.y;
                // Samples are kept at least 10 away from either end. For a height of 512 the
                // allowed range is 10 to 502.
                if (sampleY < 10.0F) {
                    sourcePoint.y = 10.0F;
                } else {
                    int sampleTotal = imageView.currentImage.imageState.dimensions.height;
                    if (sampleY > sampleTotal - 10) {
                        sourcePoint.y = sampleTotal - 10;
                    }
                }
                BitmapCache.Point viewPoint = cache.mapPoint(sourcePoint);
                int markIndex = (int) sourcePoint.x;
                // The codec is told only when the line changes, so vertical drags along the same
                // line never reach it. The codec may also be absent.
                if (markIndex != imageView.markerIndex) {
                    imageView.markerIndex = markIndex;
                    CodecUtil codec = AppInitializer.getInstance(null).codec;
                    if (codec != null) codec.setIndex(markIndex);
                }
                imageView.markerPoint = viewPoint;
                imageView.invalidate();
                break;
            case MotionEvent.ACTION_UP:
                break;
        }
        return false;
    }
}
