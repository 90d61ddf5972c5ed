/*
 * Draws the gate marker of one scan line over the image view: a green beam line with a gap over
 * the gate and a short bar at each gate end. Every position goes from scan coordinates through the
 * filter rotation and scale of the "BM_VIEW_DSCOR" bitmap cache to view pixels, and rotatePoint
 * then turns the bars about their own centres. onDraw takes the line from scanData and uses the
 * image height as the maximum depth. When the viewer is mirrored, onDraw flips the canvas
 * horizontally before drawing.
 */
package com.mimero.dumanscanner_android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.annotation.ExamViewerBase;
import app.frame.process.BitmapCache;
import app.frame.process.PwFrame;
import app.frame.process.RsImageFilter;

public class USPWExLineView extends View
{
	/**
	 * Frame to draw; while it is null, onDraw draws nothing beyond the base view.
	 */
	public PwFrame scanData = null;
	
	public USPWExLineView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}

	public USPWExLineView(Context context, AttributeSet attrs) 
	{
		super(context,attrs);
	}
	
	@Override
	public void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);


		if(ExamViewerBase.mirrored) {
			// Scaling x by -1 about the view centre mirrors everything drawn afterwards from left
			// to right, so the flip must come before drawGate.
			canvas.scale((float)-1, (float)1, (float)(getWidth()/2), (float)(getHeight()/2));
		}
		
		if(scanData != null)
		{
			// The image height in samples is the depth at which the beam line ends.
			drawGate(canvas, scanData.line, scanData.imageState.dimensions.height);
		}
	}

	/**
	 * Draws the gate of line: its beam line from depth 0 to maxDepth samples, open across the gate.
	 */
	public void drawGate(Canvas canvas, PwFrame.LineData line, int maxDepth)
	{
		{
			// A new paint is built on each draw, and stroke width 3 sets the thickness of every
			// line below.
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(getResources().getColor(R.color.colorGreenDark));
			paint.setStrokeWidth(3);

			BitmapCache cache = BitmapCache.get("BM_VIEW_DSCOR");
			int steer = line.steer;
			float originX = line.originX;

			// Every point goes through the same cache mapping, with the steer angle
			// passed as the rotation angle, so all points stay on one rotated line.
			BitmapCache.Point lnTop = toScreen(cache, originX, 0f, steer);
			BitmapCache.Point lnBottom = toScreen(cache, originX, maxDepth, steer);
			float orgY = line.originY;
			BitmapCache.Point orgYPos = toScreen(cache, originX, orgY, steer);
			// The gate ends length samples below its origin, and the beam is left undrawn between
			// originY and endY.
			float endY = line.originY + line.length;
			BitmapCache.Point endYPos = toScreen(cache, originX, endY, steer);
			float arrowLen = 16f;
			float tgX1 = line.originX - 8;
			float tgX2 = line.originX + 8;
			BitmapCache.Point tgX1Pos = toScreen(cache, tgX1, orgY, 0);
			BitmapCache.Point tgX2Pos = toScreen(cache, tgX2, orgY, 0);
			BitmapCache.Point tgX1ePos = toScreen(cache, tgX1, endY, 0);
			BitmapCache.Point tgX2ePos = toScreen(cache, tgX2, endY, 0);
			rotatePoint(tgX1Pos, steer, lnTop);
			rotatePoint(tgX2Pos, steer, lnTop);
			rotatePoint(tgX1ePos, steer, lnTop);
			rotatePoint(tgX2ePos, steer, lnTop);
			
			int angle = line.angle;
			
			// Before its own rotation, each bar spans arrowLen on both sides of the gate edge
			// along the beam, 32 samples in all.
			float arrowA_y1 = orgY - arrowLen;
			float arrowB_y2 = orgY + arrowLen;
			BitmapCache.Point arrowCenter = toScreen(cache, originX, orgY, steer);
			BitmapCache.Point rotateArrowA = toScreen(cache, originX, arrowA_y1, steer);
			BitmapCache.Point rotateArrowB = toScreen(cache, originX, arrowB_y2, steer);

			// Each bar is turned by line.angle about its own centre, so it can tilt relative
			// to the line.
			BitmapCache.Point arrowAPos = rotatePoint(rotateArrowA, angle, arrowCenter);
			BitmapCache.Point arrowBPos = rotatePoint(rotateArrowB, angle, arrowCenter);
			canvas.drawLine(arrowAPos.x, arrowAPos.y, arrowBPos.x, arrowBPos.y, paint);
			
			arrowA_y1 = endY - arrowLen;
			arrowB_y2 = endY + arrowLen;
			BitmapCache.Point arrowCenter2 = toScreen(cache, originX, endY, steer);
			BitmapCache.Point rotateArrowA2 = toScreen(cache, originX, arrowA_y1, steer);
			BitmapCache.Point rotateArrowB2 = toScreen(cache, originX, arrowB_y2, steer);

			BitmapCache.Point arrowAPos2 = rotatePoint(rotateArrowA2, angle, arrowCenter2);
			BitmapCache.Point arrowBPos2 = rotatePoint(rotateArrowB2, angle, arrowCenter2);
			canvas.drawLine(arrowAPos2.x, arrowAPos2.y, arrowBPos2.x, arrowBPos2.y, paint);
			
			// The beam is drawn in two pieces, from the top to the gate start and from the gate
			// end to maxDepth, so the gate shows as a gap between the two bars.
			canvas.drawLine(lnTop.x, lnTop.y, orgYPos.x, orgYPos.y, paint);
			canvas.drawLine(endYPos.x, endYPos.y, lnBottom.x, lnBottom.y, paint);
		}
	}

	// Rotates a scan point by the given angle and scales it to view coordinates.
	private BitmapCache.Point toScreen(BitmapCache cache, float x, float y, int angle)
	{
		// Scaling comes after rotation, so cache.scale multiplies the rotated coordinates: with
		// scale 2, a rotated point (10, 5) lands at (20, 10).
		RsImageFilter.FloatPoint src = new RsImageFilter.FloatPoint();
		src.x = x;
		src.y = y;
		RsImageFilter.DoublePoint rotated = cache.filter.rotate(src, angle);
		BitmapCache.Point pt = new BitmapCache.Point();
		float scale = cache.scale;
		pt.x = (float)(rotated.x * (double)scale);
		pt.y = (float)(rotated.y * (double)scale);
		return pt;
	}
	
	/**
	 * Rotates pt by angle degrees about origin and returns a new point, leaving pt and origin
	 * unchanged; because canvas y points down, a positive angle turns clockwise on screen, so pt
	 * (10, 0) about (0, 0) by 90 gives about (0, 10).
	 */
	public final BitmapCache.Point rotatePoint(BitmapCache.Point pt, float angle, BitmapCache.Point origin)
	{
		BitmapCache.Point rtnPt = new BitmapCache.Point();
		
		float x_1 = pt.x - origin.x;
		float y_1 = pt.y - origin.y;
		
		double rotation = (float)(angle / 180.0f * Math.PI);
		
		rtnPt.x = (float)(x_1 * Math.cos(rotation) - y_1 * Math.sin(rotation)) + origin.x;
		rtnPt.y = (float)(x_1 * Math.sin(rotation) + y_1 * Math.cos(rotation)) + origin.y;
		
		return rtnPt;
	}
}
