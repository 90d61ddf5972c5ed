/*
 * Draws a time strip: a background bitmap stretched to the view, dashed vertical cursors at
 * startPoint and endPoint, an optional five-part grid between them, and per-second ticks along the
 * bottom derived from heartData's timeline dates. updateBpm reads the dates under the two cursors
 * and writes a rate into bpmText. Everything in onDraw after the flip needs background, and the
 * tick layout depends on the static referenceDate shared by every instance.
 */
package com.mimero.dumanscanner_android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import app.frame.process.BitmapCache;
import app.frame.process.FrameFactory;

import java.util.Date;

public class USMotionView extends View {
   public boolean flipY = false;
   /**
    * Field initializers run after the View constructor, so resources are reachable here; 10 dp is
    * converted to pixels for this display.
    */
   public float margin =TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, getResources().getDisplayMetrics());
   public Bitmap background;

   public FrameFactory heartData;   //存储心跳数据

   public BitmapCache.Point startPoint;
   public BitmapCache.Point endPoint;

   public boolean showGrid, showCursor, showMarks;
   public TextView bpmText = null;
   public boolean active = false;

   /**
    * Set only while the timeline holds fewer than 10 dates, then kept.
    */
   public static Date referenceDate = null;



   public USMotionView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public USMotionView(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
   }


   @Override
   public void onDraw(Canvas canvas) {
      super.onDraw(canvas);

      if (flipY){
         canvas.scale(1, -1, getWidth()/2, getHeight()/2);
      }
      if (background != null){    //背景柱形图
         Matrix matrix = new Matrix();
         int height =  getHeight();
         // Each axis is stretched separately, so a 100 pixel wide bitmap in a 500 wide view gets
         // scaleX 5.
         float scaleX = getWidth()/(float)background.getWidth();
         float scaleY = height/(float)background.getHeight();
         matrix.setScale(scaleX, scaleY);

         canvas.drawBitmap(background, matrix, null);
         Paint p = new Paint();
         p.setStyle(Paint.Style.STROKE);
         p.setColor(getResources().getColor(R.color.colorGreenDark));     //曲线颜色
         p.setPathEffect( new DashPathEffect(new float[] {10, 10}, 0));    //曲线宽度虚线
         p.setStrokeWidth(2);
         if (startPoint != null) {
            Path path = new Path(); // 实例化路径
            path.moveTo(startPoint.x, 0);
            path.lineTo(startPoint.x, getHeight());

            canvas.drawPath(path, p);
         }
         if (endPoint!= null) {
            Path path = new Path(); // 实例化路径
            path.moveTo(endPoint.x, 0);
            path.lineTo(endPoint.x, getHeight());
            canvas.drawPath(path, p);
         }
         //网格竖线（黄色）
         if (showGrid && startPoint != null && endPoint != null){   //决定显示网格时
            p.setColor(getResources().getColor(R.color.colorYellowDark));      //网格颜色

            // The four inner lines split the cursor span into five parts: start 100 and end 600
            // give lines at 200, 300, 400 and 500, still dashed because the Paint is reused.
            float line = (endPoint.x - startPoint.x)/5f;
            for (int o= 1; o <=4; o++){
               Path path = new Path();
               path.moveTo(startPoint.x + (o*line), 0);
               path.lineTo(startPoint.x + (o*line), getHeight());
               canvas.drawPath(path, p);
            }
         }

         Paint iPaint = new Paint();
         iPaint.setStrokeWidth(1);
         iPaint.setColor(Color.WHITE);  //白色进度条
         iPaint.setStyle(Paint.Style.FILL);

         canvas.drawLine(0, getHeight()-1, getWidth(), getHeight()-1, iPaint);


         //coverScale
         float coverScale = getWidth()/(float)background.getWidth();
         int maxPixel = 100;

         // heartData must be set whenever background is. Sample k of totalDistance is read as
         // getDate(100 - (totalDistance - k)), so the last sample sits at index 100.
         int totalDistance = heartData.timeline.dates.size();
         if(totalDistance >= 1) {
            if(totalDistance<10){
               referenceDate = heartData.timeline.getDate(maxPixel -totalDistance+1);
            }

            if(referenceDate !=null) {
               if (totalDistance < 99) {   //进度条绘制
                  // The data fill the strip from the right, so its left edge is at width -
                  // totalDistance * coverScale. Width 500, 40 dates and coverScale 5 put this tick
                  // at 300.
                  float offSet = getWidth() - (totalDistance * coverScale);
                  canvas.drawLine(0 + offSet, getHeight(),
                          0 + offSet, getHeight() - 20, iPaint);
               }

               int seconds = 0;
               float offSet = 0;
               int o = 1;
               while (o < totalDistance && heartData.timeline.getDate(maxPixel - (totalDistance - o)) != null) {
                  //寻找与参考时间相差满一秒的数据点
                  int i = 1;
                  while (o + i <= totalDistance) {
                     Date dd = heartData.timeline.getDate(maxPixel - (totalDistance - (o + i)));
                     Date prev = heartData.timeline.getDate(maxPixel - (totalDistance - (o + i - 1)));
                     if (dd == null) {
                        break;
                     }

                     long elapsed = seconds * 1000;
                     float dl = dd.getTime() - (referenceDate.getTime() + elapsed);
                     float prevDl = prev.getTime() - (referenceDate.getTime() + elapsed);

                     // i grows until sample o + i is at least one second past referenceDate plus
                     // the seconds already marked. It then steps back one sample if the previous
                     // sample was nearer that mark.
                     if (dl < 1000) {
                        i++;
                        continue;
                     }
                     if (dl - 1000 > Math.abs(prevDl - 1000)) {
                        i--;
                     }

                     // The i samples of this second get five ticks, the fifth 25 tall. With
                     // referenceDate on the first sample, samples 250 ms apart and coverScale 5, i
                     // is 4, the ticks fall 4, 8, 12, 16 and 20 pixels into the group, and offSet
                     // grows by 20.
                     float cellWidth = i * coverScale / 5;

                     float gang = 10;
                     // Groups starting at or left of x 5 are skipped.
                     if (getWidth() - totalDistance * coverScale + offSet > 5) {
                        for (int s = 1; s < 6; s++) {
                           if (s % 5 == 0) {
                              gang = 25;
                           }
                           canvas.drawLine(getWidth() - totalDistance * coverScale + offSet + s * cellWidth, getHeight(),
                                   getWidth() - totalDistance * coverScale + offSet + s * cellWidth, getHeight() - gang, iPaint);
                        }
                     }
                     offSet += i * coverScale;
                     seconds++;
                     // With the o++ below, o advances by the i samples consumed. If the search
                     // runs out of samples instead, o moves by one and the same second is searched
                     // again.
                     i--;
                     o += i;
                     break;
                  }
                  o++;
               }
            }
         }
      }

   }

   /**
    * bpmText must be set before calling, since every path writes to it.
    */
   public  void updateBpm()    //计算心律
   {
      if (!showGrid || heartData == null ||  startPoint == null || endPoint == null){
         bpmText.setText(getResources().getString(R.string.heart_beat)+"-- bpm");
         return;
      }
      // Each cursor x becomes a timeline index from 0 to 100, as a rounded percentage of the
      // width: cursors at 125 and 375 in a 500 wide view give 25 and 75.
      int t1 = (int)(startPoint.x/(float)getWidth()*100 + 0.5f), t2 = (int)( endPoint.x/(float)getWidth()*100 + 0.5f);
      if (t1 > t2){
         int tt = t2; t2 = t1; t1 = tt;
      }
      Date d1 = heartData.timeline.getDate(t1);
      Date d2 = heartData.timeline.getDate(t2);
      if (d1 == null || d2 == null){
         bpmText.setText(getResources().getString(R.string.heart_beat)+"-- bpm");
         return;
      }
      float diffSeconds = (d2.getTime() - d1.getTime())/1000.f;
      diffSeconds /= 60;
      // The cursor span counts as five beats: 4 seconds is 0.0667 minutes, and 5 / 0.0667 rounds
      // to 75.
      int bpm = (int)(5/diffSeconds + 0.5f);

      bpmText.setText(getResources().getString(R.string.heart_beat)+bpm+"bpm");

   }
}
