/*
 * Builds the enhance screen's view. initViews inflates a large-screen or phone layout, binds the
 * inherited view fields plus the ENH, DR, frequency and MI/TIS labels, and registers a
 * global-layout listener that moves the annotation editor when the soft keyboard appears or hides.
 * Each new frame goes through onDataUpdated, which keeps it as an EmptyFrame and refreshes the
 * labels. setupScale fills the scale view from a cached scale and the probe's range. initViews
 * must run before the other methods, because the view fields stay null until it does; getInstance
 * hands out one shared instance.
 */
package app.annotation;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.frame.process.BitmapCache;
import app.frame.process.EmptyFrame;
import app.frame.process.FrameInfo;
import app.frame.process.ProbeInfo;

import com.mimero.dumanscanner_android.MyApplication;
import com.mimero.dumanscanner_android.R;
import com.mimero.dumanscanner_android.USBiopsyView;
import com.mimero.dumanscanner_android.USButton;
import com.mimero.dumanscanner_android.USImageView;
import com.mimero.dumanscanner_android.USMarkView;
import com.mimero.dumanscanner_android.USScaleView;

public class EnhanceViewer extends GeneralViewer {

    public TextView miLabel3;
    public TextView enhLabel;
    public TextView drLabel;
    public TextView freqLabel;

    /**
     * Most recent frame from onDataUpdated, held as an EmptyFrame; null until the first update.
     */
    public EmptyFrame data;

    @Override
    public void initViews(Activity activity__){

        activity = activity__;

        // The layout is chosen by MyApplication.isLargeScreen, but both layouts must define every
        // enhance_* id looked up below, or the matching field ends up null.
        if(MyApplication.isLargeScreen)
            rootView = activity.getLayoutInflater().inflate(R.layout.enhance_viewer,null);
        else
            rootView = activity.getLayoutInflater().inflate(R.layout.enhance_phone_viewer,null);

        imageView = (USImageView) rootView.findViewById(R.id.enhance_image);
        scaleView = (USScaleView) rootView.findViewById(R.id.enhance_scale);
        grayBars = (ImageView) rootView.findViewById(R.id.enhance_grayBars);

        miLabel3 = (TextView) rootView.findViewById(R.id.enhance_mi_label);
        timeLabel = (TextView) rootView.findViewById(R.id.enhance_timelabel);
        gainLabel = (TextView) rootView.findViewById(R.id.enhance_gainlabel);
        zoomLabel = (TextView) rootView.findViewById(R.id.enhance_zoomlabel);
        patientLayout = (LinearLayout) rootView.findViewById(R.id.enhance_patient_view);
        enhLabel = (TextView) rootView.findViewById(R.id.enhance_enh);
        drLabel = (TextView) rootView.findViewById(R.id.enhance_dr);
        freqLabel = (TextView) rootView.findViewById(R.id.enhance_f);
        liveLabel = (TextView) rootView.findViewById(R.id.enhance_live_label);
        countLabel = (TextView) rootView.findViewById(R.id.enhance_count_label);
        markView = (USMarkView) rootView.findViewById(R.id.enhance_mark_view);
        biopsyView = (USBiopsyView) rootView.findViewById(R.id.enhance_biopsy);
        biopsyPositionLabel = (TextView) rootView.findViewById(R.id.enhance_biopsy_position_label);
        biopsyPositionXLabel = (TextView) rootView.findViewById(R.id.enhance_biopsy_position_x_label);
        biopsyAngleLabel = (TextView) rootView.findViewById(R.id.enhance_biopsy_angel_label);
        fiveButtonsLayout = (RelativeLayout) rootView.findViewById(R.id.enhance_fivebuttons_layout);
        upButton = (USButton) rootView.findViewById(R.id.enhance_btn_up);
        leftButton = (USButton) rootView.findViewById(R.id.enhance_btn_left);
        sureButton = (ImageButton) rootView.findViewById(R.id.enhance_btn_sure);
        rightButton = (USButton) rootView.findViewById(R.id.enhance_btn_right);
        downButton = (USButton) rootView.findViewById(R.id.enhance_btn_down);
        outLeftButton = (USButton) rootView.findViewById(R.id.enhance_btn_out_left);
        outRightButton = (USButton) rootView.findViewById(R.id.enhance_btn_out_right);
        cleanButton = (ImageButton) rootView.findViewById(R.id.enhance_clean);
        annotateEditText = (EditText) rootView.findViewById(R.id.enhance_annote_editext);

        // Ten millimetres converted to pixels with the screen's display metrics, so a physical
        // length is the same size on any density.
        tenMillimetersPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10, activity.getResources().getDisplayMetrics());

        infoLayout = (LinearLayout) rootView.findViewById(R.id.enhance_information);

