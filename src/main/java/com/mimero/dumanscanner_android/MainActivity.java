/*
 * Main screen of an ultrasound scanner app. It registers a ProbeListener with the shared
 * AppInitializer, keeps each received frame as an AnnotationDocument in a bounded scanHistory, and
 * draws it with showRecord, which picks a singleton viewer by frame kind and attaches it to
 * imageArea. Timers and background threads never touch views directly; they post numbered messages
 * to uiHandler, which steps through history on the UI thread. onClick dispatches every button,
 * popup item and password dialog. refreshButtons recomputes enabled states from probeConnected,
 * live, playing, savingVideo and the history. Saved images (JPEG plus DICOM) and videos each
 * become a save_data row, and reloadRecords mirrors those rows into the list popup.
 */
package com.mimero.dumanscanner_android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;

import app.annotation.ActivityBridge;
import scanner.core.display.AngleMeasure;
import app.annotation.Annotation;
import app.annotation.AnnotationDocument;
import app.annotation.BaseOverlay;
import app.annotation.AreaOverlay;
import app.annotation.ColorExamViewer;
import app.annotation.ColorFragment;
import app.annotation.CompletionSound;
import scanner.core.display.DicomWriter;
import app.annotation.EllipseMeasure;
import app.annotation.EnhanceViewer;
import app.annotation.ExamViewerBase;
import app.annotation.GeneralViewer;
import app.annotation.HeartRateOverlay;
import app.annotation.MotionTouchListener;
import app.annotation.ImageUtils;
import app.annotation.LengthMeasure;
import app.annotation.LiveView;
import app.annotation.MenuHandler;
import app.annotation.ImageTouchListener;
import app.annotation.PatientListAdapter;
import app.annotation.PwExViewer;
import app.annotation.PwViewer;
import app.annotation.ResistanceOverlay;
import app.annotation.ScanNote;
import app.annotation.ShapeContainer;
import app.annotation.TimeInfoOverlay;
import app.annotation.TimeUpdateTask;
import app.annotation.VelocityOverlay;
import app.annotation.VideoEncoder;
import app.annotation.adapter.BaseListAdapter;
import scanner.core.display.storage.DbHelper;
import scanner.core.display.storage.PatientRecord;
import app.frame.process.AppInitializer;
import app.frame.process.AppPrefs;
import app.frame.process.BeamData;
import scanner.core.probe.BeamDataThread;
import app.frame.process.BitmapCache;
import app.frame.process.CodecBase;
import app.frame.process.CodecUtil;
import scanner.core.probe.CurveCache;
import app.frame.process.CurveSolver;
import app.frame.process.FrameInfo;
import app.frame.process.ImageState;
import app.frame.process.Logger;
import scanner.core.probe.LoggerThread;
import app.frame.process.ProbeCallback;
import app.frame.process.PwFrame;
import scanner.core.probe.RecordCodec;

import com.mimero.dumanscanner_android.swipe_list_view.SwipeListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.dcm4che3.util.UIDUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the click listener for its own buttons and for every popup and dialog item it
 * inflates. onEditorAction returns false, so the default editor handling still runs.
 */
