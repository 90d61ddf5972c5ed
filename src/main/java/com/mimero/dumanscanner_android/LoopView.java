/*
 * Draws a vertical wheel picker: a list of strings laid over half a circle, with each row squeezed
 * by the sine of its angle and two divider lines marking the selected row. calculateLayout derives
 * the row height, arc size, view size and divider positions from the widest label and the text
 * height. onMeasure reports that size, and onDraw turns scrollOffset into a current index and
 * paints the rows around it. onTouchEvent moves scrollOffset while dragging, and on release
 * startScroll hands a target offset to a LoopScrollTask that repeats every 10 ms on a
 * single-thread executor.
 */
package com.mimero.dumanscanner_android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.annotation.ActivityCallback;
import app.annotation.GestureListener;
import app.annotation.LoopScrollTask;
import app.annotation.LoopViewHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class LoopView extends View {

    /**
     * Labels shown by the wheel, kept by reference from setItems; a null or empty list makes
     * onDraw paint nothing, not even the dividers.
     */
    public List<String> items;
    public boolean isChannelSelect = false;
    /**
     * Widest label in pixels, measured with focusPaint. calculateLayout only ever raises it, so it
     * keeps the largest width seen across every list set so far; MAX_TEXT_HEIGHT behaves the same
     * way.
     */
    public int MAX_TEXT_WIDTH;
    public Context context;
    public Handler handler;
    public GestureDetector gestureDetector;
    /**
     * Scroll tasks run one at a time on this single thread; startScroll cancels the previous task
     * before it schedules the next.
     */
    public ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    public ScheduledFuture<?> scheduledTask;
    public Paint normalPaint, focusPaint, dividerPaint, blur1Paint;
    public int MAX_TEXT_HEIGHT;
    /**
     * Item index shown at scrollOffset zero; -1 asks calculateLayout to pick a default.
     */
    public int initPosition;
    public int visibleItemCount;//需要绘制的item个数
    public boolean cyclic;
    public int paddingLeftPx;
    public int paddingRightPx;
    public int viewHeight;
    public int viewWidth;
    public int arcRadius;
    public int arcLength;
    public int upperLineY;
    public int lowerLineY;
    /**
     * Row height multiplier: one row is MAX_TEXT_HEIGHT * lineSpacing pixels tall.
     */
    public float lineSpacing;
    public float lastRawY;
    /**
     * Scroll position in pixels, growing toward later items; dividing it by the row height gives
     * the number of rows passed.
     */
    public int scrollOffset;
    /**
     * Pixel distance still to scroll, set by a tap in onTouchEvent or by the snap in startScroll,
     * and handed to LoopScrollTask.
     */
    public int targetOffset;
    public long lastTouchTime;
    /**
     * Index drawn in the middle slot, recomputed from scrollOffset on every onDraw.
     */
    public int currentIndex;
    public int scrolledItemCount;
    public ActivityCallback listener;
    //字体大小通过自己设置
    public int textSize;
    /**
     * In channel mode, normalColor and focusGreenColor mark channels up to 13, and normalRedColor
     * and focusRedColor mark those above 13; selectedColor marks labels that match values.
     */
    public int focusColor, dividerColor, normalColor, normalRedColor, focusRedColor, focusGreenColor, selectedColor;
    /**
     * Set while drawing the row between the dividers, as items.indexOf of that label, so duplicate
     * labels report the first match.
     */
    public int selectedItem;
    public int value = 1;
    /**
     * Labels ending in a space and any of these numbers get selectedColor, which overrides every
     * other colour rule in onDraw.
     */
    public List<Integer> values = new ArrayList<>();

    /**
     * Sets defaults and builds the paints. textSize is 0 when the paints are created; the closing
     * setTextSize(16) then gives normalPaint and focusPaint 16 scaled by screen density. handler
     * and gestureDetector are both built around this view.
     */
    public final void init(Context context) {
        this.context = context;
        handler = new LoopViewHandler(this);
        gestureDetector = new GestureDetector(context, new GestureListener(LoopView.this));
        gestureDetector.setIsLongpressEnabled(false);

        lineSpacing = 2.0f;
        cyclic = true;
        visibleItemCount = 9;
        textSize = 0;

        focusColor = 0xFF313131;//专注的颜色
        selectedColor = 0xFFFFA500;
        dividerColor = 0xFFC5C5C5;//分割线的颜色
        normalColor = 0xFFCCFF99;//有影子的字体颜色
        //下面是关于除了专注颜色外的的其他几种颜色
        normalRedColor = 0xFF99CCFF;
        focusRedColor = 0xFF003399;
        focusGreenColor = 0xFF009933;
        scrollOffset = 0;
        initPosition = -1;
        /**
         * 通过Paint
         * 1、自定义View的基础工具的Paint。描述了渲染方式
         * 2、normalPaint  focusPaint dividerPaint 需要分别渲染
         * 3、setColor():颜色，setAntiAlias():抗锯齿，setTypeface():字体风格，setTextSize():字体大小，setTextScaleX():字体缩放，一般用于我们画字体
         */
        normalPaint = new Paint();
        normalPaint.setColor(normalColor);
        normalPaint.setAntiAlias(true);
        normalPaint.setTypeface(Typeface.MONOSPACE);
        normalPaint.setTextSize(textSize);

        blur1Paint = new Paint();
        blur1Paint.setColor(normalRedColor);
        blur1Paint.setAntiAlias(true);
        blur1Paint.setTypeface(Typeface.MONOSPACE);
        blur1Paint.setTextSize(textSize);

        focusPaint = new Paint();
        focusPaint.setColor(focusColor);
        focusPaint.setAntiAlias(true);
        // Only focusPaint stretches glyphs horizontally, so text inside the divider band is drawn
        // wider than rows outside it.
        focusPaint.setTextScaleX(1.1f);
        focusPaint.setTypeface(Typeface.MONOSPACE);
        focusPaint.setTextSize(textSize);

        dividerPaint = new Paint();
        dividerPaint.setColor(dividerColor);
        dividerPaint.setAntiAlias(true);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);//设置绘制的图层
        setTextSize(16.0f);//默认的字体大小
    }

    public enum ScrollMode {//刷动控制模式
        CLICK, FLING, DAGGLE
    }

    //重新动态赋值
    public final void calculateLayout() {
        // Without items this returns at once and leaves the previous layout untouched.
        if (this.items == null) {
            return;
        }
        Rect bounds = new Rect();
        // Both maxima only grow. The height comes from a fixed two-character sample, so it does
        // not depend on the labels and is measured only when the list is non-empty.
        for (int i = 0; i < this.items.size(); i++) {
            String item = items.get(i);
            //判断文字宽度
            focusPaint.getTextBounds(item, 0, item.length(), bounds);
            int width = bounds.width();
            if (width > MAX_TEXT_WIDTH) {
                MAX_TEXT_WIDTH = width;
            }
            //算高
            focusPaint.getTextBounds("星期", 0, 2, bounds);
            int height = bounds.height();
            if (height > MAX_TEXT_HEIGHT) {
                MAX_TEXT_HEIGHT = height;
            }
        }
        // The visible rows span half a circle: arcLength is the half circumference covering
        // visibleItemCount - 1 rows, viewHeight is its diameter and arcRadius its radius. Example:
        // text height 30, lineSpacing 2 and nine rows give arcLength 30*2*8 = 480, viewHeight
        // (int)(960/π) = 305 and arcRadius 152.
        arcLength = (int) (MAX_TEXT_HEIGHT * lineSpacing * (visibleItemCount - 1));
        viewHeight = (int) (2 * arcLength / Math.PI);
        arcRadius = (int) (arcLength / Math.PI);

        // Right padding is at least 5% of the widest label plus one pixel, and a larger preset
        // value is kept; a width of 200 gives 11.
        int newPaddingWidth = (int) (MAX_TEXT_WIDTH * 0.05) + 1;
        //算paddingRight
        if (paddingRightPx > newPaddingWidth) {
        } else {
            paddingRightPx = newPaddingWidth;
        }
        viewWidth = paddingLeftPx + MAX_TEXT_WIDTH + paddingRightPx;
        // The dividers sit one row height apart and are centred vertically; with viewHeight 305
        // and row height 60 they land at 122 and 182.
        upperLineY = (int) ((viewHeight - MAX_TEXT_HEIGHT * lineSpacing) / 2.0f);
        lowerLineY = (int) ((viewHeight + MAX_TEXT_HEIGHT * lineSpacing) / 2.0f);
        // The default start is the middle item when cyclic, e.g. (10 + 1) / 2 = 5 for ten items,
        // and the first item otherwise. A value set beforehand through setInitPosition is kept.
        if (initPosition == -1) {
            if (cyclic) {
                initPosition = (items.size() + 1) / 2;
            } else {
                initPosition = 0;
            }
        }
        currentIndex = initPosition;

    }


    /**
     * Both constructors run init, so the paints, handler and gesture detector exist before any
     * measure or draw.
     */
    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoopView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    //停止滑动的任务
    public void cancelScroll() {
        //先停止进程
        if (scheduledTask != null && !scheduledTask.isCancelled()) {
            // cancel(true) also interrupts a task that is running; clearing the field lets the
            // next call skip the check.
            scheduledTask.cancel(true);
            scheduledTask = null;
        }
    }

    //根据滑动的模式来进行进程的开启
    public void startScroll(ScrollMode stopMode) {
        //首先停止进程
        cancelScroll();

        /*
            根据滚动方式和关键点
         */
        if (stopMode == ScrollMode.FLING || stopMode == ScrollMode.DAGGLE) {
            // Drag and fling ends replace targetOffset with a snap to the nearest row boundary,
            // while CLICK keeps the target set by onTouchEvent. The remainder is a positive modulo
            // so that negative offsets work too. With row height 60, scrollOffset 130 leaves 10,
            // which is at most half a row, so the target -10 snaps back to 120. scrollOffset -70
            // leaves 50, so the target 10 moves on to -60.
            float itemHeight = lineSpacing * MAX_TEXT_HEIGHT;
            targetOffset = (int) ((scrollOffset % itemHeight + itemHeight) % itemHeight);
            if ((float) targetOffset > itemHeight / 2.0f) {
                targetOffset = (int) (itemHeight - (float) targetOffset);
            } else {
                targetOffset = -targetOffset;
            }
        }

        // Runs LoopScrollTask at once and then 10 ms after each run ends, with the target fixed
        // when scheduled; the future is kept so that cancelScroll can stop it.
        scheduledTask = executor.scheduleWithFixedDelay(new LoopScrollTask(this, targetOffset), 0, 10, TimeUnit.MILLISECONDS);
    }

    /**
     * Reports the wheel's own padding fields instead of the padding set on the View.
     */
    @Override
    public int getPaddingLeft() {
        return paddingLeftPx;
    }

    @Override
    public int getPaddingRight() {
        return paddingRightPx;
    }


    /**
     * Valid only after a frame has drawn a row between the dividers; before that it stays 0.
     */
    public final int getSelectedItem() {
        return selectedItem;
    }

    /**
     * The paints are shared, mutable state: each branch sets a colour right before drawText, so a
     * new branch must do the same or it inherits the previous row's colour.
     */
    @Override
    public void onDraw(Canvas canvas) {
        //确保不是空
        if (this.items == null || this.items.isEmpty())
            return;

        String[] visibleItemsNum = new String[visibleItemCount];//根据绘制的数量创建数组长度
        // change counts whole rows scrolled, truncated toward zero, and the modulo keeps the step
        // below one full lap. Example: ten items, initPosition 5 and row height 60; scrollOffset
        // 130 gives change 2 and index 7, while -130 gives -2 and index 3.
        int change = scrolledItemCount = (int) (scrollOffset / (lineSpacing * MAX_TEXT_HEIGHT));
        currentIndex = initPosition + (change % items.size());
        if (!cyclic) {//非循环模式，不满可见项，索引<0，索引=0。不满绘制索引<可见项-1，最大索引为样本长度-1
            if (currentIndex < 0) {
                currentIndex = 0;
            }
            if (currentIndex > items.size() - 1) {
                currentIndex = items.size() - 1;
            }
        } else {//循环模式，不满可见项，索引<0，索引=可见项
            // Since initPosition is an item index and the step stays within one lap, a single wrap
            // brings the index back into range.
            if (currentIndex < 0) {
                currentIndex = items.size() + currentIndex;
            }
            if (currentIndex > items.size() - 1) {
                currentIndex = currentIndex - items.size();
            }
        }
        int itemHeight = (int) (lineSpacing * MAX_TEXT_HEIGHT);
        // reverse is the part of a row already scrolled, in pixels, and is negative when
        // scrollOffset is negative; it shifts every slot by the same amount.
        int reverse = (int) (scrollOffset % (lineSpacing * MAX_TEXT_HEIGHT));
        //将绘制迭代器绘制模型存入数组
        for (int i = 0; i < visibleItemCount; i++) {
            // The middle slot, visibleItemCount / 2, holds currentIndex and the others hold its
            // neighbours; with nine slots, slot 0 is currentIndex - 4 and slot 8 is currentIndex +
            // 4. Cyclic lists wrap once, and in other lists slots past either end get an empty
            // string.
            int itemIndex = currentIndex - ((visibleItemCount / 2 - i));
            if (cyclic) {
                if (itemIndex < 0) {
                    itemIndex += items.size();
                }
                if (itemIndex > items.size() - 1) {
                    itemIndex -= items.size();
                }
                visibleItemsNum[i] = items.get(itemIndex);
            } else if (itemIndex < 0) {
                visibleItemsNum[i] = "";
            } else if (itemIndex > items.size() - 1) {
                visibleItemsNum[i] = "";
            } else {
                visibleItemsNum[i] = items.get(itemIndex);
            }
        }
        int l = paddingLeftPx;
        //上线
        canvas.drawLine(0.0f, upperLineY, viewWidth, upperLineY, dividerPaint);
        //下线
        canvas.drawLine(0.0f, lowerLineY, viewWidth, lowerLineY, dividerPaint);
        for (int i = 0; i < visibleItemCount; i++) {
            canvas.save();
            //itemHeight ：行高
            float r = MAX_TEXT_HEIGHT * lineSpacing;
            // Each slot's distance along the arc becomes an angle from 0 to π, and shift is that
            // angle in degrees measured from the middle, so slots outside 0 < y < arcLength are
            // skipped. With row height 60, arcLength 480 and reverse 0, slots 0 and 8 fall on the
            // ends and only seven rows are painted.
            float itemTextDrawY = i * r - reverse;
            double radian = itemTextDrawY * Math.PI / arcLength;
            float shift = (float) (90 - (radian / Math.PI) * 180);

            Log.d("EEE", "! " + i + " : " + visibleItemsNum[i] + " ; " + visibleItemsNum[i].endsWith(" 1") + " ; " + value + " ; " + visibleItemsNum[i].endsWith(" " + value));
            if (shift >= 90f || shift <= -90f) {
                canvas.restore();
                continue;
            } else {
                // The row's top follows the circle, with cos giving its drop from the top, and
                // half of its squeezed height is subtracted to centre it. For the middle slot the
                // angle is π/2, so with radius 152 and text height 30 translateY = 152 - 15 = 137,
                // inside the dividers at 122 and 182.
                int translateY = (int) ((arcRadius - Math.cos(radian) * arcRadius - (Math.sin(radian) * MAX_TEXT_HEIGHT) / 2.0));
                canvas.translate(0.0f, translateY);//移动画布
                canvas.scale(1.0F, (float) Math.sin(radian));//这玩意的值总是小于1的，有波形
                // A row crossing the upper divider is drawn twice under two clips: the part above
                // the line uses normalPaint, and the part below uses focusPaint, with normal
                // colours but the wider glyphs.
                if (translateY <= upperLineY && MAX_TEXT_HEIGHT + translateY >= upperLineY) {
                    // 跨越上分割线
                    canvas.save();
                    //上半部分
                    canvas.clipRect(0, 0, viewWidth, upperLineY - translateY);
                    // This colour rule is used in every branch. A label ending in " " + value is
                    // red, so with value 1 "CHANNEL 1" matches but "CHANNEL 11" does not, because
                    // the space is part of the suffix. Otherwise, in channel mode, the number
                    // after "CHANNEL " picks the colour; a label without that prefix and a
                    // trailing integer makes parseInt throw.
                    if (visibleItemsNum[i].endsWith(" " + value)) {
                        //将颜色设置红色
                        normalPaint.setColor(Color.RED);
                    } else if (isChannelSelect) {
                        if(visibleItemsNum[i] == null){
                            return;
                        }
                        else if (!visibleItemsNum[i].isEmpty()) {
                            // 取出 "CHANNEL " 后面的信道号
                            String source = visibleItemsNum[i];
                            // indexOf plus the eight characters of "CHANNEL " lands on the first
                            // digit; for "CHANNEL 36" the result is 36, which is above 13 and gets
                            // normalRedColor.
                            String result = source.substring(source.indexOf("CHANNEL ") + 8);
                            int num = Integer.parseInt(result);
                            Log.d("tttt", "setChannel: " + result);
                            if (num <= 13) {
                                normalPaint.setColor(normalColor);
                            } else {
                                normalPaint.setColor(normalRedColor);
                            }
                        } else {
                            // Empty slots past the ends of a non-cyclic list take the red variant
                            // in channel mode.
                            normalPaint.setColor(normalRedColor);
                        }
                    } else
                        normalPaint.setColor(normalColor);
                    // This runs after the other rules, so a match in values wins over both red and
                    // the channel colours.
                    for (Integer temp : values) {
                        if (visibleItemsNum[i].endsWith(" " + temp)) {
                            normalPaint.setColor(selectedColor);
                        }
                    }
                    canvas.drawText(visibleItemsNum[i], l, MAX_TEXT_HEIGHT, normalPaint);
                    canvas.restore();
                    //弄完上半边，接着弄下半边
                    canvas.save();
                    canvas.clipRect(0, upperLineY - translateY, viewWidth, itemHeight);
                    if (visibleItemsNum[i].endsWith(" " + value)) {
                        focusPaint.setColor(Color.RED);
                    } else {
                        if (isChannelSelect) {
                            if(visibleItemsNum[i] == null){
                                return;
                            }
                            else if (!visibleItemsNum[i].isEmpty()) {
                                String source = visibleItemsNum[i];
                                String result = source.substring(source.indexOf("CHANNEL ") + 8);
                                int num = Integer.parseInt(result);
                                Log.d("tttt", "setChannel: " + result);
                                if (num <= 13) {
                                    focusPaint.setColor(normalColor);
                                } else {
                                    focusPaint.setColor(normalRedColor);
                                }
                            } else {
                                focusPaint.setColor(normalRedColor);
                            }
                        } else
                            focusPaint.setColor(normalColor);
                    }
                    for (Integer temp : values) {
                        if (visibleItemsNum[i].endsWith(" " + temp)) {
                            focusPaint.setColor(selectedColor);
                        }
                    }
                    canvas.drawText(visibleItemsNum[i], l, MAX_TEXT_HEIGHT, focusPaint);
                    canvas.restore();
                } else if (translateY > lowerLineY || MAX_TEXT_HEIGHT + translateY < lowerLineY) {
                    if (translateY >= upperLineY && MAX_TEXT_HEIGHT + translateY <= lowerLineY) {
                        // 位于两条分割线之间，即选中项
                        canvas.clipRect(0, 0, viewWidth, itemHeight);
                        if (visibleItemsNum[i].endsWith(" " + value)) {
                            focusPaint.setColor(Color.RED);
                        } else
                        {
                            if (isChannelSelect) {
                                if(visibleItemsNum[i] == null){
                                    return;
                                }
                                else if (!visibleItemsNum[i].isEmpty()) {
                                    String source = visibleItemsNum[i];
                                    String result = source.substring(source.indexOf("CHANNEL ") + 8);
                                    int num = Integer.parseInt(result);
                                    Log.d("tttt", "setChannel: " + result);
                                    if (num <= 13) {
                                        // Only the row between the dividers uses the focus
                                        // colours: green for channels up to 13 and outside channel
                                        // mode, red above 13 and for empty slots.
                                        focusPaint.setColor(focusGreenColor);
                                    } else {
                                        focusPaint.setColor(focusRedColor);
                                    }
                                }else {
                                    focusPaint.setColor(focusRedColor);
                                }
                            } else {
                                focusPaint.setColor(focusGreenColor);
                            }
                        }
                        for (Integer temp : values) {
                            if (visibleItemsNum[i].endsWith(" " + temp)) {
                                focusPaint.setColor(selectedColor);
                            }
                        }
                        canvas.drawText(visibleItemsNum[i], l, MAX_TEXT_HEIGHT, focusPaint);
                        // The selection is recorded as a side effect of drawing.
                        selectedItem = items.indexOf(visibleItemsNum[i]);
                    } else {
                        // Rows fully outside the dividers are drawn with normalPaint.
                        canvas.clipRect(0, 0, viewWidth, itemHeight);
                        if (visibleItemsNum[i].endsWith(" " + value)) {
                            normalPaint.setColor(Color.RED);
                        } else {
                            if (isChannelSelect) {
                                if(visibleItemsNum[i] == null){
                                    return;
                                }
                                else if (!visibleItemsNum[i].isEmpty()) {
                                    String source = visibleItemsNum[i];
                                    String result = source.substring(source.indexOf("CHANNEL ") + 8);
                                    int num = Integer.parseInt(result);
                                    Log.d("tttt", "setChannel: " + result);
                                    if (num <= 13) {
                                        normalPaint.setColor(normalColor);
                                    } else {
                                        normalPaint.setColor(normalRedColor);
                                    }
                                } else {
                                    normalPaint.setColor(normalRedColor);
                                }
                            } else {
                                normalPaint.setColor(normalColor);
                            }
                        }
                        for (Integer temp : values) {
                            if (visibleItemsNum[i].endsWith(" " + temp)) {
                                normalPaint.setColor(selectedColor);
                            }
                        }

                        canvas.drawText(visibleItemsNum[i], l, MAX_TEXT_HEIGHT, normalPaint);
                    }
                } else {
                    // 跨越下分割线
                    canvas.save();
                    canvas.clipRect(0, 0, viewWidth, lowerLineY - translateY);
                    if (visibleItemsNum[i].endsWith(" " + value)) {
                        focusPaint.setColor(Color.RED);
                    } else {
                        if (isChannelSelect) {
                            if(visibleItemsNum[i] == null){
                                return;
                            }
                            else if (!visibleItemsNum[i].isEmpty()) {
                                String source = visibleItemsNum[i];
                                String result = source.substring(source.indexOf("CHANNEL ") + 8);
                                int num = Integer.parseInt(result);
                                Log.d("tttt", "setChannel: " + result);
                                if (num <= 13) {
                                    focusPaint.setColor(normalColor);
                                } else {
                                    focusPaint.setColor(normalRedColor);
                                }
                            } else {
                                focusPaint.setColor(normalRedColor);
                            }
                        } else
                            focusPaint.setColor(normalColor);
                    }

                    for (Integer temp : values) {
                        if (visibleItemsNum[i].endsWith(" " + temp)) {
                            focusPaint.setColor(selectedColor);
                        }
                    }
                    canvas.drawText(visibleItemsNum[i], l, MAX_TEXT_HEIGHT, focusPaint);
                    canvas.restore();

                    canvas.save();
                    canvas.clipRect(0, lowerLineY - translateY, viewWidth, itemHeight);
                    if (visibleItemsNum[i].endsWith(" " + value)) {
                        normalPaint.setColor(Color.RED);
                    } else {
                        if (isChannelSelect) {
                            if(visibleItemsNum[i] == null){
                                return;
                            }
                            else if (!visibleItemsNum[i].isEmpty()) {
                                String source = visibleItemsNum[i];
                                String result = source.substring(source.indexOf("CHANNEL ") + 8);
                                int num = Integer.parseInt(result);
                                Log.d("tttt", "setChannel: " + result);
                                if (num <= 13) {
                                    normalPaint.setColor(normalColor);
                                } else {
                                    normalPaint.setColor(normalRedColor);
                                }
                            } else {
                                normalPaint.setColor(normalRedColor);
                            }
                        } else
                            normalPaint.setColor(normalColor);
                    }
                    for (Integer temp : values) {
                        if (visibleItemsNum[i].endsWith(" " + temp)) {
                            normalPaint.setColor(selectedColor);
                        }
                    }
                    canvas.drawText(visibleItemsNum[i], l, MAX_TEXT_HEIGHT, normalPaint);
                    canvas.restore();
                }
            }
            // Balances the save at the top of the loop and undoes this slot's translate and scale.
            canvas.restore();
        }
    }

    /**
     * Ignores the parent's measure specs and always reports the size from calculateLayout, so
     * wrap_content and exact sizes measure the same.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        calculateLayout();
        setMeasuredDimension(viewWidth, viewHeight);

    }

    /**
     * Always consumes the event and redraws. The gesture detector sees each event first, and its
     * result decides whether a release is handled here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean eventConsumed = gestureDetector.onTouchEvent(event);//传递手势
        float itemHeight = lineSpacing * MAX_TEXT_HEIGHT;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchTime = System.currentTimeMillis(); // 记录按下时间
                cancelScroll();
                lastRawY = event.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                // A finger moving up gives a positive delta and advances toward later items;
                // adding the float to the int field drops the fraction on each move.
                float deltaY = lastRawY - event.getRawY();
                lastRawY = event.getRawY();
                scrollOffset += deltaY;

                if (!cyclic) { // 非循环模式
                    // Non-cyclic lists are clamped so the first or last item is the furthest that
                    // can reach the middle: ten items, initPosition 0 and row height 60 allow 0 to
                    // 540.
                    float minY = -initPosition * itemHeight;
                    float maxY = (items.size() - 1 - initPosition) * itemHeight;
                    if (scrollOffset < minY) scrollOffset = (int) minY;
                    else if (scrollOffset > maxY) scrollOffset = (int) maxY;
                }
                break;

            // Every action other than down and move, such as up or cancel, lands here.
            default:
                if (!eventConsumed) {
                    // 计算目标偏移量
                    float y = event.getY();
                    // acos turns the touch height into an arc length from the top of the wheel,
                    // and adding half a row rounds it to a slot. Example: radius 152, row height
                    // 60 and a touch at y 152 give L = 238.8 and slot (238.8 + 30) / 60 = 4, the
                    // middle of nine, so offset is 0 and the target only removes the remainder.
                    double L = Math.acos((arcRadius - y) / arcRadius) * arcRadius;
                    int circlePosition = (int) ((L + itemHeight / 2) / itemHeight);
                    int offset = circlePosition - (visibleItemCount / 2);
                    float remainder = (scrollOffset % itemHeight + itemHeight) % itemHeight;
                    targetOffset = (int) (offset * itemHeight - remainder);

                    // 判断滑动方式：快速DAGGLE 或 普通CLICK
                    long touchDuration = System.currentTimeMillis() - lastTouchTime;
                    // A press longer than 120 ms counts as a drag: DAGGLE replaces the tap target
                    // with the nearest-row snap in startScroll, while a shorter CLICK scrolls to
                    // the tapped row.
                    if (touchDuration > 120) { // 按下时间 > 120ms，视为滑动（DAGGLE快速停止）
                        startScroll(ScrollMode.DAGGLE);
                    } else { // 短按（CLICK平滑停止）
                        startScroll(ScrollMode.CLICK);
                    }


                }
                break;
        }
        invalidate();
        return true;
    }

    /**
     * onDraw reads this on every frame, and calculateLayout keeps any value other than -1. Set it
     * to a valid index before setItems to avoid the default.
     */
    public final void setInitPosition(int initPosition) {
        this.initPosition = initPosition;
    }

    /**
     * calculateLayout picks the default start index from this flag, so set it before setItems.
     */
    public final void setCyclic(boolean cyclic) {
        // false stops the wheel at the first and last item instead of wrapping around.
        this.cyclic = cyclic;
    }

    public final void setInitChannel(boolean isChannelSelect, int value) {
        // isChannelSelect colours the "... CHANNEL n" labels by band; labels ending in " value"
        // are drawn red.
        this.isChannelSelect = isChannelSelect;
        this.value = value;
        invalidate();
    }

    /**
     * The list is kept by reference, not copied. Sizes are recomputed, but requestLayout is not
     * called, so a new size reaches the layout only at the next measure pass.
     */
    public final void setItems(List<String> items) {
        this.items = items;
        calculateLayout();
        invalidate();
    }

    /**
     * After shutdownNow the executor rejects new tasks, so startScroll must not run on this view
     * once it is detached.
     */
    @Override
    public void onDetachedFromWindow() {
        // The scroll thread ends with the view's window; a running scroll is cancelled with it.
        super.onDetachedFromWindow();
        executor.shutdownNow();
    }

    public final void setListener(ActivityCallback LoopListener) {
        this.listener = LoopListener;
    }

    //设置字体大小
    public final void setTextSize(float size) {
        // size is in dp and is ignored unless positive; at density 2, 16 becomes 32 px. Only
        // normalPaint and focusPaint change, and layout is not recomputed here, so calculateLayout
        // must follow, through setItems or a measure pass.
        if (size > 0.0F) {
            textSize = (int) (context.getResources().getDisplayMetrics().density * size);
            normalPaint.setTextSize(textSize);
            focusPaint.setTextSize(textSize);
        }
    }
}