        // set up button listeners
        setButtonListeners();
        // Runs after all the view lookups, so the fields above are already assigned when listeners
        // and gestures are attached.
        setupGestures();

        screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
        keyboardShown = false;
        // moves the annotation editor when the soft keyboard appears or disappears
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();
                activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                // Keyboard height estimate: the full screen height minus the visible window
                // height.
                int heightDiff = (int) (screenHeight - (r.bottom - r.top));

                // A gap of more than a third of the screen counts as a shown keyboard. For
                // example, with screenHeight 1200 and a visible height of 700 the gap is 500,
                // which is above 400, so it counts as shown.
                boolean isShown = heightDiff > screenHeight / 3.0f;

                // Acts only when the shown state flips, because layout passes fire often and
                // repeating the move on each one is not needed.
                if ((keyboardShown && !isShown) || (!keyboardShown && isShown) ) {

                    keyboardShown = isShown;

                    Annotation annotation = markView.endLabel;
                    if ( annotation != null ) {

                        BaseOverlay.Bounds bounds = annotation.bounds;
                        if (!isShown) {
                            // Keyboard hidden: the editor goes back onto the annotation's own
                            // bounds.
                            annotateEditText.setX((float) bounds.x);
                            annotateEditText.setY((float) bounds.y);
                        } else {
                            // Keyboard shown: the editor moves only if the annotation lies within
                            // 80 px of the visible bottom. screenHeight minus heightDiff equals
                            // the visible height, so the editor lands 150 px above it. With a
                            // visible height of 700, that puts it at y = 550.
                            if (bounds.y > r.bottom - r.top - 80)
                                annotateEditText.setY((float) (screenHeight - heightDiff - 150));
                            else
                                return;
                        }
                    }
                }
            }
        };

        activity.getWindow().getDecorView().getViewTreeObserver()
                .addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public void setupScale(FrameInfo data) {

        // The scale comes from the shared BitmapCache entry under this key, so it matches what
        // that cache holds.
        bitmapCache = BitmapCache.get("GENERAL_VIEW_DSCOR");

        scaleView.setScale( bitmapCache.getScale());
        // Needs the frame to be an EmptyFrame whose imageState is a ProbeInfo, or a
        // ClassCastException is thrown. The range depends on the frequency flag and the depth
        // index.
        scaleView.range = ((ProbeInfo) data.imageState).getScaleRange(((EmptyFrame) data).highFreq, data.depthIndex);
        scaleView.selectedIndex = -1;
        scaleView.invalidate();
        scaleView.setRevert(false);
    }

    @Override
    public void onDataUpdated(FrameInfo frame) {
        // The base class handles the shared labels first; this override only adds the
        // enhance-specific ones.
        super.onDataUpdated(frame);

        data = (EmptyFrame) frame;

        ProbeInfo probeInfo = (ProbeInfo) frame.imageState;

        enhLabel.setText( "ENH: " + data.enhance );

        drLabel.setText( "DR: " + (data.dynamicRange) );

        // MI/TIS as the probe puts them out in B-mode at this frame's frequency.
        if( miLabel3 != null ) {
            // The MI label is optional in the layouts, so measuring is skipped when the view is
            // absent.
            ProbeInfo.MeasureResult result = probeInfo.measure(0,data.highFreq);
            miLabel3.setText(activity.getResources().getString(R.string.mi) + result.mi +
                    "  " + activity.getResources().getString(R.string.tis) + result.tis);
        }

        // Only two frequency texts exist, and the highFreq flag picks between them.
        if( data.highFreq )
            freqLabel.setText("F: H10.0 MHz");
        else
            freqLabel.setText("F: 7.0 MHz");
    }

    @Override
    public void setLabelAlpha( int alpha_level ) {

        super.setLabelAlpha(alpha_level);

        // Integer arithmetic maps an alpha_level of 0 to 10 onto 0 to 255. For example, level 4
        // gives 4*255/10 = 1020/10 = 102.
        float alpha = (alpha_level*255/10);

        if( miLabel3 != null )
            miLabel3.setTextColor( Color.argb( (int)alpha, 245, 245, 220));

        // Every label here shares the one beige tint and differs only in alpha.
        enhLabel.setTextColor( Color.argb( (int)alpha, 245, 245, 220));
        drLabel.setTextColor( Color.argb( (int)alpha, 245, 245, 220));
        freqLabel.setTextColor( Color.argb( (int)alpha, 245, 245, 220));
    }

    public static EnhanceViewer instance3;

    /**
     * get the shared instance of the enhance viewer
     */
    public static synchronized EnhanceViewer getInstance() {
        // A lazily created singleton. The method is synchronized, so threads calling it at the
        // same time cannot build two instances.
        if (instance3 == null)
            instance3 = new EnhanceViewer( );
        return instance3;
    }
}
