/*
 * Common base for exam viewers. Static fields track the container and the viewer currently
 * attached to it. attachViewer moves a viewer's root view into the container and the patient-info
 * view into that viewer. setHintVisible shows the controls and, when not applied globally, starts
 * a PendingRefreshThread. That thread waits 1.5 s and posts message 20003, which re-enables
 * canRefresh and hides the controls unless showHints is set.
 */
package app.annotation;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.frame.process.FrameInfo;

import com.mimero.dumanscanner_android.R;
import com.mimero.dumanscanner_android.USBiopsyView;
import com.mimero.dumanscanner_android.USImageView;
import com.mimero.dumanscanner_android.USScaleView;

public abstract class ExamViewerBase {

    //***********************************************************************************************
    //                                          变量定义
    //***********************************************************************************************
    // 父容器
    public static ViewGroup container = null; // 父容器
    // 当前活动的主界面
    public static ExamViewerBase current = null;
    // 病人信息容器
    public LinearLayout patientLayout;


    public Activity activity;

    public static int topLineMode = 2;

    public USScaleView scaleView;
    public USImageView imageView;
    public ImageView grayBars;
    public LinearLayout infoLayout;
    public TextView liveLabel;
    public TextView countLabel;
    public USBiopsyView biopsyView;

    public View rootView;

    public static boolean showHints = true;
    public static boolean mirrored = false;

    public boolean isLocked = false;
    public boolean isHidden = false;
    public boolean isVisible = true;

    public PendingRefreshThread hintTimer = null; // 显示隐藏线程
    public volatile boolean canRefresh = true; // 是否可显示控件标识

    /**
     * Built without a Looper argument, so the handler is tied to the looper of the thread that
     * constructs the viewer, and handleMessage runs on that thread.
     */
    public Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 20003) {
                canRefresh = true;
                if (! ExamViewerBase.showHints) {
                    setControlsVisible(false);
                }
            }
        }
    };

    /**
     * A null container is ignored, and re-attaching the same viewer to the same container does
     * nothing. Patient info is removed from the old viewer before the switch so it can be added to
     * the new one. Any previous parent of rootView has all its children removed.
     */
    public static void attachViewer(ViewGroup container, ExamViewerBase viewer, View patientinfo) {
        if (container == null) { return; }

        if (current == viewer && ExamViewerBase.container != null && ExamViewerBase.container == container) {
            return;
        }

        ExamViewerBase.container = container;
        if (current != null) current.patientLayout.removeAllViews();
        ExamViewerBase.current = viewer;

        container.removeAllViews();

        ViewGroup vg = (ViewGroup)current.rootView.getParent();
        if (vg != null) vg.removeAllViews();
        container.addView(current.rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        current.patientLayout.addView(patientinfo);
    }


    /**
     * With isGeneralShow true, the global flag is set and the controls are shown at once without a
     * timer. With it false, the controls show only while canRefresh is true, and the timer
     * restarts. Hiding always happens at once.
     */
    public void setHintVisible(boolean isVisible, boolean isGeneralShow) {
        if (isGeneralShow) {
            showHints = isVisible;
        }

        if (infoLayout != null) {
            if (isVisible) {
                if (isGeneralShow) {
                    setControlsVisible(true);
                } else {
                    if (canRefresh) {
                        setControlsVisible(true);
                    }
                    // Disabling the previous timer ensures only the newest thread posts 20003, so
                    // a later show is not cut short by an older one.
                    if (hintTimer != null) {
                        hintTimer.isEnabled = false;
                    }
                    hintTimer = new PendingRefreshThread();
                    hintTimer.start();
                }
            } else {
                setControlsVisible(false);
            }
        }
    }

    public void updateFrameCount(int curCountParam, int totalCountParam) {
        // The current count is capped at the total, e.g. 12 of 10 shows "10/10".
        if (curCountParam > totalCountParam) {
            countLabel.setText(String.valueOf(totalCountParam + "/" + totalCountParam));
        } else {
            countLabel.setText(String.valueOf(curCountParam + "/" + totalCountParam));
        }
    }

    public void updateModeLabel(int modeValue) {
        String modeValueStr = "";
        // 1 means live, 2 edit, 3 recall; any other value shows the freeze text.
        if (modeValue == 2) {
            modeValueStr = rootView.getResources().getString(R.string.edit_state);
        } else if (modeValue == 3) {
            modeValueStr = rootView.getResources().getString(R.string.recall);
        } else if (modeValue == 1) {
            modeValueStr = rootView.getResources().getString(R.string.live);
        } else {
            modeValueStr = rootView.getResources().getString(R.string.freeze);
        }

        liveLabel.setText(modeValueStr);
    }

    public boolean isColorMode() {
        return false;
    }

    public abstract void setControlsVisible(boolean isVisible);

    public abstract void onImageUpdated(ShapeContainer shapes);

    /**
     * Clears canRefresh when it starts, sleeps 1.5 s, and posts 20003 only if it was not disabled
     * meanwhile. canRefresh is volatile because this thread writes it.
     */
    public class PendingRefreshThread extends Thread {
        // 是否启用此延时线程
        public volatile boolean isEnabled = true;

        @Override
        public void run() {
            canRefresh = false;

            try {
                Thread.sleep(1500L);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (isEnabled) {
                Message menu = new Message();
                menu.what = 20003;
                refreshHandler.sendMessage(menu);
            }
        }

    }

    public abstract void onDataUpdated(FrameInfo info);

}
