/*
 * Drives one viewer screen. Each accepted frame redraws the image, gray bars, depth scale and text
 * labels, and feeds the motion and line views. addMark and the touch listener it installs let the
 * user create, select, drag and delete measurements on markView. markView.startMarker holds a
 * measurement still being built and endMarker the selected one; the touch listener, onClick and
 * onImageUpdated all read and reset these two. addMark reads the beamData that onDataUpdated
 * stores, and every method needs the views that inflateViews finds. Label fading runs on a
 * FadeThread that posts alpha steps to uiHandler, which applies them on its own looper.
 */
package app.annotation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.frame.process.BeamData;
import app.frame.process.BitmapCache;
import app.frame.process.FrameInfo;
import app.frame.process.ImageState;
import app.frame.process.ImageStateImpl;

import app.util.TextUtil;

import com.mimero.dumanscanner_android.MyApplication;
import com.mimero.dumanscanner_android.R;
import com.mimero.dumanscanner_android.USButton;
import com.mimero.dumanscanner_android.USImageView;
import com.mimero.dumanscanner_android.USMarkView;
import com.mimero.dumanscanner_android.USPWLineView;
import com.mimero.dumanscanner_android.USPWMotionView;
import com.mimero.dumanscanner_android.USScaleView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class PwViewer extends ExamViewerBase implements View.OnClickListener {

    /**
     * Set lazily by getInstance; it is public and static, so getInstance returns whatever this
     * field holds when it is not null.
     */
    public static PwViewer instance;

///////////////////////////////////////////////////////////////////////////
// UI Fields
///////////////////////////////////////////////////////////////////////////


    public TextView    gainLabel;                  // Gain label
    public TextView    zoomLabel;                  // Zoom label

    public USPWMotionView  motionView;             // PW update motion image view
    public USPWLineView    lineView;               // white line draw view, above motionView
    public USMarkView      markView;               // mark view, measure & annotate view

    public TextView    miLabel;                    // MI & TIS label
    public TextView    timeLabel;                  // Time label
    public TextView    pwLabel;                    // Big PW label
    public TextView    pwGainLabel;                // PW gain label
    public TextView    steerLabel;                 // Steer label
    public TextView    volumeLabel;                // Volume label
    public TextView    angleLabel;                 // Angle label

    public TextView    enhanceLabel;               // ENH label
    public TextView    drLabel;                    // DR label
    public TextView    frequencyLabel;             // Frequency label

    public RelativeLayout fiveButtonsLayout;
    public USButton    upButton;
    public USButton    leftButton;
    public USButton    rightButton;
    public USButton    downButton;
    public ImageButton sureButton;
    public USButton    outLeftButton;
    public USButton    outRightButton;

    public ImageButton cleanButton;


    /** 与当前图片的 PW state 相关联的 BitmapCache 图片数据 */
    public BitmapCache cache;

    /** 上次接收到的图片状态 */
    public ImageState imgState;
    /**
     * Last accepted frame as BeamData; addMark reads its pwParams and probe tables for a type 1
     * shape, so it stays null until onDataUpdated accepts a frame.
     */
    public BeamData beamData;

///////////////////////////////////////////////////////////////////////////
// Handler
///////////////////////////////////////////////////////////////////////////

    @SuppressLint("HandlerLeak")
    public Handler uiHandler = new Handler() {
        // The no-argument Handler constructor binds this handler to the looper of the thread that
        // builds the viewer, so setTextAlpha runs there and not on FadeThread.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what 20004 is handled: its obj is the Integer alpha step from 0 to 10 posted by
            // FadeThread, unboxed by the cast.
            switch (msg.what) {
                case 20004:
                    setTextAlpha((int) (msg.obj));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Current fade thread; startFade clears its running flag before replacing it, so the replaced
     * thread stops posting once it sees the flag.
     */
    public FadeThread fadeThread    = null;
    /**
     * Set true on every ACTION_DOWN in the mark touch listener and cleared once a drag passes the
     * 10 px threshold in ACTION_MOVE.
     */
    public boolean    longPressPending = false;
    /**
     * Ten millimetres in pixels, computed in inflateViews; 0.7 of it is the offset between the
     * finger and the point placed or dragged on markView.
     */
    public float      marginPx;
    public float      swipeStartX;
    public Handler    handler;



///////////////////////////////////////////////////////////////////////////
// 函数
///////////////////////////////////////////////////////////////////////////

    @Override
    public void onDataUpdated(FrameInfo data) {
        // The cache is looked up by key on every frame; configureScale fetches the same key again,
        // so both work on one shared object.
        cache = BitmapCache.get("BM_VIEW_DSCOR");
        // The frame is handled only when the cache is sized and the image view has a width and a
        // height. Otherwise every field keeps the previous frame's values.
        if (cache.isSized(imageView.getWidth(), (int) (imageView.getHeight() * 0.6f))) {
            // 按照图片实际返回的像素数据，刷新 imageView 图片
            imgState = data.imageState;
            // The frame is cast to BeamData, so any FrameInfo passed here must be one; the local
            // shadows the field, which is updated on the next line.
            BeamData beamData = (BeamData) data;
            this.beamData = beamData;

            // Configure scale for the PW view, from this frame's scan
            cache.load(data);
            // configureScale reads the scale from the same cache, after cache.load has been given
            // this frame.
            configureScale(data);

            // 更新 imageView
            imageView.load(data, 2, isLocked, false);


            // Configure gray bars
            {
                // Create a bitmap for our gray bars.
                Bitmap temp = cache.getBitmap(imgState);
                // The cached bitmap for this image state is stretched to exactly fill grayBars,
                // each axis on its own, so the aspect ratio is not kept; a 256×1 bitmap in a
                // 30×600 view gets factors 30/256 and 600.
                int bmpWidth = temp.getWidth();
                int bmpHeight = temp.getHeight();

                // Get image view size.
                float scaleWidth = (float)(grayBars.getWidth());
                float scaleHeight = (float)(grayBars.getHeight());
                // Before layout grayBars has zero size, so the bars are skipped rather than scaled
                // to nothing; the last createBitmap argument turns on filtering for the stretched
                // pixels.
                if (scaleHeight > 0 && scaleWidth > 0) {
                    // Create a matrix for the manipulation and set the parameters.
                     Matrix matrix = new Matrix();
                    matrix.setScale(scaleWidth / bmpWidth, scaleHeight / bmpHeight);
                    // Create resized bitmap
                    Bitmap resizedBitmap = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), matrix, true);
                    grayBars.setImageBitmap(resizedBitmap);
                }
            }

            // 设置 ScaleView 的 Scale，以便让二者显示正确的深度单位
            float[] dist = {data.imageState.settings.depths[beamData.pwParams.index]};
            // The scale view gets a one-element array holding the depth that pwParams.index
            // selects from settings.depths.
            scaleView.values = dist;
            scaleView.color = 0xFF009966;
            scaleView.invalidate();

            // A new formatter is built for each frame; without a locale or zone it formats in the
            // device's default locale and time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            timeLabel.setText(format.format(data.timestamp));
            TextUtil.setLabel(TextUtil.newBuilder("GN: "), data.gain, gainLabel);
            // depthIndex selects the text from the probe's depthLabels, so it must lie within that
            // array.
            TextUtil.setLabel(TextUtil.newBuilder("D: "), data.imageState.probe.depthLabels[data.depthIndex], zoomLabel);


            // findViewById returns null when a layout lacks the id, so miLabel is null-checked
            // here and in setTextAlpha, unlike the other labels.
            if (miLabel != null) {
                // MI and TIS come from measure(4, highFreq) on the frame's image state and are
                // appended after the localized mi and tis strings.
                ImageState.MeasureResult result = beamData.imageState.measure(4, beamData.highFreq);
                miLabel.setText(activity.getResources().getString(R.string.mi) + (result.mi) + "  " + activity.getResources().getString(R.string.tis) + (result.tis));
            }

            TextUtil.setLabel(TextUtil.newBuilder("ENH: "), beamData.enhance, enhanceLabel);
            TextUtil.setLabel(TextUtil.newBuilder("DR: "), beamData.dynamicRange, drLabel);
            ImageStateImpl imgStateImpl = (ImageStateImpl) beamData.imageState;
            // The frequency text depends only on highFreq and is a fixed string; it is not read
            // from pwParams.frequency, which the velocity scale below uses.
            if (beamData.highFreq) { // high frequency
                frequencyLabel.setText("F: H" + "10.0" + " MHz");
            } else {
                frequencyLabel.setText("F: 7.0" + " MHz");
            }
            TextUtil.setLabel(TextUtil.newBuilder("GN: "), beamData.pwParams.gain, pwGainLabel);
            TextUtil.setLabel(TextUtil.newBuilder("Steer: "), beamData.pwParams.steer, steerLabel);

            // dd is pwParams.width divided by the sample rate at the current depth index; volume
            // multiplies it by 1560/2 and by 1000. Example: width 40 and sample rate 40,000,000
            // give dd 0.000001 and volume 0.78, shown as 1.
            float dd = (beamData.pwParams.width / data.imageState.probe.sampleRate(data.depthIndex));
            float volume = dd * 1560 / 2 * 1000;

            DecimalFormat format1 = new DecimalFormat("##0.0");
            // Adding 0.5 before the int cast rounds positive volumes to the nearest whole number:
            // 2.49 shows as 2, 2.5 as 3.
            volumeLabel.setText("Volume: " + (int) (volume + 0.5) + "mm");

            TextUtil.setLabel(TextUtil.newBuilder("Angle: "), beamData.pwParams.angle, angleLabel);

            // lineView and motionView each keep a reference to this frame's BeamData and redraw
            // from it on invalidate.
            lineView.beamData = beamData;
            lineView.invalidate();

            // motionView receives the frame before velocityRange is set, and both take effect at
            // the invalidate below.
            motionView.beamData = beamData;
            // The line frequency is indexed by beamData.depthIndex. addMark repeats this calculation,
            // so both must stay in step.
            float lineFrequency = beamData.imageState.probe.lineFrequencies[beamData.depthIndex];

            float frequency = ((ImageStateImpl) beamData.imageState).pwParams.frequency * 1000000f;
            // Example: line frequency 1, frequency 5 (5,000,000 Hz) and angle 0 give 154000 /
            // 20,000,000 = 0.0077. Near 90 degrees the cosine approaches zero and the scale becomes
            // very large.
            float scale = 154000.0f * lineFrequency / (frequency * 4.0f * (float) Math.cos((float) (beamData.pwParams.angle / 180.0f * Math.PI)));

            // velocityRange is the full-scale value; addMark divides the same expression by half
            // of motionView's height to get a per-pixel scale.
            motionView.velocityRange = scale;
            motionView.invalidate();
        }
    }

    @Override
    public boolean isColorMode() {
        // This viewer always reports colour mode.
        return true;
    }

    @Override
    public void setControlsVisible(boolean visible) {
        // Showing fades the labels in over about one second, and hiding fades them out; FadeThread
        // produces the steps.
        startFade(visible);
    }

    @Override
    public void onImageUpdated(ShapeContainer shapeContainer) {
        // Read at call time; before layout both are zero, and the default bounds collapse to a
        // zero-width panel at x 0.
        int w = markView.getWidth();
        int h = markView.getHeight();

        // 标注面板最大宽度
        float width;
        // Example: on a 1000 px wide markView the panel is 150 px wide on a large screen and 400
        // px otherwise, and it is placed so its right edge meets the view's right edge.
        if (MyApplication.isLargeScreen) {
            width = w * 0.15f;
        } else {
            width = w * 0.40f;
        }

        // 设置默认的位置
        MeasureGroup.defaultBounds = new BaseOverlay.Bounds(w - width, 80 * MyApplication.pixelUnit, width, 70 * MyApplication.pixelUnit);

        // The new container replaces the overlay, and the in-progress and selected marker and
        // label references are cleared, so addMark's guards no longer block a new shape.
        markView.overlay = shapeContainer;
        markView.startMarker = null;
        markView.endMarker = null;
        markView.startLabel = null;
        markView.endLabel = null;
        markView.invalidate();

        // The editing controls are hidden because nothing is selected after the reset.
        setButtonsVisible(false);
        cleanButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void updateModeLabel(int mode) {
        // Mode 1 hands taps to lineView and stops markView from claiming them; in every other mode
        // lineView becomes unclickable and markView's clickability is left as it was.
        super.updateModeLabel(mode);

        Log.e("TTTT", "updateState: " + mode );
        if (mode == 1) {
            markView.setClickable(false);
            lineView.setClickable(true);
        } else {
            lineView.setClickable(false);
        }
    }

    /**
     * Makes shape the one being created and installs a new touch listener on markView, replacing
     * the previous one. A type 1 shape is a measurement marker and a type 2 shape an annotation
     * label. A type 1 shape reads beamData and motionView's size, so a frame must have been
     * accepted and the views laid out first.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void addMark(Shape shape) {

        if (markView == null) {
            return;
        }

        // A label or measurement still under construction blocks a new one until the touch
        // listener or onImageUpdated clears the reference.
        if (markView.startLabel != null) {
            Log.d("TTT", "Finish Annotate Creating first.");
            return;
        }

        if (markView.startMarker != null) {
            Log.d("TTT", "Finish Measure Creating first.");
            return;
        }

        // 预判是否超出 4 个测量
        if (shape.getType() == 1) {
            // countShapes(1) counts the measurements already in the overlay: with three present a
            // new one is accepted, and with four it is refused with a long toast.
            if (markView.overlay.countShapes(1) >= 4) {
                Log.d("TTT", "Too much Measuring.");
                Toast.makeText(activity, activity.getString(R.string.measure_max), Toast.LENGTH_LONG).show();
                return;
            }
        }

        // 如果要创建的是 PolyLine 且上次的 PolyLine 已经封闭，则去掉已封闭的 PolyLine
        if (shape.getType() == 1) {
            // Only a direct-draw shape removes a previously closed polyline, and the closed flag
            // is reset only when such a polyline is found.
            if (markView.overlay.closed && ((BaseOverlay) shape).isDirectDraw()) {
                if (markView.overlay.getClosedPolyline() != null) {
                    markView.overlay.remove(markView.overlay.getClosedPolyline());
                    markView.overlay.closed = false;
                }
            }
        }

        // clear() runs before add(); the ACTION_DOWN handler below also calls it before its hit
        // test.
        markView.overlay.clear();
        markView.overlay.add(shape);

        if (shape.getType() == 1) {
            markView.startMarker = (BaseOverlay) shape;

            // This is the velocity scale from onDataUpdated divided by half of motionView's
            // height, giving a value per pixel. Example: 0.0077 with a 400 px view gives 0.0077 /
            // 200 = 0.0000385. The halving is integer division, so a 401 px height also gives 200.
            float lineFrequency = beamData.imageState.probe.lineFrequencies[beamData.depthIndex];

            float frequency = ((ImageStateImpl) beamData.imageState).pwParams.frequency * 1000000f;
            float scale = 154000.0f * lineFrequency / (frequency * 4.0f * (float) Math.cos((float) (beamData.pwParams.angle / 180.0f * Math.PI))) / (motionView.getHeight() / 2);
            markView.startMarker.setScale(scale);


            // curveData.length / 128 is integer division: the columns, one per 128 pulses as the motion
            // view draws them. Example: width 1160, 25600 bytes and 12800 Hz give 1000 / 2000 = 0.5 px/ms.
            float pixelPerMsInEcho = (motionView.getWidth() - 160) / ((beamData.pwParams.curveData.length / 128) / (lineFrequency / 128f / 1000));
            markView.startMarker.pixelsPerMs = pixelPerMsInEcho; //mark view像素和时间的比例[px/ms]
            // The baseline index is taken from motionView at the moment the marker is created.
            markView.startMarker.baseLineIndex = motionView.getBaseLineIndex();

            Bitmap bmOverlay, upMarker;
            // Direct-draw markers use marker bitmap 4 for both bitmaps; other markers use their
            // own markerType, with the flag true only for the second bitmap.
            if (markView.startMarker.isDirectDraw()) {
                bmOverlay = USMarkView.getMarkerBitmap(4, false);
                upMarker = USMarkView.getMarkerBitmap(4, false);
            } else {
                bmOverlay = USMarkView.getMarkerBitmap(markView.startMarker.markerType, false);
                upMarker = USMarkView.getMarkerBitmap(markView.startMarker.markerType, true);
            }
            markView.startMarker.onBitmapsChanged(bmOverlay, upMarker);
            // endMarker 置空
            markView.endMarker = null;
        } else if (shape.getType() == 2) {
            // For an annotation startMarker stays null, so in the touch listener below a tap only
            // hit-tests existing measurements.
            markView.startLabel = (Annotation) shape;
            markView.endLabel = null;
        }

        // 刷新 markView
        markView.invalidate();

        // markView is made clickable so its own touch handling claims ACTION_DOWN; this listener
        // always returns false, so whether later MOVE and UP events arrive depends on this flag.
        markView.setClickable(true);
        markView.setOnTouchListener(new View.OnTouchListener() {
            // Y of the last ACTION_DOWN, kept per listener instance; ACTION_MOVE measures the drag
            // threshold from it.
            public float downY;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("tttt", "editMeasure: ");
                // c is the raw finger position, and c2 is shifted up and left by 0.7 × marginPx.
                // Example: with marginPx 63 px, a touch at (300, 700) gives c2 at about (255.9,
                // 655.9).
                BitmapCache.Point c = new BitmapCache.Point(event.getX(), event.getY());
                BitmapCache.Point c2 = new BitmapCache.Point((float) (event.getX() - marginPx * 0.7), (float) (event.getY() - marginPx * 0.7));


                // getAction() is not masked, so multi-touch pointer actions carry index bits,
                // match no case and fall to default.
                int state = event.getAction();
                switch (state) {
                    case MotionEvent.ACTION_DOWN:
                        longPressPending = true;
                        downY = event.getY();
                        // 把 endMarker 置空，取消选中原来已选中的 overlay
                        if (markView.startMarker == null || markView.startMarker.isComplete()) {
                            // With no shape in progress, the tap selects: the overlay is cleared,
                            // endMarker is dropped and the raw point is hit-tested. Only a
                            // measurement becomes endMarker and starts the delayed position
                            // updater for press-and-drag.
                            markView.overlay.clear();
                            markView.endMarker = null;
                            Shape ss = markView.overlay.findTool(c);

                            if (ss != null) {
                                //单点点 再长按拖动
                                if (ss.getType() == 1) {
                                    markView.endMarker = (BaseOverlay) ss;
                                    new DelayedPositionUpdater(
                                            PwViewer.this, event.getX(), event.getY()).start();
                                }
                            } else {
                                markView.endMarker = null;
                            }
                        } else {
                            // A shape is in progress. A direct-draw shape takes the raw point
                            // anywhere. Other measurements take the shifted point only inside a
                            // band from two thirds of rootView's height to its bottom, both edges
                            // shifted by 0.7 × marginPx; with a 900 px rootView and an offset of
                            // 44.1 that is 643.5 to 944.1.
                            if (markView.startMarker.isDirectDraw()) {
                                markView.startMarker.addPoint(c);

                            } else if (event.getY() > (rootView.getHeight() * 0.666f + marginPx * 0.7f)
                                    && event.getY() < (rootView.getHeight() + marginPx * 0.7f)) {
                                markView.startMarker.addPoint(c2);

                                    {
                                        markView.invalidate();
                                    }
                                // Once the marker has all its points it stops being in progress,
                                // and the hit test at the same shifted point may select it as
                                // endMarker.
                                if (markView.startMarker.isComplete()) {
                                    markView.startMarker = null;
                                }
                                Shape ss = markView.overlay.findTool(c2);
                                if (ss != null) {
                                    if (ss.getType() == 1) {
                                        markView.endMarker = (BaseOverlay) ss;
                                    }
                                }
                            }
                        }

                        // The clean button appears only for a selected measurement that reports a
                        // hit, 40 px left of its bounds' right edge and 10 px below its top. With
                        // nothing selected it is hidden, and a selection without a hit leaves its
                        // visibility unchanged.
                        if (markView.endMarker != null) {
                            if (markView.endMarker.isHit()) {
                                cleanButton.setX(markView.endMarker.getBounds().x + markView.endMarker.getBounds().width - 40);
                                cleanButton.setY(markView.endMarker.getBounds().y + 10);
                                cleanButton.setVisibility(View.VISIBLE);
                            }
                        } else {
                            cleanButton.setVisibility(View.INVISIBLE);
                        }



                        markView.invalidate();
                        // 若无 Overlay 被选中，则隐藏五个按钮的悬浮窗
                        if (markView.endMarker == null) {
                            // With no selection the five-button panel hides. markView stays
                            // clickable while an unfinished shape remains, so the next tap still
                            // reaches it, and becomes unclickable for a closed direct-draw area or
                            // when no shape is in progress.
                            setButtonsVisible(false);
                            // 如果还有 Overlay 未闭合，则允许触摸，以便继续挂载在上面
                            if (markView.startMarker != null) {
                                if (markView.startMarker.isDirectDraw()) {
                                    // The cast expects every direct-draw marker to be an
                                    // AreaOverlay; ACTION_UP makes the same cast.
                                    if (markView.startMarker.isDirectDraw() && ((AreaOverlay)markView.startMarker).closed) {
                                        markView.setClickable(false);
                                    } else {
                                        return false;
                                    }

                                } else {
                                    return false;
                                }
                            } else {
                                markView.setClickable(false);
                            }
                        } else {
                            // With a selection markView stays clickable, and the panel appears
                            // only when the selection has an active point to move.
                            markView.setClickable(true);

                            if (markView.endMarker.getActivePoint() != null) {
                                setButtonsVisible(true);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Outside the same band used by ACTION_DOWN nothing happens. Inside it, a
                        // direct-draw shape in progress gets the raw lift point as its last point,
                        // is marked closed and stops being in progress.
                        if (event.getY() < (rootView.getHeight() * 0.666f + marginPx * 0.7f)) {
                        } else if (event.getY() > (rootView.getHeight() + marginPx * 0.7f)) {
                        } else {
                            if (markView.startMarker != null) {
                                if (markView.startMarker.isDirectDraw()) {
                                    BitmapCache.Point cc = new BitmapCache.Point(event.getX(), event.getY());
                                    markView.startMarker.addPoint(cc);
                                    ((AreaOverlay) markView.startMarker).closed = true;
                                    markView.startMarker = null;
                                }
                            }
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Only a selected measurement with an active point can be dragged.
                        if (markView.endMarker != null) {
                            if (markView.endMarker.getActivePoint() != null) {
                                // The point only moves after the finger has travelled more than 10
                                // px vertically from ACTION_DOWN. Once that happens, longPressPending is
                                // cleared.
                                if (Math.abs(downY - event.getY()) > 10) {
                                    longPressPending = false;
                                    // A move is applied only while y is above two thirds of
                                    // rootView's height plus the offset and more than 10 px above
                                    // its bottom plus the offset; outside that range the move is
                                    // ignored rather than clamped. With 900 px and an offset of
                                    // 44.1 that is y between 643.5 and 934.1.
                                    if (event.getY() <= (rootView.getHeight() * 0.666f + marginPx * 0.7f)) {                                                   //左上区域 时间 增益区域不能拖动
                                        ;
                                    } else if (event.getY() >= (rootView.getHeight() + marginPx * 0.7f) - 10) {         //测量拖动无法到达最底端
                                        ;
                                    } else {
                                        // The point follows the finger, shifted by the same 0.7 ×
                                        // marginPx used when it was placed.
                                        markView.endMarker.getActivePoint().x = (float) (event.getX() - marginPx * 0.7);
                                        markView.endMarker.getActivePoint().y = (float) (event.getY() - marginPx * 0.7);
                                        markView.invalidate();

                                    }

                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
                // No event is ever consumed here; markView's clickability, set during ACTION_DOWN,
                // decides whether the view claims the gesture.
                return false;
            }
        });

    }

    // 产生线程
    public void startFade(boolean bool_status) {
        // Each call supersedes the running fade: the old thread's flag is cleared, then a new
        // thread counts up when showing and down when hiding.
        if (bool_status) {
            if (fadeThread != null) {
                fadeThread.running = false;
            }
            fadeThread = new FadeThread();
            fadeThread.increasing = true;
            fadeThread.start();
        } else {
            if (fadeThread != null) {
                fadeThread.running = false;
            }
            fadeThread = new FadeThread();
            fadeThread.start();
        }
    }

    /**
     * 初始化视图
     */
    public void inflateViews(Activity ctx) {
        // activity and rootView are set first; MyApplication.isLargeScreen picks the layout, and
        // both layouts need every id looked up below because later code dereferences the results.
        activity = ctx;
        // Inflate views
        if (MyApplication.isLargeScreen) {
            rootView = ctx.getLayoutInflater().inflate(R.layout.pw_viewer, null);
        } else {
            rootView = ctx.getLayoutInflater().inflate(R.layout.pw_phone_viewer, null);
        }

        scaleView = (USScaleView) rootView.findViewById(R.id.pw_scale);
        imageView = (USImageView) rootView.findViewById(R.id.pw_image);
        grayBars = (ImageView) rootView.findViewById(R.id.pw_grayBars);
        motionView = (USPWMotionView) rootView.findViewById(R.id.pw_motion_image);
        lineView = (USPWLineView) rootView.findViewById(R.id.pw_lineimage);

        miLabel = (TextView) rootView.findViewById(R.id.pw_mi_label);
        timeLabel = (TextView) rootView.findViewById(R.id.pw_timelabel);
        gainLabel = (TextView) rootView.findViewById(R.id.pw_gainlabel);
        zoomLabel = (TextView) rootView.findViewById(R.id.pw_zoomlabel);
        patientLayout = (LinearLayout) rootView.findViewById(R.id.pw_patient_view);

        enhanceLabel = (TextView) rootView.findViewById(R.id.pw_enhance_enh);
        drLabel = (TextView) rootView.findViewById(R.id.pw_enhance_dr);
        frequencyLabel = (TextView) rootView.findViewById(R.id.pw_enhance_f);
        pwLabel = (TextView) rootView.findViewById(R.id.pw_pwlabel);
        pwGainLabel = (TextView) rootView.findViewById(R.id.pw_pwgainlabel);
        steerLabel = (TextView) rootView.findViewById(R.id.pw_steer);
        volumeLabel = (TextView) rootView.findViewById(R.id.pw_volume);
        angleLabel = (TextView) rootView.findViewById(R.id.pw_angle);
        liveLabel = (TextView) rootView.findViewById(R.id.pw_livelabel);
        countLabel = (TextView) rootView.findViewById(R.id.pw_countlabel);
        infoLayout = (LinearLayout) rootView.findViewById(R.id.pw_information);

        markView = (USMarkView) rootView.findViewById(R.id.pw_measure);
        fiveButtonsLayout = (RelativeLayout) rootView.findViewById(R.id.pw_fivebuttons_layout);
        upButton = (USButton) rootView.findViewById(R.id.pw_btn_up);
        leftButton = (USButton) rootView.findViewById(R.id.pw_btn_left);
        sureButton = (ImageButton) rootView.findViewById(R.id.pw_btn_sure);
        rightButton = (USButton) rootView.findViewById(R.id.pw_btn_right);
        downButton = (USButton) rootView.findViewById(R.id.pw_btn_down);
        outLeftButton = (USButton) rootView.findViewById(R.id.pw_btn_out_left);
        outRightButton = (USButton) rootView.findViewById(R.id.pw_btn_out_right);

        cleanButton = (ImageButton) rootView.findViewById(R.id.pw_clean);


        // applyDimension for millimetres scales by xdpi / 25.4, so at 160 dpi marginPx is about 63
        // px.
        marginPx = (float) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10, ctx.getResources().getDisplayMetrics());

        rootView.setClickable(true);
        // rootView gets a swipe listener bound to this viewer; markView's touch listener is
        // installed later by addMark.
        rootView.setOnTouchListener(new SwipeTouchListener(this));

        // Runs last because it dereferences the buttons found above.
        setButtonListeners();
    }

    /**
     * Synchronized so that concurrent first calls create a single viewer; its views stay null
     * until inflateViews is called.
     */
    public static synchronized PwViewer getInstance() {
        if (instance == null) {
            instance = new PwViewer();
        }

        return instance;
    }

    // 设置五个按钮的点击事件
    public void setButtonListeners() {
        // This viewer handles all eight buttons in onClick, dispatching on the view id.
        upButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        sureButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        downButton.setOnClickListener(this);
        cleanButton.setOnClickListener(this);
        outLeftButton.setOnClickListener(this);
        outRightButton.setOnClickListener(this);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setTextAlpha(int alpha) {
        float s;
        // The arithmetic is integer before widening to float: alpha 5 gives 1275 / 10 = 127, alpha
        // 10 gives 255 and alpha 0 gives 0.
        s = (255 * alpha / 10);

        // Every label gets the same fixed RGB with the stepped alpha.
        if (miLabel != null) {
            miLabel.setTextColor(Color.argb((int) s, 245, 245, 220));
        }
        timeLabel.setTextColor(Color.argb((int) s, 245, 245, 220));
        gainLabel.setTextColor(Color.argb((int) s, 245, 245, 220));
        zoomLabel.setTextColor(Color.argb((int) s, 245, 245, 220));

        enhanceLabel.setTextColor(Color.argb((int) s, 245, 245, 220));
        drLabel.setTextColor(Color.argb((int) s, 245, 245, 220));
        frequencyLabel.setTextColor(Color.argb((int) s, 245, 245, 220));
        pwLabel.setTextColor(Color.argb((int) s, 245, 245, 220));
        pwGainLabel.setTextColor(Color.argb((int) s, 245, 245, 220));
        steerLabel.setTextColor(Color.argb((int) s, 245, 245, 220));
        volumeLabel.setTextColor(Color.argb((int) s, 245, 245, 220));
        angleLabel.setTextColor(Color.argb((int) s, 245, 245, 220));

        if (patientLayout != null) {
            // Patient labels follow the fade only when showHints is set and are otherwise kept
            // fully transparent; the id label's presence is taken to mean the other three labels
            // exist.
            if (showHints) {
                TextView tt = (TextView) patientLayout.findViewById(R.id.patient_id_label);
                if (tt != null) {
                    tt.setTextColor(Color.argb((int) s, 245, 245, 220));
                    ((TextView) patientLayout.findViewById(R.id.patient_name_label))
                            .setTextColor(Color.argb((int) s, 245, 245, 220));
                    ((TextView) patientLayout.findViewById(R.id.patient_sex_label))
                            .setTextColor(Color.argb((int) s, 245, 245, 220));
                    ((TextView) patientLayout.findViewById(R.id.patient_age_label))
                            .setTextColor(Color.argb((int) s, 245, 245, 220));
                }
            } else {
                TextView tt = (TextView) patientLayout.findViewById(R.id.patient_id_label);
                if (tt != null) {
                    tt.setTextColor(Color.argb(0, 245, 245, 220));
                    ((TextView) patientLayout.findViewById(R.id.patient_name_label))
                            .setTextColor(Color.argb(0, 245, 245, 220));
                    ((TextView) patientLayout.findViewById(R.id.patient_sex_label))
                            .setTextColor(Color.argb(0, 245, 245, 220));
                    ((TextView) patientLayout.findViewById(R.id.patient_age_label))
                            .setTextColor(Color.argb(0, 245, 245, 220));
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The pw_ex_ and pw_btn_ ids map to the same actions, so either button set drives the
        // selected point.
        int id = v.getId();
        Log.e("TTTT", "onClick: " );
        BaseOverlay.Coordinate coord;

        switch (id) {
            // Up, down, left and right move the selected measurement's active point by 2 px. Each
            // bound is checked before the step, so the point can end up to 2 px past it: with
            // markView 900 px high the up limit is 589.4, and a point at 590 moves to 588.
            case R.id.pw_ex_btn_up:
            case R.id.pw_btn_up:
                // 防止按钮移动出图片高度之上，因此直接 return 掉
                if (markView.endMarker == null || markView.endMarker.getActivePoint() == null || markView.endMarker.getActivePoint().y <= (markView.getHeight() * 0.666f - 10)) {
                    return;
                }
                coord = markView.endMarker.getActivePoint();
                if (coord != null) {
                    coord.y -= 2;
                    markView.invalidate();
                }
                break;
            case R.id.pw_ex_btn_down:
            // Down stops once y reaches 60 px above markView's bottom.
            case R.id.pw_btn_down:
                // 防止按钮移动出图片高度之外，因此直接 return 掉
                if (markView.endMarker == null || markView.endMarker.getActivePoint() == null || markView.endMarker.getActivePoint().y >= (markView.getHeight() - 60)) {
                    return;
                }
                coord = markView.endMarker.getActivePoint();
                if (coord != null) {
                    coord.y += 2;
                    markView.invalidate();
                }
                break;
            case R.id.pw_ex_btn_left:
            // Left and right keep x between 15% and 85% of markView's width, for example 150 and
            // 850 on a 1000 px wide view.
            case R.id.pw_btn_left:
                // 防止按钮移动出图片宽度之左，因此直接 return 掉
                if (markView.endMarker == null || markView.endMarker.getActivePoint() == null || markView.endMarker.getActivePoint().x <= markView.getWidth() * 0.15f) {
                    return;
                }
                coord = markView.endMarker.getActivePoint();
                if (coord != null) {
                    coord.x -= 2;
                    markView.invalidate();
                }
                break;
            case R.id.pw_ex_btn_right:
            case R.id.pw_btn_right:
                // 防止按钮移动出图片宽度之右，因此直接 return 掉
                if (markView.endMarker == null || markView.endMarker.getActivePoint() == null || markView.endMarker.getActivePoint().x >= markView.getWidth() * 0.85f) {
                    return;
                }
                coord = markView.endMarker.getActivePoint();
                if (coord != null) {
                    coord.x += 2;
                    markView.invalidate();
                }
                break;

            case R.id.pw_ex_btn_sure:
            case R.id.pw_btn_sure:
                // Sure resets the selected marker and deselects it; a measurement still being
                // created is unaffected.
                if (markView.endMarker != null) {
                    markView.endMarker.reset();
                    markView.endMarker = null;

                    setButtonsVisible(false);
                    markView.invalidate();
                }
                break;

            case R.id.pw_ex_clean:
            case R.id.pw_clean:
                // Clean deletes the selected measurement, or else the selected label, and hides
                // the clean button; the five-button panel is hidden only when a measurement is
                // deleted.
                if (markView.endMarker != null) {
                    markView.overlay.remove(markView.endMarker);
                    cleanButton.setVisibility(View.INVISIBLE);
                    markView.invalidate();
                    fiveButtonsLayout.setVisibility(View.INVISIBLE);
                } else if(markView.endLabel != null) {
                    markView.overlay.remove(markView.endLabel);
                    cleanButton.setVisibility(View.INVISIBLE);
                    markView.invalidate();
                }
                break;

            default:
                break;
        }
    }

    public void setButtonsVisible(boolean b) {
        // The panel and countLabel are shown alternately; the two outer buttons are only ever
        // hidden here.
        if (b) {
            fiveButtonsLayout.setVisibility(View.VISIBLE);
            countLabel.setVisibility(View.INVISIBLE);
        } else {
            fiveButtonsLayout.setVisibility(View.INVISIBLE);
            countLabel.setVisibility(View.VISIBLE);
            outLeftButton.setVisibility(View.INVISIBLE);
            outRightButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 设置 pwViewer 的深度标尺
     */
    public void configureScale(FrameInfo data) {
        // Fetches the shared cache again, copies its scale to scaleView and turns reversal off.
        cache = BitmapCache.get("BM_VIEW_DSCOR");
        scaleView.setScale(cache.getScale());
        scaleView.setRevert(Boolean.valueOf(false));
    }

    /**
     * 用于 UI 的 Timer 同步
     */
    public class FadeThread extends Thread {
        /**
         * Set before start(): true counts the alpha up from 1 to 10, and false counts it down from
         * 9 to 0.
         */
        public boolean increasing = false;
        /**
         * Volatile, so a false written by startFade on another thread is seen by the loop.
         */
        public volatile boolean running = true;

        @Override
        public void run() {
            int i = 0;
            // At most ten steps 100 ms apart, about one second in total; running is checked again
            // after each sleep, so a stopped thread posts nothing more.
            while (running && i < 10) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    // An interrupt only prints the stack trace, and the step still counts.
                    e.printStackTrace();
                }
                i++;

                if (running) {
                    Message msg = new Message();
                    msg.what = 20004;
                    // msg.obj is an autoboxed Integer that uiHandler casts back to int; the third
                    // step posts 3 when increasing and 7 when decreasing.
                    msg.obj = increasing ? i : 10 - i;

                    uiHandler.sendMessage(msg);
                }
            }
        }
    }// end class FadeThread
}
