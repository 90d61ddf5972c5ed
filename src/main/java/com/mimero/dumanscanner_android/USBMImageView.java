/*
 * Image view that draws a dashed vertical marker line over the frame its parent view shows. Each
 * load either keeps the marker column or takes it again from the codec, then passes the frame on
 * to the parent. The column is mapped to view coordinates through the shared BM_VIEW_DSCOR bitmap
 * cache, both in load and in onDraw.
 */
package com.mimero.dumanscanner_android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import app.frame.process.AppInitializer;
import app.frame.process.BitmapCache;
import app.frame.process.CodecUtil;
import app.frame.process.FrameFactory;
import app.frame.process.FrameInfo;

public class USBMImageView extends USImageView {

    public FrameFactory currentImage;
    public BitmapCache.Point markerPoint;
    public int markerIndex = -1;
    public boolean greenHighlight = false;

    @Override
    public void load(FrameInfo frame, int n, final boolean flipX, boolean flipY) {

        // if source is switched, the click marker x should be re-calculated
        final FrameFactory frameFactory = (FrameFactory) frame;
        // The marker stays when an index is set and either there is no current frame or the new
        // frame has the same source. Otherwise it is taken again from the codec, and the old index
        // stays if there is no codec.
        if (markerIndex >= 0 && (currentImage == null || frameFactory.header.source.equals(currentImage.header.source))) {
            // same source: the current marker stays valid
        } else {
            final CodecUtil codec = AppInitializer.getInstance(null).codec;
            if (codec != null) {
                markerIndex = codec.markerIndex;
            }
            // The marker sits at mid-height, for example y 240 for a height of 480. It is
            // converted only after load, so the mapping uses this frame.
            final BitmapCache.Point exactMarker = new BitmapCache.Point(markerIndex, frame.header.imageSize.height / 2);
            final BitmapCache bitmapCache = BitmapCache.get("BM_VIEW_DSCOR");
            bitmapCache.load(frame);
            markerPoint = bitmapCache.mapPoint(exactMarker);
        }

        // Stored before the parent load, so onDraw and the next source check both use this frame.
        currentImage = frameFactory;
        super.load(frame, n, flipX, flipY);
    }

    @Override
    public void setBitmap(Bitmap bitmap, float scale, boolean flipX, boolean flipY) {
        // flipX and flipY are ignored, and the scale is uniform in x and y.
        super.bitmap = bitmap;
        // A new matrix drops any earlier transform. With a scale of 2, bitmap pixel (10, 5) draws
        // at (20, 10).
        super.matrix = new Matrix();
        super.matrix.setScale(scale, scale);
        invalidate();
    }

    @Override
    public void setGreenPoint(BitmapCache.Point point) {
        super.setGreenPoint(point);
    }

    public USBMImageView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public USBMImageView(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (currentImage != null) {
            final Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setPathEffect(new DashPathEffect(new float[]{10f, 10f}, 0));
            // Dark green when greenHighlight is set and dark yellow otherwise. The dashes are 10
            // px on and 10 px off, with a 2 px stroke.
            paint.setColor(greenHighlight ? getResources().getColor(R.color.colorGreenDark) : getResources().getColor(R.color.colorYellowDark));
            paint.setStrokeWidth(2);

            final BitmapCache bitmapCache = BitmapCache.get("BM_VIEW_DSCOR");
            // The line spans the full frame height at column markerIndex, for example from (x, 0)
            // to (x, 480). Both ends go through the cache mapping before drawing.
            final BitmapCache.Point pt1 = new BitmapCache.Point(markerIndex, 0);
            final BitmapCache.Point pt2 = new BitmapCache.Point(markerIndex, currentImage.header.imageSize.height);
            final BitmapCache.Point ptd1 = bitmapCache.mapPoint(pt1);
            final BitmapCache.Point ptd2 = bitmapCache.mapPoint(pt2);
            final Path path = new Path();
            path.moveTo(ptd1.x, ptd1.y);
            path.lineTo(ptd2.x, ptd2.y);
            canvas.drawPath(path, paint);
        }
    }
}
