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
 * and the labels that match its type. After an update only one of colorFrame and liveFrame is
 * non-null.
 */
public class ColorExamViewer extends EnhanceViewer {
    public static ColorExamViewer instance4;

    public LiveFrame colorFrame;
    public FilteredFrame liveFrame;
    public ScanData scanSession;
    public TextView gainLabel2;
    public TextView steerLabel;
    public TextView modeLabel;
    public TextView prfLabel;
    public TextView wfLabel;
    public USColorView colorView;
    public float sampleX0;
    public float sampleX1;
    public float sampleY0;
    public float sampleY1;
    public ImageView colorBarImage;
    public TextView topLabel;
    public TextView bottomLabel;
    public TextView miLabel4;

    @Override
    public void onDataUpdated(FrameInfo v_info) {
        // The first frame only creates the cache and sizes it to the image view. That frame is not
        // drawn, so drawing starts with the second one. The image view must already be laid out,
        // or zero sizes are passed.
        if (bitmapCache == null) {
            bitmapCache = BitmapCache.get("GENERAL_VIEW_DSCOR");
            bitmapCache.setSize(imageView.getWidth(), imageView.getHeight());
        } else {
            // 更新界面信息
            super.onDataUpdated(v_info);
            // 刷新彩超的数据和图像
            if (v_info instanceof LiveFrame) {
                colorFrame = (LiveFrame)v_info;
                liveFrame = null;
                scanSession = (ScanData) colorFrame.imageState;
                USColorView usColorView = colorView;
                BitmapCache bc = bitmapCache;
                bc.load(colorFrame);
                LiveFrame.LiveFrameData colorFrameData = colorFrame.data;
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
                topLabel.setVisibility(View.VISIBLE);
                bottomLabel.setVisibility(View.VISIBLE);
                Matrix matrix = new Matrix();
                // The color bar bitmap is stretched 15 times wide and 1.5 times tall before
                // display. Both branches use the same factors.
                matrix.postScale(15.0F, 1.5F);
                Bitmap bitmap2 = Bitmap.createBitmap(bitmapCache.colorBar(false), 0, 0, bitmapCache.colorBar(false).getWidth(), bitmapCache.colorBar(false).getHeight(), matrix, true);
                colorBarImage.setImageBitmap(bitmap2);
                // 色标上下标签的数值
                float f1 = colorFrameData.prf * 154000.0F;
                float f2 = colorFrameData.frequency * 1000000.0F * 4.0F * (float) Math.cos(1.0471976F);
                float f13 = f1 / f2;
                float f6 = 0.05F + f13 / 4.0F;
                DecimalFormat df = new DecimalFormat("##0.0");
                StringBuilder sb;
                sb = TextUtil.newBuilder("");
                sb.append(df.format(f6));
                topLabel.setText(sb.toString());
                sb = TextUtil.newBuilder("");
                sb.append(df.format(-f6));
                bottomLabel.setText(sb.toString());
                // The sample window is kept in public fields after drawing, in the frame's own
                // units.
                sampleX0 = colorFrameData.firstLine;
                sampleX1 = colorFrameData.lastLine;
                sampleY0 = colorFrameData.rangeStart;
                sampleY1 = colorFrameData.rangeEnd;
                int steer = colorFrameData.steer;
                RsImageFilter.Sample sample;
                // Corners are built in a fixed order: 1 = (sampleX0, sampleY0), 2 = (sampleX1,
                // sampleY0), 3 = (sampleX0, sampleY1), 4 = (sampleX1, sampleY1). The X bound feeds
                // the sample index and the Y bound its radius. Each corner is turned by steer
                // before mapping, and the view receives the corners in this order.
                sample= new RsImageFilter.Sample();
                sample.index= sampleX0;
                sample.radius=sampleY0;
                RsImageFilter.Point point1=bc.filter.rotatePoint(sample,steer);
                BitmapCache.Point point1_ = new BitmapCache.Point();
                double f4 = point1.posX;
                double Paramd = bc.scale;

                point1_.x = (float) TextUtil.mapCoordinate(Paramd, Paramd, Paramd, Paramd, f4, Paramd);
                point1_.y = (float) TextUtil.mapCoordinate(Paramd, Paramd, Paramd, Paramd, point1.posY, Paramd);
                sample= new RsImageFilter.Sample();
                sample.index= sampleX1;
                sample.radius=sampleY0;
                RsImageFilter.Point point2=bc.filter.rotatePoint(sample,steer);
                BitmapCache.Point point2_ = new BitmapCache.Point();
                point2_.x = (float) TextUtil.mapCoordinate(Paramd, Paramd, Paramd, Paramd, point2.posX, Paramd);
                point2_.y = (float) TextUtil.mapCoordinate(Paramd, Paramd, Paramd, Paramd, point2.posY, Paramd);
                sample= new RsImageFilter.Sample();
                sample.index= sampleX0;
                sample.radius=sampleY1;
                RsImageFilter.Point point3=bc.filter.rotatePoint(sample,steer);
                BitmapCache.Point point3_ = new BitmapCache.Point();
                point3_.x = (float) TextUtil.mapCoordinate(Paramd, Paramd, Paramd, Paramd, point3.posX, Paramd);
                point3_.y = (float) TextUtil.mapCoordinate(Paramd, Paramd, Paramd, Paramd, point3.posY, Paramd);
                sample= new RsImageFilter.Sample();
                sample.index= sampleX1;
                sample.radius=sampleY1;
                RsImageFilter.Point point4=bc.filter.rotatePoint(sample,steer);
                BitmapCache.Point point4_ = new BitmapCache.Point();
                point4_.x = (float) TextUtil.mapCoordinate(Paramd, Paramd, Paramd, Paramd, point4.posX, Paramd);
                point4_.y = (float) TextUtil.mapCoordinate(Paramd, Paramd, Paramd, Paramd, point4.posY, Paramd);
                // Four-point mode hands the corners to setPoints. Otherwise they are written
                // straight into the view with a fresh center and crossed cleared, so the redraw
                // has to be requested here.
                if (colorFrame.imageState.settings.fourPointMode) {
                    usColorView.setPoints(point1_, point2_, point3_, point4_);
                } else {
                    usColorView.center = bc.centerPoint();
                    usColorView.crossed = false;
                    usColorView.point1 = point1_;
                    usColorView.point2 = point2_;
                    usColorView.point3 = point3_;
                    usColorView.point4 = point4_;
                    usColorView.invalidate();
                }

                // Some layouts lack the MI label. The view mode is 2 for color frames and 3 for
                // PDI frames. The MI and TIS figures are fixed text, not taken from the frame.
                if (miLabel4 != null) {
                    scanSession.setViewMode(2, colorFrame.depthIndex);
                    miLabel4.setText(activity.getResources().getString(R.string.mi) + 0.52 + "  " + activity.getResources().getString(R.string.tis) + 0.19);
                }
                modeLabel.setText("Color");
                TextUtil.setLabel(TextUtil.newBuilder("GN: "), colorFrameData.sensitivity, gainLabel2);
                TextUtil.setLabel(TextUtil.newBuilder("Steer: "), colorFrameData.steer, steerLabel);
                // PRF is shown in thousands via float concatenation, e.g. 4000 gives "PRF: 4.0K".
                prfLabel.setText("PRF: " + (colorFrameData.prf / 1000.0F) + "K");
                TextUtil.setLabel(TextUtil.newBuilder("WF: "), colorFrameData.filter, wfLabel);
            } else if (v_info instanceof FilteredFrame) {
                // The PDI branch uses the same corner mapping as the color branch. It renders with
                // the curve pass and the PDI color bar, and hides the end labels because it
                // computes no velocity values.
                FilteredFrame liveFrame = (FilteredFrame)v_info;
                this.liveFrame = liveFrame;
                colorFrame = null;
                scanSession = (ScanData) this.liveFrame.imageState;
                float f3 = bitmapCache.scale;
                USColorView usColorView = colorView;
                BitmapCache bc = bitmapCache;
                bc.load(this.liveFrame);
                FilteredFrame.FilteredFrameData liveFrameData = liveFrame.data;
                Bitmap bitmap = bc.filter.renderCurvePass(
                        liveFrameData.image,
                        liveFrameData.rangeStart,
                        liveFrameData.rangeEnd,
                        liveFrameData.firstLine,
                        liveFrameData.lastLine,
                        liveFrameData.steer,
                        1);
                usColorView.setBitmap(bitmap, f3, f3);
                topLabel.setVisibility(View.INVISIBLE);
                bottomLabel.setVisibility(View.INVISIBLE);
                Matrix matrix = new Matrix();
                matrix.postScale(15.0F, 1.5F);
                Bitmap bitmap2 = Bitmap.createBitmap(bitmapCache.powerBar(), 0, 0, bitmapCache.powerBar().getWidth(), bitmapCache.powerBar().getHeight(), matrix, true);
                colorBarImage.setImageBitmap(bitmap2);
                sampleX0 = liveFrameData.firstLine;
                sampleX1 = liveFrameData.lastLine;
                sampleY0 = liveFrameData.rangeStart;
                sampleY1 = liveFrameData.rangeEnd;
                int steer = liveFrameData.steer;
                float paramF1 = liveFrameData.firstLine;
                float paramF2 = liveFrameData.lastLine;
                float paramF3 = liveFrameData.rangeStart;
                float paramF4 = liveFrameData.rangeEnd;
                RsImageFilter.Sample sample;
                sample = new RsImageFilter.Sample();
                sample.index= paramF1;
                sample.radius=paramF3;
                RsImageFilter.Point point1= bc.filter.rotatePoint(sample, steer);
                BitmapCache.Point point1_ = new BitmapCache.Point();
                double f4 = point1.posX;
                double Paramd = bc.scale;
                point1_.x = (float) TextUtil.mapCoordinate(Paramd, Paramd, Paramd, Paramd, f4, Paramd);
                point1_.y = (float) TextUtil.mapCoordinate(Paramd, Paramd, Paramd, Paramd, point1.posY, Paramd);
                sample = new RsImageFilter.Sample();
                sample.index= paramF2;
                sample.radius=paramF3;
                RsImageFilter.Point point2=bc.filter.rotatePoint(sample,steer);
                BitmapCache.Point point2_ = new BitmapCache.Point();
                point2_.x = (float) TextUtil.mapCoordinate(Paramd, Paramd, Paramd, Paramd, point2.posX, Paramd);
                point2_.y = (float) TextUtil.mapCoordinate(Paramd, Paramd, Paramd, Paramd, point2.posY, Paramd);
                sample = new RsImageFilter.Sample();
                sample.index= paramF1;
                sample.radius=paramF4;
                RsImageFilter.Point point3=bc.filter.rotatePoint(sample,steer);
                BitmapCache.Point point3_ = new BitmapCache.Point();
                point3_.x = (float) TextUtil.mapCoordinate(Paramd, Paramd, Paramd, Paramd, point3.posX, Paramd);
                point3_.y = (float) TextUtil.mapCoordinate(Paramd, Paramd, Paramd, Paramd, point3.posY, Paramd);
                sample = new RsImageFilter.Sample();
                sample.index= paramF2;
                sample.radius=paramF4;
                RsImageFilter.Point point4=bc.filter.rotatePoint(sample,steer);
                BitmapCache.Point point4_ = new BitmapCache.Point();
                point4_.x = (float) TextUtil.mapCoordinate(Paramd, Paramd, Paramd, Paramd, point4.posX, Paramd);
                point4_.y = (float) TextUtil.mapCoordinate(Paramd, Paramd, Paramd, Paramd, point4.posY, Paramd);
                if (liveFrame.imageState.settings.fourPointMode) {
                    usColorView.setPoints(point1_, point2_, point3_, point4_);
                } else {
                    usColorView.center = bc.centerPoint();
                    usColorView.crossed = false;
                    usColorView.point1 = point1_;
                    usColorView.point2 = point2_;
                    usColorView.point3 = point3_;
                    usColorView.point4 = point4_;
                    usColorView.invalidate();
                }
                if (miLabel4 != null) {
                    scanSession.setViewMode(3, liveFrame.depthIndex);
                    miLabel4.setText(activity.getResources().getString(R.string.mi) + 0.52 + "  " + activity.getResources().getString(R.string.tis) + 0.19);
                }
                modeLabel.setText("PDI");
                TextUtil.setLabel(TextUtil.newBuilder("GN: "), liveFrameData.sensitivity, gainLabel2);
                TextUtil.setLabel(TextUtil.newBuilder("Steer: "), liveFrameData.steer, steerLabel);
                prfLabel.setText("PRF: " + (liveFrameData.prf / 1000.0F) + "K");
                TextUtil.setLabel(TextUtil.newBuilder("WF: "), liveFrame.data.filter, wfLabel);
            }
        }
    }

