/*
 * Draws color-flow frames (LiveFrame) and power frames (FilteredFrame) as an overlay on the exam
 * image. It also shows a matching color bar and parameter labels for each frame. onDataUpdated
 * first fetches the shared "GENERAL_VIEW_DSCOR" BitmapCache on its first call and stops there.
 * Later calls load the frame into that cache, render it through the cache's filter, map the four
 * corners of the sampled region to screen points for the color view, and refresh the labels.
 * initViews has to run before the other methods, because it inflates the layout and binds every
 * view field that they use.
 */
package app.annotation;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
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
import app.frame.process.FilteredFrame;
import app.frame.process.FrameInfo;
import app.frame.process.CodecUtil;
import app.frame.process.LiveFrame;
import app.frame.process.RsImageFilter;
import app.frame.process.ScanCodec;
import app.frame.process.ScanData;

import app.util.TextUtil;

import com.mimero.dumanscanner_android.MyApplication;
import com.mimero.dumanscanner_android.R;
import com.mimero.dumanscanner_android.USButton;
import com.mimero.dumanscanner_android.USColorView;
import com.mimero.dumanscanner_android.USImageView;
import com.mimero.dumanscanner_android.USMarkView;
import com.mimero.dumanscanner_android.USScaleView;

import java.text.DecimalFormat;

/**
 * Viewer for color-flow and PDI frames. Each frame is drawn into the color overlay, the color bar
 * and the labels that match its type. After an update only one of colorFrame and powerFrame is
 * non-null.
 */
public class ColorExamViewer extends EnhanceViewer {
    /**
     * Created lazily by getInstance, so all callers share one viewer.
     */
    public static ColorExamViewer instance4;

    public LiveFrame colorFrame;
    public FilteredFrame powerFrame;
    /**
     * Set by both onDataUpdated branches and by setupScale from the frame's imageState. A frame
     * whose imageState is not a ScanData fails the cast.
     */
    public ScanData scanSession;
    public TextView gainLabel2;
    public TextView steerLabel;
    public TextView modeLabel;
    public TextView prfLabel;
    public TextView wfLabel;
    public USColorView colorView;
    /**
     * The sampled region from the last frame: X is first and last scan line, Y is range start and
     * end. Taken in pairs, they give the four overlay corners.
     */
    public float sampleX0;
    public float sampleX1;
    public float sampleY0;
    public float sampleY1;
    public ImageView colorBarImage;
    public TextView topLabel;
    public TextView bottomLabel;
    public TextView miLabel4;

