/*
 * Gives a list row a hidden menu to the right of its content, which a sideways swipe reveals by
 * scrolling the row itself. onMeasure and onLayout put the content at full row width from x = 0
 * and the menu right after it, outside the visible area, so a scrollX between 0 and the menu width
 * shows that much of the menu. OnSwipeItemTouchListener, added to the RecyclerView, picks the row
 * under the finger on ACTION_DOWN and takes over the gesture once it turns clearly horizontal. It
 * then drags the row's scrollX and on release animates the row fully open or shut, remembering the
 * opened row so the next touch elsewhere closes it.
 */
package com.tordetia.ebook.app.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Root of a list row that reveals a menu (e.g. a delete button) when swiped left. The first child
 * is the row content and fills the width; the second child is the menu, laid out to its right.
 * The swiping itself is done by OnSwipeItemTouchListener on the RecyclerView.
 */
public class SwipeItemLayout extends ViewGroup {

    public SwipeItemLayout(Context context) {
        this(context, null);
    }

    public SwipeItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Measured width of the second child, or 0 when there is none, so a row without a menu never
     * scrolls.
     */
    private int getMenuWidth() {
        return getChildCount() > 1 ? getChildAt(1).getMeasuredWidth() : 0;
    }

    public boolean isOpen() {
        return getScrollX() > 0;
    }

    public void open() {
        // ObjectAnimator drives setScrollX through the "scrollX" property from wherever the row
        // stands now, over 200 ms.
        ObjectAnimator.ofInt(this, "scrollX", getMenuWidth()).setDuration(200).start();
    }

    public void close() {
        ObjectAnimator.ofInt(this, "scrollX", 0).setDuration(200).start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View content = getChildAt(0);
        // The content is measured first with the parent's specs so that its size decides the row's
        // size; every child is then measured again below.
        measureChild(content, widthMeasureSpec, heightMeasureSpec);
        int width = resolveSize(content.getMeasuredWidth(), widthMeasureSpec);
        int height = resolveSize(content.getMeasuredHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            // Content and MATCH_PARENT children take exactly the row width, a fixed lp.width is
            // used as it is, and WRAP_CONTENT may take up to the row width; all get exactly the
            // row height. E.g. a row 720 wide with a menu of lp.width 160 gives the menu exactly
            // 160.
            int childWidth = i == 0 || lp.width == LayoutParams.MATCH_PARENT
                    ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                    : lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
            child.measure(childWidth, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children sit side by side from 0, so the menu starts at the content's right edge,
            // outside the row's width.
            child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
    }

    /**
     * Drags the row under the finger sideways; let go past half the menu width, the row stays open.
     * A touch anywhere while a row is open closes it.
     */
    public static class OnSwipeItemTouchListener implements RecyclerView.OnItemTouchListener {
        private final int touchSlop;
        /**
         * Row under the current gesture's ACTION_DOWN, or null if that view was not a
         * SwipeItemLayout.
         */
        private SwipeItemLayout touched;
        /**
         * Last row left open on release; it may have been closed since, which is why isSwipeOpen
         * also checks isOpen.
         */
        private SwipeItemLayout opened;
        private boolean dragging;
        private float downX, downY;
        /**
         * The row's scrollX at ACTION_DOWN, so a drag on an open row continues from its open
         * offset.
         */
        private int startScroll;

        public OnSwipeItemTouchListener(Context context) {
            touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        public boolean isSwipeOpen() {
            return opened != null && opened.isOpen();
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getX();
                    downY = e.getY();
                    dragging = false;
                    View child = rv.findChildViewUnder(downX, downY);
                    touched = child instanceof SwipeItemLayout ? (SwipeItemLayout) child : null;
                    // An open row plus a touch anywhere else (another row or empty space): close
                    // it and intercept the whole gesture. With touched now null, onTouchEvent
                    // ignores the remaining events, so this touch only closes.
                    if (isSwipeOpen() && opened != touched) {
                        opened.close();
                        opened = null;
                        touched = null;
                        return true;
                    }
                    startScroll = touched != null ? touched.getScrollX() : 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = e.getX() - downX;
                    // Claimed only after the finger passes the touch slop and moves more sideways
                    // than vertically, leaving vertical scrolling to the list; from then on the
                    // parent is told not to intercept.
                    if (touched != null && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(e.getY() - downY)) {
                        dragging = true;
                        rv.getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    break;
            }
            // Once this returns true, RecyclerView sends the rest of the gesture to onTouchEvent.
            return dragging;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            if (touched == null) return;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    // Moving the finger left raises scrollX. E.g. with startScroll 0 and a 200 px
                    // menu, a finger 120 px to the left gives scroll = 0 - (-120) = 120, clamped
                    // to [0, 200].
                    int scroll = (int) (startScroll - (e.getX() - downX));
                    touched.scrollTo(Math.max(0, Math.min(touched.getMenuWidth(), scroll)), 0);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    // Past half the menu the row snaps open: 120 > 200 / 2 opens it to 200, while
                    // 90 closes it back to 0.
                    if (touched.getScrollX() > touched.getMenuWidth() / 2) {
                        touched.open();
                        opened = touched;
                    } else {
                        touched.close();
                    }
                    break;
            }
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
