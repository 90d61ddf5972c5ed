/*
 * Turns raw touches on the annotation view into edits of the viewer's mark view state, where
 * startLabel and startMarker are shapes still being placed and endLabel and endMarker are the
 * selected ones. On touch down it anchors a pending label, feeds a point to an unfinished marker,
 * or clears the overlay and hit-tests for an existing shape, then lays out the clean button, edit
 * box and clickability from what is selected. Move extends an area trace, drags the selected
 * marker or steps the selected label; up closes an area trace and cancels the pending long-press
 * jump. onTouch always returns false.
 */
package app.annotation;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.frame.process.BitmapCache.Point;

import java.util.ArrayList;

public class AnnotationTouchListener implements View.OnTouchListener {
    /**
     * Minimum travel in pixels, on either axis, since the last applied label move before the label
     * is moved again.
     */
    private final float THRESHOLD = 60;
    /**
     * Y of the last touch down; a marker drag starts only once the finger is more than 10 pixels
     * away from it vertically.
     */
    public float touchDownY;
    /**
     * lastX and lastY hold the raw touch of the last down or of the last applied label step, the
     * base for THRESHOLD.
     */
    public float lastX;
    public float lastY;
    /**
     * The viewer whose fields hold all selection, mode and widget state that this listener reads
     * and changes.
     */
    public final GeneralViewer owner;
    public AnnotationTouchListener(GeneralViewer viewer) {
        owner = viewer;
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The keyboard is hidden on every event, before the biopsy check, so even touches that are
        // ignored dismiss it.
        InputMethodManager imm = (InputMethodManager) owner.activity.
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(owner.annotateEditText.getWindowToken(), 0);
        // Returning false leaves the event unconsumed, and in biopsy mode no state is touched.
        if (owner.biopsyMode) {
            return false;
        }

        // x and y start as the raw touch but may be clamped below when a label is anchored.
        float x, y;
        //offset points so that they are centered at fingertips
        Point originalPoint, latestPoint;


        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Set on every down and cleared by a long enough drag or by lifting;
                // PositionUpdateThread reads it after its delay.
                owner.longPressPending = true;
                x = event.getX();
                y = event.getY();

                originalPoint = new Point(event.getX(), event.getY());
                // The offset is 0.7 × tenMillimetersPx on both axes; for example, a value of 20
                // shifts the point 14 up and 14 left.
                latestPoint = new Point((float) (event.getX() - GeneralViewer.tenMillimetersPx * 0.7), (float) (event.getY() - GeneralViewer.tenMillimetersPx * 0.7));
                touchDownY = event.getY();
                lastX = event.getX();
                lastY = event.getY();
                // A label without bounds takes its place from this tap, clamped so the edit box
                // fits inside the root view: with a root height of 1000 and an edit box height of
                // 100, a tap at y 950 becomes 900; the width limit keeps an extra 80 pixels free,
                // and the height is fixed at 50.
                if (owner.markView.startLabel != null && !owner.markView.startLabel.hasBounds()) {
                    if (y > owner.rootView.getHeight() - owner.annotateEditText.getHeight()) {
                        y = owner.rootView.getHeight() - owner.annotateEditText.getHeight();
                    }
                    if (x > owner.rootView.getWidth() - owner.annotateEditText.getWidth() - 80) {
                        x = owner.rootView.getWidth() - owner.annotateEditText.getWidth() - 80;
                    }
                    BaseOverlay.Bounds bounds = new BaseOverlay.Bounds(x, y, owner.annotateEditText.getWidth(), 50);
                    owner.markView.startLabel.bounds = bounds;
                    float textSize = owner.annotateEditText.getTextSize();
                    owner.markView.startLabel.textSize = textSize;

                    owner.markView.invalidate();

                    // Once bounded, the label moves from start to selected, so the next tap does
                    // not place it again.
                    if (owner.markView.startLabel.hasBounds()) {
                        owner.markView.endLabel = owner.markView.startLabel;
                        owner.markView.startLabel = null;
                    }
                } else if (owner.markView.startMarker != null && !owner.markView.startMarker.isComplete()) {
                    // Area markers take the raw touch, while other markers take the offset point;
                    // a finished non-area marker is released and a type 1 shape found at the
                    // offset point becomes the selection.
                    if (owner.markView.startMarker.isAreaMeasurable()) {
                        owner.markView.startMarker.addPoint(originalPoint);
                    } else {
                        owner.markView.startMarker.addPoint(latestPoint);
                        owner.markView.invalidate();
                        if (owner.markView.startMarker.isComplete()) {
                            owner.markView.startMarker = null;
                        }
                        Shape hit = owner.markView.overlay.findTool(latestPoint);
                        if (hit != null && hit.getType() == 1) {
                            owner.markView.endMarker = (BaseOverlay) hit;
                        }
                    }
                } else {
                    // With nothing pending, the overlay is cleared and the selected marker is
                    // reset before the raw touch is hit-tested: type 1 selects a marker, and type
                    // 2 selects a label after the current text edit is committed.
                    owner.markView.overlay.clear();
                    owner.markView.endMarker = null;
                    Shape hit = owner.markView.overlay.findTool(originalPoint);

                    if (hit != null) {
                        if (hit.getType() == 1) {
                            owner.markView.endMarker = (BaseOverlay) hit;
                            // Jumps the marker to the touch after 300 ms, unless a drag or lift
                            // clears longPressPending first.
                            new PositionUpdateThread(owner, x, y).start();
                        } else if (hit.getType() == 2) {
                            owner.finishEditingText();
                            owner.markView.endLabel = (Annotation) hit;
                        }
                    } else {
                        if (owner.measureFlag) {
                            // getClosedPolyline returns only area-measurable lines, which is what
                            // this cast to AreaOverlay relies on.
                            AreaOverlay polyLine = (AreaOverlay) owner.markView.overlay.getClosedPolyline();
                            if (polyLine != null) {
                                ArrayList<Point> points = polyLine.points;
                                // nearest vertex to the touch, only counting those within 50
                                float nearest = 10000;
                                // Tracks the shortest vertex distance below 50; with distances 30,
                                // 15 and 70 it ends at 15, while with only 30 and 70 it ends at
                                // 30.
                                for (int i = 0; i < points.size(); i++) {
                                    Point point = points.get(i);
                                    float dx = point.x - originalPoint.x;
                                    float dy = point.y - originalPoint.y;
                                    float distance = (float) Math.sqrt(dy * dy + dx * dx);
                                    if (distance < 50 && distance < nearest) {
                                        nearest = distance;
                                    }
                                }
                                // From the example, 15 passes and 30 does not; on a pass the
                                // overlay is hit-tested 5 pixels inside the top-left corner of the
                                // line's bounds, and the returned shape is not kept.
                                boolean closeToSegment = nearest < 20;
                                if (closeToSegment) {
                                    float x1 = polyLine.bounds.x + 5;
                                    float y1 = polyLine.bounds.y + 5;
                                    latestPoint = new Point(x1, y1);
                                    owner.markView.overlay.findTool(latestPoint);
                                }
                            }

                        }

                        // A tap on empty space commits any text being edited and leaves no marker
                        // selected.
                        owner.finishEditingText();
                        owner.markView.endMarker = null;
                    }
                }

                if (owner.markView.endMarker != null) {
                    if (owner.markView.endMarker.isHit()) {
                        // The clean button sits 40 pixels inside the right edge and 10 below the
                        // top of a marker that is hit; selecting an area marker also turns
                        // measureFlag on.
                        owner.cleanButton.setX(owner.markView.endMarker.getBounds().x + owner.markView.endMarker.getBounds().width - 40);
                        owner.cleanButton.setY(owner.markView.endMarker.getBounds().y + 10);
                        owner.cleanButton.setVisibility(View.VISIBLE);
                        if (owner.markView.endMarker.isAreaMeasurable()){
                            owner.measureFlag = true;
                        }
                    }
                } else if (owner.markView.endLabel != null) {
                    // For a label, the clean button sits at the right edge and top of its bounds.
                    owner.cleanButton.setX(owner.markView.endLabel.bounds.x + owner.markView.endLabel.bounds.width);
                    owner.cleanButton.setY(owner.markView.endLabel.bounds.y);
                    owner.cleanButton.setVisibility(View.VISIBLE);
                } else {
                    owner.cleanButton.setVisibility(View.INVISIBLE);
                }
                owner.markView.invalidate();
                // With no marker selected, the buttons hide and the view is clickable only for a
                // selected label; a closed area trace in progress makes it unclickable, and any
                // other pending marker leaves clickability as it was.
                if (owner.markView.endMarker == null) {
                    owner.setButtonsVisible(false);
                    if (owner.markView.startMarker != null) {
                        if (owner.markView.startMarker.isAreaMeasurable() && ((AreaOverlay) owner.markView.startMarker).closed) {
                            owner.markView.setClickable(false);
                        }
                    } else if (owner.markView.endLabel != null) {
                        owner.markView.setClickable(true);
                    } else {
                        owner.markView.setClickable(false);
                    }
                } else {
                    owner.markView.setClickable(true);
                    // The marker buttons are shown only for a marker that has a position.
                    if (owner.markView.endMarker.getPosition() != null) {
                        owner.setButtonsVisible(true);
                    }
                }
                // The edit box is laid over the selected label, showing its text when that is
                // non-empty and the hint otherwise.
                if (owner.markView.endLabel != null) {
                    BaseOverlay.Bounds bounds = owner.markView.endLabel.bounds;
                    owner.annotateEditText.setX(bounds.x);
                    owner.annotateEditText.setY(bounds.y);
                    owner.annotateEditText.setWidth((int) (bounds.width));
                    String text = owner.markView.endLabel.text;
                    if (text != null) {
                        if (text.length() > 0) {
                            owner.annotateEditText.setText(text);
                        } else {
                            owner.annotateEditText.setHint("ANNOTATE");
                        }
                    } else {
                        owner.annotateEditText.setHint("ANNOTATE");
                    }
                    owner.annotateEditText.setVisibility(View.VISIBLE);
                }

                break;
            case MotionEvent.ACTION_MOVE:
                // While an area is traced, each move appends the raw touch as a vertex and keeps
                // measureFlag on.
                if (owner.markView.startMarker != null &&
                        owner.markView.startMarker.isAreaMeasurable()) {
                    x = event.getX();
                    y = event.getY();
                    originalPoint = new Point(x, y);
                    owner.markView.startMarker.addPoint(originalPoint);
                    owner.markView.invalidate();
                    owner.measureFlag = true;
                } else if (owner.markView.endMarker != null) {
                    if (owner.markView.endMarker.getPosition() != null) {
                        // Clearing longPressPending here also cancels the pending PositionUpdateThread
                        // jump, so the drag is not overwritten.
                        if (Math.abs(touchDownY - event.getY()) > 10) {
                            // The dragged marker uses the same 0.7 × tenMillimetersPx offset as
                            // touch down, so it stays above and left of the finger.
                            owner.longPressPending = false;
                            owner.markView.endMarker.getPosition().x = (float) (event.getX() - GeneralViewer.tenMillimetersPx * 0.7);
                            owner.markView.endMarker.getPosition().y = (float) (event.getY() - GeneralViewer.tenMillimetersPx * 0.7);
                            owner.markView.invalidate();
                        }
                    }
                } else if (owner.markView.endLabel != null) {
                    // The label moves in steps and is then clamped: with a view width of 1000 and
                    // a label width of 300, x is capped at 640, and the lower bound of 40 on y is
                    // applied last, so it wins on a short view.
                    if (Math.abs(event.getX() - lastX) > THRESHOLD || Math.abs(event.getY() - lastY) > THRESHOLD) {
                        BaseOverlay.Bounds bounds = owner.markView.endLabel.bounds;
                        bounds.x = event.getX();
                        bounds.y = event.getY();
                        if (bounds.x > owner.markView.getWidth() - bounds.width - 60) {
                            bounds.x = owner.markView.getWidth() - bounds.width - 60;
                        }
                        if (bounds.y > owner.markView.getHeight() - bounds.height - 60) {
                            bounds.y = owner.markView.getHeight() - bounds.height - 60;
                        }
                        if (bounds.y < 40) {
                            bounds.y = 40;
                        }

                        owner.markView.endLabel.bounds = bounds;
                        owner.markView.invalidate();
                        // The clean button and edit box follow the label; here the button sits 10
                        // pixels below the top, not level with it as on touch down.
                        owner.cleanButton.setX(bounds.x + bounds.width);
                        owner.cleanButton.setY(bounds.y + 10);
                        owner.annotateEditText.setX(bounds.x);
                        owner.annotateEditText.setY(bounds.y);
                        // The raw touch, not the clamped bounds, becomes the base for the next
                        // threshold check.
                        lastX = event.getX();
                        lastY = event.getY();
                    }
                }

                break;
            case MotionEvent.ACTION_UP:
                // Lifting adds the final vertex, closes the polygon and releases startMarker, so
                // the next touch down no longer extends it.
                if (owner.markView.startMarker != null &&
                        owner.markView.startMarker.isAreaMeasurable()) {
                    x = event.getX();
                    y = event.getY();
                    originalPoint = new Point(x, y);
                    owner.markView.startMarker.addPoint(originalPoint);
                    AreaOverlay areaPloygon = (AreaOverlay) owner.markView.startMarker;
                    areaPloygon.closed = true;
                    owner.markView.startMarker = null;
                }
                // Every lift makes the view unclickable, redraws it and cancels any pending
                // long-press jump.
                owner.markView.setClickable(false);
                owner.markView.invalidate();
                owner.longPressPending = false;
                break;
        }
        return false;
    }
}