    /**
     * 初始化界面模块
     */
    @Override
    public void initViews(Activity activity) {
        // This must run before any frame or touch is handled, since every view field stays null
        // until here. The layout follows MyApplication.isLargeScreen, and both layouts must carry
        // these ids, except that a missing MI label is tolerated.
        this.activity = activity;
        LayoutInflater inflater;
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
        liveLabel = (TextView)rootView.findViewById(R.id.color_ex_live_label);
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

        // Despite the name, this holds pixels for 10 millimetres on this display.
        tenMillimetersPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10, activity.getResources().getDisplayMetrics());

        // Listeners are attached last because they reference the views found above.
        setButtonListeners();
        setupGestures();
    }

    @Override
    public void setupScale(FrameInfo frameInfo) {
        // This uses the same cache key as onDataUpdated. Any frame that is not a color frame is
        // taken to be a FilteredFrame, so other FrameInfo types fail the cast.
        bitmapCache = BitmapCache.get("GENERAL_VIEW_DSCOR");
        scaleView.setScale(bitmapCache.getScale());

        scanSession = (ScanData) frameInfo.imageState;

        if (frameInfo.isColorExam()) {
            colorFrame = (LiveFrame)frameInfo;
            float[] arrayOfFloat = { scanSession.convertToScale(colorFrame.data.scaleRange) };
            scaleView.values = arrayOfFloat;
        } else {
            liveFrame = (FilteredFrame)frameInfo;
            float[] arrayOfFloat = { scanSession.convertToScale(liveFrame.data.scaleRange) };
            scaleView.values = arrayOfFloat;
        }
        scaleView.color = 0xFF009966;
        scaleView.invalidate();
    }

    /**
     * The single instance is created lazily. initViews must be called on it before frames or
     * touches reach it.
     */
    public static synchronized ColorExamViewer getInstance() {
        if (instance4 == null) instance4 = new ColorExamViewer();

        return instance4;
    }

    @Override
    public boolean isColorMode() {
        return true;
    }

    @Override
    public void setupGestures() {
        // Clickable so the root view consumes ACTION_DOWN. The listener always returns false, and
        // without this the later move and up events of a gesture would not be delivered.
        rootView.setClickable(true);

        gestureDetector = new GestureDetector(activity, new GestureListener());

        // 注册触摸监听器
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The codec is looked up on every event; a null codec means touches are handled
                // normally.
                CodecUtil codec = AppInitializer.getInstance(null).codec;
                ScanCodec scanCodec = (ScanCodec) codec;
                // 处理器忙时忽略触摸事件
                if (codec != null && codec.isBusy()) {
                    return false;
                }

                gestureDetector.onTouchEvent(event);
                return false;
            }
        });
    }

    @Override
    public void setLabelAlpha(int alpha) {
        super.setLabelAlpha(alpha);

        // Alpha arrives on a 0–10 scale and is scaled with integer arithmetic, e.g. 4 gives 102
        // and 10 gives 255.
        int alphaValue = alpha * 255 / 10;

        if (miLabel4 != null) miLabel4.setTextColor(Color.argb(alphaValue, 245, 245, 220));
        gainLabel2.setTextColor(Color.argb(alphaValue, 245, 245, 220));
        steerLabel.setTextColor(Color.argb(alphaValue, 245, 245, 220));
        modeLabel.setTextColor(Color.argb(alphaValue, 245, 245, 220));
        prfLabel.setTextColor(Color.argb(alphaValue, 245, 245, 220));
        wfLabel.setTextColor(Color.argb(alphaValue, 245, 245, 220));
    }

}