    @Override
    public void onDataUpdated(FrameInfo frame) {
        // On the first call the cache is only fetched and sized to the image view, and that frame
        // is not drawn. Android reports width and height as 0 if the view has not been laid out
        // yet.
        if (bitmapCache == null) {
            bitmapCache = BitmapCache.get("GENERAL_VIEW_DSCOR");
            bitmapCache.setSize(imageView.getWidth(), imageView.getHeight());
        } else {
            // 更新界面信息
            super.onDataUpdated(frame);
            // 刷新彩超的数据和图像
            if (frame instanceof LiveFrame) {
                // Clearing powerFrame keeps only the current mode's frame set.
                colorFrame = (LiveFrame)frame;
                powerFrame = null;
                scanSession = (ScanData) colorFrame.imageState;
                USColorView usColorView = colorView;
                BitmapCache bc = bitmapCache;
                // The frame is loaded into the cache before the cache's filter renders it and
                // before bc.scale is read for the bitmap.
                bc.load(colorFrame);
                LiveFrame.LiveFrameData colorFrameData = colorFrame.data;
                // Renders the overlay from the frame image. The render is limited to the range
                // window and the first-to-last line span, and is rotated by steer; the trailing 1
                // and false are passed as given.
                Bitmap bitmap = bc.filter.renderLutPass(
                        colorFrameData.image,
                        colorFrameData.rangeStart,
                        colorFrameData.rangeEnd,
                        colorFrameData.firstLine,
                        colorFrameData.lastLine,
                        colorFrameData.steer,
                        1, false);
                float scale = bc.scale;
                usColorView.setBitmap(bitmap, scale, scale);
                // The velocity labels show only in color mode; the PDI branch hides them.
                topLabel.setVisibility(View.VISIBLE);
                bottomLabel.setVisibility(View.VISIBLE);
                Matrix matrix = new Matrix();
                // The bar is stretched 15× horizontally and 1.5× vertically, with filtering.
                // colorBar(false) is called three times to get the source, its width and its
                // height.
                matrix.postScale(15.0F, 1.5F);
                Bitmap barBitmap = Bitmap.createBitmap(bitmapCache.colorBar(false), 0, 0, bitmapCache.colorBar(false).getWidth(), bitmapCache.colorBar(false).getHeight(), matrix, true);
                colorBarImage.setImageBitmap(barBitmap);
                // 色标上下标签的数值
                float scaledPrf = colorFrameData.prf * 154000.0F;
                float scaledFrequency = colorFrameData.frequency * 1000000.0F * 4.0F * (float) Math.cos(1.0471976F);
                float velocityRange = scaledPrf / scaledFrequency;
                float barLimit = 0.05F + velocityRange / 4.0F;
                // "##0.0" prints one decimal place with at least one integer digit, so 19.3 shows
                // as "19.3" and 0.05 as "0.0" or "0.1" after rounding.
                DecimalFormat df = new DecimalFormat("##0.0");
                StringBuilder sb;
                sb = TextUtil.newBuilder("");
                sb.append(df.format(barLimit));
                topLabel.setText(sb.toString());
                // The bottom label is the negated top value, so the bar reads symmetrically, e.g.
                // 19.3 and -19.3.
                sb = TextUtil.newBuilder("");
                sb.append(df.format(-barLimit));
                bottomLabel.setText(sb.toString());
                sampleX0 = colorFrameData.firstLine;
                sampleX1 = colorFrameData.lastLine;
                sampleY0 = colorFrameData.rangeStart;
                sampleY1 = colorFrameData.rangeEnd;
                int steer = colorFrameData.steer;
                // Each corner pairs a line (index) with a range (radius) and rotates it by steer
                // through the filter. Each coordinate then goes through mapCoordinate with
                // cacheScale as every other argument. Corner 1 is first line and rangeStart,
                // corner 2 is last line and rangeStart, corner 3 is first line and rangeEnd, and
                // corner 4 is last line and rangeEnd.
                RsImageFilter.Sample sample;
                sample= new RsImageFilter.Sample();
                sample.index= sampleX0;
                sample.radius=sampleY0;
                RsImageFilter.Point point1=bc.filter.rotatePoint(sample,steer);
                BitmapCache.Point corner1 = new BitmapCache.Point();
                double cacheScale = bc.scale;

                corner1.x = (float) TextUtil.mapCoordinate(cacheScale, cacheScale, cacheScale, cacheScale, point1.posX, cacheScale);
                corner1.y = (float) TextUtil.mapCoordinate(cacheScale, cacheScale, cacheScale, cacheScale, point1.posY, cacheScale);
                sample= new RsImageFilter.Sample();
                sample.index= sampleX1;
                sample.radius=sampleY0;
                RsImageFilter.Point point2=bc.filter.rotatePoint(sample,steer);
                BitmapCache.Point corner2 = new BitmapCache.Point();
                corner2.x = (float) TextUtil.mapCoordinate(cacheScale, cacheScale, cacheScale, cacheScale, point2.posX, cacheScale);
                corner2.y = (float) TextUtil.mapCoordinate(cacheScale, cacheScale, cacheScale, cacheScale, point2.posY, cacheScale);
                sample= new RsImageFilter.Sample();
                sample.index= sampleX0;
                sample.radius=sampleY1;
                RsImageFilter.Point point3=bc.filter.rotatePoint(sample,steer);
                BitmapCache.Point corner3 = new BitmapCache.Point();
                corner3.x = (float) TextUtil.mapCoordinate(cacheScale, cacheScale, cacheScale, cacheScale, point3.posX, cacheScale);
                corner3.y = (float) TextUtil.mapCoordinate(cacheScale, cacheScale, cacheScale, cacheScale, point3.posY, cacheScale);
                sample= new RsImageFilter.Sample();
                sample.index= sampleX1;
                sample.radius=sampleY1;
                RsImageFilter.Point point4=bc.filter.rotatePoint(sample,steer);
                BitmapCache.Point corner4 = new BitmapCache.Point();
                corner4.x = (float) TextUtil.mapCoordinate(cacheScale, cacheScale, cacheScale, cacheScale, point4.posX, cacheScale);
                corner4.y = (float) TextUtil.mapCoordinate(cacheScale, cacheScale, cacheScale, cacheScale, point4.posY, cacheScale);
                // In four-point mode the corners go through setPoints. Otherwise the fields are
                // written directly, with the cache's center point and crossed cleared, and
                // invalidate asks for a redraw.
                if (colorFrame.imageState.settings.fourPointMode) {
                    usColorView.setPoints(corner1, corner2, corner3, corner4);
                } else {
                    usColorView.center = bc.centerPoint();
                    usColorView.crossed = false;
                    usColorView.point1 = corner1;
                    usColorView.point2 = corner2;
                    usColorView.point3 = corner3;
                    usColorView.point4 = corner4;
                    usColorView.invalidate();
                }

                // findViewById returns null when the inflated layout lacks this id, so the label
                // is guarded. setViewMode(2, depthIndex) runs only when the label exists. The text
                // joins the resource strings with the fixed values 0.52 and 0.19.
                if (miLabel4 != null) {
                    scanSession.setViewMode(2, colorFrame.depthIndex);
                    miLabel4.setText(activity.getResources().getString(R.string.mi) + 0.52 + "  " + activity.getResources().getString(R.string.tis) + 0.19);
                }
                modeLabel.setText("Color");
                TextUtil.setLabel(TextUtil.newBuilder("GN: "), colorFrameData.sensitivity, gainLabel2);
                TextUtil.setLabel(TextUtil.newBuilder("Steer: "), colorFrameData.steer, steerLabel);
                // Float concatenation prints at least one decimal place, e.g. prf 4000 gives "PRF:
                // 4.0K".
                prfLabel.setText("PRF: " + (colorFrameData.prf / 1000.0F) + "K");
                TextUtil.setLabel(TextUtil.newBuilder("WF: "), colorFrameData.filter, wfLabel);
            } else if (frame instanceof FilteredFrame) {
                // The PDI branch follows the color branch with these differences: it uses
                // renderCurvePass without the boolean, uses the power bar, hides the velocity
                // labels, uses view mode 3 and sets the mode text to "PDI".
                powerFrame = (FilteredFrame)frame;
                colorFrame = null;
                scanSession = (ScanData) this.powerFrame.imageState;
                float scale = bitmapCache.scale;
                USColorView usColorView = colorView;
                BitmapCache bc = bitmapCache;
                bc.load(this.powerFrame);
                FilteredFrame.FilteredFrameData powerFrameData = powerFrame.data;
                Bitmap bitmap = bc.filter.renderCurvePass(
                        powerFrameData.image,
                        powerFrameData.rangeStart,
                        powerFrameData.rangeEnd,
                        powerFrameData.firstLine,
                        powerFrameData.lastLine,
                        powerFrameData.steer,
                        1);
                usColorView.setBitmap(bitmap, scale, scale);
                // No velocity limit is computed for power frames, so the bar labels are hidden
                // rather than left with stale color values.
                topLabel.setVisibility(View.INVISIBLE);
                bottomLabel.setVisibility(View.INVISIBLE);
                Matrix matrix = new Matrix();
                matrix.postScale(15.0F, 1.5F);
                Bitmap barBitmap = Bitmap.createBitmap(bitmapCache.powerBar(), 0, 0, bitmapCache.powerBar().getWidth(), bitmapCache.powerBar().getHeight(), matrix, true);
                colorBarImage.setImageBitmap(barBitmap);
                sampleX0 = powerFrameData.firstLine;
                sampleX1 = powerFrameData.lastLine;
                sampleY0 = powerFrameData.rangeStart;
                sampleY1 = powerFrameData.rangeEnd;
                int steer = powerFrameData.steer;
                RsImageFilter.Sample sample;
                sample = new RsImageFilter.Sample();
                sample.index= sampleX0;
                sample.radius=sampleY0;
                RsImageFilter.Point point1= bc.filter.rotatePoint(sample, steer);
                BitmapCache.Point corner1 = new BitmapCache.Point();
                double cacheScale = bc.scale;
                corner1.x = (float) TextUtil.mapCoordinate(cacheScale, cacheScale, cacheScale, cacheScale, point1.posX, cacheScale);
                corner1.y = (float) TextUtil.mapCoordinate(cacheScale, cacheScale, cacheScale, cacheScale, point1.posY, cacheScale);
                sample = new RsImageFilter.Sample();
                sample.index= sampleX1;
                sample.radius=sampleY0;
                RsImageFilter.Point point2=bc.filter.rotatePoint(sample,steer);
                BitmapCache.Point corner2 = new BitmapCache.Point();
                corner2.x = (float) TextUtil.mapCoordinate(cacheScale, cacheScale, cacheScale, cacheScale, point2.posX, cacheScale);
                corner2.y = (float) TextUtil.mapCoordinate(cacheScale, cacheScale, cacheScale, cacheScale, point2.posY, cacheScale);
                sample = new RsImageFilter.Sample();
                sample.index= sampleX0;
                sample.radius=sampleY1;
                RsImageFilter.Point point3=bc.filter.rotatePoint(sample,steer);
                BitmapCache.Point corner3 = new BitmapCache.Point();
                corner3.x = (float) TextUtil.mapCoordinate(cacheScale, cacheScale, cacheScale, cacheScale, point3.posX, cacheScale);
                corner3.y = (float) TextUtil.mapCoordinate(cacheScale, cacheScale, cacheScale, cacheScale, point3.posY, cacheScale);
                sample = new RsImageFilter.Sample();
                sample.index= sampleX1;
                sample.radius=sampleY1;
                RsImageFilter.Point point4=bc.filter.rotatePoint(sample,steer);
                BitmapCache.Point corner4 = new BitmapCache.Point();
                corner4.x = (float) TextUtil.mapCoordinate(cacheScale, cacheScale, cacheScale, cacheScale, point4.posX, cacheScale);
                corner4.y = (float) TextUtil.mapCoordinate(cacheScale, cacheScale, cacheScale, cacheScale, point4.posY, cacheScale);
                if (powerFrame.imageState.settings.fourPointMode) {
                    usColorView.setPoints(corner1, corner2, corner3, corner4);
                } else {
                    usColorView.center = bc.centerPoint();
                    usColorView.crossed = false;
                    usColorView.point1 = corner1;
                    usColorView.point2 = corner2;
                    usColorView.point3 = corner3;
                    usColorView.point4 = corner4;
                    usColorView.invalidate();
                }
                if (miLabel4 != null) {
                    // View mode 3 here stands where the color branch passes 2.
                    scanSession.setViewMode(3, powerFrame.depthIndex);
                    miLabel4.setText(activity.getResources().getString(R.string.mi) + 0.52 + "  " + activity.getResources().getString(R.string.tis) + 0.19);
                }
                modeLabel.setText("PDI");
                TextUtil.setLabel(TextUtil.newBuilder("GN: "), powerFrameData.sensitivity, gainLabel2);
                TextUtil.setLabel(TextUtil.newBuilder("Steer: "), powerFrameData.steer, steerLabel);
                prfLabel.setText("PRF: " + (powerFrameData.prf / 1000.0F) + "K");
                TextUtil.setLabel(TextUtil.newBuilder("WF: "), powerFrame.data.filter, wfLabel);
            }
        }
    }