public class MainActivity extends AppCompatActivity
        implements View.OnClickListener, TextView.OnEditorActionListener {
    /**
     * The patient labels live inside patientView rather than the activity layout. They stay empty
     * until PatientActivity returns a patient in onActivityResult.
     */
    public TextView versionText, nameLabel, idLabel, sexLabel, ageLabel;
    /**
     * These buttons are found in both layouts and are always assigned in onCreate, so
     * refreshButtons uses them without null checks.
     */
    public ImageButton wifiButton, freezeButton, measureButton, saveVideoButton, saveDbButton,
            settingButton;
    public ImageButton dbTableButton, lightButton;
    public LinearLayout imageArea;
    /**
     * Holds a still capture of imageArea while a video is being encoded, so the screen does not
     * flicker as frames are redrawn. Every refreshButtons call hides it.
     */
    public ImageView copyView;
    public TextView wifiLabel, saveVideoCountText;
    public Button patientButton;
    public ProgressBar saveVideoProgress;

    /**
     * refreshButtons hides this view on each call; onCreate attaches its media controller and a
     * completion listener.
     */
    public VideoView videoView;

    /**
     * Upper bound on scanHistory. Adding entry 101 drops the oldest, so the list holds at most 100
     * records.
     */
    public static int maxHistorySize = 100;
    /**
     * The patient used for saved images, DICOM tags and video rows. A PatientActivity result
     * replaces the whole object.
     */
    public ScanNote patient = new ScanNote();
    /**
     * Frames received while live, in arrival order. It is cleared when scanning resumes and by
     * showRecord whenever the viewer type changes.
     */
    public ArrayList<AnnotationDocument> scanHistory = new ArrayList<>();
    /**
     * Index in scanHistory of the record on screen. The play timer advances it on its own thread,
     * one past the end to signal completion, and then resets it to the last index.
     */
    public int historyIndex = 0;
    /**
     * Null until the first frame arrives. onProbeData ignores probe data while it is null, and
     * refreshButtons uses it to allow measuring and saving when the history is empty.
     */
    public AnnotationDocument currentRecord = null;
    /**
     * Static so the static showRecord can hand it to attachViewer along with whichever viewer it
     * selects.
     */
    public static View patientView;

    /**
     * Starts as the time overlay that shows when no image exists yet; showRecord replaces it with
     * the viewer for each frame kind.
     */
    public ExamViewerBase currentDisplay = TimeInfoOverlay.getInstance();

    /**
     * True while playTimer steps through scanHistory. refreshButtons then shows the pause icon and
     * disables measuring and saving.
     */
    public boolean playing;                              // 播放
    /**
     * playButton, enhanceLayout, biopsyButton and annotateButton are assigned only on large
     * screens and stay null on phones. Code that touches them checks one of them for null first.
     */
    public ImageButton playButton;
    /**
     * A new Timer is made for each playback. It is cancelled by the play button, by going live, or
     * by its own task when it runs past the last entry.
     */
    public Timer playTimer;
    /**
     * Created in onCreate to refresh the clock label and cancelled in onDestroy.
     */
    public Timer clockTimer;
    /**
     * While savingVideo is true, onFrameReceived freezes the probe and drops each incoming frame,
     * so the history being encoded stays the same.
     */
    public boolean live, savingVideo;                  // live: the probe is scanning
    /**
     * Set by onConnectionChanged. It decides whether the freeze button is usable and whether a
     * channel change from Settings reaches the codec.
     */
    public boolean probeConnected;

    public LinearLayout enhanceLayout;
    public TextView enhanceLevelText;
    public ImageButton biopsyButton;
    public View biopsyPopupView;
    public PopupWindow biopsyPopup;
    public ImageButton annotateButton;
    public View measurePopupView;
    public PopupWindow measurePopup;
    public View dbListView;
    /**
     * Popup listing the saved rows. It is built anew on each tap of the table button.
     */
    public PopupWindow dbPopup;
    /**
     * The one list object that recordAdapter shows. reloadRecords refills it in place, so it must
     * never be replaced by a new list.
     */
    public List<PatientRecord> records;
    public BaseListAdapter<PatientRecord> recordAdapter;

    /**
     * Shared device manager. It owns the probe listener list, the codec and the current
     * ImageState.
     */
    public AppInitializer deviceManager;
    public ProbeListener probeListener;

    public int blueTint = Color.argb(0x14, 0, 0, 0xff);
    public int blueTintLight = Color.argb(0x21, 0, 0, 0xff);
    public int greenTint = Color.argb(0x1a, 0, 0xff, 0);
    public int greenTintStrong = Color.argb(0x32, 0, 0xff, 0);
    /**
     * While true, the step-back and step-forward messages do nothing. It is cleared whenever a
     * live frame arrives and whenever playback shows an entry.
     */
    public boolean suppressHistory = false;

    /**
     * Flow readings parsed from onProbeData. They are reset to empty strings when scanning resumes
     * or a history entry is shown.
     */
    public String vesselDiameter = "";
    public String volumeOfFlow = "";
    public String flowSpeed = "";
    /**
     * Set once flow data has been shown. It makes onFrameReceived ignore live frames until
     * onFreezeChanged(true) clears it.
     */
    public boolean flowDataReceived = false;

    /**
     * Window brightness on a 0 to 255 scale. The value -1 means not yet read; the first brightness
     * dialog loads it from the system setting.
     */
    public float lightLevel = -1.0f;
    /**
     * While false, the layout listener added in onResume keeps resizing the bitmap caches on each
     * layout pass. Once it is true, the listener removes itself on its next call.
     */
    public boolean gainReady = false;

    // 使用Handler在消息段中处理消息
    @SuppressLint("HandlerLeak")
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                // End of playback, posted by the play timer. It restores the button states and
                // switches the label to the frozen mode (0).
                case 10002:
                    refreshButtonsStatic(MainActivity.this);
                    currentDisplay.updateModeLabel(0);
                    break;
                // Playback step: shows the entry at the index carried in message.obj. historyIndex
                // is left alone because the timer task advances it.
                case 10001: {
                    int index = (Integer) message.obj;
                    currentRecord = scanHistory.get(index);
                    suppressHistory = false;
                    vesselDiameter = "";
                    volumeOfFlow = "";
                    flowSpeed = "";
                    PwExViewer.getInstance().motionView2.setBaseLineIndex(2);
                    PwExViewer.getInstance().showFlowInfo(false, "0", "0", "0");
                    showRecord(MainActivity.this, currentRecord, scanHistory.size(), index + 1);
                    // Mode label 3 marks playback, as opposed to 1 for live frames and 0 for
                    // frozen.
                    currentDisplay.updateModeLabel(3);
                    break;
                }
                // Step back one entry. At the first entry, or while suppressHistory is set,
                // nothing changes.
                case 8193: {
                    if (suppressHistory) {
                        break;
                    }
                    if (historyIndex <= 0) {
                        break;
                    }
                    // The flow readings are cleared and the spectrum baseline goes back to index
                    // 2, so an older entry does not show flow data from the newer one.
                    historyIndex--;
                    currentRecord = scanHistory.get(historyIndex);
                    vesselDiameter = ""; flowSpeed = "";
                    volumeOfFlow = "";
                    PwExViewer.getInstance().motionView2.setBaseLineIndex(2);
                    PwExViewer.getInstance().showFlowInfo(false, "0", "0", "0");
                    showRecord(MainActivity.this, currentRecord, scanHistory.size(), historyIndex + 1);
                    break;
                }
                // Step forward one entry. At the last entry nothing happens; for example, with 5
                // entries and historyIndex 4, the message is ignored.
                case 8194:
                    if (suppressHistory) {
                        break;
                    }
                    if (historyIndex >= scanHistory.size() - 1) {
                        break;
                    }
                    historyIndex++;
                    currentRecord = scanHistory.get(historyIndex);
                    vesselDiameter = ""; flowSpeed = "";
                    volumeOfFlow = "";
                    PwExViewer.getInstance().motionView2.setBaseLineIndex(2);
                    PwExViewer.getInstance().showFlowInfo(false, "0", "0", "0");
                    showRecord(MainActivity.this, currentRecord, scanHistory.size(), historyIndex + 1);
                    break;
                // Posted by IdleTimerThread after its full wait. Clearing the flag lets the system
                // turn the screen off while the image stays frozen.
                case 10009: {
                    setKeepScreenOn(false);
                    break;
                }
            }
        }
    };

    // Builds a text item for the swipe menu of the record list
    public static View createMenuView(MainActivity activity, String text, int backgroundColor, int id) {
        TextView view = new TextView(activity);
        view.setLayoutParams(new ViewGroup.LayoutParams((int) (MyApplication.pixelUnit * 80.0f),
                ViewGroup.LayoutParams.MATCH_PARENT));
        view.setPadding(30, 0, 30, 0);
        view.setText(text);
        view.setTextSize(16.0f);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(backgroundColor);
        view.setId(id);
        return view;
    }

    /**
     * Draws one history record. The viewer is chosen from the frame kind, the frame and its shapes
     * are pushed into that viewer, and the counter shows index/length; callers pass a 1-based
     * index. Pulse-wave and beam frames also start loading their log data before the viewer is
     * chosen.
     */
    static public void showRecord(MainActivity mainActivity, AnnotationDocument record, int length, int index) {
        // The viewer in use before this call. It is compared at the end to detect a change of
        // viewer type.
        ExamViewerBase previousViewer = mainActivity.currentDisplay;
        FrameInfo frame = record.picture;
        // B/M frames show in LiveView; every other frame kind chooses its viewer below.
        if (frame.isBmFrame()) { mainActivity.currentDisplay = LiveView.getInstance(); } else {
            if (frame.isPwFrame()) {
                // The log is enabled before each PW frame is shown. The log is reopened only when
                // this frame's line index differs from the loaded one or no reader is open. A
                // LoadTask carrying the line's curve data runs for every PW frame.
                Logger.instance.setEnabled(true);
                Logger logger = Logger.instance;
                PwFrame pwEntry = (PwFrame) frame;
                if (logger.enabled) {
                    int logIndex = pwEntry.line.index;
                    // reopen the log only when another one is requested
                    if (logIndex != logger.loadedIndex || logger.reader == null) {
                        logger.close();
                        new LoggerThread(logger).start();
                        logger.open(logIndex);
                    }
                    // LoadTask is an inner class of the Logger instance, so it is created through
                    // that instance. Each run gets the curve of the line being shown.
                    Logger.LoadTask task = logger.new LoadTask();
                    task.data = pwEntry.line.curve;
                    task.execute(new Integer[]{0});
                }

                mainActivity.currentDisplay = PwExViewer.getInstance();
                // The viewer gets the activity's handler so it can post messages back into
                // uiHandler.
                PwExViewer.getInstance().handler = mainActivity.uiHandler;
            } else if (frame.isBeamFrame()) {
                // Beam frames follow the same reopen rule keyed on pwParams.index. Here a
                // BeamDataThread is started after the open, once for every beam frame shown.
                Logger.instance.setEnabled(true);
                Logger logger = Logger.instance;
                BeamData beamData = (BeamData) frame;
                if (logger.enabled) {
                    int logIndex = beamData.pwParams.index;
                    if (logIndex != logger.loadedIndex || logger.reader == null) {
                        logger.close();
                        logger.open(logIndex);
                    }
                    new BeamDataThread(logger, beamData).start();
                }

                mainActivity.currentDisplay = PwViewer.getInstance();
                PwViewer.getInstance().setHandler(mainActivity.uiHandler);
            } else if (frame.isColorExam() || frame.isColorExamPower()) {
                mainActivity.currentDisplay = ColorExamViewer.getInstance();
                ColorExamViewer.getInstance().eventHandler = mainActivity.uiHandler;
            } else if (frame.isColorFragment() || frame.isColorFragmentPower()) {
                mainActivity.currentDisplay = ColorFragment.getInstance();
                ColorFragment.getInstance().eventHandler = mainActivity.uiHandler;
            } else if (frame.isEnhance()) {
                mainActivity.currentDisplay = EnhanceViewer.getInstance();
                EnhanceViewer.getInstance().eventHandler = mainActivity.uiHandler;
            } else {
                mainActivity.currentDisplay = GeneralViewer.getInstance();
                GeneralViewer.getInstance().eventHandler = mainActivity.uiHandler;
            }
        }

        ExamViewerBase viewer = mainActivity.currentDisplay;
        if (viewer != null) {
            // Order matters: the viewer is attached to imageArea before it receives the frame,
            // then the overlay shapes, then the counter text.
            ExamViewerBase.attachViewer(mainActivity.imageArea, viewer, patientView);
            mainActivity.currentDisplay.onDataUpdated(frame);
            mainActivity.currentDisplay.onImageUpdated(record.shapes);
            mainActivity.currentDisplay.updateFrameCount(index, length);
        }

        // A change of viewer empties the history after the record has been drawn, so one history
        // never mixes frames from two viewers; historyIndex goes back to the start with it.
        if (previousViewer != mainActivity.currentDisplay) {
            mainActivity.scanHistory.clear();
            mainActivity.historyIndex = 0;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MyApplication.isLargeScreen) {
            if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            setContentView(R.layout.activity_main);
        } else {
            if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            setContentView(R.layout.activity_main_phone);
        }

        // Create reference to DeviceManager instance
        deviceManager = AppInitializer.getInstance(this);
        probeListener = new ProbeListener();
        // Register the probe listener only once
        int i = 0;
        while (true) {
            // Reaching the end of the list without finding this exact object appends it. A match
            // stops the scan without adding a second copy.
            if (i >= deviceManager.listeners.size()) {
                deviceManager.listeners.add(probeListener);
                break;
            }
            if (deviceManager.listeners.get(i) == probeListener) {
                break;
            }
            i++;
        }

        // Set the name of all probes that may write ultrasonic
        String[] scannerNames = {"DM-1L"};
        deviceManager.deviceNames = scannerNames;
        // Only one init thread is created and started. A later onCreate finds it already set and
        // leaves it running.
        if (deviceManager.initThread == null) {
            deviceManager.initThread = deviceManager.new InitThread();
            deviceManager.initThread.start();
        }
        // The login method arrives from the starting activity, or -1 if the extra is missing. It
        // is copied to DbHelper and written into every saved row as login_type.
        loginMethod = getIntent().getIntExtra("LOGIN_METHOD", -1);
        DbHelper.getInstance(this).loginType = loginMethod;

        wifiLabel = (TextView) findViewById(R.id.wifilabel);
        versionText = (TextView) findViewById(R.id.version_name);
        // A failed package lookup only prints the stack trace, leaving the version label as set by
        // the layout.
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionText.setText("V " + packageInfo.versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        imageArea = (LinearLayout) findViewById(R.id.image_area);
        copyView = (ImageView) findViewById(R.id.copy_view);
        videoView = (VideoView) findViewById(R.id.main_video_view);
        MediaController mediaController = new MediaController(this);
        // The controller and the VideoView are wired both ways so its play and seek controls drive
        // this view.
        videoView.setMediaController(mediaController);
        mediaController.setMediaPlayer(videoView);
        videoView.setOnCompletionListener(new CompletionSound(this));

        saveVideoCountText = (TextView) findViewById(R.id.save_video_count);
        saveVideoProgress = (ProgressBar) findViewById(R.id.save_video_progressbar);

        // Inflated without a parent. attachViewer places it into whichever viewer is shown.
        patientView = getLayoutInflater().inflate(R.layout.patient_view, null);
        nameLabel = (TextView) patientView.findViewById(R.id.patient_name_label);
        idLabel = (TextView) patientView.findViewById(R.id.patient_id_label);
        sexLabel = (TextView) patientView.findViewById(R.id.patient_sex_label);
        ageLabel = (TextView) patientView.findViewById(R.id.patient_age_label);
        TextView lmpLabel = (TextView) patientView.findViewById(R.id.patient_lmp_label);

        wifiButton = (ImageButton) findViewById(R.id.button_wifi);
        wifiButton.setOnClickListener(MainActivity.this);

        freezeButton = (ImageButton) findViewById(R.id.btn_freeze);
        freezeButton.setOnClickListener(MainActivity.this);

        measureButton = (ImageButton) findViewById(R.id.btn_measure);
        measureButton.setOnClickListener(MainActivity.this);

        saveVideoButton = (ImageButton) findViewById(R.id.btn_save_video);
        saveVideoButton.setOnClickListener(MainActivity.this);

        settingButton = (ImageButton) findViewById(R.id.btn_setting);
        settingButton.setOnClickListener(MainActivity.this);

        patientButton = (Button) findViewById(R.id.button_patient);
        patientButton.setOnClickListener(MainActivity.this);

        saveDbButton = (ImageButton) findViewById(R.id.btn_save_db);
        saveDbButton.setOnClickListener(MainActivity.this);

        dbTableButton = (ImageButton) findViewById(R.id.btn_db_table);
        dbTableButton.setOnClickListener(MainActivity.this);

        lightButton = (ImageButton) findViewById(R.id.main_light);
        lightButton.setOnClickListener(MainActivity.this);

        // These controls exist only in the large-screen layout. On phones the enhance, biopsy and
        // annotate actions are missing or live inside the measure popup.
        if (MyApplication.isLargeScreen) {
            playButton = (ImageButton) findViewById(R.id.btn_play);
            playButton.setOnClickListener(MainActivity.this);
            enhanceLayout = (LinearLayout) findViewById(R.id.btn_enh);
            enhanceLayout.setClickable(true);
            enhanceLayout.setOnClickListener(MainActivity.this);
            enhanceLevelText = (TextView) findViewById(R.id.text_enh_level);
            biopsyButton = (ImageButton) findViewById(R.id.btn_biopsy);
            biopsyButton.setOnClickListener(MainActivity.this);
            annotateButton = (ImageButton) findViewById(R.id.btn_annotate);
            annotateButton.setOnClickListener(MainActivity.this);
        }
        // Runs before any viewer exists, with no probe and an empty history, so most actions start
        // disabled. It is called again after the viewers are built.
        refreshButtons();

        // The time overlay is the screen shown before any frame arrives. Its views are inflated
        // here and kept on the singleton, for phone or large-screen layout.
        TimeInfoOverlay overlay = TimeInfoOverlay.getInstance();
        overlay.activity = this;
        boolean largeScreen = MyApplication.isLargeScreen;
        overlay.rootView = getLayoutInflater().inflate(
                largeScreen ? R.layout.null_viewer : R.layout.null_phone_viewer, null);
        overlay.timeLabel = (TextView) overlay.rootView.findViewById(R.id.null_timelabel);
        overlay.zoomLabel = (TextView) overlay.rootView.findViewById(R.id.null_zoomlabel);
        overlay.gainLabel = (TextView) overlay.rootView.findViewById(R.id.null_gainlabel);
        overlay.miLabel = (TextView) overlay.rootView.findViewById(R.id.null_mi_label);
        overlay.patientLayout = (LinearLayout) overlay.rootView.findViewById(R.id.null_patient_view);
        overlay.liveLabel = (TextView) overlay.rootView.findViewById(R.id.null_live_label);
        overlay.countLabel = (TextView) overlay.rootView.findViewById(R.id.null_count_label);
        overlay.infoLayout = (LinearLayout) overlay.rootView.findViewById(R.id.null_information);
        // The clock label refreshes every 1000 ms, starting immediately, until onDestroy.
        clockTimer = new Timer();
        clockTimer.schedule(new TimeUpdateTask(overlay), 0L, 1000L);
        // Placeholder values shown until a real frame fills the depth, gain and counter labels.
        overlay.zoomLabel.setText("D: --");
        overlay.gainLabel.setText("GN: --");
        String freezeText = overlay.rootView.getResources().getString(R.string.freeze);
        overlay.liveLabel.setText(freezeText);
        overlay.countLabel.setText("0/0");
        TextView overlayMiLabel = overlay.miLabel;
        // The MI/TIS label is set only when the inflated layout contains it.
        if (overlayMiLabel != null) {
            overlayMiLabel.setText(overlay.activity.getResources().getString(R.string.mi) + "--  "
                    + overlay.activity.getResources().getString(R.string.tis) + "--");
        }
        // Each viewer singleton builds its own views from this activity. They must all exist
        // before showRecord can switch to them.
        GeneralViewer.getInstance().initViews(this);
        EnhanceViewer.getInstance().initViews(this);

        // LiveView, which shows B/M frames, has its views wired here one by one instead of through
        // an init method.
        LiveView liveView = LiveView.getInstance();
        liveView.activity = this;
        boolean largeLiveScreen = MyApplication.isLargeScreen;
        liveView.rootView = getLayoutInflater().inflate(
                largeLiveScreen ? R.layout.bm_viewer : R.layout.bm_phone_viewer, null);
        USBMImageView bmImage = (USBMImageView) liveView.rootView.findViewById(R.id.bm_image);
        liveView.imageView = bmImage;
        // Touch listeners on the B-mode image and the motion strip pass gestures to their views.
        bmImage.setOnTouchListener(new ImageTouchListener(bmImage));
        liveView.motionView = (USMotionView) liveView.rootView.findViewById(R.id.bm_motion_image);
        liveView.scaleView = (USScaleView) liveView.rootView.findViewById(R.id.bm_scale);
        liveView.grayBars = (ImageView) liveView.rootView.findViewById(R.id.bm_grayBars);
        liveView.miLabel = (TextView) liveView.rootView.findViewById(R.id.bm_mi_label);
        liveView.gainLabel = (TextView) liveView.rootView.findViewById(R.id.bm_gainlabel);
        liveView.timeLabel = (TextView) liveView.rootView.findViewById(R.id.bm_timelabel);
        liveView.zoomLabel = (TextView) liveView.rootView.findViewById(R.id.bm_zoomlabel);
        liveView.patientLayout = (LinearLayout) liveView.rootView.findViewById(R.id.bm_patient_view);
        liveView.drLabel = (TextView) liveView.rootView.findViewById(R.id.bm_enhance_dr);
        liveView.enhanceLabel = (TextView) liveView.rootView.findViewById(R.id.bm_enhance_enh);
        liveView.frequencyLabel = (TextView) liveView.rootView.findViewById(R.id.bm_enhance_f);
        TextView heartLabel = (TextView) liveView.rootView.findViewById(R.id.heart_label);
        USMotionView motionView = liveView.motionView;
        motionView.bpmText = heartLabel;
        heartLabel.setTextColor(motionView.getResources().getColor(R.color.colorGreenDark));
        // The motion strip starts inactive, and its heart-rate text uses the dark green color.
        motionView.active = false;
        motionView.setOnTouchListener(new MotionTouchListener(motionView));
        RelativeLayout motionLayout = (RelativeLayout) liveView.rootView.findViewById(R.id.motion__image_layout);
        Bitmap.createBitmap(100, 512, Bitmap.Config.ARGB_8888);
        liveView.liveLabel = (TextView) liveView.rootView.findViewById(R.id.bm_livelabel);
        liveView.countLabel = (TextView) liveView.rootView.findViewById(R.id.bm_countlabel);
        liveView.infoLayout = (LinearLayout) liveView.rootView.findViewById(R.id.bm_information);

        PwViewer.getInstance().inflateViews(this);
        ColorExamViewer.getInstance().initViews(this);
        ColorFragment.getInstance().initViews(this);
        PwExViewer.getInstance().inflateViews(this);
        // The no-image overlay is attached first, so imageArea shows the clock and placeholders
        // before any probe frame.
        ExamViewerBase.attachViewer(imageArea, TimeInfoOverlay.getInstance(), patientView);
        // Hint visibility is applied to every viewer before the second refreshButtons, whose
        // patient-button state reads ExamViewerBase.showHints.
        showStoredHints();
        refreshButtons();

        // Saved rows are loaded and their order reversed. The adapter is built over this same
        // list, so later in-place reloads show up after notifyDataSetChanged.
        records = new ArrayList<>();
        records.addAll(DbHelper.getInstance(this).loadRecords());
        Collections.reverse(records);
        PatientListAdapter adapter = new PatientListAdapter(this, this, records);
        recordAdapter = adapter;
        // The adapter's swipe-menu actions and its calls back into this activity go through these
        // two helpers.
        adapter.menuHandler = new MenuHandler(this);
        recordAdapter.activityBridge = new ActivityBridge(this);

        // Only on API levels above 21 is the navigation bar colored black.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
            getWindow().setNavigationBarColor(Color.BLACK);
    }

    @Override
    public void onResume() {
        super.onResume();

        // On Android 8 and later, coarse and fine location are requested together under request
        // code 10006, the same code the Wi-Fi button uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            }, 10006);
        }

        final ViewTreeObserver observer = imageArea.getViewTreeObserver();
        // A new listener is added on each resume. Until gainReady is set, each layout pass resizes
        // the two caches from imageArea. Large screens use 70% of the width. For a 1000×600 area
        // that gives 700×600 for the general view and 700×396 for the B/M view (66% of the
        // height). Phones use the full width: 1000×600 and 1000×396.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(!gainReady) {
                    if(MyApplication.isLargeScreen) {
                        BitmapCache.get("GENERAL_VIEW_DSCOR").setSize((int)(imageArea.getWidth()*0.7f), imageArea.getHeight());
                        BitmapCache.get("BM_VIEW_DSCOR").setSize((int)(imageArea.getWidth()*0.7f), (int)(imageArea.getHeight()*0.66f));
                    } else {
                        BitmapCache.get("GENERAL_VIEW_DSCOR").setSize((int)(imageArea.getWidth()*1.0f), imageArea.getHeight());
                        BitmapCache.get("BM_VIEW_DSCOR").setSize((int)(imageArea.getWidth()*1.0f), (int)(imageArea.getHeight()*0.66f));
                    }
                } else {
                    observer.removeOnGlobalLayoutListener(this);
                }
            }
        });

        // Read and write storage are requested together under code 5001.
        // onRequestPermissionsResult takes no action on the answer.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 5001);
            return;
        }
    }

    /**
     * Enabling stops any running idle thread by clearing its flag and starts a new one, so the
     * countdown restarts from zero. Disabling stops the thread and drops it. The threads are not
     * interrupted; a stopped one notices within one second.
     */
    public void setIdleTimer(boolean enabled) {
        if (enabled) {
            if (idleTimer != null) {
                idleTimer.running = false;
            }
            idleTimer = new IdleTimerThread();
            idleTimer.start();
        } else {
            if (idleTimer != null) {
                idleTimer.running = false;
                idleTimer = null;
            }
        }
    }
    public IdleTimerThread idleTimer = null;
    /**
     * Sleeps in 900 one-second steps, checking running before each, which is roughly 15 minutes.
     * If it was never stopped, it posts message 10009 so the screen may turn off.
     */
    public class IdleTimerThread extends Thread {
        public boolean running = true;
        @Override
        public void run() {
            for (int i=0; running && ( i < 900 ); i++) {
                try {
                    Thread.sleep(1000);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            if (running) {
                Message message = new Message();
                message.what = 10009;
                uiHandler.sendMessage(message);
            }
        }
    }

    @SuppressLint("HandlerLeak")
    public class ProbeListener extends ProbeCallback {
        @Override
        public void onFrameReceived(FrameInfo frame) {
            if (savingVideo) {
                deviceManager.codec.freeze();
                return;
            }
            if (flowDataReceived) {
                return;
            }
            suppressHistory = false;
            // On phones, measuring is disabled for PW, beam, color and power frames and
            // re-enabled for all others.
            if (!MyApplication.isLargeScreen && measureButton != null) {
                if(frame.isPwFrame() || frame.isBeamFrame() || frame.isColorExam() || frame.isColorFragment() || frame.isColorExamPower()|| frame.isColorFragmentPower() ){
                    measureButton.setAlpha(0.5f);
                    measureButton.setEnabled(false);
                }
                else {
                    measureButton.setAlpha(1.0f);
                    measureButton.setEnabled(true);
                }
            }

            // Biopsy is only disabled here. refreshButtons enables it again on its next live-state
            // pass.
            if (biopsyButton != null) {
                if((frame.isPwFrame() || frame.isBeamFrame() || frame.isColorExam() || frame.isColorFragment() || frame.isColorExamPower()|| frame.isColorFragmentPower()) ){
                    biopsyButton.setAlpha(0.5f);
                    biopsyButton.setEnabled(false);
                }
            }

            // Each frame becomes a new record. With 100 entries already held, the 101st is added
            // and the oldest removed; then index is 100 and historyIndex 99, so the new record
            // sits at the end.
            AnnotationDocument record = new AnnotationDocument(frame);
            scanHistory.add(record);
            if (scanHistory.size() > maxHistorySize) {
                scanHistory.remove(0);
            }
            int index = scanHistory.size();

            currentRecord = record;
            historyIndex = index - 1;

            // Only a RecordCodec carries these flags. They are copied into the static viewer
            // settings before drawing so the image uses the codec's orientation.
            CodecUtil deviceCodec = deviceManager.codec;
            if (deviceCodec instanceof RecordCodec){
                RecordCodec codec = (RecordCodec) deviceCodec;
                ExamViewerBase.topLineMode = codec.topLineMode;
                ExamViewerBase.mirrored = codec.mirrored;
            }
            showRecord(MainActivity.this, record, scanHistory.size(), index);
            currentDisplay.updateModeLabel(1);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onConnectionChanged(boolean connected) {
            // Connection state also gates the freeze button and Settings' channel changes through
            // refreshButtons and onActivityResult.
            probeConnected = connected;
            if (connected) {
                ImageState imageState = deviceManager.imageState;
                wifiLabel.setText("Probe Connected");
                CodecBase codec = (CodecBase) deviceManager.codec;
                if (codec != null) {
                    AppPrefs appPrefs = AppPrefs.getInstance(null);
                    // The enhance level is forced to 2 only the first time a given probe serial
                    // number connects; the stored flag, keyed by serial number plus
                    // HaveEnhanceLevel, keeps later connections at the probe's current level.
                    if (!appPrefs.getFlag(imageState.serialNumber + "HaveEnhanceLevel", false)) {
                        codec.setEnhanceLevel(2);
                        appPrefs.setFlag(imageState.serialNumber + "HaveEnhanceLevel", true);
                    }
                    // Only the large-screen layout has the enhance level label.
                    if (MyApplication.isLargeScreen) {
                        int enhanceLevel = codec.enhanceLevel;
                        enhanceLevelText.setText("" + enhanceLevel);
                    }
                }
            } else {
                // Losing the probe also clears live, so refreshButtons shows the frozen-state
                // controls.
                live = false;
                wifiLabel.setText("");
            }
            refreshButtons();
        }

        @Override
        public void onFreezeChanged(boolean live) {
            MainActivity.this.live = live;
            // Going live starts a new history and drops the curve cache, the PW curve solver state
            // and the flow readings from the previous sequence; playback of the old history stops.
            // The screen is kept on while live; the idle timer runs only when frozen.
            if (live) {
                setKeepScreenOn(true);
                setIdleTimer(false);
                if (playing) {
                    playing = false;
                    // An active playback timer is cancelled before the history it walks is
                    // cleared.
                    playTimer.cancel();
                }
                scanHistory.clear();

                currentDisplay.updateModeLabel(1);
                if (currentDisplay instanceof LiveView) {
                    CurveCache.shared.entries.clear();
                }
                if (currentDisplay instanceof PwExViewer || currentDisplay instanceof PwViewer) {
                    CurveSolver.instance.reset();
                    PwExViewer.getInstance().motionView2.setBaseLineIndex(2);
                }
                if (currentDisplay instanceof PwExViewer) {
                    PwExViewer.getInstance().showFlowInfo(false, "0", "0", "0");
                }
                vesselDiameter = "";
                volumeOfFlow = "";
                flowSpeed = "";
                flowDataReceived = false;
            } else {
                setIdleTimer(true);
                // Freezing starts the idle countdown and shows the frozen mode label. The history
                // gathered so far stays for playback.
                currentDisplay.updateModeLabel(0);
            }
            refreshButtons();
        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onProbeData(String json) {
            try {
                JSONObject jobject = new JSONObject(json);
                if (json.contains("'duman_upsidedown':")) {
                    // The mirror flag is applied even before any frame exists. The other keys need
                    // a current record.
                    ExamViewerBase.mirrored = jobject.getBoolean("duman_upsidedown");
                }
                if (currentRecord == null) {
                    return;
                }

                if (json.contains("'pw_flow_angle':")) {
                    // The new angle is written into the current record's PW line and the PW viewer
                    // redraws with it. The cast needs the current record to hold a PW frame.
                    JSONObject aObject = jobject.getJSONObject("pw_flow_angle");
                    if (aObject != null) {
                        int angle = aObject.getInt("angle");
                        PwFrame frame = (PwFrame) currentRecord.picture;
                        frame.line.angle = angle;
                        PwExViewer.getInstance().onDataUpdated(frame);
                    }
                }

                if (!json.contains("'pw_flow':")) {
                    return;
                }
                // The flow block is read only after the key test above. From here the flow values
                // shown under the spectrum come from the probe.
                JSONObject flObject = jobject.getJSONObject("pw_flow");
                if (volumeOfFlow == null) {
                    return;
                }
                // From here on, live frames are ignored until scanning restarts.
                flowDataReceived = true;

                // The JSON key names are used exactly as the probe sends them.
                vesselDiameter = flObject.getString("vesssel_diameter");
                volumeOfFlow = flObject.getString("volume_of_flow");
                flowSpeed = flObject.getString("flow_speed");

                FrameInfo dataFrame = currentRecord.picture;
                ShapeContainer shapes = currentRecord.shapes;
                new ShapeContainer();

                // Baseline index 4 is used while flow info is shown; the other paths in this class
                // reset it to 2.
                PwExViewer.getInstance().motionView2.setBaseLineIndex(4);
                PwExViewer.getInstance().showFlowInfo(true, vesselDiameter, volumeOfFlow, flowSpeed);
                PwFrame pwFrame = (PwFrame) dataFrame;
                PwExViewer.getInstance().onDataUpdated(pwFrame);
                // Polylines are rescaled only when the record's shapes hold at least one child.
                // Each child gets the same scale computed from the frame's PRF, transmit frequency
                // and angle.
                if (shapes != null && shapes.polylines != null && shapes.polylines.children != null && shapes.polylines.children.size() > 0) {
                    float prf = pwFrame.line.prf;
                    float frequency = pwFrame.line.frequency * 1.0E6f;
                    int angle = pwFrame.line.angle;
                    // The angle in degrees becomes radians through the ratio angle/180 times π; 60
                    // degrees gives 0.333 × π ≈ 1.047.
                    double angleRatio = angle / 180.0f;
                    double radians = (float) (angleRatio * Math.PI);
                    // velocity range mapped onto half of the spectrum area height
                    float scale = prf * 154000.0f / (frequency * 4.0f * (float) Math.cos(radians))
                            / (imageArea.getHeight() * 0.333f / 2.0f);
                    // Worked example for the factor above. Take PRF 1, frequency 5 (5e6 after
                    // scaling), angle 60 degrees (cos 0.5) and an image area 900 px high. 154000 /
                    // (5e6 * 4 * 0.5) = 0.0154, divided by 900 * 0.333 / 2 = 149.85, gives about
                    // 0.000103. As the angle approaches 90 degrees the cosine approaches zero and
                    // the factor grows without bound.
                    for (int i = 0; i < shapes.polylines.children.size(); i++) {
                        shapes.polylines.children.get(i).setScale(scale);
                    }
                    PwExViewer.getInstance().onImageUpdated(shapes);
                }
                PwExViewer.getInstance().updateModeLabel(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onProbeInfo(ImageState imageState) {

        }

        @Override
        public void onProbeReset() {

        }
    }

    @Override
    public void onClick(View view) {
        Toast toast;
        // Starts as the success text for the password changes below and is replaced by the failure
        // or mismatch text.
        String modifyMsg = "修改成功";
        switch (view.getId()) {
            // The popup is 200 × pixelUnit wide and three button heights tall, placed next to the
            // biopsy button. Its three items route back into this method.
            case R.id.btn_biopsy: {
                biopsyPopupView = View.inflate(this, R.layout.biopsy_popwindow, null);
                biopsyPopup = new PopupWindow(biopsyPopupView, (int) (MyApplication.pixelUnit * 200.0f),
                        biopsyButton.getHeight() * 3, true);
                biopsyPopup.showAtLocation(biopsyButton, Gravity.BOTTOM,
                        -biopsyButton.getWidth() / 2, biopsyButton.getHeight());
                TextView inPlane = (TextView) biopsyPopupView.findViewById(R.id.biopsy_inplane);
                inPlane.setOnClickListener(this);
                TextView outPlane = (TextView) biopsyPopupView.findViewById(R.id.biopsy_outplane);
                outPlane.setOnClickListener(this);
                TextView clear = (TextView) biopsyPopupView.findViewById(R.id.biopsy_clear);
                clear.setOnClickListener(this);
                break;
            }
            // In-plane sets biopsy mode 1 on a color-mode viewer. Both popups are closed because
            // on phones these items sit in the measure popup.
            case R.id.biopsy_inplane:
                if(currentDisplay.isColorMode()) {
                    ((GeneralViewer) currentDisplay).setBiopsyMode(1);
                }
                if (biopsyPopup != null) {
                    biopsyPopup.dismiss();
                    biopsyPopup = null;
                }
                if (measurePopup != null) {
                    measurePopup.dismiss();
                    measurePopup = null;
                }
                break;
            case R.id.biopsy_outplane: {
                if(currentDisplay.isColorMode()) {
                    ((GeneralViewer) currentDisplay).setBiopsyMode(2);
                }
                // For a wireless probe that is active, the biopsy view is shown again with its
                // enhancement turned off.
                if (deviceManager.imageState.isWireless()) {
                    if (deviceManager.imageState.isProbeActive()) {
                        ExamViewerBase viewer = currentDisplay;
                        if (viewer.biopsyView != null) {
                            viewer.isHidden = false;
                            viewer.biopsyView.setBiopsyEnhance(false);
                        }
                    }
                }
                if (biopsyPopup != null) {
                    biopsyPopup.dismiss();
                    biopsyPopup = null;
                }
                if (measurePopup != null) {
                    measurePopup.dismiss();
                    measurePopup = null;
                }
                break;
            }
            // Clear sets biopsy mode 0 and resets the biopsy view the same way as out-of-plane.
            case R.id.biopsy_clear: {
                if(currentDisplay.isColorMode()) {
                    ((GeneralViewer) currentDisplay).setBiopsyMode(0);
                }
                if (deviceManager.imageState.isWireless()) {
                    if (deviceManager.imageState.isProbeActive()) {
                        ExamViewerBase viewer = currentDisplay;
                        if (viewer.biopsyView != null) {
                            viewer.isHidden = false;
                            viewer.biopsyView.setBiopsyEnhance(false);
                        }
                    }
                }
                if (biopsyPopup != null) {
                    biopsyPopup.dismiss();
                    biopsyPopup = null;
                }
                if (measurePopup != null) {
                    measurePopup.dismiss();
                    measurePopup = null;
                }
                break;
            }
            // Each tap moves the enhance level up by one and wraps: 3 becomes 4, and 4 becomes
            // (4+1)%5 = 0. With hints hidden, the current viewer's information is shown again so
            // the new level is visible.
            case R.id.btn_enh: {
                CodecBase codec = (CodecBase) AppInitializer.getInstance(null).codec;
                if (codec != null) {
                    int level = codec.enhanceLevel;
                    level = (level + 1) % 5; // levels range from 0 to 4
                    codec.setEnhanceLevel(level);
                    enhanceLevelText.setText("" + level);
                }
                ExamViewerBase activeMode = currentDisplay;
                if (!ExamViewerBase.showHints) {
                    activeMode.setHintVisible(true, false);
                }
                break;
            }
            // Starts a text annotation on a color-mode viewer and closes the measure popup that
            // may hold this item.
            case R.id.btn_annotate:
                if(currentDisplay.isColorMode()) {
                    Annotation annotation = new Annotation();
                    ((GeneralViewer) currentDisplay).onMarkSelected(annotation);
                }
                if (measurePopup != null) {
                    measurePopup.dismiss();
                    measurePopup = null;
                }
                break;
            // Three popup shapes exist: PW items for the PW viewer, four measure items on large
            // screens, and on phones a taller merged popup that also holds annotate and the biopsy
            // items.
            case R.id.btn_measure:
                if (currentDisplay instanceof PwViewer) {
                    measurePopupView = View.inflate(
                            this, R.layout.pw_measure_popupwindow, null);
                    measurePopup = new PopupWindow(measurePopupView,
                            (int) (MyApplication.pixelUnit * 200.0f), measureButton.getHeight() * 3, true);
                    if (MyApplication.isLargeScreen) {
                        measurePopup.showAtLocation(measureButton, Gravity.BOTTOM, measureButton.getWidth() / 2, measureButton.getHeight());
                    } else {
                        measurePopup.showAtLocation(measureButton, Gravity.BOTTOM, measureButton.getWidth(), measureButton.getHeight()+30);
                    }
                    TextView heartRate = (TextView) measurePopupView.findViewById(R.id.measure_pw_heart);
                    heartRate.setOnClickListener(this);
                    TextView sd = (TextView) measurePopupView.findViewById(R.id.measure_pw_sd);
                    sd.setOnClickListener(this);
                    TextView velocity = (TextView) measurePopupView.findViewById(R.id.measure_pw_speed);
                    velocity.setOnClickListener(this);
                } else if (MyApplication.isLargeScreen) {
                    measurePopupView = View.inflate(
                            this, R.layout.measure_popupwindow, null);
                    measurePopup = new PopupWindow(measurePopupView,
                            (int) (MyApplication.pixelUnit * 200.0f), measureButton.getHeight() * 4, true);
                    measurePopup.showAtLocation(measureButton, Gravity.BOTTOM,
                            measureButton.getWidth() / 2, measureButton.getHeight());
                    TextView length = (TextView) measurePopupView.findViewById(R.id.measure_length);
                    length.setOnClickListener(this);
                    TextView area = (TextView) measurePopupView.findViewById(R.id.measure_area);
                    area.setOnClickListener(this);
                    TextView trace = (TextView) measurePopupView.findViewById(R.id.measure_trace);
                    trace.setOnClickListener(this);
                    TextView angle = (TextView) measurePopupView.findViewById(R.id.measure_angle);
                    angle.setOnClickListener(this);
                } else {
                    // 适用于小屏幕合并浮窗
                    measurePopupView = View.inflate(
                            this, R.layout.measure_phone_popupwindow, null);
                    measurePopup = new PopupWindow(measurePopupView,
                            (int) (MyApplication.pixelUnit * 200.0f), measureButton.getHeight() * 6, true);
                    measurePopup.showAtLocation(measureButton, Gravity.BOTTOM,
                            measureButton.getWidth(), measureButton.getHeight()+30);

                    TextView length = (TextView) measurePopupView.findViewById(R.id.measure_length);
                    length.setOnClickListener(this);
                    TextView area = (TextView) measurePopupView.findViewById(R.id.measure_area);
                    area.setOnClickListener(this);
                    TextView trace = (TextView) measurePopupView.findViewById(R.id.measure_trace);
                    trace.setOnClickListener(this);
                    TextView annotate = (TextView) measurePopupView.findViewById(R.id.btn_annotate);
                    annotate.setOnClickListener(this);

                    TextView biopsyin = (TextView) measurePopupView.findViewById(R.id.biopsy_inplane);
                    biopsyin.setOnClickListener(this);
                    TextView biopsyout = (TextView) measurePopupView.findViewById(R.id.biopsy_outplane);
                    biopsyout.setOnClickListener(this);
                    TextView biopsyclear = (TextView) measurePopupView.findViewById(R.id.biopsy_clear);
                    biopsyclear.setOnClickListener(this);

                    // A live image allows biopsy guides but not measuring and annotating; a frozen
                    // image allows the opposite.
                    if(live) {
                        length.setAlpha(0.5f);
                        length.setEnabled(false);
                        area.setAlpha(0.5f);
                        area.setEnabled(false);
                        annotate.setAlpha(0.5f);
                        annotate.setEnabled(false);
                        trace.setAlpha(0.5f);
                        trace.setEnabled(false);
                    }
                    else{
                        biopsyin.setAlpha(0.5f);
                        biopsyin.setEnabled(false);
                        biopsyout.setAlpha(0.5f);
                        biopsyout.setEnabled(false);
                        biopsyclear.setAlpha(0.5f);
                        biopsyclear.setEnabled(false);
                    }
                }
                break;
            // The PW marks below are added only when the current viewer is in color mode and is
            // one of the two PW viewers. The measure popup is closed in every case.
            case R.id.measure_pw_heart: { // pw:heart rate
                BaseOverlay heartRateOverlay = new HeartRateOverlay();
                if(currentDisplay.isColorMode()) {
                    if(currentDisplay instanceof PwExViewer) {
                        PwExViewer.getInstance().addMark(heartRateOverlay);
                    }
                    else if(currentDisplay instanceof PwViewer) {
                        PwViewer.getInstance().addMark(heartRateOverlay);
                    }
                }
                measurePopup.dismiss();
                measurePopup = null;
                break;
            }
            case R.id.measure_pw_sd: {  //pw:s/d
                BaseOverlay sdOverlay = new ResistanceOverlay();
                if(currentDisplay.isColorMode()) {
                    if(currentDisplay instanceof PwExViewer) {
                        PwExViewer.getInstance().addMark(sdOverlay);
                    }
                    else if(currentDisplay instanceof PwViewer) {
                        PwViewer.getInstance().addMark(sdOverlay);
                    }
                }
                measurePopup.dismiss();
                measurePopup = null;
                break;
            }
            case R.id.measure_pw_speed: { //pw:velocity
                BaseOverlay velocityOverlay = new VelocityOverlay();
                if(currentDisplay.isColorMode()) {
                    if(currentDisplay instanceof PwExViewer) {
                        PwExViewer.getInstance().addMark(velocityOverlay);
                    }
                    else if(currentDisplay instanceof PwViewer) {
                        PwViewer.getInstance().addMark(velocityOverlay);
                    }
                }
                measurePopup.dismiss();
                measurePopup = null;
                break;
            }
            case R.id.measure_length: { // 直线测距
                // The length, ellipse, trace and angle marks go to the viewer's mark handler only
                // in color mode, followed by the same popup close.
                BaseOverlay lengthOverlay = new LengthMeasure();
                if(currentDisplay.isColorMode()) {
                    ((GeneralViewer) currentDisplay).onMarkSelected(lengthOverlay);
                }
                measurePopup.dismiss();
                measurePopup = null;
                break;
            }
            case R.id.measure_area: { // 圆周测距
                BaseOverlay areaOverlay = new EllipseMeasure();
                if(currentDisplay.isColorMode()) {
                    ((GeneralViewer) currentDisplay).onMarkSelected(areaOverlay);
                }
                measurePopup.dismiss();
                measurePopup = null;
                break;
            }
            case R.id.measure_trace: { // 追踪测距
                BaseOverlay traceOverlay = new AreaOverlay();
                if(currentDisplay.isColorMode()) {
                    ((GeneralViewer) currentDisplay).onMarkSelected(traceOverlay);
                }
                measurePopup.dismiss();
                measurePopup = null;
                break;
            }
            case R.id.measure_angle: { // 角度测距
                BaseOverlay angleOverlay = new AngleMeasure();
                if(currentDisplay.isColorMode()) {
                    ((GeneralViewer) currentDisplay).onMarkSelected(angleOverlay);
                }
                measurePopup.dismiss();
                measurePopup = null;
                break;
            }

            case R.id.button_wifi: {
                // On Android 8 and later, the Wi-Fi settings screen opens only once coarse
                // location is granted. Otherwise the permission is requested and the tap does
                // nothing more.
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    boolean hasGps = ContextCompat.checkSelfPermission(this,
                                    Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED;
                    if (!hasGps) {
                        ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.ACCESS_COARSE_LOCATION
                                , Manifest.permission.ACCESS_FINE_LOCATION}
                                , 10006);
                        break;
                    }
                }
                startActivity(intent);
                break;
            }
            case R.id.btn_freeze:
                // Freeze only asks the codec to toggle. The new state arrives later through
                // onFreezeChanged, which updates live and the buttons.
                deviceManager.codec.freeze();
                break;
            case R.id.btn_play:
                // A tap while playing stops the timer. Otherwise playback starts from the current
                // entry, or from 0 when the last entry is shown, and needs at least one entry.
                if (playing) {
                    playing = false;
                    playTimer.cancel();
                    refreshButtons();
                } else {
                    if (scanHistory.size() < 1) {
                        break;
                    }
                    if(historyIndex >= scanHistory.size() - 1) {
                        historyIndex = 0;
                    }
                    playing = true;
                    // Runs on the timer's own thread and touches views only through messages. With
                    // 3 entries from index 0, it posts 0, 1 and 2 at 200, 300 and 400 ms. At 500
                    // ms the index equals the size, so it stops, sets the index to 2, disables the
                    // log and posts the end message.
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            if(historyIndex >= scanHistory.size()) {
                                playTimer.cancel();
                                playTimer = null;
                                playing = false;
                                historyIndex = scanHistory.size() - 1;
                                Logger.instance.setEnabled(false);
                                Message message = new Message();
                                message.what = 10002;
                                uiHandler.sendMessage(message);
                                return;
                            }
                            Message message = new Message();
                            message.what = 10001;
                            message.obj = historyIndex;
                            uiHandler.sendMessage(message);
                            historyIndex += 1;
                        }
                    };
                    playTimer = new Timer();
                    // The first step comes after 200 ms, then one step every 100 ms.
                    playTimer.schedule(timerTask, 200, 100);
                }
                refreshButtons();
                break;
            case R.id.btn_save_video:
                saveVideo();
                break;
            case R.id.btn_setting: {
                // Settings gets the current channel, the 5 GHz flag, the hint setting and the
                // login values. Without a codec it gets channel 0 and false. The result comes back
                // under 10005.
                CodecUtil codec1 = deviceManager.codec;
                Intent intent = new Intent(this, SettingActivity.class);
                if (codec1 != null) {
                    ImageState state = codec1.state;
                    intent.putExtra("channel", state.channel);
                    intent.putExtra("is5g", state.is5g());
                } else {
                    intent.putExtra("channel", 0);
                    intent.putExtra("is5g", false);
                }
                intent.putExtra("information", ExamViewerBase.showHints);
                intent.putExtra("LOGIN_METHOD", loginMethod);
                intent.putExtra("reviser_index", reviseType);
                startActivityForResult(intent, 10005);
                break;
            }
            case R.id.button_patient: {
                // The current patient goes to PatientActivity as a Serializable extra and returns
                // under 10007.
                Intent intent = new Intent(this, PatientActivity.class);
                intent.putExtra("Patient", patient);
                startActivityForResult(intent, 10007);
                break;
            }
            case R.id.btn_save_db:
                // Captures imageArea as a bitmap and saves it as JPEG under
                // Pictures/<yyyy-MM-dd>/<patientId>_<name>/<HHmmss>.jpg, for example 140509.jpg
                // when saved at 14:05:09. It then writes a DICOM file next to it and adds a
                // database row with a thumbnail.
                if (ImageUtils.hasPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                    Bitmap snapshot = ImageUtils.captureView(imageArea);
                    ScanNote patient = this.patient;
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    Date now = new Date();
                    String folder = format.format(now);
                    File scanPicPath = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), folder);
                    if (!scanPicPath.exists()) scanPicPath.mkdirs();

                    String subFolder = patient.patientId + "_" + patient.name;
                    File subFolderPath = new File(scanPicPath, subFolder);
                    if (!subFolderPath.exists()) subFolderPath.mkdirs();

                    String fileName = new SimpleDateFormat("HHmmss").format(now) + ".jpg";
                    File file = new File(subFolderPath, fileName);
                    // The stream is closed by try-with-resources. A write failure only prints its
                    // stack trace, and the DICOM step still runs.
                    try (FileOutputStream outputStream = new FileOutputStream(file)) {
                        snapshot.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        outputStream.flush();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    String filePath = file.getPath();
                    // The frame is needed for the pixel spacing and the series time.
                    // refreshButtons enables this button only when there is history or a current
                    // record.
                    FrameInfo frame = currentRecord.picture;
                    DicomWriter writer = new DicomWriter();
                    // The DICOM file shares the JPEG's path with .dcm as its extension, so export
                    // can find it from the stored JPEG path.
                    String dcmFilePath = filePath.substring(0, filePath.lastIndexOf(".jpg")) + ".dcm";
                    File dicom = new File(dcmFilePath);
                    Attributes attrs =  new Attributes();
                    writer.attributes = attrs;
                    VR vr;
                    String characterSet;
                    // The language code chooses the character set: Chinese locales get GB18030,
                    // all others UTF-8 (the DICOM term ISO_IR 192).
                    if("zh".equals(Locale.getDefault().getLanguage().substring(0, 2))) {
                        vr = VR.CS;
                        characterSet = "GB18030";
                    } else {
                        vr = VR.CS;
                        characterSet = "ISO_IR 192";
                    }
                    //设置字符集
                    attrs.setString(Tag.SpecificCharacterSet, vr, characterSet);
                    //设置SOP class UID
                    attrs.setString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.7");
                    //设置study、series、SOP instance UID
                    attrs.setString(Tag.StudyInstanceUID, VR.UI, UIDUtils.createUID());
                    attrs.setString(Tag.SeriesInstanceUID, VR.UI, UIDUtils.createUID());
                    attrs.setString(Tag.SOPInstanceUID, VR.UI, UIDUtils.createUID());
                    attrs.setString(Tag.StudyInstanceUID, VR.UI, UIDUtils.createUID());
                    attrs.setString(Tag.SeriesInstanceUID, VR.UI, UIDUtils.createUID());
                    attrs.setString(Tag.SOPInstanceUID, VR.UI, UIDUtils.createUID());
                    //设置transfer syntax UID
                    attrs.setString(Tag.TransferSyntaxUID, VR.UI, "1.2.840.10008.1.2.4.50");
                    //设置病人信息
                    attrs.setString(Tag.PatientName, VR.PN, patient.name);
                    attrs.setString(Tag.PatientID, VR.LO, patient.patientId);
                    // Sex code 1 is written as M; any other value as F.
                    attrs.setString(Tag.PatientSex, VR.CS, patient.sex == 1 ? "M" : "F");
                    // The age string is the difference of Date.getYear values, padded to three
                    // digits with the year unit: 35 years gives 035Y.
                    attrs.setString(Tag.PatientAge, VR.AS, String.format(Locale.US, "%03dY", new Date().getYear() - patient.birthDate.getYear()));

                    // The pixel spacing is the scale of the B/M cache for B/M frames and of the
                    // general cache otherwise. It is written twice, as row and column values
                    // joined by a backslash.
                    float pixelSpacing = BitmapCache.get(
                            frame.isBmFrame() ? "BM_VIEW_DSCOR" : "GENERAL_VIEW_DSCOR").getScale();
                    writer.attributes.setString(Tag.PixelSpacing, VR.DS, pixelSpacing + "\\" + pixelSpacing);
                    writer.attributes.setString(Tag.ImagerPixelSpacing, VR.DS, pixelSpacing + "\\" + pixelSpacing);

                    //日期 时间
                    Date frameTime = frame.timestamp;
                    // The series date and time come from the frame's timestamp rather than from
                    // the save time; 9:05:07 gives 090507.
                    String date = new SimpleDateFormat("yyyyMMdd").format(frameTime);
                    int hour = frameTime.getHours();
                    int min = frameTime.getMinutes();
                    int sec = frameTime.getSeconds();
                    writer.attributes.setString(Tag.SeriesDate, VR.DA, date);
                    writer.attributes.setString(Tag.SeriesTime, VR.TM, String.format(Locale.US, "%02d%02d%02d", hour, min, sec));

                    //对bitmap进行压缩
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    snapshot.compress(Bitmap.CompressFormat.JPEG,100,baos);
                    ByteArrayInputStream in = new ByteArrayInputStream(baos.toByteArray());
                    boolean isCreated = false;
                    try {
                        writer.write(in, dicom);
                        isCreated = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // If the DICOM write fails, the save stops here: no success toast and no
                    // database row, though the JPEG may already exist.
                    if (!isCreated) {
                        break;
                    }
                    Toast.makeText(this,
                            MyApplication.context.getResources().getString(R.string.success_complete),
                            Toast.LENGTH_SHORT).show();

                    AppPrefs.getInstance(null);
                    String id = patient.patientId;
                    String name = patient.name;
                    int sex = patient.sex;
                    // Age here is the plain difference of calendar years between birthDate and
                    // now; month and day are not considered.
                    String timeString = String.valueOf(this.patient.birthDate.getTime());
                    timeString = timeString.isEmpty()
                            ? String.valueOf(System.currentTimeMillis()) : timeString;
                    Date birthDate = new Date(Long.parseLong(timeString));

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(birthDate);
                    int year = calendar.get(Calendar.YEAR);
                    calendar.setTime(new Date());
                    int age = calendar.get(Calendar.YEAR) - year;

                    // The row time is the save moment in epoch milliseconds, kept as a string.
                    String time = String.valueOf(System.currentTimeMillis());
                    int w = snapshot.getWidth();
                    int h = snapshot.getHeight();
                    //縮小圖片
                    Matrix matrix = new Matrix();
                    // The thumbnail is scaled to 20% on both axes: a 1000×600 capture becomes
                    // 200×120 and is stored as Base64 in the row.
                    matrix.postScale(0.2f, 0.2f);
                    Bitmap thumbnail = Bitmap.createBitmap(snapshot, 0, 0, w, h, matrix, false);

                    String base64 = ImageUtils.toBase64(thumbnail);
                    // The row links the patient fields, the JPEG path, the time, the login method
                    // and the thumbnail. The database is closed right after the insert.
                    SQLiteDatabase db = DbHelper.getInstance(null).openHelper.getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("id", id);
                    values.put("name", name);
                    values.put("sex", sex);
                    values.put("age", age);
                    values.put("file_path", filePath);
                    values.put("time", time);
                    values.put("login_type", loginMethod);
                    values.put("image_base64", base64);
                    db.insert("save_data", null, values);
                    db.close();
                    // A failed JPEG write does not stop the insert; a failed DICOM write ends the
                    // save above, before the toast. The reload refreshes the shared list shown by
                    // the adapter.
                    reloadRecords();
                } else {
                    // Without write permission, read and write storage are requested under 10003
                    // and nothing is saved on this tap.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            10003);
                }
                break;
            case R.id.btn_db_table: { // 打开数据表格界面
                // The list popup is 300 × pixelUnit wide and as tall as imageArea. It is anchored
                // at the top right at imageArea's on-screen y so the two line up.
                dbListView = View.inflate(this, R.layout.db_list_view_new, null);
                dbPopup = new PopupWindow(dbListView,
                        (int) (MyApplication.pixelUnit * 300.0f), imageArea.getHeight(), true);
                int[] location = new int[2];
                imageArea.getLocationOnScreen(location);
                dbPopup.showAtLocation(imageArea, Gravity.TOP | Gravity.RIGHT,
                        0, location[1]);
                SwipeListView list = (SwipeListView) dbListView.findViewById(R.id.db_list_view);
                // The list shows the shared recordAdapter, so deletes and reloads elsewhere appear
                // in an open popup.
                list.setAdapter(recordAdapter);
                Button export = (Button) dbListView.findViewById(R.id.btn_db_export);
                export.setOnClickListener(this);
                Button delete = (Button) dbListView.findViewById(R.id.btn_db_clear);
                delete.setOnClickListener(this);
                break;
            }
            case R.id.btn_db_export: {
                // Copies every listed file into appStoragePath, creating the folder first if
                // needed.
                File des = new File(MyApplication.appStoragePath);
                if (!des.exists()) des.mkdirs();
                // Each stored path is cut after the Pictures directory name, and the remainder is
                // rebuilt under appStoragePath, which keeps the day and patient folders. Every path is
                // expected to contain that name, as the ones written by btn_save_db do.
                for (int i = 0; i < records.size(); i++) {
                    String origin = records.get(i).filePath;
                    int idx = origin.indexOf(Environment.DIRECTORY_PICTURES);
                    // A path such as …/Pictures/<day>/<id>_<name>/140509.jpg yields
                    // /<day>/<id>_<name>/140509.jpg, which is then rebuilt under appStoragePath.
                    String newName = origin.substring(Environment.DIRECTORY_PICTURES.length() + idx);
                    File jpgDest = new File(des, newName);
                    ImageUtils.copyFile(new File(origin), jpgDest);

                    // Only paths ending in jpg also copy the .dcm beside them. Rows whose path
                    // ends otherwise, such as video rows, copy just the one file.
                    if (origin.endsWith("jpg")) {
                        // export dicom file
                        String dcmOrigin = origin.substring(0, origin.lastIndexOf(".jpg")) + ".dcm";
                        idx = dcmOrigin.indexOf(Environment.DIRECTORY_PICTURES);
                        newName = dcmOrigin.substring(Environment.DIRECTORY_PICTURES.length() + idx);
                        File dcmDest = new File(des, newName);
                        ImageUtils.copyFile(new File(dcmOrigin), dcmDest);
                    }
                }
                toast = Toast.makeText(this,
                        MyApplication.context.getResources().getString(R.string.success_complete),
                        Toast.LENGTH_SHORT);
                toast.show();
                break;
            }
            case R.id.btn_db_clear:   // 清空表格
                // Type 1 asks to clear the whole table. The position argument is not used for that
                // type.
                showDeleteDialog(0, 1);
                break;
            case R.id.main_light: {
                // A narrow dialog, 60 × pixelUnit wide, holds a vertical slider from 0 to 255.
                // Each move sets this window's brightness to progress/255, so 128 gives about
                // 0.502. The value is kept in lightLevel for the next opening.
                View view1 = View.inflate(this, R.layout.set_light_view, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(view1);
                AlertDialog dialog = builder.create();
                dialog.show();
                dialog.getWindow().setLayout((int) (MyApplication.pixelUnit * 60.0f),
                        WindowManager.LayoutParams.WRAP_CONTENT);
                VerticalSeekBar seekBar = (VerticalSeekBar) view1.findViewById(R.id.light_seekBar);
                if (lightLevel < 0) {
                    lightLevel = ImageUtils.getScreenBrightness(this);
                }
                seekBar.setMaxCount(255f);
                seekBar.setProgress(lightLevel);
                seekBar.setOnStateChangeListener(new VerticalSeekBar.StateChangeListener() {
                    @Override
                    public void onProgressChanged(VerticalSeekBar bar, float progress) {
                        lightLevel = progress;
                        WindowManager.LayoutParams params = getWindow().getAttributes();
                        params.screenBrightness = progress / 255.0f;
                        getWindow().setAttributes(params);
                    }
                });
                break;
            }
            case R.id.login_sure: {  // 密码登录
                // Checks the typed password against the stored JSON entry: the admin entry for
                // login type 101, the operator entry otherwise. A missing entry returns silently.
                // A mismatch shows a toast and leaves the login popup open. A match opens the
                // change-password popup.
                String pw = loginPasswordInput.getText().toString();
                AppPrefs appPrefs = AppPrefs.getInstance(null);
                try {
                    if (loginType == 101) {
                        final String tag = "LOGIN_ADMIN";
                        String admin = appPrefs.prefs.getString(tag, "");
                        if (admin.isEmpty()) {
                            return;
                        }
                        JSONObject jsobject = new JSONObject(admin);
                        String password = jsobject.getString("password");
                        if(!pw.equals(password)) {
                            toast = Toast.makeText(this,"密码错误",Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER,0,0);
                            toast.show();
                            return;
                        }
                    } else {
                        String user = appPrefs.prefs.getString("LOGIN_OPERATOR", "");
                        if (user.isEmpty()) {
                            return;
                        }
                        JSONObject jsobject = new JSONObject(user);
                        String password = jsobject.getString("password");
                        if(!pw.equals(password)) {
                            toast = Toast.makeText(this,"密码错误",Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER,0,0);
                            toast.show();
                            return;
                        }
                    }
                    showRevisePopup(loginType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
            case R.id.login_cancel:  //取消登录
                // Cancel closes the login popup only when it is showing.
                if (loginPopup != null && loginPopup.isShowing()) {
                    loginPopup.dismiss();
                    loginPopup = null;
                }
                break;

            case R.id.revise_sure: {  // 密码保存并登录
                // Saves the auto-login switch into the JSON entry of the current login type. A
                // JSONException leaves the stored entry unchanged. The popup is closed either way.
                if (loginType == 101) {
                    final String tag = "LOGIN_ADMIN";
                    AppPrefs appPrefs = AppPrefs.getInstance(null);
                    String admin = appPrefs.prefs.getString(tag, "");
                    try {
                        JSONObject jsonObject = new JSONObject(admin);
                        jsonObject.put("auto_login", autoLogin);
                        String json = jsonObject.toString();
                        SharedPreferences.Editor editor = appPrefs.prefs.edit();
                        editor.putString(tag, json);
                        editor.commit();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    final String tag = "LOGIN_OPERATOR";
                    AppPrefs appPrefs = AppPrefs.getInstance(null);
                    String operator = appPrefs.prefs.getString(tag, "");
                    try {
                        JSONObject jsonObject = new JSONObject(operator);
                        jsonObject.put("auto_login", autoLogin);
                        String json = jsonObject.toString();
                        SharedPreferences.Editor editor = appPrefs.prefs.edit();
                        editor.putString(tag, json);
                        editor.commit();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (revisePopup != null && revisePopup.isShowing()) {
                    revisePopup.dismiss();
                    revisePopup = null;
                }
                break;
            }
            case R.id.admin_sure_revise: {  // 管理员密码修改
                // The fields exist only after showRevisePopup has run, so a null field ends the
                // click without a toast.
                EditText adminNew = adminNewPassword;
                if (adminNew == null) {
                    return;
                }
                String newPassword = adminNew.getText().toString();
                String surePassword = adminSurePassword.getText().toString();
                // The stored password changes only when both entries match. The toast then shows
                // the success text, otherwise the mismatch text, or the failure text when the
                // stored entry can't be read.
                if (surePassword.equals(newPassword)) {
                    AppPrefs appPrefs = AppPrefs.getInstance(null);
                    String tag = "LOGIN_ADMIN";
                    String jsString = appPrefs.prefs.getString(tag, "");
                    try {
                        JSONObject json = new JSONObject(jsString);
                        json.put("password", newPassword);
                        String mapData = json.toString();
                        SharedPreferences.Editor edit = appPrefs.prefs.edit();
                        edit.putString(tag, mapData);
                        edit.commit();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        modifyMsg = "修改失败";
                    }
                } else {
                    modifyMsg = "两次输入不一致";
                }
                toast = Toast.makeText(this, modifyMsg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                break;
            }
            case R.id.admin_revise_cancel: { // 取消修改
                // Cancel empties both admin entry fields and leaves the stored password as it was.
                EditText admin = adminNewPassword;
                if (admin == null) {
                    return;
                }
                admin.setText("");
                adminSurePassword.setText("");
                break;
            }
            case R.id.operator_revise_cancel: {// 取消修改
                // Cancel empties both operator entry fields and leaves the stored password as it
                // was.
                EditText operator = operatorNewPassword;
                if (operator == null) {
                    return;
                }
                operator.setText("");
                operatorSurePassword.setText("");
                break;
            }
            case R.id.operator_revise_sure: { // 操作员密码修改
                // Follows the same rules as the admin change, applied to the operator entry.
                EditText operator = operatorNewPassword;
                if (operator == null) {
                    return;
                }
                String newPassword = operator.getText().toString();
                String surePassword = operatorSurePassword.getText().toString();
                if (surePassword.equals(newPassword)) {
                    AppPrefs appPrefs = AppPrefs.getInstance(null);
                    String tag = "LOGIN_OPERATOR";
                    String jsString = appPrefs.prefs.getString(tag, "");
                    try {
                        JSONObject json = new JSONObject(jsString);
                        json.put("password", newPassword);
                        String mapData = json.toString();
                        SharedPreferences.Editor edit = appPrefs.prefs.edit();
                        edit.putString(tag, mapData);
                        edit.commit();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        modifyMsg = "修改失败";
                    }
                } else {
                    modifyMsg = "两次输入不一致";
                }
                toast = Toast.makeText(this, modifyMsg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                break;
            }
        }
    }

    /**
     * loginMethod comes from the starting intent and later from showRevisePopup. reviseType
     * defaults to 101 and is sent to Settings as reviser_index.
     */
    public int loginMethod, reviseType = 101;
    /**
     * Mirrors the auto-login switch in the change-password popup. revise_sure stores it.
     */
    public boolean autoLogin = false;
    public View reviseView;
    /**
     * These fields stay null until the change-password popup is shown. The handlers that read them
     * return early when they are null.
     */
    public EditText adminNewPassword, adminSurePassword;
    public EditText operatorNewPassword, operatorSurePassword;
    public PopupWindow revisePopup;

    /** Shows or hides the on-image information of every viewer as SHOW_INFORMATION says. */
    void showStoredHints() {
        AppPrefs appPrefs = AppPrefs.getInstance(null);
        boolean showHints = appPrefs.prefs.getBoolean("SHOW_INFORMATION", false);
        if (MyApplication.isLargeScreen) {
            showHints = appPrefs.prefs.getBoolean("SHOW_INFORMATION", true);
        }
        TimeInfoOverlay.getInstance().setHintVisible(showHints, true);
        GeneralViewer.getInstance().setHintVisible(showHints, true);
        EnhanceViewer.getInstance().setHintVisible(showHints, true);
        ColorFragment.getInstance().setHintVisible(showHints, true);
        ColorExamViewer.getInstance().setHintVisible(showHints, true);
        PwViewer.getInstance().setHintVisible(showHints, true);
        PwExViewer.getInstance().setHintVisible(showHints, true);
        LiveView.getInstance().setHintVisible(showHints, true);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10007) { // patient activity result
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The patient is replaced only on RESULT_OK with data. The labels are rebuilt from
                // the new object.
                patient = (ScanNote) data.getSerializableExtra("Patient");
                nameLabel.setText(getString(R.string.name) + patient.name);
                idLabel.setText(getString(R.string.id) + patient.patientId);
                if (patient.sex == 1) {
                    sexLabel.setText(getString(R.string.sex) + getString(R.string.Male));
                } else {
                    sexLabel.setText(getString(R.string.sex) + getString(R.string.Female));
                }

                //設置病人的年齡
                Date birthDate = patient.birthDate;             //出生日期
                Date today = new Date();                        //現在日期
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
                int birth = Integer.parseInt(sdf.format(birthDate));   //出生年份
                int now = Integer.parseInt(sdf.format(today));         //現在年份
                int between = now - birth;                             //相差年數
                // The age is whole days minus about one leap day per four years, divided by 365.
                // For someone born 30 years ago with 7 leap days in between, (10957 − 7) / 365 =
                // 30.
                long timeInterval = (today.getTime() - birthDate.getTime()) / 1000 / 60 / 60 / 24;  //開始到現在的天數
                int age = (int) ((timeInterval - between / 4) / 365);  //扣除閏年天數
                ageLabel.setText(getString(R.string.age) + age);
            }
        } else if (requestCode == 10005) {  // setting activity result
            // Whichever button closed Settings, its information switch may have changed.
            showStoredHints();
            refreshButtons();
            // A positive channel means Settings changed the radio channel. Otherwise the login
            // method extra decides whether a password prompt opens.
            if (resultCode == Activity.RESULT_OK && data != null) {
                int channel = data.getIntExtra("channel", -1);
                if (channel > 0) {
                    Toast toast;
                    if (probeConnected) {
                        CodecUtil codec = deviceManager.codec;
                        // The toast says the channel is already in use when it matches the codec's
                        // current one, or asks for a probe restart when it does not. setChannel is
                        // called in both cases.
                        if (codec.state.channel == channel) {
                            toast = Toast.makeText(this,
                                    getString(R.string.channel_using), Toast.LENGTH_LONG);
                        } else {
                            toast = Toast.makeText(this,
                                    getString(R.string.restart_probe),
                                    Toast.LENGTH_LONG);
                        }
                        // The codec is used without a null check here, so this branch depends on a
                        // connected probe having a codec.
                        codec.setChannel(channel);
                    } else {
                        toast = Toast.makeText(this,
                                getString(R.string.not_connected), Toast.LENGTH_LONG);
                    }
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    int loginType = data.getIntExtra("LOGIN_METHOD", -1);
                    // Any positive login method opens the password prompt with auto-login hidden.
                    // Type 101 shows the admin title; any other type shows the operator title.
                    if (loginType > 0) {  // 设置和修改密码
                        this.loginType = loginType;
                        adminPasswordView = View.inflate(this,
                                R.layout.admin_password_view, null);
                        loginPopup = new PopupWindow(adminPasswordView,
                                (int) (MyApplication.pixelUnit * 300.0f), ViewGroup.LayoutParams.WRAP_CONTENT, true);
                        loginPopup.showAtLocation(imageArea, Gravity.CENTER,
                                0, 0);
                        TextView title = (TextView) adminPasswordView.findViewById(R.id.login_title);
                        loginPasswordInput = (EditText) adminPasswordView.findViewById(R.id.login_password_input);
                        LinearLayout autoLoginLayout = (LinearLayout) adminPasswordView.findViewById(R.id.login_auto_ly);
                        autoLoginLayout.setVisibility(View.GONE);
                        TextView cancel = (TextView) adminPasswordView.findViewById(R.id.login_cancel);
                        cancel.setOnClickListener(MainActivity.this);
                        TextView sure = (TextView) adminPasswordView.findViewById(R.id.login_sure);
                        sure.setOnClickListener(MainActivity.this);
                        if(this.loginType == 101) {
                            title.setText("管理员密码");
                        } else {
                            title.setText("操作员密码");
                        }
                    }
                }
            }
        }
    }
    /**
     * The login prompt's fields are set when the Settings result opens it. loginType picks which
     * stored entry login_sure and revise_sure use.
     */
    public EditText loginPasswordInput;
    public View adminPasswordView;
    public PopupWindow loginPopup;
    public int loginType = 101;

    //显示密码修改并登录界面
    public final void showRevisePopup(int type) {
        if (loginPopup != null && loginPopup.isShowing()) {
            loginPopup.dismiss();
            loginPopup = null;
        }
        reviseType = type;
        loginMethod = type;
        DbHelper.getInstance(null).loginType = type;
        reloadRecords();
        reviseView = View.inflate(this, R.layout.revise_password_view, null);
        revisePopup = new PopupWindow(reviseView, (int) (MyApplication.pixelUnit * 400.0f),
                WindowManager.LayoutParams.WRAP_CONTENT, true);
        revisePopup.showAtLocation(imageArea, Gravity.CENTER, 0, 0);
        adminNewPassword = (EditText) reviseView.findViewById(R.id.new_admin_password);
        adminSurePassword = (EditText) reviseView.findViewById(R.id.sure_admin_password);
        TextView adminSure = (TextView) reviseView.findViewById(R.id.admin_sure_revise);
        adminSure.setOnClickListener(this);
        TextView adminCancel = (TextView) reviseView.findViewById(R.id.admin_revise_cancel);
        adminCancel.setOnClickListener(this);

        operatorNewPassword = (EditText) reviseView.findViewById(R.id.new_operator_password);
        operatorSurePassword = (EditText) reviseView.findViewById(R.id.sure_operator_password);
        TextView operatorSure = (TextView) reviseView.findViewById(R.id.operator_revise_sure);
        operatorSure.setOnClickListener(this);
        TextView operatorCancel = (TextView) reviseView.findViewById(R.id.operator_revise_cancel);
        operatorCancel.setOnClickListener(this);

        Switch aSwitch = (Switch) reviseView.findViewById(R.id.revise_switch);
        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                autoLogin = isChecked;
            }
        });
        TextView sure = (TextView) reviseView.findViewById(R.id.revise_sure);
        sure.setOnClickListener(this);
        boolean auto;
        LinearLayout adminLy = (LinearLayout) reviseView.findViewById(R.id.revise_admin_lay);
        LinearLayout operatorLy = (LinearLayout) reviseView.findViewById(R.id.revise_operator_lay);

        AppPrefs appPrefs = AppPrefs.getInstance(null);
        String tag = "LOGIN_ADMIN";
        String admin = appPrefs.prefs.getString(tag, "");
        auto = false;
        try {
            JSONObject adminMap = new JSONObject(admin);
            auto = adminMap.getBoolean("auto_login");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // For the operator, the operator entry's flag replaces the one read from the admin entry.
        if (type == 102) {
            adminLy.setVisibility(View.GONE);
            tag = "LOGIN_OPERATOR";
            String operator = appPrefs.prefs.getString(tag, "");
            try {
                JSONObject operatorMap = new JSONObject(operator);
                auto = operatorMap.getBoolean("auto_login");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        autoLogin = auto;
        aSwitch.setChecked(auto);
    }

    /**
     * Static entry point that forwards to showDeleteDialog on the given activity.
     */
    public static void showDeleteDialogStatic(MainActivity activity, int position, int type) {
        activity.showDeleteDialog(position, type);
    }

    /**
     * Confirmation dialog 250 × pixelUnit wide that only its two buttons can close. Type 1 deletes
     * every save_data row. Any other type deletes the row whose real_id belongs to
     * records[position], so position must index the current list.
     */
    public final void showDeleteDialog(int position, int type) {
        View view1 = View.inflate(this, R.layout.db_clear_view_new, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view1);
        Dialog dialog = builder.create();
        dialog.show();
        dialog.setCancelable(false);
        dialog.getWindow().setLayout((int) (MyApplication.pixelUnit * 250.0f),
                WindowManager.LayoutParams.WRAP_CONTENT);
        TextView label = (TextView) view1.findViewById(R.id.db_delete_label);  // 内容提示
        if (type == 1) {
            label.setText("你确定要清空表格吗？");
        }
        TextView cancel = (TextView) view1.findViewById(R.id.db_delete_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        TextView sure = (TextView) view1.findViewById(R.id.db_delete_sure);
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (type == 1) {
                    SQLiteDatabase database = DbHelper.getInstance(null).openHelper.getWritableDatabase();
                    database.execSQL("delete from save_data");
                    database.close();
                } else {
                    PatientRecord record = records.get(position);
                    DbHelper dbHelper = DbHelper.getInstance(null);
                    int id = record.realId;
                    dbHelper.openHelper.getWritableDatabase().delete("save_data", "real_id =?",
                            new String[]{Integer.toString(id)});
                }
                // Reloads after either delete so the shared list and any open list popup match the
                // table.
                MainActivity.reloadRecordsStatic(MainActivity.this);
                dialog.dismiss();
            }
        });
    }


    /**
     * Static entry point that forwards to reloadRecords on the given activity.
     */
    public static void reloadRecordsStatic(MainActivity mainActivity) {
        mainActivity.reloadRecords();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the keep-screen-on flag that a freeze may have set, and stops the clock and the
        // probe callbacks of this instance.
        setKeepScreenOn(false);
        clockTimer.cancel();
        deviceManager.listeners.remove(probeListener);
        // Pending callbacks and messages of the listener are removed too, so none arrive after the
        // activity is gone.
        probeListener.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        textView.getId();
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0) {
            int i = grantResults[0];
        }
    }

    /**
     * Adds or clears the window's keep-screen-on flag. It is set while live and cleared by the
     * idle timer's message and on destroy.
     */
    public void setKeepScreenOn(boolean keepScreenOn) {
        if(keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Encodes the whole history as a video on the thread pool. Without write permission it
     * requests storage under 10004 and returns. Otherwise it marks the save as running, covers
     * imageArea with a still capture, and hands the frame count, size and patient to the encoder
     * task.
     */
    public final void saveVideo() {
        if (!ImageUtils.hasPermissions(this, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        })) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE},
                    10004);
            return;
        }
        savingVideo = true;
        refreshButtons();
        Bitmap captured = ImageUtils.captureView(imageArea);
        copyView.setImageBitmap(captured);
        copyView.setVisibility(View.VISIBLE);

        // The callback becomes the encoder's host, so progress and the end of the save come back
        // through EmptyCallback.
        EmptyCallback callback = new EmptyCallback();
        VideoEncoder encoder;
        // The encoder singleton is created under the class lock, so concurrent callers share one
        // instance.
        synchronized (VideoEncoder.class) {
            if (VideoEncoder.instance == null) {
                VideoEncoder.instance = new VideoEncoder();
            }
            encoder = VideoEncoder.instance;
        }
        encoder.host = callback;
        // the encoder needs sizes that are multiples of 16
        int width = (imageArea.getWidth() + 8) / 16 * 16;
        int height = (imageArea.getHeight() + 8) / 16 * 16;
        int count = scanHistory.size();
        ScanNote patient = this.patient;
        VideoEncoder.EncodeTask task = encoder.new EncodeTask();
        task.context = this;
        task.frameCount = count;
        task.width = width;
        task.height = height;
        task.bitmapQueue = task.new BitmapQueue();
        task.patient = patient;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        Log.d("INFO", "end in start()");
    }

    /**
     * The encoder's host, called on the UI thread: onProgress draws one history entry and hands
     * back its picture at the encoding size, onFinish ends the save.
     */
    public class EmptyCallback {
        /**
         * For frame 4 of 10, the bar is set to 5 and the text reads 5/10. The entry is drawn with
         * showRecord, imageArea is captured, and the capture is scaled to the encoder's size.
         */
        public Bitmap onProgress(Integer frame, int width, int height) {
            int total = scanHistory.size();
            saveVideoProgress.setVisibility(View.VISIBLE);
            saveVideoProgress.setMax(total);
            saveVideoProgress.setProgress(frame + 1);
            saveVideoCountText.setVisibility(View.VISIBLE);
            saveVideoCountText.setText((frame + 1) + "/" + total);
            showRecord(MainActivity.this, scanHistory.get(frame), total, frame + 1);
            Bitmap captured = ImageUtils.captureView(imageArea);
            return Bitmap.createScaledBitmap(captured, width, height, true);
        }

        /**
         * Ends the save: hides the progress views, clears savingVideo and refreshes the buttons,
         * whether the encode succeeded or not.
         */
        public void onFinish(String path) {
            // A null path: the encode failed, so the save ends with no row and no success toast.
            if (path == null) {
                saveVideoProgress.setVisibility(View.INVISIBLE);
                saveVideoCountText.setVisibility(View.INVISIBLE);
                savingVideo = false;
                refreshButtons();
                return;
            }
            // The video gets a row in save_data like a saved image, with a 20% thumbnail of the
            // last frame drawn.
            Bitmap shot = ImageUtils.captureView(imageArea);
            Matrix matrix = new Matrix();
            matrix.postScale(0.2f, 0.2f);
            Bitmap thumbnail = Bitmap.createBitmap(shot, 0, 0, shot.getWidth(), shot.getHeight(), matrix, false);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(patient.birthDate);
            int year = calendar.get(Calendar.YEAR);
            calendar.setTime(new Date());
            ContentValues values = new ContentValues();
            values.put("id", patient.patientId);
            values.put("name", patient.name);
            values.put("sex", patient.sex);
            values.put("age", calendar.get(Calendar.YEAR) - year);
            values.put("file_path", path);
            values.put("time", Long.toString(System.currentTimeMillis()));
            values.put("login_type", loginMethod);
            values.put("image_base64", ImageUtils.toBase64(thumbnail));
            SQLiteDatabase db = DbHelper.getInstance(null).openHelper.getWritableDatabase();
            db.insert("save_data", null, values);
            db.close();
            reloadRecords();

            saveVideoProgress.setVisibility(View.INVISIBLE);
            saveVideoCountText.setVisibility(View.INVISIBLE);
            savingVideo = false;
            refreshButtons();
            Toast.makeText(MainActivity.this, getString(R.string.success_complete), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Recomputes each control's enabled state and alpha from probeConnected, live, playing,
     * savingVideo, the history size and currentRecord, in that order of blocks. The saving block
     * comes last so it overrides the others. Disabled controls are drawn at half alpha.
     */
    public final void refreshButtons() {
        // Freeze is usable whenever a probe is connected, except during a video save.
        if (probeConnected) {
            freezeButton.setAlpha(1.0f);
            freezeButton.setEnabled(true);
        } else {
            freezeButton.setAlpha(0.5f);
            freezeButton.setEnabled(false);
        }

        if (live) {
            // While live, the Wi-Fi and patient buttons are disabled along with every save,
            // setting and table action.
            wifiButton.setEnabled(false);
            patientButton.setEnabled(false);
            if (enhanceLayout != null) {
                enhanceLayout.setAlpha(1.0f);
                enhanceLayout.setEnabled(true);
            }
            if (biopsyButton != null) {
                biopsyButton.setAlpha(1.0f);
                biopsyButton.setEnabled(true);

                // playButton and annotateButton are assigned together with biopsyButton on large
                // screens, so the biopsy null check covers them.
                playButton.setAlpha(0.5f);
                playButton.setEnabled(false);
                annotateButton.setAlpha(0.5f);
                annotateButton.setEnabled(false);
            }
            // Only phones keep measuring enabled while live, since their measure popup also
            // holds the biopsy items.
            if(MyApplication.isLargeScreen) {
                measureButton.setAlpha(0.5f);
                measureButton.setEnabled(false);
            }
            else{
                measureButton.setAlpha(1.0f);
                measureButton.setEnabled(true);
            }
            saveVideoButton.setAlpha(0.5f);
            saveVideoButton.setEnabled(false);
            settingButton.setAlpha(0.5f);
            settingButton.setEnabled(false);
            saveDbButton.setAlpha(0.5f);
            saveDbButton.setEnabled(false);
            dbTableButton.setAlpha(0.5f);
            dbTableButton.setEnabled(false);
        }
        else {
            // Frozen with a history: play is enabled. While playing, measuring, saving and
            // annotating are disabled and the play button shows pause.
            if (scanHistory.size() > 0) {
                if (playButton != null) {
                    playButton.setAlpha(1.0f);
                    playButton.setEnabled(true);
                }
                if(playing) {
                    playButton.setImageResource(R.mipmap.btn_pause);
                    measureButton.setAlpha(0.5f);
                    measureButton.setEnabled(false);
                    saveVideoButton.setAlpha(0.5f);
                    saveVideoButton.setEnabled(false);
                    saveDbButton.setAlpha(0.5f);
                    saveDbButton.setEnabled(false);
                    dbTableButton.setAlpha(0.5f);
                    dbTableButton.setEnabled(false);
                    if(annotateButton != null) {
                        annotateButton.setAlpha(0.5f);
                        annotateButton.setEnabled(false);
                    }
                }
                else{
                    measureButton.setAlpha(1.0f);
                    measureButton.setEnabled(true);
                    saveVideoButton.setAlpha(1.0f);
                    saveVideoButton.setEnabled(true);
                    saveDbButton.setAlpha(1.0f);
                    saveDbButton.setEnabled(true);
                    dbTableButton.setAlpha(1.0f);
                    dbTableButton.setEnabled(true);
                    if (annotateButton != null) {
                        playButton.setImageResource(R.mipmap.btn_play);
                        annotateButton.setAlpha(1.0f);
                        annotateButton.setEnabled(true);
                    }
                }
            } else {
                // With no history, most actions start disabled. A current record, which can remain
                // after the viewer change cleared the history, enables measuring, saving and
                // annotating again.
                measureButton.setAlpha(0.5f);
                measureButton.setEnabled(false);
                saveVideoButton.setAlpha(0.5f);
                saveVideoButton.setEnabled(false);
                saveDbButton.setAlpha(0.5f);
                saveDbButton.setEnabled(false);
                if (annotateButton != null) {
                    annotateButton.setAlpha(0.5f);
                    annotateButton.setEnabled(false);
                    playButton.setAlpha(0.5f);
                    playButton.setEnabled(false);
                }
                if(currentRecord != null) {
                    // 当前记录不为空值时候，可以进行测量
                    measureButton.setAlpha(1.0f);
                    measureButton.setEnabled(true);
                    saveDbButton.setAlpha(1.0f);
                    saveDbButton.setEnabled(true);
                    if (annotateButton != null) {
                        annotateButton.setAlpha(1.0f);
                        annotateButton.setEnabled(true);
                    }
                }
            }

            // When frozen, Wi-Fi is always usable. The patient button follows the hint setting,
            // since patient details appear only with the on-image information.
            wifiButton.setEnabled(true);
            if(ExamViewerBase.showHints) {
                patientButton.setEnabled(true);
            }
            else {
                patientButton.setEnabled(false);
            }
            if (enhanceLayout != null) {
                enhanceLayout.setAlpha(0.5f);
                enhanceLayout.setEnabled(false);
                biopsyButton.setAlpha(0.5f);
                biopsyButton.setEnabled(false);
            }
            settingButton.setAlpha(1.0f);
            settingButton.setEnabled(true);
        }

        // During a video save, the freeze, measure, save, setting, Wi-Fi and patient controls are
        // all disabled, whatever the blocks above set.
        if (savingVideo) {
            freezeButton.setAlpha(0.5f);
            freezeButton.setEnabled(false);
            measureButton.setAlpha(0.5f);
            measureButton.setEnabled(false);
            saveVideoButton.setAlpha(0.5f);
            saveVideoButton.setEnabled(false);
            settingButton.setAlpha(0.5f);
            settingButton.setEnabled(false);
            if (annotateButton != null) {
                annotateButton.setAlpha(0.5f);
                annotateButton.setEnabled(false);
                playButton.setAlpha(0.5f);
                playButton.setEnabled(false);
                enhanceLayout.setAlpha(0.5f);
                enhanceLayout.setEnabled(false);
                biopsyButton.setAlpha(0.5f);
                biopsyButton.setEnabled(false);
            }
            wifiButton.setEnabled(false);
            patientButton.setEnabled(false);
        }

        // Hides the still capture and the video view on every call. saveVideo shows its capture
        // only after its own refreshButtons call for that reason.
        copyView.setVisibility(View.INVISIBLE);
        videoView.setVisibility(View.INVISIBLE);
    }

    /**
     * Static entry point used by uiHandler to reach refreshButtons.
     */
    public static void refreshButtonsStatic(MainActivity mainActivity) { mainActivity.refreshButtons(); }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Clears and refills the one list the adapter holds, reverses the order returned by
     * loadRecords, and tells the adapter to redraw.
     */
    public final void reloadRecords() {
        records.clear();
        records.addAll(DbHelper.getInstance(null).loadRecords());
        Collections.reverse(records);
        recordAdapter.notifyDataSetChanged();
    }

}
