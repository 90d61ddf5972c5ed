package com.mimero.dumanscanner_android;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import app.frame.process.BeamData;
import app.frame.process.PwFrame;

/**
 * The gate line of PwViewer: USPWExLineView's drawing for a BeamData frame. The gate sits on beam
 * line pwParams.level from sample startX, width samples long, steered by pwParams.steer degrees.
 */
public class USPWLineView extends USPWExLineView
{
	public BeamData beamData = null;

	public USPWLineView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public USPWLineView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (beamData == null)
			return;
		BeamData.BlockFrameData gate = beamData.pwParams;
		PwFrame.LineData line = new PwFrame.LineData();
		line.originX = gate.level;
		line.originY = gate.startX;
		line.length = gate.width;
		line.steer = gate.steer;
		line.angle = gate.angle;
		drawGate(canvas, line, beamData.imageState.dimensions.height);
	}
}
