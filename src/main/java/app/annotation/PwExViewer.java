/*
 * Drives a pulsed-wave Doppler screen: it inflates one of two layouts by screen size, binds
 * widgets it shares with PwViewer plus a motion view, a line view and extra labels, and refreshes
 * them from each PwFrame given to onDataUpdated. onDataUpdated stores that frame in currentFrame,
 * and addMark reads it to scale measurement markers, so a mark can only be added after at least
 * one refresh has gone through. Text fades run on FadeTimer threads that post alpha steps from 0
 * to 10 to uiHandler2, which applies them through setTextAlpha. showFlowInfo sets doubleRate,
 * which doubles the PRF used for the label, the velocity range and marker scaling.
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

import app.frame.process.BitmapCache;
import app.frame.process.FrameInfo;
import app.frame.process.ImageState;
import app.frame.process.PwFrame;
import app.frame.process.ScanData;

import com.mimero.dumanscanner_android.MyApplication;
import com.mimero.dumanscanner_android.R;
import com.mimero.dumanscanner_android.USButton;
import com.mimero.dumanscanner_android.USImageView;
import com.mimero.dumanscanner_android.USMarkView;
import com.mimero.dumanscanner_android.USPWExLineView;
import com.mimero.dumanscanner_android.USPWExMotionView;
import com.mimero.dumanscanner_android.USScaleView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

/**
 * One shared viewer, reached through getInstance, that adds measurement editing and flow readouts
 * to the base PW viewer.
 */
public class PwExViewer extends PwViewer {

    /**
     * Gets the current frame and a velocity range on each refresh; addMark reads its size and
     * baseline to scale markers.
     */
    public USPWExMotionView motionView2;
    /**
     * Gets the frame as scanData on each refresh; updateModeLabel makes it clickable only in live
     * mode.
     */
    public USPWExLineView lineView2;


    public TextView miLabel2;
    /**
     * Currently running fade thread; startFade stops it through its running flag before replacing
     * it.
     */
    public FadeTimer fadeTimer = null;

    /**
     * Image state of the last frame accepted by onDataUpdated; used as the key when fetching the
     * colour bar bitmap.
     */
    public ImageState dataSource;
    /**
     * Stays null until the first refresh that passes the size check in onDataUpdated; addMark
     * dereferences it without a check.
     */
    public PwFrame currentFrame;
    /**
     * Ten millimetres in pixels; 0.7 of it, about 7 mm, is the offset that puts a placed point up
     * and to the left of the finger.
     */
    public float offsetPx;
    /**
     * Set on each touch down and cleared once a selected point is dragged more than 10 px
     * vertically; nothing in this class reads it.
     */
    public boolean touching = false;

    public static PwExViewer instance2;//单例模式view

    public LinearLayout flowLayout;
    public TextView diameterLabel, volumeOfFlowLabel, flowSpeedLabel;
    /**
     * Set by showFlowInfo; when true every PRF used here is doubled.
     */
    public boolean doubleRate = false;

    public TextView prfLabel;

    /**
     * Lazily creates the single instance; synchronized so that two threads calling at once cannot
     * each build one.
     */
    public static synchronized PwExViewer getInstance() {
        if (null == instance2) {
            instance2 = new PwExViewer();

        }
        return instance2;
    }

    @Override
    public void updateModeLabel(int scanState) {

        if (scanState == 2) {
            liveLabel.setText(rootView.getResources().getString(R.string.edit_state));
        } else if (scanState == 3) {
            liveLabel.setText(rootView.getResources().getString(R.string.recall));
        } else if (scanState == 1) {
            liveLabel.setText(rootView.getResources().getString(R.string.live));
            markView.setClickable(false);
            lineView2.setClickable(true);
        } else {
            liveLabel.setText(rootView.getResources().getString(R.string.freeze));
            lineView2.setClickable(false);
        }
    }

