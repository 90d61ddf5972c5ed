package com.mimero.dumanscanner_android;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import app.frame.process.BeamData;
import app.frame.process.PwFrame;

/**
 * The spectrum strip of PwViewer: USPWExMotionView's drawing for a BeamData frame, whose strip is
 * pwParams.curveData, drawn in grey, at one column per 128 pulses of pwParams.lineFrequency.
 */
public class USPWMotionView extends USPWExMotionView
{
	public BeamData beamData = null;

	public USPWMotionView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public USPWMotionView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (beamData == null)
			return;
		PwFrame.LineData line = new PwFrame.LineData();
		line.samples = beamData.pwParams.curveData;
		line.timeBase = beamData.pwParams.lineFrequency / 128f;
		drawSpectrum(canvas, line);
	}
}
