/*
 * Drives a scan image viewer: onDataUpdated takes each FrameInfo, sizes it through the BitmapCache
 * looked up by the key "GENERAL_VIEW_DSCOR", draws the image, gray bar, text labels and biopsy
 * guide limits. onImageUpdated and onMarkSelected set up the measurement and annotation shapes
 * held by markView, and the five-button pad in onClick either steps the biopsy guide (while
 * biopsyMode is true) or nudges the selected measurement point. RefreshThread posts alpha steps to
 * messageHandler to fade the info labels, and a global layout listener moves the annotation edit
 * box when the soft keyboard opens or closes. initViews must run first, since every other method
 * dereferences the views it looks up.
 */
package app.annotation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.util.TextUtil;

import app.frame.process.ImageState;
import app.frame.process.FrameInfo;
import app.frame.process.BitmapCache;

import com.mimero.dumanscanner_android.MyApplication;
import com.mimero.dumanscanner_android.R;
import com.mimero.dumanscanner_android.USBiopsyView;
import com.mimero.dumanscanner_android.USButton;
import com.mimero.dumanscanner_android.USImageView;
import com.mimero.dumanscanner_android.USMarkView;
import com.mimero.dumanscanner_android.USScaleView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

/**
 * One viewer per process through getInstance; it is its own click listener so every pad button
 * lands in onClick.
 */
public class GeneralViewer extends ExamViewerBase implements View.OnClickListener{
	
	/**
	 * Created lazily by getInstance and never reset here.
	 */
	public static GeneralViewer instance;
	// 10 mm expressed in pixels
	public static float tenMillimetersPx;

	public TextView timeLabel;
	public TextView gainLabel;
	public TextView zoomLabel;
	public USMarkView markView;
	public TextView miLabel;
	public TextView biopsyPositionLabel;
	public TextView biopsyPositionXLabel;
	public TextView biopsyAngleLabel;
	public GestureDetector gestureDetector;
	
	public RelativeLayout fiveButtonsLayout;
	public USButton upButton;
	public USButton leftButton;
	public ImageButton sureButton;
	public USButton rightButton;
	public USButton downButton;
	public USButton outLeftButton;
	public USButton outRightButton;
	
	public ImageButton cleanButton;
	public EditText annotateEditText;
	
	public ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	/**
	 * Last keyboard state seen by the layout listener, which acts only when the state flips.
	 */
	public boolean keyboardShown;
	/**
	 * Display height read in initViews; the baseline for working out keyboard height.
	 */
	public float screenHeight;
	/**
	 * Receives 8193 and 8194 from GestureListener; it must be set before a horizontal fling, since
	 * onFling sends to it without a null check.
	 */
	public Handler eventHandler;
	/**
	 * When true, arrow and sure clicks drive the biopsy guide instead of the selected measurement
	 * point.
	 */
	public boolean biopsyMode = false;
	/**
	 * Cleared whenever the closed area polyline is dropped; while true, cleaning the selected
	 * measurement also reopens the overlay.
	 */
	public boolean measureFlag = false;
	
