/*
 * Singleton overlay that keeps a clock label current and shows or hides its text labels. Time
 * updates arrive as message 100001 on timeHandler, which formats the current system time. Changing
 * visibility switches the alpha between full and zero in one step, and the patient labels follow
 * only when hints are shown. Frame and image updates are ignored.
 */
package app.annotation;

import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import app.frame.process.FrameInfo;

import com.mimero.dumanscanner_android.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeInfoOverlay extends ExamViewerBase {

    public static TimeInfoOverlay instance;

    public static synchronized TimeInfoOverlay getInstance() {
        if (instance == null) instance = new TimeInfoOverlay();
        return instance;
    }

    public TextView timeLabel;
    public TextView zoomLabel;
    public TextView gainLabel;
    public TextView miLabel;

    @Override
    public void onDataUpdated(FrameInfo frame) {
    }

    @Override
    public void onImageUpdated(ShapeContainer shapeContainer) {
    }

    @Override
    public void setControlsVisible(boolean visible) {
        // Visible maps to step 10 and hidden to step 0, applied at once with no fade.
        setTextAlpha(visible ? 10 : 0);
    }

    /**
     * 修改文字的alpha值
     *
     * @param alpha alpha值
     */
    public void setTextAlpha(int alpha) {
        // Steps 0 to 10 are scaled to 0 to 255 with integer arithmetic: 10 gives 255 and 4 gives
        // 102.
        alpha = alpha * 255 / 10;
        timeLabel.setTextColor(Color.argb(alpha, 245, 245, 220));
        zoomLabel.setTextColor(Color.argb(alpha, 245, 245, 220));
        gainLabel.setTextColor(Color.argb(alpha, 245, 245, 220));
        // miLabel is the only text view here that is null-checked.
        if (miLabel != null) {
            miLabel.setTextColor(Color.argb(alpha, 245, 245, 220));
        }
        // patientLayout is used without a null check, so it must be set before this runs.
        if (showHints) {
            TextView tmpView = (TextView) patientLayout.findViewById(R.id.patient_id_label);
            // Only the ID label's presence is checked; the name, sex and age labels are assumed to
            // exist when it does.
            if (tmpView != null) {
                tmpView.setTextColor(Color.argb(alpha, 245, 245, 220));
                tmpView = (TextView) patientLayout.findViewById(R.id.patient_name_label);
                tmpView.setTextColor(Color.argb(alpha, 245, 245, 220));
                tmpView = (TextView) patientLayout.findViewById(R.id.patient_sex_label);
                tmpView.setTextColor(Color.argb(alpha, 245, 245, 220));
                tmpView = (TextView) patientLayout.findViewById(R.id.patient_age_label);
                tmpView.setTextColor(Color.argb(alpha, 245, 245, 220));
            }
        } else {
            TextView tmpView = (TextView) patientLayout.findViewById(R.id.patient_id_label);
            if (tmpView != null) {
                tmpView.setTextColor(Color.argb(0, 245, 245, 220));
                tmpView = (TextView) patientLayout.findViewById(R.id.patient_name_label);
                tmpView.setTextColor(Color.argb(0, 245, 245, 220));
                tmpView = (TextView) patientLayout.findViewById(R.id.patient_sex_label);
                tmpView.setTextColor(Color.argb(0, 245, 245, 220));
                tmpView = (TextView) patientLayout.findViewById(R.id.patient_age_label);
                tmpView.setTextColor(Color.argb(0, 245, 245, 220));
            }
        }
    }

    /**
     * With no Looper argument, this handler is bound to the creating thread's looper. The time
     * shown comes from the system clock, not from the message.
     */
    public Handler timeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100001:
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = new Date(System.currentTimeMillis());
                    timeLabel.setText(simpleDateFormat.format(date));
            }
        }
    };
}
