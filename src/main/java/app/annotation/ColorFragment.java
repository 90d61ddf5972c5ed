/*
 * Shows colour-flow and power frames: it builds its widgets from one of two layouts, then for each
 * frame renders the colour data, draws a stretched legend bar, maps the four corners of the colour
 * box into view coordinates and refreshes the MI/TIS, gain, steer and mode labels. getInstance
 * hands out one shared instance. Frames enter through onDataUpdated, which runs the inherited
 * update first and then takes the colour path or the power path; both paths fill the same crop
 * fields and the same colorView points. setupScale uses the same named bitmap cache to draw a
 * single depth mark. Touches reach the gesture detector only while the codec is absent or not
 * ready.
 */
package app.annotation;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.frame.process.AppInitializer;
import app.frame.process.BitmapCache;
import app.frame.process.CodecUtil;
import app.frame.process.ColorFrameInfo;
import app.frame.process.CurveFrame16;
import app.frame.process.FrameInfo;
import app.frame.process.RsImageFilter;
import app.frame.process.ImageState;
import app.frame.process.ImageStateImpl;
import app.frame.process.CodecBase;

import app.util.TextUtil;

import com.mimero.dumanscanner_android.MyApplication;
import com.mimero.dumanscanner_android.R;
import com.mimero.dumanscanner_android.USButton;
import com.mimero.dumanscanner_android.USColorView;
import com.mimero.dumanscanner_android.USImageView;
import com.mimero.dumanscanner_android.USMarkView;
import com.mimero.dumanscanner_android.USScaleView;

import java.text.DecimalFormat;

public class ColorFragment extends EnhanceViewer {
    /**
     * Shared instance, created on first use by getInstance; being public and static, it can also
     * be reassigned directly, which getInstance then returns as is.
     */
    public static ColorFragment instance5 = null;
    public  CurveFrame16 powerFrame;
    public  ColorFrameInfo colorFrame;
    /**
     * Image state of the frame that onDataUpdated handled last; setupScale does not update it.
     */
    public  ImageStateImpl scanData;

    /**
     * Synchronized so that two first calls at once cannot create two fragments; every later call
     * returns the same object.
     */
    public synchronized static ColorFragment getInstance() {
        if (instance5==null){
            instance5 = new ColorFragment();
        }

        return instance5;
    }

    public USColorView colorView;
    public TextView miLabel5, gainLabel3, steerLabel, modeLabel;

    public TextView topLabel;
    public TextView bottomLabel;
    public ImageView colorBar;

    /**
     * Bounds of the colour box of the latest colour or power frame in source units, before
     * rotation by steer; each frame overwrites all four and they stay after it.
     */
    public float cropLeft,cropRight,cropTop,cropBottom;

