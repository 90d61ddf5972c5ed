package com.mimero.dumanscanner_android.swipe_list_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * A list row that slides left under a sideways drag to show a menu on its right.
 * The first child from the layout is the row content; menuLayout, added here after it, holds the
 * menu items, and a click on one of them goes to the OnMenuClickListener.
 */
public class SwipeLayout extends ViewGroup {

    public interface OnMenuClickListener {
        void onMenuClick(SwipeLayout row, View item);
    }

    /** Called when the row settles open or closed. */
    public interface OnSwitchScrollListener {
        void onSwitchScroll(SwipeLayout row, boolean open);
    }

    /** Called when a sideways drag of the row begins. */
    public interface OnStartScrollListener {
        void onStartScroll(SwipeLayout row);
    }

    public LinearLayout menuLayout;

    private OnMenuClickListener menuClickListener;
    private OnSwitchScrollListener switchScrollListener;
    private OnStartScrollListener startScrollListener;

    private final Scroller scroller;
    private final int touchSlop;
    private float downX, downY, lastX;
    private boolean dragging;
    private boolean open;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        menuLayout = new LinearLayout(context);
        menuLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Every item put into the menu reports its clicks to the menu listener.
        menuLayout.setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                child.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View item) {
                        if (menuClickListener != null) {
                            menuClickListener.onMenuClick(SwipeLayout.this, item);
                        }
                    }
                });
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addView(menuLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnMenuClickListener(OnMenuClickListener listener) {
        menuClickListener = listener;
    }

    public void setOnSwitchScrollListener(OnSwitchScrollListener listener) {
        switchScrollListener = listener;
    }

    public void setOnStartScrollListener(OnStartScrollListener listener) {
        startScrollListener = listener;
    }

    public boolean isOpen() {
        return open;
    }

    /** Slides the menu fully into view. */
    public void open() {
        settle(true);
    }

    /** Slides the menu back out of view. */
    public void close() {
        settle(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View content = getChildAt(0);
        measureChild(content, widthMeasureSpec, heightMeasureSpec);
        int width = resolveSize(content.getMeasuredWidth(), widthMeasureSpec);
        int height = resolveSize(content.getMeasuredHeight(), heightMeasureSpec);
        menuLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        getChildAt(0).layout(0, 0, width, height);
        // The menu waits just right of the row and comes into view as the row scrolls left.
        menuLayout.layout(width, 0, width + menuLayout.getMeasuredWidth(), height);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                return startDrag(event);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = event.getY();
                dragging = false;
                super.onTouchEvent(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && startDrag(event)) {
                    // A drag is not a click: drop the pressed state the down event started.
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (dragging) {
                    int x = getScrollX() + (int) (lastX - event.getX());
                    scrollTo(Math.max(0, Math.min(x, menuLayout.getWidth())), 0);
                    lastX = event.getX();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Past half the menu width the row opens, otherwise it closes.
                    settle(getScrollX() > menuLayout.getWidth() / 2);
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidate();
        }
    }

    /** Starts a drag once the finger has moved sideways farther than the touch slop. */
    private boolean startDrag(MotionEvent event) {
        float dx = event.getX() - downX;
        float dy = event.getY() - downY;
        if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
            dragging = true;
            lastX = event.getX();
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            if (startScrollListener != null) {
                startScrollListener.onStartScroll(this);
            }
        }
        return dragging;
    }

    private void settle(boolean toOpen) {
        int target = toOpen ? menuLayout.getWidth() : 0;
        scroller.abortAnimation();
        scroller.startScroll(getScrollX(), 0, target - getScrollX(), 0);
        invalidate();
        if (open != toOpen) {
            open = toOpen;
            if (switchScrollListener != null) {
                switchScrollListener.onSwitchScroll(this, toOpen);
            }
        }
    }
}