    /**
     * 初始化界面模块
     */
    @Override
    public void initViews(Activity activity) {
        this.activity = activity;
        LayoutInflater inflater;
        // The layout depends on screen size. Every id looked up below has to exist in both
        // layouts, or its field stays null. Of these fields, only miLabel4 is null-checked later.
        if(MyApplication.isLargeScreen){
            inflater=activity.getLayoutInflater();
            rootView = inflater.inflate(R.layout.color_ex_viewer, null);}
        else{
            inflater=activity.getLayoutInflater();
            rootView = inflater.inflate(R.layout.color_phone_ex_viewer, null);
        }
        imageView = (USImageView)rootView.findViewById(R.id.color_ex_image);
        scaleView = (USScaleView)rootView.findViewById(R.id.color_ex_scale);
        grayBars = (ImageView)rootView.findViewById(R.id.color_ex_grayBars);
        colorView = (USColorView)rootView.findViewById(R.id.color_ex_color_ex_image);
        markView = (USMarkView)rootView.findViewById(R.id.color_ex_mark_view);
        miLabel4 = (TextView)rootView.findViewById(R.id.color_ex_mi_label);
        timeLabel = (TextView)rootView.findViewById(R.id.color_ex_timelabel);
        gainLabel = (TextView)rootView.findViewById(R.id.color_ex_gainlabel);
        zoomLabel = (TextView)rootView.findViewById(R.id.color_ex_zoomlabel);
        liveLabel = (TextView)rootView.findViewById(R.id.color_ex_live_label);

        patientLayout = (LinearLayout)rootView.findViewById(R.id.color_ex_patient_view);
        enhLabel = (TextView)rootView.findViewById(R.id.color_ex_enh);
        drLabel = (TextView)rootView.findViewById(R.id.color_ex_dr);
        freqLabel = (TextView)rootView.findViewById(R.id.color_ex_f);
        gainLabel2 = (TextView)rootView.findViewById(R.id.color_ex_gain);
        steerLabel = (TextView)rootView.findViewById(R.id.color_ex_steer);
        modeLabel = (TextView)rootView.findViewById(R.id.color_ex_);
        countLabel = (TextView)rootView.findViewById(R.id.color_ex_count_label);
        prfLabel = (TextView)rootView.findViewById(R.id.color_ex_prf);
        wfLabel = (TextView)rootView.findViewById(R.id.color_ex_wf);

        colorBarImage = (ImageView)rootView.findViewById(R.id.color_ex_colorbar);
        topLabel = (TextView)rootView.findViewById(R.id.colorbar_top_label);
        bottomLabel = (TextView)rootView.findViewById(R.id.colorbar_bottom_label);

        infoLayout = (LinearLayout)rootView.findViewById(R.id.color_ex_information);
        fiveButtonsLayout = (RelativeLayout)rootView.findViewById(R.id.color_ex_fivebuttons_layout);
        upButton = (USButton)rootView.findViewById(R.id.color_ex_btn_up);
        leftButton = (USButton)rootView.findViewById(R.id.color_ex_btn_left);
        sureButton = (ImageButton)rootView.findViewById(R.id.color_ex_btn_sure);
        rightButton = (USButton)rootView.findViewById(R.id.color_ex_btn_right);
        downButton = (USButton)rootView.findViewById(R.id.color_ex_btn_down);
        outLeftButton = (USButton)rootView.findViewById(R.id.color_ex_btn_out_left);
        outRightButton = (USButton)rootView.findViewById(R.id.color_ex_btn_out_right);
        cleanButton = (ImageButton)rootView.findViewById(R.id.color_ex_clean);
        annotateEditText = (EditText)rootView.findViewById(R.id.color_ex_annote_editext);

        // Pixels for 10 millimetres on this display.
        tenMillimetersPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10, activity.getResources().getDisplayMetrics());

