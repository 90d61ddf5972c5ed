/*
 * Draws the shapes held in its ShapeContainer and offers a static lookup that picks a marker
 * bitmap by type and highlight state.
 */
package com.mimero.dumanscanner_android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import app.annotation.Annotation;
import app.annotation.BaseOverlay;
import app.annotation.ShapeContainer;

public class USMarkView extends View {
    public ShapeContainer overlay = new ShapeContainer();
    public BaseOverlay startMarker = null;
    public BaseOverlay endMarker = null;

    public Annotation startLabel = null;
    public Annotation endLabel = null;

    /**
     * Types 1 to 4 each map to a highlighted bitmap and a normal bitmap from MyApplication, and
     * any other type falls back to the default pair. The returned bitmap is the shared static
     * instance, not a copy.
     */
    public static Bitmap getMarkerBitmap(final int markerType, boolean isHighlight)    //获取出事形状,选框形状
    {
        Bitmap d;
        if (isHighlight) {

            switch (markerType) {
                case 1:

                    d = MyApplication.miLiangBitmap;
                    break;
                case 2:

                    d = MyApplication.quanLiangBitmap;
                    break;

                case 3:
                    d = MyApplication.shiLiangBitmap;
                    break;

                case 4:
                    d = MyApplication.traceBitmap;
                    break;
                default:
                    d = MyApplication.chaLiangBitmap;
            }
        } else {

            switch (markerType) {
                case 1:
                    d = MyApplication.miBitmap;
                    break;
                case 2:
                    d = MyApplication.quanBitmap;
                    break;
                case 3:
                    d = MyApplication.shiBitmap;
                    break;

                case 4:
                    d = MyApplication.anchorAreaBitmap;
                    break;
                default:
                    d = MyApplication.chaBitmap;
            }
        }

        return d;
    }

    @Override
    public void onDraw(Canvas canvas) {    //画交叉形状
        // Polylines are drawn before labels so the labels stay visible over the lines.
        overlay.polylines.draw(canvas);   //在canvas

        overlay.labels.draw(canvas);
    }

    public USMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public USMarkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