	@SuppressLint("HandlerLeak")
	public Handler messageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch(msg.what){
			// Carries an alpha step from 0 to 10 sent by RefreshThread.
			case 20004:
				setLabelAlpha((Integer)msg.obj);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The fade thread now running; setControlsVisible stops it through its running flag before
	 * starting another.
	 */
	public RefreshThread thread = null;
	public boolean longPressPending = false;
	/**
	 * Last frame that was fully rendered; onMarkSelected loads it into the cache to get the scale
	 * for a new measurement.
	 */
	public FrameInfo currentFrame;
	public BitmapCache bitmapCache;
	public ImageState imageData;

	@Override
	public void onDataUpdated(FrameInfo frame) {
		bitmapCache = BitmapCache.get("GENERAL_VIEW_DSCOR");
		int w = imageView.getWidth();
		int h = imageView.getHeight();
		// Frames with no timestamp, or arriving before the cache is sized to the image view, are
		// skipped, yet still get finishUpdate so every frame that comes in is closed out the same
		// way.
		if(frame == null || frame.timestamp == null || !bitmapCache.isSized(w, h)){
			if(frame != null){
				frame.imageState.finishUpdate();
			}
			return;
		}

		this.currentFrame = frame;
		this.imageData = frame.imageState;
		// The cache takes this frame's scan first, so the scale is this frame's.
		bitmapCache.load(frame);
		// setupScale reads the scale from the cache, so it must follow the load above.
		setupScale(frame);
		imageView.load(frame, 0, isLocked, false);
		// Stretch the gray bar bitmap to the ImageView, e.g. a 256x20 bitmap in a 512x40 view gets
		// scale 2 by 2; skipped while the view has no size yet.
		Bitmap bitmap = bitmapCache.getBitmap(imageData);
		float oldW = bitmap.getWidth();
		float oldH = bitmap.getHeight();
		float newW = grayBars.getWidth();
		float newH = grayBars.getHeight();
		if((newH > 0) && (newW > 0)){
			Matrix matrix = new Matrix();
			matrix.setScale(newW / oldW, newH / oldH);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			grayBars.setImageBitmap(bitmap);
		}
		// Timestamps show to the second in local time.
		SimpleDateFormat timeformatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		timeLabel.setText(timeformatter.format(frame.timestamp));//设置时间label
		gainLabel.setText(TextUtil.newBuilder("GN: ").append(frame.gain).append("dB").toString());//设置GN label
		// Depth shown is the settings entry picked by the frame's depth index.
		zoomLabel.setText(TextUtil.newBuilder("D: ").append(frame.imageState.settings.depths[frame.depthIndex]).append("mm").toString());//设置D label
		if(miLabel != null){
			// Only the MI and TIS fields of the measure result are shown.
			ImageState.MeasureResult result = frame.imageState.measure(0, false);
			miLabel.setText( activity.getResources().getString(R.string.mi) + result.mi +"  "+ activity.getResources().getString(R.string.tis) + result.tis);
		}

		if(biopsyView != null){
			USBiopsyView biopsy = this.biopsyView;
			biopsy.frame = frame;
			int depth = frame.imageState.settings.depthCount;
			BitmapCache calculator = BitmapCache.get("GENERAL_VIEW_DSCOR");
			calculator.load(biopsy.frame);
			// Map the top and the last image row to screen points to find the vertical midpoint of
			// the image.
			BitmapCache.Point end = new BitmapCache.Point(0.0F, (float)(frame.imageState.dimensions.height - 1));
			BitmapCache.Point start = calculator.mapPoint(new BitmapCache.Point(0.0F, 0.0F));
			end = calculator.mapPoint(end);
			float centerY = (start.y + end.y) / 2.0F;
			float pixelUnit = calculator.getScale();
			// distance from the top to the center, rounded down to 0.5 steps
			float offset = (float)((int)(((centerY - start.y) * pixelUnit - 0.5F) / 0.5F)) * 0.5F;
			// The angle state is static on USBiopsyView, so every biopsy view shares this limit; a
			// position beyond the new limit is pulled back to it.
			USBiopsyView.BiopsyPosition angleState = USBiopsyView.angleState;
			angleState.limit = offset;
			if(angleState.position > offset){
				angleState.position = offset;
			}

			biopsy.invalidate();
		}
		// Closed out after drawing, the same as on the early return above.
		frame.imageState.finishUpdate();
	}

	@Override
	public void onImageUpdated(ShapeContainer overlay) {
		int width = markView.getWidth();
		markView.getHeight();
		float markerWidth;
		// Default box for new measure groups sits at the right edge, e.g. width 1000 on a large
		// screen gives 150 wide from x 850, 80 units down and 70 units tall.
		if(MyApplication.isLargeScreen){
			markerWidth = 0.15F * (float)width;
		} else {
			markerWidth = 0.4F * (float)width;
		}
		float unit = MyApplication.pixelUnit;
		float markerLeft = (float)width - markerWidth;
		float markerTop = 80.0F * unit;
		float markerHeight = 70.0F * unit;

		MeasureGroup.defaultBounds = new BaseOverlay.Bounds(markerLeft, markerTop, markerWidth, markerHeight);
		
		this.markView.overlay = overlay;
		this.markView.startMarker = null;
		this.markView.endMarker = null;
		this.markView.startLabel=null;
		this.markView.endLabel=null;
		this.markView.invalidate();
		this.markView.setClickable(true);
		// A fresh touch listener each time, bound to this viewer.
		this.markView.setOnTouchListener(new AnnotationTouchListener(this));
		// In biopsy mode the pad stays up so the guide can still be stepped.
		if (!biopsyMode) {
			this.setButtonsVisible(false);
		}
		this.cleanButton.setVisibility(View.INVISIBLE);
		this.annotateEditText.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void setControlsVisible(boolean visible) {
		RefreshThread localController = null;
		boolean countUp = false;
		if(visible){
			localController = this.thread;
			if(localController != null){
				localController.running = false;
			}

			this.thread = new RefreshThread();
			countUp = true;
		} else {
			localController = this.thread;
			if(localController != null){
				localController.running = false;
			}

			this.thread = new RefreshThread();
		}
		this.thread.countUp = countUp;
		this.thread.start();
	}


	@SuppressLint("ClickableViewAccessibility")
	public void onMarkSelected(Shape shape) {
		if(biopsyMode){
			biopsyMode = false;
			biopsyAngleLabel.setVisibility(View.INVISIBLE);
			biopsyPositionLabel.setVisibility(View.INVISIBLE);
			biopsyPositionXLabel.setVisibility(View.INVISIBLE);
			setButtonsVisible(false);
		}

		if(markView == null){

		} else if(markView.startLabel != null){
			Log.d("TTT", "Finish Annotate Creating first.");
		} else {
			if(markView.endLabel != null){
				this.finishEditingText();
			}

			if(markView.startMarker != null){
				Log.d("TTT", "Finish Measure Creating first.");
			} else if(shape.getType() == 1 && markView.overlay.countShapes(1) >= 4) {
				Log.d("TTT", "Too much Measuring.");
				Toast.makeText(this.activity, this.activity.getString(R.string.measure_max), Toast.LENGTH_LONG).show();
			} else {
				// A new area-measurable shape replaces an existing closed polyline, so the
				// polyline is removed and the closed state reset first.
				if(shape.getType() == 1
						&& markView.overlay.closed && ((BaseOverlay)shape).isAreaMeasurable()
						&& markView.overlay.getClosedPolyline() != null) {
					markView.overlay.remove(this.markView.overlay.getClosedPolyline());
					markView.overlay.closed = false;
					measureFlag = false;
				}

				markView.overlay.clear();
				markView.overlay.add(shape);
				if(shape.getType() == 1) {
					markView.startMarker = (BaseOverlay) shape;
					Bitmap start = null;
					Bitmap end = null;
					// Scale comes from the last frame rendered by onDataUpdated so lengths match
					// the image on screen.
					BitmapCache calculator = BitmapCache.get("GENERAL_VIEW_DSCOR");
					calculator.load(currentFrame);
					float pixelUnit = calculator.getScale();
					markView.startMarker.setScale(pixelUnit);
					// Area shapes use marker type 4 at both ends; other shapes use their own
					// marker type with start and end variants.
					if(markView.startMarker.isAreaMeasurable()){
						start = USMarkView.getMarkerBitmap(4, false);
						end = USMarkView.getMarkerBitmap(4, false);
					} else {
						start = USMarkView.getMarkerBitmap(markView.startMarker.markerType, false);
						end = USMarkView.getMarkerBitmap(markView.startMarker.markerType, true);
					}

					markView.startMarker.onBitmapsChanged(start, end);
					markView.endMarker = null;
				} else if(shape.getType() == 2) {
					markView.startLabel = (Annotation) shape;
					markView.endLabel = null;
				}
				
				markView.invalidate();
				this.markView.setClickable(true);
				this.markView.setOnTouchListener(new AnnotationTouchListener(this));
			}
		}
	}
	
	/**
	 * Moves the edit box's text, size and text size into the label being edited, then clears
	 * editing state and hides the box; does nothing when no label is being edited.
	 */
	public void finishEditingText() {
		if(markView.endLabel != null) {
			String text = annotateEditText.getText().toString();
			markView.endLabel.text = text;
			int w = annotateEditText.getWidth();
			int h = annotateEditText.getHeight();
			BaseOverlay.Bounds bounds = markView.endLabel.bounds;
			bounds.width = w;
			bounds.height = h;
			// The same bounds object was changed in place; reassigning it keeps the label pointing
			// at it.
			markView.endLabel.bounds = bounds;
			float textSize = annotateEditText.getTextSize();
			this.markView.endLabel.textSize = textSize;
			this.markView.endLabel = null;
			this.annotateEditText.setText("");
			this.annotateEditText.setVisibility(View.INVISIBLE);
			this.cleanButton.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Inflates the tablet or phone layout, looks up every view, wires buttons and gestures, and
	 * adds a keyboard-watching layout listener to the window.
	 */
	public void initViews(Activity activity) {
		this.activity = activity;
		if (MyApplication.isLargeScreen) {
			this.rootView = activity.getLayoutInflater().inflate(R.layout.general_viewer, null);
		} else {
			this.rootView = activity.getLayoutInflater().inflate(R.layout.general_phone_viewer, null);
		}
		this.scaleView = (USScaleView) this.rootView.findViewById(R.id.general_scale);
		this.imageView = (USImageView) this.rootView.findViewById(R.id.general_image);
		this.grayBars = (ImageView) this.rootView.findViewById(R.id.general_grayBars);
		this.miLabel = (TextView) this.rootView.findViewById(R.id.general_mi_label);
		this.timeLabel = (TextView) this.rootView.findViewById(R.id.general_timelabel);
		this.gainLabel = (TextView) this.rootView.findViewById(R.id.general_gainlabel);
		this.zoomLabel = (TextView) this.rootView.findViewById(R.id.general_zoomlabel);
		this.patientLayout = (LinearLayout) this.rootView.findViewById(R.id.general_patient_view);
		this.liveLabel = (TextView) this.rootView.findViewById(R.id.general_live_label);
		this.countLabel = (TextView) this.rootView.findViewById(R.id.general_count_label);
		this.markView = (USMarkView) this.rootView.findViewById(R.id.mark_view);
		this.biopsyView = (USBiopsyView) this.rootView.findViewById(R.id.general_biopsy);
		this.biopsyPositionLabel = (TextView) this.rootView.findViewById(R.id.general_biopsy_position_label);
		this.biopsyPositionXLabel = (TextView) this.rootView.findViewById(R.id.general_biopsy_position_x_label);
		this.biopsyAngleLabel = (TextView) this.rootView.findViewById(R.id.general_biopsy_angel_label);
		this.fiveButtonsLayout = (RelativeLayout) this.rootView.findViewById(R.id.general_fivebuttons_layout);
		this.upButton = (USButton) this.rootView.findViewById(R.id.general_btn_up);
		this.leftButton = (USButton) this.rootView.findViewById(R.id.general_btn_left);
		this.sureButton = (ImageButton) this.rootView.findViewById(R.id.general_btn_sure);
		this.rightButton = (USButton) this.rootView.findViewById(R.id.general_btn_right);
		this.downButton = (USButton) this.rootView.findViewById(R.id.general_btn_down);
		this.outLeftButton = (USButton) this.rootView.findViewById(R.id.general_btn_out_left);
		this.outRightButton = (USButton) this.rootView.findViewById(R.id.general_btn_out_right);
		this.cleanButton = (ImageButton) this.rootView.findViewById(R.id.general_clean);
		this.annotateEditText = (EditText) this.rootView.findViewById(R.id.general_annote_editext);
		this.infoLayout = (LinearLayout) this.rootView.findViewById(R.id.general_information);
		// Converts 10 physical millimetres to pixels from the display metrics.
		tenMillimetersPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10.0F, activity.getResources().getDisplayMetrics());
		this.setButtonListeners();
		this.setupGestures();
		// With hints off the info labels start fully transparent.
		if(!showHints) {
			this.setLabelAlpha(0);
		}

		this.screenHeight = (float) activity.getWindowManager().getDefaultDisplay().getHeight();
		this.keyboardShown = false;
		this.layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect localRect = new Rect();
				GeneralViewer.this.activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(localRect);
				// Keyboard height is the screen height minus the visible window frame, e.g. 1920 -
				// 1000 = 920.
				float keyboardHeight = (int) (screenHeight - (localRect.bottom - localRect.top));
				// Counted as open when above a third of the screen, e.g. 920 > 640.
				boolean visible = keyboardHeight > screenHeight / 3.0F;
				if(keyboardShown && !visible || !keyboardShown && visible){
					GeneralViewer viewer = GeneralViewer.this;
					viewer.keyboardShown = visible;
					Annotation label = viewer.markView.endLabel;
					if (label != null) {
						BaseOverlay.Bounds bounds = label.bounds;
						EditText text = null;
						float offsetY = 0;
						if (visible) {
							// only move the edit box when the keyboard would cover it
							if (bounds.y > localRect.bottom - localRect.top - 80) {
								text = viewer.annotateEditText;
								// Lifts the box to 150 px above the keyboard top, e.g. 1920 - 920
								// - 150 = 850.
								offsetY = screenHeight - keyboardHeight - 150.0F;
							} else {
								return;
							}
						} else {
							// On close the box goes back to the label's own position.
							viewer.annotateEditText.setX(bounds.x);
							text = annotateEditText;
							offsetY = bounds.y;
						}
						text.setY(offsetY);
					}
				}
			}
		};
		activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
	}
	
	/**
	 * Fills the biopsy labels from USBiopsyView's static state: mode 1 shows position and angle,
	 * mode 2 shows Y position, X from the point limit and radius; any other mode hides labels and
	 * pad and returns early.
	 */
	public void updateBiopsyLabels() {
		// One decimal place, e.g. 12.345 shows as 12.3.
		DecimalFormat formatter = new DecimalFormat("##0.0");
		switch (USBiopsyView.mode) {
			case 1: {
				biopsyPositionLabel.setText(MyApplication.context.getResources().getString(R.string.position) + "："
						+ String.valueOf(formatter.format((double) USBiopsyView.angleState.position)) + "mm");
				biopsyAngleLabel
						.setText(MyApplication.context.getResources().getString(R.string.angle) + USBiopsyView.angleState.angle + "°");
				biopsyPositionLabel.setVisibility(View.VISIBLE);
				biopsyPositionXLabel.setVisibility(View.INVISIBLE);
				biopsyAngleLabel.setVisibility(View.VISIBLE);
				biopsyAngleLabel.invalidate();
				break;
			}
			case 2: {
				biopsyPositionLabel.setText(MyApplication.context.getResources().getString(R.string.position) + "Y："
						+ String.valueOf(formatter.format((double) USBiopsyView.pointState.position)) + "mm");
				biopsyPositionXLabel.setText(MyApplication.context.getResources().getString(R.string.position) + "X："
						+ String.valueOf(formatter.format((double) USBiopsyView.pointState.limit)) + "mm");
				biopsyAngleLabel.setText(MyApplication.context.getResources().getString(R.string.radius)
						+ String.valueOf(formatter.format((double) USBiopsyView.pointState.magnitude)) + "mm");
				biopsyPositionLabel.setVisibility(View.VISIBLE);
				biopsyPositionXLabel.setVisibility(View.VISIBLE);
				biopsyAngleLabel.setVisibility(View.VISIBLE);
				break;
			}
			default: {
				biopsyPositionLabel.setVisibility(View.INVISIBLE);
				biopsyPositionXLabel.setVisibility(View.INVISIBLE);
				biopsyAngleLabel.setVisibility(View.INVISIBLE);
				setButtonsVisible(false);
				return;
			}
		}
		// Reached only for modes 1 and 2, so the pad shows only while a guide is active.
		setButtonsVisible(true);
	}

	/**
	 * Synchronized so concurrent first calls still create one viewer.
	 */
	public static synchronized GeneralViewer getInstance() {
		if (instance == null) {
			instance = new GeneralViewer();
		}

		return instance;
	}

	@Override
	public boolean isColorMode() {
		return true;
	}

	@Override
	public void updateModeLabel(int opType) {
		super.updateModeLabel(opType);
		if (opType == 1) {
			if (markView != null) {

				this.measureFlag = false;
			}
		} else {

			if (biopsyView != null) {
				this.biopsyMode = false;
				this.biopsyAngleLabel.setVisibility(View.INVISIBLE);
				this.biopsyPositionLabel.setVisibility(View.INVISIBLE);
				this.biopsyPositionXLabel.setVisibility(View.INVISIBLE);
				this.setButtonsVisible(false);
			}
		}

	}
	
	/**
	 * All eight buttons share onClick, which tells them apart by view id.
	 */
	public void setButtonListeners() {
		this.upButton.setOnClickListener(this);
		this.leftButton.setOnClickListener(this);
		this.sureButton.setOnClickListener(this);
		this.rightButton.setOnClickListener(this);
		this.downButton.setOnClickListener(this);
		this.cleanButton.setOnClickListener(this);
		this.outLeftButton.setOnClickListener(this);
		this.outRightButton.setOnClickListener(this);
	}
	
	/**
	 * Every touch on the root view goes to the gesture detector, the root takes focus, and the
	 * event is always consumed.
	 */
	public void setupGestures() {
		this.gestureDetector = new GestureDetector(this.activity, new GestureListener());
		this.rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				rootView.setFocusable(true);
				rootView.setFocusableInTouchMode(true);
				rootView.requestFocus();
				return true;
			}
		});
		this.rootView.setClickable(true);
		this.rootView.setLongClickable(true);
	}
	
	/**
	 * Mode 1 hides the outer buttons, mode 2 shows them; both turn biopsy mode on. Other values
	 * still reach the biopsy view but leave biopsyMode as it was.
	 */
	public void setBiopsyMode(int mode) {
		if (this.biopsyView != null) {
			this.biopsyView.setBiopsy(mode);
			if (mode == 1) {
				this.outLeftButton.setVisibility(View.INVISIBLE);
				this.outRightButton.setVisibility(View.INVISIBLE);
				this.biopsyMode = true;
			} else if (mode == 2) {
				this.outLeftButton.setVisibility(View.VISIBLE);
				this.outRightButton.setVisibility(View.VISIBLE);
				this.biopsyMode = true;
			}
			this.updateBiopsyLabels();
		}
	}

	@Override
	public void onClick(View v) {
		Shape shape = null;
		BaseOverlay.Coordinate coordinate = null;
		int id;
		if(biopsyMode){
			id = v.getId();
			switch(id){
				case R.id.enhance_btn_up:
				case R.id.general_btn_up:
					this.biopsyView.move(0);
					break;
				case R.id.enhance_btn_left:
				case R.id.general_btn_left:
					// In point mode (2) left and right use moves 5 and 4; otherwise 2 and 3.
					if(USBiopsyView.mode == 2) {
						this.biopsyView.move(5);
					} else {
						this.biopsyView.move(2);
					}
					break;
				case R.id.enhance_btn_sure:
				case R.id.general_btn_sure:
					this.biopsyMode = false;
					this.biopsyAngleLabel.setVisibility(View.INVISIBLE);
					this.biopsyPositionLabel.setVisibility(View.INVISIBLE);
					this.biopsyPositionXLabel.setVisibility(View.INVISIBLE);
					this.setButtonsVisible(false);
					return;
				case R.id.enhance_btn_right:
				case R.id.general_btn_right:
					if(USBiopsyView.mode == 2) {
						this.biopsyView.move(4);
					} else {
						this.biopsyView.move(3);
					}
					break;
				case R.id.enhance_btn_down:
				case R.id.general_btn_down:
					this.biopsyView.move(1);
					break;
				// The outer buttons reuse moves 3 and 2, swapped against the plain arrows.
				case R.id.enhance_btn_out_left:
				case R.id.general_btn_out_left:
					this.biopsyView.move(3);
					break;
				case R.id.enhance_btn_out_right:
				case R.id.general_btn_out_right:
					this.biopsyView.move(2);
					break;
				default:
					return;
			}
			this.updateBiopsyLabels();
		}else{
			if(!biopsyMode){
				id = v.getId();
				switch(id){
					case R.id.color_btn_up:
					case R.id.color_ex_btn_up:
					case R.id.enhance_btn_up:
					case R.id.general_btn_up:
						if(this.markView.endMarker != null){
							coordinate = this.markView.endMarker.getSelectedPoint();
							if(coordinate != null){
								// Each click moves 2 px; screen y grows downward, so up subtracts.
								coordinate.y -= 2.0F;
								break;
							}
						}
						// No shape or no selected point means nothing changed, so the redraw below
						// is skipped.
						return;
					case R.id.color_btn_left:
					case R.id.color_ex_btn_left:
					case R.id.enhance_btn_left:
					case R.id.general_btn_left:
						if(this.markView.endMarker != null){
							coordinate = this.markView.endMarker.getSelectedPoint();
							if(coordinate != null){
								coordinate.x -= 2.0F;
								break;
							}
						}
						return;
					case R.id.color_btn_right:
					case R.id.color_ex_btn_right:
					case R.id.enhance_btn_right:
					case R.id.general_btn_right:
						if(this.markView.endMarker != null){
							coordinate = this.markView.endMarker.getSelectedPoint();
							if(coordinate != null){
								coordinate.x += 2.0F;
								break;
							}
						}
						return;
					case R.id.color_btn_down:
					case R.id.color_ex_btn_down:
					case R.id.enhance_btn_down:
					case R.id.general_btn_down:
						if(this.markView.endMarker != null){
							coordinate = this.markView.endMarker.getSelectedPoint();
							if(coordinate != null){
								coordinate.y += 2.0F;
								break;
							}
						}
						return;
					case R.id.color_btn_sure:
					case R.id.color_ex_btn_sure:
					case R.id.enhance_btn_sure:
					case R.id.general_btn_sure:
						// Commits the measurement: clears its selection, ends editing and hides
						// the pad.
						shape = this.markView.endMarker;
						if(shape != null){
							shape.clear();
							this.markView.endMarker = null;
							this.setButtonsVisible(false);
							break;
						}
						return;
					case R.id.color_clean:
					case R.id.color_ex_clean:
					case R.id.enhance_clean:
					case R.id.general_clean:
						if(this.markView.endMarker != null){
							this.markView.overlay.remove(this.markView.endMarker);

							this.cleanButton.setVisibility(View.INVISIBLE);
							this.markView.invalidate();
							this.fiveButtonsLayout.setVisibility(View.INVISIBLE);
							// Removing the measurement also reopens a closed area.
							if (measureFlag) {
								markView.overlay.closed = false;
								measureFlag = false;
							}
							return;
						} else if(markView.endLabel != null){
							markView.overlay.remove(markView.endLabel);
							annotateEditText.setHint("ANNOTATE");
							annotateEditText.setVisibility(View.INVISIBLE);
							cleanButton.setVisibility(View.INVISIBLE);
							break;
						}
						return;
					default:
						return;
				}
				markView.invalidate();
			}
		}
	}

	/**
	 * Maps steps 0 to 10 onto alpha 0 to 255 with integer division, e.g. 5 gives 1275 / 10 = 127.
	 */
	public void setLabelAlpha(int alpha) {
		alpha = alpha * 255 / 10;
		timeLabel.setTextColor(Color.argb(alpha, 245, 245, 220)); //米白
		gainLabel.setTextColor(Color.argb(alpha, 245, 245, 220));
		zoomLabel.setTextColor(Color.argb(alpha, 245, 245, 220));
		if (miLabel != null) {
			miLabel.setTextColor(Color.argb(alpha, 245, 245, 220));
		}
		if (patientLayout != null) {
			// Patient labels follow the alpha only with hints on; with hints off they stay
			// transparent. Both branches act only when the id label exists.
			if (showHints) {
				TextView _idLabel = (TextView) patientLayout.findViewById(R.id.patient_id_label);
				if (_idLabel != null) {
					_idLabel.setTextColor(Color.argb(alpha, 245, 245, 220));
					((TextView) patientLayout.findViewById(R.id.patient_name_label))
							.setTextColor(Color.argb(alpha, 245, 245, 220));
					((TextView) patientLayout.findViewById(R.id.patient_sex_label))
							.setTextColor(Color.argb(alpha, 245, 245, 220));
					((TextView) patientLayout.findViewById(R.id.patient_age_label))
							.setTextColor(Color.argb(alpha, 245, 245, 220));
					((TextView) patientLayout.findViewById(R.id.patient_lmp_label))
							.setTextColor(Color.argb(alpha, 245, 245, 220));
				}
			} else {
				TextView _idLabel = (TextView) patientLayout.findViewById(R.id.patient_id_label);
				if (_idLabel != null) {
					_idLabel.setTextColor(Color.argb(0, 245, 245, 220));
					((TextView) patientLayout.findViewById(R.id.patient_name_label))
							.setTextColor(Color.argb(0, 245, 245, 220));
					((TextView) patientLayout.findViewById(R.id.patient_sex_label))
							.setTextColor(Color.argb(0, 245, 245, 220));
					((TextView) patientLayout.findViewById(R.id.patient_age_label))
							.setTextColor(Color.argb(0, 245, 245, 220));
					((TextView) patientLayout.findViewById(R.id.patient_lmp_label))
							.setTextColor(Color.argb(0, 245, 245, 220));
				}
			}
		}
	}
	
	/**
	 * Hiding also hides the outer buttons; showing leaves them as setBiopsyMode set them.
	 */
	public void setButtonsVisible(boolean visible) {
		if (visible) {
			this.fiveButtonsLayout.setVisibility(View.VISIBLE);
		} else {
			this.fiveButtonsLayout.setVisibility(View.INVISIBLE);
			this.outLeftButton.setVisibility(View.INVISIBLE);
			this.outRightButton.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Reads the cache scale, so it only holds the current frame's value after the cache has loaded
	 * it.
	 */
	public void setupScale(FrameInfo frame) {
		this.bitmapCache = BitmapCache.get("GENERAL_VIEW_DSCOR");
		this.scaleView.setScale(this.bitmapCache.getScale());
		this.scaleView.setRevert(false);
	}

	/**
	 * Ten 100 ms ticks; each tick posts an alpha step to messageHandler, so one fade lasts about a
	 * second.
	 */
	public class RefreshThread extends Thread{
		public boolean countUp = false;
		/**
		 * Volatile so a stop set on the UI thread is seen by the loop; the check after each sleep
		 * keeps a stopped thread from posting again.
		 */
		public volatile boolean running = true;
		
		@Override
		public void run(){
			int time = 0;
			while(this.running && time < 10){
				try{
					Thread.sleep(100L);
				} catch (Exception e){
					e.printStackTrace();
				}

				++time;
				if(this.running){
					Message ms = new Message();
					ms.what = 20004;
					// Counting up sends 1 to 10; counting down sends 9 to 0.
					ms.obj = this.countUp? time : 10 - time;
					messageHandler.sendMessage(ms);
				}
			}
		}
	}

	/**
	 * Turns horizontal flings into messages: a leftward swipe (start x greater than end x) sends
	 * 8193, a rightward one 8194; mostly vertical flings send nothing.
	 */
	public class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			float dx = e1.getX() - e2.getX();
			float dy = e1.getY() - e2.getY();
			if (Math.abs(dx) > Math.abs(dy)) {
				Message message;
				if (dx > 0) {
					message = new Message();
					message.what = 8193;
				} else {
					message = new Message();
					message.what = 8194;
				}
				eventHandler.sendMessage(message);
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}
}