    /**
     * Inflates the tablet or phone layout and binds its widgets to the inherited and local fields.
     * Both layouts must contain every id looked up here, because findViewById returns null for a
     * missing id and later calls on that field would throw a NullPointerException.
     */
    @Override
    public void initViews(Activity a){
        activity = a;
        if (MyApplication.isLargeScreen) {
            rootView = a.getLayoutInflater().inflate(R.layout.color_viewer, null);

        }else {
            rootView = a.getLayoutInflater().inflate(R.layout.color_phone_viewer, null);
        }

        //show scan data controls
        imageView = (USImageView) rootView.findViewById(R.id.color_image);
        scaleView = (USScaleView) rootView.findViewById(R.id.color_scale);
        grayBars = (ImageView) rootView.findViewById(R.id.color_grayBars);
        colorView = (USColorView) rootView.findViewById(R.id.color_color_image);
        markView  = (USMarkView) rootView.findViewById(R.id.color_mark_view);
        miLabel5 = (TextView) rootView.findViewById(R.id.color_mi_label);
        timeLabel = (TextView) rootView.findViewById(R.id.color_timelabel);
        gainLabel = (TextView) rootView.findViewById(R.id.color_gainlabel);
        zoomLabel = (TextView) rootView.findViewById(R.id.color_zoomlabel);
        patientLayout = (LinearLayout) rootView.findViewById(R.id.color_patient_view);
        enhLabel = (TextView) rootView.findViewById(R.id.color_enh);
        drLabel = (TextView) rootView.findViewById(R.id.color_dr);
        freqLabel = (TextView) rootView.findViewById(R.id.color_f);
        liveLabel = (TextView) rootView.findViewById(R.id.color_live_label);
        countLabel = (TextView) rootView.findViewById(R.id.color_count_label);

        gainLabel3 = (TextView) rootView.findViewById(R.id.color_gain);
        steerLabel = (TextView) rootView.findViewById(R.id.color_steer);
        // Filled with "Color" or "PDI" by onDataUpdated, depending on the frame kind.
        modeLabel = (TextView) rootView.findViewById(R.id.color_);
        colorBar = (ImageView) rootView.findViewById(R.id.color_colorbar);
        topLabel = (TextView) rootView.findViewById(R.id.colorbar_top_label);
        bottomLabel = (TextView) rootView.findViewById(R.id.colorbar_bottom_label);

        infoLayout = (LinearLayout) rootView.findViewById(R.id.color_information);
        fiveButtonsLayout = (RelativeLayout) rootView.findViewById(R.id.color_fivebuttons_layout);
        upButton = (USButton) rootView.findViewById(R.id.color_btn_up);
        leftButton = (USButton) rootView.findViewById(R.id.color_btn_left);
        sureButton = (ImageButton) rootView.findViewById(R.id.color_btn_sure);
        rightButton = (USButton) rootView.findViewById(R.id.color_btn_right);
        downButton = (USButton) rootView.findViewById(R.id.color_btn_down);
        outLeftButton = (USButton) rootView.findViewById(R.id.color_btn_out_left);
        outRightButton = (USButton) rootView.findViewById(R.id.color_btn_out_right);
        cleanButton = (ImageButton) rootView.findViewById(R.id.color_clean);
        annotateEditText = (EditText) rootView.findViewById(R.id.color_annote_editext);
        // Static on GeneralViewer and shared by all viewers: the number of pixels in 10 mm on this
        // display, recomputed from the display metrics each time views are built.
        GeneralViewer.tenMillimetersPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10,  a.getResources().getDisplayMetrics());
        // Listeners are attached only after every view above is bound, since they use rootView and
        // the buttons.
        setButtonListeners();
        setupGestures();
    }

    @Override
    public boolean isColorMode(){
        return true;
    }

    /**
     * The very first call only creates the cache, sized to the image widget, and that frame is not
     * drawn. Each later call runs the inherited update and then one of two paths by frame kind; a
     * frame that is neither kind gets only the inherited update.
     */
    @Override
    public void onDataUpdated(FrameInfo frame) {
        //create the bitmap cache on the first frame
        if (bitmapCache==null) {
            bitmapCache = BitmapCache.get("GENERAL_VIEW_DSCOR");
            bitmapCache.setSize(imageView.getWidth(), imageView.getHeight());
            return;
        }

        // The inherited update runs before the colour-specific drawing below.
        super.onDataUpdated(frame);

        if (frame.isColorFragment()) {
            colorFrame = (ColorFrameInfo) frame;
            // After any frame only one of colorFrame and powerFrame is non-null, and scanData
            // follows whichever one was set.
            powerFrame=null;
            scanData = (ImageStateImpl) colorFrame.imageState;

            //show bitmap with widget's size
            bitmapCache.load(colorFrame);
            ColorFrameInfo.ColorFrameData info = colorFrame.params;
            // Renders the colour data between startX/endX and firstPoint/lastPoint at the steer
            // angle; colorView shows it at the cache's scale on both axes.
            Bitmap colorBitmap = bitmapCache.filter.renderLutPass(info.data, info.startX, info.endX, info.firstPoint, info.lastPoint, info.steer, 4, false);
            colorView.setBitmap(colorBitmap,bitmapCache.scale,bitmapCache.scale);
            topLabel.setVisibility(View.VISIBLE);
            bottomLabel.setVisibility(View.VISIBLE);

            Matrix matrix = new Matrix();
            // Stretches the legend 15 times in width and 1.5 times in height with filtering; for
            // example, a 4x256 bar becomes 60x384.
            matrix.postScale(15, 1.5f);
            Bitmap scaledBitmap = Bitmap.createBitmap(bitmapCache.colorBar(false),0,0,bitmapCache.colorBar(false).getWidth(),bitmapCache.colorBar(false).getHeight(),matrix,true);
            colorBar.setImageBitmap(scaledBitmap);


            //compute the velocity range shown on the color bar
            int curveIndex = colorFrame.params.index;
            ImageStateImpl scanCurrent = (ImageStateImpl) colorFrame.imageState;
            ImageStateImpl.PwParams pwParams = scanCurrent.pwParams;
            //1.0471976 rad is 60 degrees; the range is scaled down 4 times
            float newscale = scanCurrent.probe.lineFrequencies[curveIndex] * 154000.0F / (pwParams.frequency * 1E06F * 4.0F * (float) Math.cos(1.0471976F)) / 4.0F + 0.05F;
            // One decimal place with at least one integer digit, so 0.47 prints as 0.5.
            DecimalFormat df = new DecimalFormat("##0.0");
            topLabel.setText(TextUtil.newBuilder("").append(df.format(newscale)).toString());
            bottomLabel.setText(TextUtil.newBuilder("").append(df.format(-newscale)).toString());

            //set mark view points
            //set mark view points
            //save color parameters
            info = colorFrame.params;
            // The frame's startX/endX become the vertical bounds and firstPoint/lastPoint the
            // horizontal ones.
            cropLeft = info.firstPoint;
            cropRight = info.lastPoint;
            cropTop = info.startX;
            cropBottom = info.endX;
            int steer = info.steer;
            //convert to mark points
            double markSize = bitmapCache.scale;

            // Corners are built in the order p1 left-top, p2 right-top, p3 left-bottom, p4
            // right-bottom; each is rotated by steer through the cache's filter and then mapped
            // with mapCoordinate.
            RsImageFilter.FloatPoint source1 = new RsImageFilter.FloatPoint();
            source1.x = cropLeft;
            source1.y = cropTop;
            RsImageFilter.DoublePoint rotated1 = bitmapCache.filter.rotate(source1, steer);
            BitmapCache.Point p1 = new BitmapCache.Point();
            p1.x = (float) TextUtil.mapCoordinate(markSize, markSize, markSize, markSize, rotated1.x, markSize);
            p1.y = (float) TextUtil.mapCoordinate(markSize, markSize, markSize, markSize, rotated1.y, markSize);

            RsImageFilter.FloatPoint source2 = new RsImageFilter.FloatPoint();
            source2.x = cropRight;
            source2.y = cropTop;
            RsImageFilter.DoublePoint rotated2 = bitmapCache.filter.rotate(source2, steer);
            BitmapCache.Point p2 = new BitmapCache.Point();
            p2.x = (float) TextUtil.mapCoordinate(markSize, markSize, markSize, markSize, rotated2.x, markSize);
            p2.y = (float) TextUtil.mapCoordinate(markSize, markSize, markSize, markSize, rotated2.y, markSize);

            RsImageFilter.FloatPoint source3 = new RsImageFilter.FloatPoint();
            source3.x = cropLeft;
            source3.y = cropBottom;
            RsImageFilter.DoublePoint rotated3 = bitmapCache.filter.rotate(source3, steer);
            BitmapCache.Point p3 = new BitmapCache.Point();
            p3.x = (float) TextUtil.mapCoordinate(markSize, markSize, markSize, markSize, rotated3.x, markSize);
            p3.y = (float) TextUtil.mapCoordinate(markSize, markSize, markSize, markSize, rotated3.y, markSize);

            RsImageFilter.FloatPoint source4 = new RsImageFilter.FloatPoint();
            source4.x = cropRight;
            source4.y = cropBottom;
            RsImageFilter.DoublePoint rotated4 = bitmapCache.filter.rotate(source4, steer);
            BitmapCache.Point p4 = new BitmapCache.Point();
            p4.x = (float) TextUtil.mapCoordinate(markSize, markSize, markSize, markSize, rotated4.x, markSize);
            p4.y = (float) TextUtil.mapCoordinate(markSize, markSize, markSize, markSize, rotated4.y, markSize);

            // Four-point mode goes through setPoints. Otherwise the center, mirrored flag and corners
            // are written field by field, and invalidate is needed because those writes alone do
            // not redraw the view.
            if (colorFrame.imageState.settings.fourPointMode) {
                colorView.setPoints(p1, p2, p3, p4);
            } else {
                // The centre comes from the cache, and crossed is reset to false on every frame.
                BitmapCache.Point center = bitmapCache.centerPoint();
                colorView.center = center;
                colorView.crossed = false;
                colorView.point1 = p1;
                colorView.point2 = p2;
                colorView.point3 = p3;
                colorView.point4 = p4;
                colorView.invalidate();
            }

            //update mi
            if (miLabel5 != null) {
                ColorFrameInfo colorFrame = this.colorFrame;
                // Measures with the fixed argument 3 and the frame's highFreq; the label then
                // reads the MI string, the mi value, two spaces, the TIS string and the tis value.
                ImageState.MeasureResult ret = colorFrame.imageState.measure(3, colorFrame.highFreq);
                miLabel5.setText(activity.getResources().getString(R.string.mi) + ret.mi + "  " + activity.getResources().getString(R.string.tis) + ret.tis);
            }

            modeLabel.setText("Color");
            // Gain and steer come from the colour frame's params, each after its text prefix.
            TextUtil.setLabel(TextUtil.newBuilder("GN: "),colorFrame.params.gain,gainLabel3);
            TextUtil.setLabel(TextUtil.newBuilder("Steer: "),colorFrame.params.steer,steerLabel);
        } else if (frame.isColorFragmentPower()) {
            // Same steps as the colour path, but with the curve renderer and the power legend; no
            // velocity range is computed, so the range labels are hidden.
            powerFrame = (CurveFrame16) frame;
            colorFrame=null;
            scanData = (ImageStateImpl) powerFrame.imageState;

            // Here the scale is read before load, while the colour path reads it after load.
            float size = bitmapCache.scale;
            //show bitmap with widget's size
            bitmapCache.load(powerFrame);
            CurveFrame16.CurveFrame16Data data = powerFrame.data;
            colorView.setBitmap(bitmapCache.filter.renderCurvePass(data.data, data.startX, data.endX, data.firstPoint, data.lastPoint, data.steer, 4),size,size);
            // INVISIBLE hides the labels but keeps their layout space.
            topLabel.setVisibility(View.INVISIBLE);
            bottomLabel.setVisibility(View.INVISIBLE);

            Matrix matrix = new Matrix();
            matrix.postScale(15, 1.5f);
            Bitmap scaledBitmap = Bitmap.createBitmap(bitmapCache.powerBar(),0,0,bitmapCache.powerBar().getWidth(),bitmapCache.powerBar().getHeight(),matrix,true);
            colorBar.setImageBitmap(scaledBitmap);

            //set mark view points
            cropLeft = data.firstPoint;
            cropRight = data.lastPoint;
            cropTop = data.startX;
            cropBottom = data.endX;
            int steer = data.steer;
            //convert to mark points
            double markSize = bitmapCache.scale;

            RsImageFilter.FloatPoint source1 = new RsImageFilter.FloatPoint();
            source1.x = cropLeft;
            source1.y = cropTop;
            RsImageFilter.DoublePoint rotated1 = bitmapCache.filter.rotate(source1, steer);
            BitmapCache.Point p1 = new BitmapCache.Point();
            p1.x = (float) TextUtil.mapCoordinate(markSize, markSize, markSize, markSize, rotated1.x, markSize);
            p1.y = (float) TextUtil.mapCoordinate(markSize, markSize, markSize, markSize, rotated1.y, markSize);

            RsImageFilter.FloatPoint source2 = new RsImageFilter.FloatPoint();
            source2.x = cropRight;
            source2.y = cropTop;
            RsImageFilter.DoublePoint rotated2 = bitmapCache.filter.rotate(source2, steer);
            BitmapCache.Point p2 = new BitmapCache.Point();
            p2.x = (float) TextUtil.mapCoordinate(markSize, markSize, markSize, markSize, rotated2.x, markSize);
            p2.y = (float) TextUtil.mapCoordinate(markSize, markSize, markSize, markSize, rotated2.y, markSize);

            RsImageFilter.FloatPoint source3 = new RsImageFilter.FloatPoint();
            source3.x = cropLeft;
            source3.y = cropBottom;
            RsImageFilter.DoublePoint rotated3 = bitmapCache.filter.rotate(source3, steer);
            BitmapCache.Point p3 = new BitmapCache.Point();
            p3.x = (float) TextUtil.mapCoordinate(markSize, markSize, markSize, markSize, rotated3.x, markSize);
            p3.y = (float) TextUtil.mapCoordinate(markSize, markSize, markSize, markSize, rotated3.y, markSize);

            RsImageFilter.FloatPoint source4 = new RsImageFilter.FloatPoint();
            source4.x = cropRight;
            source4.y = cropBottom;
            RsImageFilter.DoublePoint rotated4 = bitmapCache.filter.rotate(source4, steer);
            BitmapCache.Point p4 = new BitmapCache.Point();
            p4.x = (float) TextUtil.mapCoordinate(markSize, markSize, markSize, markSize, rotated4.x, markSize);
            p4.y = (float) TextUtil.mapCoordinate(markSize, markSize, markSize, markSize, rotated4.y, markSize);

            // Same corner order and the same four-point choice as the colour path.
            if (powerFrame.imageState.settings.fourPointMode) {
                colorView.setPoints(p1, p2, p3, p4);
            } else {
                BitmapCache.Point center = bitmapCache.centerPoint();
                colorView.center = center;
                colorView.crossed = false;
                colorView.point1 = p1;
                colorView.point2 = p2;
                colorView.point3 = p3;
                colorView.point4 = p4;
                colorView.invalidate();
            }

            //update mi
            if (miLabel5 != null) {
                // Same measurement call as the colour path, made on the power frame's state.
                ImageState.MeasureResult ret = powerFrame.imageState.measure(3, powerFrame.highFreq);

                miLabel5.setText(activity.getResources().getString(R.string.mi) + ret.mi + "  " + activity.getResources().getString(R.string.tis) + ret.tis);
            }


            modeLabel.setText("PDI");
            // Gain and steer here come from the power frame's data rather than from colour params.
            TextUtil.setLabel(TextUtil.newBuilder("GN: "),powerFrame.data.gain,gainLabel3);
            TextUtil.setLabel(TextUtil.newBuilder("Steer: "),powerFrame.data.steer,steerLabel);
        }
    }

    /**
     * Binds the shared cache, gives its scale to the scale view and draws one depth mark. Unlike
     * onDataUpdated, it sets colorFrame or powerFrame without clearing the other one and without
     * touching scanData.
     */
    @Override
    public void setupScale(FrameInfo frame){
        bitmapCache = BitmapCache.get("GENERAL_VIEW_DSCOR");

        scaleView.setScale(bitmapCache.getScale());
        if (frame.isColorFragment()) {
            colorFrame = (ColorFrameInfo) frame;
            ColorFrameInfo colorFrame = this.colorFrame;
            ImageStateImpl scanCurrent = (ImageStateImpl) colorFrame.imageState;
            ImageStateImpl.PwParams pwParams = scanCurrent.pwParams;
            // Both kinds mark the depth of the preset nearest the colour box (the frame's index).
            scaleView.values = new float[]{scanCurrent.settings.depths[colorFrame.params.index]};
        }else {
            // Any frame that is not a colour frame is cast to CurveFrame16, so another frame type
            // throws ClassCastException here.
            powerFrame = (CurveFrame16) frame;
            ImageStateImpl scanCurrent = (ImageStateImpl) powerFrame.imageState;
            ImageStateImpl.PwParams pwParams = scanCurrent.pwParams;
            scaleView.values = new float[]{scanCurrent.settings.depths[powerFrame.data.index]};
        }

        // Opaque colour: alpha 0xff, red 0x00, green 0x99, blue 0x66.
        scaleView.color = 0xff009966;

        // Redraws so that the new scale, mark and colour appear.
        scaleView.invalidate();
    }

    /**
     * The touch listener always returns false, so the event is never marked as consumed here and
     * the clickable root view still receives it.
     */
    @Override
    public void setupGestures(){
        rootView.setClickable(true);
        gestureDetector = new GestureDetector(activity, new GeneralViewer.GestureListener());
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The codec is looked up on every touch, so its ready state is current each time.
                AppInitializer appInitializer = AppInitializer.getInstance(activity);
                CodecUtil codecUtil = appInitializer.codec;
                CodecBase paramCodec = (CodecBase) AppInitializer.getInstance(null).codec;
                // While the codec exists and is ready, touches skip the gesture detector.
                if (codecUtil != null && codecUtil.isReady()){
                    return false;
                }
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });
    }

    /**
     * Fades the extra labels along with the inherited ones to a fixed colour of RGB 245,245,220.
     */
    @Override
    public  void setLabelAlpha(int level){
        super.setLabelAlpha(level);

        // Integer arithmetic happens before the float conversion: level 7 gives 1785/10 = 178, and
        // level 10 gives 255.
        float alpha = 255*level/10;
        int i = (int) alpha;
        // Null-checked because findViewById leaves the field null when the layout lacks the view;
        // the other three labels are used without a check.
        if(miLabel5!=null) {
            miLabel5.setTextColor(Color.argb(i,245,245,220));
        }
        gainLabel3.setTextColor(Color.argb(i,245,245,220));
        steerLabel.setTextColor(Color.argb(i,245,245,220));
        modeLabel.setTextColor(Color.argb(i,245,245,220));
    }

}