    @SuppressLint("HandlerLeak")
    public Handler uiHandler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            // 20004 is the code FadeTimer posts, with an Integer alpha step from 0 to 10 as obj.
            if (msg.what == 20004) {
                setTextAlpha((Integer) msg.obj);

            }
        }
    };

    @Override
    public void inflateViews(Activity activity) {
        // Kept for the resource lookups that onDataUpdated makes later.
        this.activity = activity;

        if (MyApplication.isLargeScreen)
            rootView = activity.getLayoutInflater().inflate(R.layout.pw_ex_viewer, null);
        else
            rootView = activity.getLayoutInflater().inflate(R.layout.pw_phone_ex_viewer, null);

        scaleView = (USScaleView) rootView.findViewById(R.id.pw_ex_scale);
        imageView = (USImageView) rootView.findViewById(R.id.pw_ex_image);
        grayBars = (ImageView) rootView.findViewById(R.id.pw_ex_grayBars);
        motionView2 = (USPWExMotionView) rootView.findViewById(R.id.pw_ex_motion_image);
        lineView2 = (USPWExLineView) rootView.findViewById(R.id.pw_ex_lineimage);

        miLabel2 = (TextView) rootView.findViewById(R.id.pw_ex_mi_label);

        timeLabel = (TextView) rootView.findViewById(R.id.pw_ex_timelabel);
        gainLabel = (TextView) rootView.findViewById(R.id.pw_ex_gainlabel);
        zoomLabel = (TextView) rootView.findViewById(R.id.pw_ex_zoomlabel);

        patientLayout = (LinearLayout) rootView.findViewById(R.id.pw_ex_patient_view);

        enhanceLabel = (TextView) rootView.findViewById(R.id.pw_ex_enhance_enh);
        drLabel = (TextView) rootView.findViewById(R.id.pw_ex_enhance_dr);
        frequencyLabel = (TextView) rootView.findViewById(R.id.pw_ex_enhance_f);

        pwLabel = (TextView) rootView.findViewById(R.id.pw_ex_pwlabel);
        pwGainLabel = (TextView) rootView.findViewById(R.id.pw_ex_pwgainlabel);
        steerLabel = (TextView) rootView.findViewById(R.id.pw_ex_steer);
        volumeLabel = (TextView) rootView.findViewById(R.id.pw_ex_volume);
        angleLabel = (TextView) rootView.findViewById(R.id.pw_ex_angle);

        liveLabel = (TextView) rootView.findViewById(R.id.pw_ex_livelabel);
        countLabel = (TextView) rootView.findViewById(R.id.pw_ex_countlabel);
        prfLabel = (TextView) rootView.findViewById(R.id.pw_ex_prf);

        infoLayout = (LinearLayout) rootView.findViewById(R.id.pw_ex_information);

        markView = (USMarkView) rootView.findViewById(R.id.pw_ex_measure);
        fiveButtonsLayout = (RelativeLayout) rootView.findViewById(R.id.pw_ex_fivebuttons_layout);
        upButton = (USButton) rootView.findViewById(R.id.pw_ex_btn_up);
        leftButton = (USButton) rootView.findViewById(R.id.pw_ex_btn_left);
        sureButton = (ImageButton) rootView.findViewById(R.id.pw_ex_btn_sure);
        rightButton = (USButton) rootView.findViewById(R.id.pw_ex_btn_right);
        downButton = (USButton) rootView.findViewById(R.id.pw_ex_btn_down);
        outLeftButton = (USButton) rootView.findViewById(R.id.pw_ex_btn_out_left);
        outRightButton = (USButton) rootView.findViewById(R.id.pw_ex_btn_out_right);
        cleanButton = (ImageButton) rootView.findViewById(R.id.pw_ex_clean);
        // Computed from the display's metrics so the 7 mm touch offset is the same physical size
        // on each screen.
        offsetPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10, activity.getResources().getDisplayMetrics());

        flowLayout = (LinearLayout) rootView.findViewById(R.id.pw_ex_flow_layout);
        diameterLabel = (TextView) rootView.findViewById(R.id.pw_ex_vesssel_diameter);
        volumeOfFlowLabel = (TextView) rootView.findViewById(R.id.pw_ex_volume_of_flow);
        flowSpeedLabel = (TextView) rootView.findViewById(R.id.pw_ex_flow_speed);

        // The root is made clickable so it receives the whole gesture stream that the swipe
        // listener needs.
        rootView.setClickable(true);
        rootView.setOnTouchListener(new SwipeTouchListener(this));

        // Must run after every button above has been found, or listeners would be attached to null
        // references.
        setButtonListeners();

    }

    @Override
    public void setTextAlpha(int alpha) {
        super.setTextAlpha(alpha);
        // The product is computed in int before it becomes float, so step 7 gives 1785 / 10 = 178
        // and step 10 gives 255.
        float a = alpha * 255 / 10;
        if (miLabel2 != null)
            miLabel2.setTextColor(Color.argb((int) a, 245, 245, 220));

        // Unlike miLabel2, this label has no null check, so inflateViews must have run first.
        prfLabel.setTextColor(Color.argb((int) a, 245, 245, 220));

    }

    @Override
    public void setButtonsVisible(boolean b) {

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


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void addMark(Shape shape) {

        // A new mark is refused while an annotation (startLabel) or a measurement (startMarker) is
        // still being created.
        if (markView == null)
            return;

        if (markView.startLabel != null) {

            Log.d("TTT", "Finish Annotate Creating first.");
            return;
        }


        if (markView.startMarker != null) {
            Log.d("TTT", "Finish Measure Creating first.");
            return;
        }

        // For a movable measurement, an existing closed polyline is removed and the overlay's
        // closed flag reset, so the new area does not start out marked closed.
        if (shape.getType() == 1) {

            if (markView.overlay.closed && ((BaseOverlay) shape).isMovable()) {
                if (markView.overlay.getClosedPolyline() != null) {
                    markView.overlay.remove(markView.overlay.getClosedPolyline());
                    markView.overlay.closed = false;
                }
            }

        }

        // Clearing first means the overlay holds only the new shape.
        markView.overlay.clear();
        markView.overlay.add(shape);

        if (shape.getType() == 1) {

            markView.startMarker = (BaseOverlay) shape;
            // Same peak velocity formula as in onDataUpdated, including the PRF doubling, so
            // marker readings match the motion trace.
            float mrf = currentFrame.line.prf;
            if (doubleRate) {
                mrf = mrf * 2;
            }
            float frequency = currentFrame.line.frequency * 1000000f;
            // Peak velocity = PRF * 154000 / (4 * frequency * cos(angle)), with the frequency
            // first multiplied by 1e6. For example, PRF 1000, frequency 5 (5e6 after
            // scaling) and angle 0 give 1000 * 154000 / 2e7 = 7.7. An angle of 90 leaves a
            // cosine near zero and a very large vmax. This must stay in step with the same formula
            // in onDataUpdated.
            float vmax = mrf * 154000 / (frequency * 4 * (float) Math.cos((float) (currentFrame.line.angle / 180f * Math.PI)));

            // Velocity per pixel over half the motion view height; for example vmax 7.7 over a 400
            // px view gives 7.7 / 200 = 0.0385.
            float actualScale = vmax / (motionView2.getHeight() / 2);
            markView.startMarker.setScale(actualScale);
            float realDp = motionView2.getWidth() - 160;
            // Integer division before the float conversion, so 1000 samples give 7 columns, not
            // 7.8.
            float scope = (currentFrame.line.samples.length / 128);
            float dpsacal = scope / currentFrame.line.timeBase * 1000;
            // Horizontal pixels per millisecond, using the motion view width less a 160 px margin.
            // For example, width 1160, 1024 samples (8 columns) at 4 columns per second give
            // 1000 / 2000 = 0.5.
            float usScal = realDp / dpsacal;
            markView.startMarker.pixelsPerMs = usScal;
            // The marker takes the motion view's baseline so its values are read against the same
            // baseline row as the drawn trace.
            markView.startMarker.baseLineIndex = motionView2.getBaseLineIndex();

            Bitmap src;
            Bitmap dest;

            // Movable markers use bitmap type 4 in both states; other markers use their own type,
            // with the two bitmaps differing only in the boolean flag.
            if (markView.startMarker.isMovable()) {
                src = USMarkView.getMarkerBitmap(4, false);
                dest = USMarkView.getMarkerBitmap(4, false);

            } else {
                src = USMarkView.getMarkerBitmap(markView.startMarker.markerType, false);
                dest = USMarkView.getMarkerBitmap(markView.startMarker.markerType, true);
            }
            markView.startMarker.onBitmapsChanged(src, dest);

            // Dropping the previous selection keeps the delete button from pointing at a shape
            // that was just cleared.
            markView.endMarker = null;

        } else if (shape.getType() == 2) {

            markView.startLabel = (Annotation) shape;
            markView.endLabel = null;
        }
        markView.invalidate();
        // The listener is replaced on each addMark call, so it always closes over the current
        // marker state.
        markView.setClickable(true);

        // Every path returns false; while markView is clickable its own onTouchEvent consumes the
        // down event, so MOVE and UP still arrive here, but after setClickable(false) later events
        // of the gesture no longer reach this listener.
        markView.setOnTouchListener(new View.OnTouchListener() {
            // Y of the last down event, used to tell a real vertical drag (more than 10 px) from a
            // tap.
            public float downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("tttt", "editMeasure: ");

                float x = event.getX(), y = event.getY();
                BitmapCache.Point p = new BitmapCache.Point(x, y);
                // p is the raw touch, used for movable area markers and hit tests; point is
                // shifted by 0.7 × offsetPx on both axes so a placed point is not hidden under the
                // finger.
                BitmapCache.Point point = new BitmapCache.Point((float) (x - offsetPx * 0.7), (float) (y - offsetPx * 0.7));

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        touching = true;
                        downY = event.getY();

                        // While a marker is incomplete, a movable marker takes the raw point at
                        // once, and other markers take the offset point only inside the lower
                        // third of the root view.
                        if (markView.startMarker != null && !markView.startMarker.isComplete()) {
                            if (markView.startMarker.isMovable()) {
                                markView.startMarker.addPoint(p);

                            } else {

                                if (MyApplication.isLargeScreen) {
                                    // Large screens also keep x between 15 % and 85 % of the mark
                                    // view width; for example with root height 900 and offsetPx
                                    // 60, y must lie between 641.4 and 942.
                                    if (event.getY() > rootView.getHeight() * 0.666f + offsetPx * 0.7f && event.getY() < rootView.getHeight() + offsetPx * 0.7f && event.getX() > markView.getWidth() * 0.15f + offsetPx * 0.7f && event.getX() < markView.getWidth() * 0.85f - 10) {
                                        markView.startMarker.addPoint(point);
                                        markView.invalidate();
                                        // Once the marker has all its points, startMarker is
                                        // cleared so the next down goes to the selection branch.
                                        if (markView.startMarker.isComplete()) {
                                            markView.startMarker = null;
                                        }

                                        // A hit test at the new point selects the marker just
                                        // placed, so the delete button can appear beside it.
                                        Shape s = markView.overlay.findTool(point);
                                        if (s != null && s.getType() == 1) {
                                            markView.endMarker = (BaseOverlay) s;
                                        }
                                    }
                                } else {
                                    // Phones use the full mark view width, and the lower y bound
                                    // is reduced by the offset instead of increased.
                                    if (event.getY() > rootView.getHeight() * 0.666f + offsetPx * 0.7f && event.getY() < rootView.getHeight() - offsetPx * 0.7f && event.getX() > 0 + offsetPx * 0.7f && event.getX() < markView.getWidth() - 10) {
                                        markView.startMarker.addPoint(point);
                                        markView.invalidate();
                                        if (markView.startMarker.isComplete()) {
                                            markView.startMarker = null;
                                        }

                                        Shape s = markView.overlay.findTool(point);
                                        if (s != null && s.getType() == 1) {
                                            markView.endMarker = (BaseOverlay) s;
                                        }
                                    }
                                }

                            }
                        } else {
                            markView.overlay.clear();
                            markView.endMarker = null;

                            // A hit on a measurement makes it the selection and starts an
                            // AnnotationDragThread with the touch position; a miss leaves nothing
                            // selected.
                            Shape s = markView.overlay.findTool(p);
                            if (s != null) {
                                if (s.getType() == 1) {
                                    markView.endMarker = (BaseOverlay) s;
                                    final float xx = x, yy = y;
                                    AnnotationDragThread adt = new AnnotationDragThread(PwExViewer.this, xx, yy);
                                    adt.start();
                                }
                            } else {
                                markView.endMarker = null;
                            }
                        }

                        if (markView.endMarker != null) {
                            if (markView.endMarker.isHit()) {
                                // The delete button is placed at the top right of the hit marker's
                                // bounds, 40 px in from the right edge and 10 px down.
                                cleanButton.setX(markView.endMarker.getBounds().x + markView.endMarker.getBounds().width - 40);
                                cleanButton.setY(markView.endMarker.getBounds().y + 10);
                                cleanButton.setVisibility(View.VISIBLE);
                            }
                        } else {
                            cleanButton.setVisibility(View.INVISIBLE);
                        }
                        markView.invalidate();
                        // With nothing selected the arrow buttons hide; while a marker is still
                        // being placed (not movable, or a movable area not yet closed) the method
                        // returns early and markView stays clickable for the rest of the gesture.
                        if (markView.endMarker == null) {
                            PwExViewer.this.setButtonsVisible(false);

                            if (markView.startMarker != null) {
                                if (!markView.startMarker.isMovable())
                                    return false;

                                else if (!((AreaOverlay) markView.startMarker).closed) {
                                    return false;
                                }
                            }
                            // Otherwise markView stops being clickable, so the rest of the gesture
                            // is no longer delivered to this listener.
                            markView.setClickable(false);
                        } else {
                            // A selected marker keeps markView clickable; the arrow buttons appear
                            // only if one of its points is selected.
                            markView.setClickable(true);
                            if (markView.endMarker.getSelected() != null)
                                PwExViewer.this.setButtonsVisible(true);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (markView.endMarker != null && markView.endMarker.getSelected() != null) {
                            // Only vertical movement from downY counts, so a purely horizontal
                            // drag never moves the point.
                            if (Math.abs(downY - event.getY()) > 10) {
                                touching = false;

                                if (MyApplication.isLargeScreen) {
                                    if (event.getY() > rootView.getHeight() * 0.666f + offsetPx * 0.7f && event.getY() < rootView.getHeight() + offsetPx * 0.7f - 10 && event.getX() > markView.getWidth() * 0.15f + offsetPx * 0.7f && event.getX() < markView.getWidth() * 0.85f - 10) {
                                        // The dragged point gets the same 0.7 × offsetPx shift as
                                        // a placed point, and only inside the allowed region;
                                        // outside it the point stays where it was.
                                        markView.endMarker.getSelected().x = (float) (event.getX() - offsetPx * 0.7);
                                        markView.endMarker.getSelected().y = (float) (event.getY() - offsetPx * 0.7);
                                        markView.invalidate();
                                    }
                                } else {
                                    if (event.getY() > rootView.getHeight() * 0.666f + offsetPx * 0.7f && event.getY() < rootView.getHeight() + offsetPx * 0.7f - 10 && event.getX() > 0 + offsetPx * 0.7f && event.getX() < markView.getWidth() - 10) {
                                        markView.endMarker.getSelected().x = (float) (event.getX() - offsetPx * 0.7);
                                        markView.endMarker.getSelected().y = (float) (event.getY() - offsetPx * 0.7);
                                        markView.invalidate();
                                    }
                                }
                            }
                        }

                        break;
                    case MotionEvent.ACTION_UP:
                        if (MyApplication.isLargeScreen) {
                            // Releases outside the lower measurement region end the gesture
                            // without finishing a movable area.
                            if (event.getY() < rootView.getHeight() * 0.666f + offsetPx * 0.7f || (event.getY() > rootView.getHeight() + offsetPx * 0.7f && event.getX() < markView.getWidth() * 0.15f + offsetPx * 0.7f) || event.getX() > markView.getWidth() * 0.85f)
                                return false;
                        } else {
                            if (event.getY() < rootView.getHeight() * 0.666f + offsetPx * 0.7f || (event.getY() > rootView.getHeight() + offsetPx * 0.7f && event.getX() < 0 + offsetPx * 0.7f) || event.getX() > markView.getWidth())
                                return false;
                        }
                        if (markView.startMarker != null) {
                            // A movable area gets the raw release point as its last point after
                            // the down point, is marked closed and stops being the marker in
                            // progress.
                            if (markView.startMarker.isMovable()) {

                                float xx = event.getX(), yy = event.getY();
                                BitmapCache.Point pp = new BitmapCache.Point(xx, yy);

                                markView.startMarker.addPoint(pp);
                                ((AreaOverlay) markView.startMarker).closed = true;

                                markView.startMarker = null;
                            }
                        }
                        break;
                }
                return false;
            }

        });
    }

    @Override
    public void configureScale(FrameInfo frame) {
        cache = BitmapCache.get("BM_VIEW_DSCOR");
        scaleView.setScale(cache.getScale());
        scaleView.setRevert(false);
    }

    @Override
    public void onDataUpdated(FrameInfo frame) {
        cache = BitmapCache.get("BM_VIEW_DSCOR");

        // Redraws only once the bitmap cache is sized and the image view laid out.
        if (cache.isSized(imageView.getWidth(), imageView.getHeight())) {
            // These fields are only assigned when the size check passes, so a refresh before
            // layout leaves currentFrame unchanged.
            dataSource = frame.imageState;

            currentFrame = (PwFrame) frame;
            // Loading must come first so configureScale and getBitmap below read this frame's
            // data.
            cache.load(frame);
            configureScale(frame);
            imageView.load(frame, 2, isLocked, false);

            //柱状色标的显示
            Bitmap corImageMap = cache.getBitmap(dataSource);
            float imgSourceWidth = corImageMap.getWidth();//获取原始图片的宽度
            float imgSourceHeight = corImageMap.getHeight();//获取原始图片的高度
            float imgScaleWidth = grayBars.getWidth();//缩放后图片的宽度
            float imgScaleHeight = grayBars.getHeight();//缩放以后图片的高度

            // Until layout gives the bar a nonzero size the previous bitmap stays; after that a
            // freshly scaled copy is made on each refresh.
            if (imgScaleHeight > 0 && imgScaleWidth > 0) {
                Matrix matrix = new Matrix();
                matrix.setScale(imgScaleWidth / imgSourceWidth, imgScaleHeight / imgSourceHeight);//缩放的比例,创建矩阵
                Bitmap newBitmap = Bitmap.createBitmap(corImageMap, 0, 0, corImageMap.getWidth(), corImageMap.getHeight(), matrix, true);//创建一个新的bitmap，
                grayBars.setImageBitmap(newBitmap);
            }

            float[] scale = new float[1];
            ScanData data = (ScanData) frame.imageState;
            // An index outside the scale table leaves the single value at 0.
            if (currentFrame.line.index < data.params.scaleTable.length)
                scale[0] = data.params.scaleTable[currentFrame.line.index];

            scaleView.values = scale;
            scaleView.color = 0xff009966;
            scaleView.invalidate();

            //更新信息
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            timeLabel.setText(format.format(frame.timestamp));

            gainLabel.setText("GN: " + frame.gain);
            zoomLabel.setText("D: " + data.settings.depths[frame.depthIndex]);
            enhanceLabel.setText("ENH: " + currentFrame.enhance);
            drLabel.setText("DR: " + currentFrame.dynamicRange);
            if (miLabel2 != null) {

                ImageState.MeasureResult ret = data.measure(4, currentFrame.highFreq);
                miLabel2.setText(activity.getResources().getString(R.string.mi) + ret.mi + "  " + activity.getResources().getString(R.string.tis) + ret.tis);
            }

            ScanData data2 = (ScanData) currentFrame.imageState;
            // The label is chosen only from the highFreq flag, not from line.frequency.
            frequencyLabel.setText(currentFrame.highFreq ? "F: H10.0 MHz" : "F: 7.0 MHz");

            pwGainLabel.setText("GN: " + currentFrame.line.gain);
            steerLabel.setText("Steer: " + currentFrame.line.steer);

            // Sample length over the probe's sample rate, multiplied by 1560 / 2 and then by 1000;
            // for example length 128 at rate 40000000 gives 3.2e-6 × 780 × 1000 = 2.496.
            float result = (currentFrame.line.length / data2.probe.sampleRate(frame.depthIndex) * 1560f / 2) * 1000;

            DecimalFormat df = new DecimalFormat("##0.0");
            // Adding 0.5 before the int cast rounds positive values to the nearest whole number,
            // so 2.496 shows as 2 and 2.5 as 3.
            volumeLabel.setText("Volume: " + (int) (result + 0.5) + "mm");
            angleLabel.setText("Angle: " + currentFrame.line.angle);

            float prf = currentFrame.line.prf;
            if (doubleRate) {
                prf = 2 * prf;
            }
            // Shown in thousands; for example PRF 2500 with doubleRate gives "PRF: 5.0K".
            prf = prf / 1000;
            prfLabel.setText("PRF: " + (prf) + "K");

            lineView2.scanData = currentFrame;
            lineView2.invalidate();

            // 最大流速 = PRF * 154000 / (4 * 频率 * cos(角度))
            motionView2.data = currentFrame;
            // Same formula as in addMark, so measurements drawn over the trace use the same
            // vertical scale.
            float motionPrf = doubleRate ? currentFrame.line.prf * 2 : currentFrame.line.prf;
            float motionFrequency = currentFrame.line.frequency * 1000000f;
            motionView2.velocityRange = motionPrf * 154000 / (motionFrequency * 4 * (float) Math.cos((float) (currentFrame.line.angle / 180f * Math.PI)));
            motionView2.invalidate();

        }

    }

    @Override
    public void setControlsVisible(boolean visible) {
        startFade(visible);
        startFade(visible);
    }

    @Override
    public void startFade(boolean in) {

        // Fading in counts the alpha up and fading out counts it down; the previous timer is
        // stopped through its volatile flag before a new one starts.
        if (in) {
            if (fadeTimer != null) {
                fadeTimer.running = false;
            }
            fadeTimer = new FadeTimer();
            fadeTimer.countUp = true;
        } else {
            if (fadeTimer != null) {
                fadeTimer.running = false;
            }
            fadeTimer = new FadeTimer();
        }
        fadeTimer.start();
    }

    /**
     * Ten steps 100 ms apart, so a full fade takes about one second.
     */
    public class FadeTimer extends Thread {
        public volatile boolean running = true;
        public boolean countUp = false;

        @Override
        public void run() {
            int count = 0;
            for (int i = 0; running && i < 10; i++) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // count goes up after each sleep, so a fade in posts 1 through 10 and a fade out
                // posts 9 down to 0.
                count++;
                if (!running) {
                    break;
                }

                Message msg = new Message();
                msg.what = 20004;

                int c = countUp ? count : (10 - count);
                msg.obj = c;

                // The step is passed to uiHandler2 so the label colours are changed on the
                // handler's thread, not on this one.
                uiHandler2.sendMessage(msg);
            }
        }
    }


    public void showFlowInfo(boolean show, String di, String flow, String speed) {
        // The same flag turns on the flow panel and PRF doubling, so the doubled values show from
        // the next refresh or new mark.
        doubleRate = show;
        if (show) {
            flowLayout.setVisibility(View.VISIBLE);
            diameterLabel.setText("D：" + di + "mm");
            volumeOfFlowLabel.setText("V：" + flow + "mL/min");
            flowSpeedLabel.setText("F：" + speed + "cm/s");
        } else {
            flowLayout.setVisibility(View.GONE);
        }
    }

}
