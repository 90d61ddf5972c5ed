/*
 * Renders a motion strip for one scan line: the line's sample bytes become a 128-row colour
 * bitmap, smoothed across columns, coloured through the line's palette and shifted so the chosen
 * baseline row lines up. The bitmap is stretched over the view except a 160-pixel right margin,
 * which holds a velocity scale in cm/s around a white baseline. A time axis with ticks runs along
 * the bottom. baseLine picks one of four quarter heights and velocityRange sets the scale; both
 * are read on each onDraw while data is set.
 */
package com.mimero.dumanscanner_android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.frame.process.PwFrame;
import app.util.TextUtil;

public class USPWExMotionView extends View
{
	public PwFrame data = null;
	/**
	 * Baseline position in quarters of the view height, counted from the top; 2 puts it in the
	 * middle.
	 */
	public int baseLine = 2;
	/**
	 * The full view height spans twice this many cm/s, split above and below the baseline in the
	 * ratio of its quarter position.
	 */
	public float velocityRange;

	public float textSize = MyApplication.pixelUnit * 16.0f;

	public USPWExMotionView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}

	public USPWExMotionView(Context context, AttributeSet attrs) 
	{
		super(context,attrs);
	}
	
	@Override
	public void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		
		if(data == null)
			return;
		drawSpectrum(canvas, data.line);
	}

	/**
	 * Draws the strip of lineData.samples with its palette; the time ticks follow lineData.timeBase.
	 */
	public void drawSpectrum(Canvas canvas, PwFrame.LineData lineData)
	{
		int packLenMotion = 160;
		// The rightmost 160 pixels are kept free of the bitmap for the velocity labels.
		int dspWidth = getWidth() - packLenMotion;
		int dspHeight = getHeight();
		
        int left = 0;			// smoothed sample value
        int red = 0;			// red channel data
        int green = 0;			// green channel data
        int blue = 0;			// blue channel data
        int alpha = 0;			// alpha channel data

		// samples hold 128 bytes per column, stored column after column; bytes of a trailing
		// partial column are ignored.
		int dataBMWidth = lineData.samples.length / 128;
		final int dataBMHeight = 128;
		int fingerLine = baseLine * 32 - 1;
		int[] s_Wave = new int[dataBMWidth * dataBMHeight];

		// Stops five columns early because each pixel reads four columns ahead; the last five
		// columns stay 0 and so are transparent.
		for(int left0 = 0; left0 < dataBMWidth - 5; left0++) {
			for(int y = 0; y < dataBMHeight; y++) {
				int idx = left0 * dataBMHeight + y;
				// weighted average over five neighbouring columns
				left = ((lineData.samples[idx] & 0x00ff)*21
						+ (lineData.samples[idx + 128] & 0x00ff)*63
						+ (lineData.samples[idx + 256] & 0x00ff)*84
						+ (lineData.samples[idx + 384] & 0x00ff)*63
						+ (lineData.samples[idx + 512] & 0x00ff)*21)/256;

				// The weights 21+63+84+63+21 sum to 252, so dividing by 256 keeps left within
				// 0..251; the palette is read as three bytes per entry, red first.
				red = lineData.palette[left * 3];
				green = lineData.palette[left * 3 + 1];
				blue = lineData.palette[left * 3 + 2];
				alpha = 0xFF;

				// Mirroring
				
				int pxlW;
				// Rows are shifted circularly by fingerLine + 1; with baseLine 2, fingerLine is 63 and
				// y = 64 goes to row 0.
				if(y > fingerLine) {
					pxlW = y - fingerLine - 1;
				}else{
					pxlW = dataBMHeight - 1 - fingerLine + y;
				}
				// Packs an opaque ARGB pixel at the index TextUtil.flippedIndex gives for the
				// shifted row.
				s_Wave[TextUtil.flippedIndex(dataBMHeight - 1, pxlW, dataBMWidth, left0)] = (((red << 16) + (green << 8) + blue) | (alpha << 24));
			}
		}


		//============================================Start of -Axis==========================================================
		int axisTop = dataBMHeight - 1 - fingerLine;
		// axisTop is the row where the shifted data wraps. baseLine 1 gives 96, then 95; baseLine
		// 3 gives 32, then 31; baseLine 4 gives 0, then 64, then 63. baseLine 2 gives 64, which
		// becomes 128 and then 127, and that value skips the smoothing below.
		if(64 == axisTop){
			axisTop = dataBMHeight;
		}
		if(0 == axisTop){
			axisTop = 64;
		}
		axisTop--;
		if(axisTop != dataBMHeight - 1){
			for(int left0 = 0; left0 < dataBMWidth - 5; left0++){
				for(int y = -1; y < 3; y++){//Line-Width: 4
					// Rewrites four rows around axisTop: each pass averages, channel by channel,
					// the pixels at the indices TextUtil.shiftedIndex gives for offsets -5 and 5,
					// and writes three consecutive entries from start.
					int start = (axisTop + y) * dataBMWidth + left0;
					int iPosR = TextUtil.shiftedIndex(axisTop + y, -5, dataBMWidth, left0);
					int iPosL = TextUtil.shiftedIndex(axisTop + y,  5, dataBMWidth, left0);

					int[] waveRB = new int[3];
					int[] waveLB = new int[3];

					for(int col = 0; col < 3; col++){
						waveRB[col] = s_Wave[iPosR + col];
						waveLB[col] = s_Wave[iPosL + col];
						int alphaR = (waveRB[col] >> 24) & 0xFF;
						int redR = (waveRB[col] >> 16) & 0xFF;
						int greenR = (waveRB[col] >> 8) & 0xFF;
						int blueR = waveRB[col] & 0xFF;
						int alphaL = (waveLB[col] >> 24) & 0xFF;
						int redL = (waveLB[col] >> 16) & 0xFF;
						int greenL = (waveLB[col] >> 8) & 0xFF;
						int blueL = waveLB[col] & 0xFF;
						s_Wave[start + col] = ((int)((alphaR + alphaL)/2) << 24
								| (int)((redR + redL)/2) << 16
								| (int)((greenR + greenL)/2) << 8
								| (int)((blueR + blueL)/2));
					}
				}
			}
		}
//============================================End of -Axis==========================================================

		Bitmap bmp = Bitmap.createBitmap(s_Wave, dataBMWidth, dataBMHeight, Bitmap.Config.ARGB_8888);

		int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
		bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());

		Matrix mtrx = new Matrix();
		// Scales the bitmap to fill the width left of the margin and the full view height.
		mtrx.setScale((float)dspWidth/(float)bmp.getWidth(), (float)dspHeight / (float)bmp.getHeight());
		canvas.drawBitmap(bmp, mtrx, null);

		
		Paint baseLinePaint = new Paint();
		baseLinePaint.setStyle(Paint.Style.FILL);
		baseLinePaint.setColor(Color.WHITE);
		baseLinePaint.setStrokeWidth(2);
        baseLinePaint.setTextSize(textSize);
        
		// The baseline sits baseLine quarters down the view and extends 40 pixels into the margin.
		canvas.drawLine(0, baseLine * (float)dspHeight / 4, dspWidth + 40.0f, baseLine * (float)dspHeight / 4, baseLinePaint);

		float text_start = dspWidth + 50.0f;
        canvas.drawText("cm/s", text_start, baseLine * (float)dspHeight / 4, baseLinePaint);

        // sclPix is pixels per cm/s, with half the height covering velocityRange.
        float sclPix = dspHeight / 2.0f / velocityRange;
        float segm = 10.0f;
        float segs = 5.0f;
        float[] segm_set = new float[] { 2.0f, 4.0f, 10.0f, 20.0f, 50.0f, 100.0f, 200.0f };
        float[] segs_set = new float[] { 1.0f, 2.0f, 5.0f, 10.0f, 10.0f, 20.0f, 50.0f };

        final Paint appendUnit = baseLinePaint;
        // Picks the first major step that fits at most three times into velocityRange, together
        // with its minor step. For velocityRange 30, 30/2 and 30/4 exceed 3 but 30/10 = 3 fits,
        // giving labels every 10 and ticks every 5. Above 600 no step fits, so segm ends at 200
        // and segs keeps 5.
        for(int i = 0; i < segm_set.length; ++i) {
        	segm = segm_set[i];
        	if((velocityRange / segm) <= 3) {
        		segs = segs_set[i];

        		break;
        	}
        }
        text_start = dspWidth + 30.0f;
        float yBase = baseLine * (float)dspHeight / 4;
        {
            // Ticks above and below split 2 * velocityRange in the ratio of the baseline's
            // quarters; baseLine 2, velocityRange 30 and segs 5 give 6 minor ticks on each side.
            int nSize_1 = (int)((baseLine / 4.0f) * velocityRange * 2 / segs);
            int nSize_2 = (int)((1.0f - (baseLine / 4.0f)) * velocityRange * 2 / segs);
        	for (int i = 1; i <= nSize_1; ++i) {
        		float y =  yBase - i * segs * sclPix;
        		canvas.drawLine(text_start - 5.0f, y, text_start + 5.0f, y, appendUnit);
        	}
        	for (int i = 1; i <= nSize_2; ++i) {
        		float y = yBase + i * segs * sclPix;
        		canvas.drawLine(text_start - 5.0f, y, text_start + 5.0f, y, appendUnit);
        	}
        }

        {
            // The labelled major ticks use the same split; in the example above they read 10, 20,
            // 30 upward and -10, -20, -30 downward.
            int nSize_1 = (int)((baseLine / 4.0f) * velocityRange * 2 / segm);
            int nSize_2 = (int)((1.0f - (baseLine / 4.0f)) * velocityRange * 2 / segm);
        	for (int i = 1; i <= nSize_1; ++i) {
        		float value = i * segm;
        		float y =  yBase - value * sclPix;
        		canvas.drawLine(text_start - 10.0f, y, text_start + 10.0f, y, appendUnit);	// text
        		canvas.drawText("" + (int)value, text_start + 30.0f, y, baseLinePaint);
        	}
        	for (int i = 1; i <= nSize_2; ++i) {
        		float y = yBase + i * segm * sclPix;
        		canvas.drawLine(text_start - 10.0f, y, text_start + 10.0f, y, appendUnit);	// text
        		canvas.drawText("" + (int)(-i * segm), text_start + 30.0f, y, baseLinePaint);
        	}
        }

        // time axis ticks, every fifth one longer
        float sclTime = lineData.timeBase * 0.2f;
        // sclTime is bitmap columns per tick. timeBase must be above zero, or tickCount is infinite
        // and the loop never ends.
        float tickCount = (float)bmp.getWidth() / sclTime;
        
        float timeY = dspHeight;
        canvas.drawLine(0, timeY, dspWidth, timeY, baseLinePaint);
        
        int cur_px = 0;
        while(cur_px < tickCount)
        {
        	// Ticks run right to left from the right edge, sclTime bitmap columns apart and
        	// converted to view pixels; timeBase 25 gives a tick every 5 columns, so a 100-column
        	// bitmap gets ticks 0 to 19.
        	float getTimeLeft = dspWidth - cur_px * sclTime * ((float)dspWidth / (float)bmp.getWidth());
               
            float timeStartY = timeY - 10.0f;
            
            if( (cur_px % 5) == 0 ){
            	timeStartY = timeY - 20.0f;
            }
            
            canvas.drawLine(getTimeLeft, timeY, getTimeLeft, timeStartY, baseLinePaint);
            cur_px++;
            
        }
	}
	
    public int getBaseLineIndex(){
    	return baseLine;
    }
    /**
     * An index of 0 is raised to 1, and any other value is stored as given.
     */
    public void setBaseLineIndex(int baseLineIndex){
    	int tempIdx = baseLineIndex;
    	if(0 == tempIdx){

    		tempIdx += 1;
    	}
    	baseLine = tempIdx;
    }
}