        // Runs after the views are bound, because setupGestures uses rootView and activity.
        setButtonListeners();
        setupGestures();
    }

    @Override
    public void setupScale(FrameInfo frameInfo) {
        // This uses the same cache key as onDataUpdated. Any frame that is not a color frame is
        // taken to be a FilteredFrame, so other FrameInfo types fail the cast.
        bitmapCache = BitmapCache.get("GENERAL_VIEW_DSCOR");
        // The scale bar takes its scale from the same shared cache that onDataUpdated renders
        // with.
        scaleView.setScale(bitmapCache.getScale());

        scanSession = (ScanData) frameInfo.imageState;

        if (frameInfo.isColorExam()) {
            colorFrame = (LiveFrame)frameInfo;
            // The scale view gets a single value: the frame's scaleRange converted by the session.
            scaleView.values = new float[]{ scanSession.convertToScale(colorFrame.data.scaleRange) };
        } else {
            powerFrame = (FilteredFrame)frameInfo;
            scaleView.values = new float[]{ scanSession.convertToScale(powerFrame.data.scaleRange) };
        }
        // Opaque ARGB color for the scale marks.
        scaleView.color = 0xFF009966;
        scaleView.invalidate();
    }

    /**
     * Synchronized so that two first calls at the same moment still create only one instance.
     */
    public static synchronized ColorExamViewer getInstance() {
        if (instance4 == null) instance4 = new ColorExamViewer();

        return instance4;
    }

    @Override
    public boolean isColorMode() {
        // Overrides the base class's false, marking this viewer as a color viewer.
        return true;
    }

    @Override
    public void setupGestures() {
        // A clickable view consumes ACTION_DOWN in its own touch handling, so the later events of
        // a gesture keep arriving even though the listener returns false.
        rootView.setClickable(true);

        gestureDetector = new GestureDetector(activity, new GestureListener());

        // 注册触摸监听器
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CodecUtil codec = AppInitializer.getInstance(null).codec;
                ScanCodec scanCodec = (ScanCodec) codec;
                // 处理器忙时忽略触摸事件
                if (codec != null && codec.isBusy()) {
                    return false;
                }

                gestureDetector.onTouchEvent(event);
                // Returning false leaves the event to the view's own handling after the detector
                // has seen it.
                return false;
            }
        });
    }

    @Override
    public void setLabelAlpha(int alpha) {
        super.setLabelAlpha(alpha);

        // Maps alpha from a 0–10 scale to 0–255 with integer division: 10 gives 255 and 5 gives
        // 127.
        int alphaValue = alpha * 255 / 10;

        if (miLabel4 != null) miLabel4.setTextColor(Color.argb(alphaValue, 245, 245, 220));
        gainLabel2.setTextColor(Color.argb(alphaValue, 245, 245, 220));
        steerLabel.setTextColor(Color.argb(alphaValue, 245, 245, 220));
        modeLabel.setTextColor(Color.argb(alphaValue, 245, 245, 220));
        prfLabel.setTextColor(Color.argb(alphaValue, 245, 245, 220));
        wfLabel.setTextColor(Color.argb(alphaValue, 245, 245, 220));
    }

}
