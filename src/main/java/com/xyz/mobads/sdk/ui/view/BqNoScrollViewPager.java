/*
 * A pager built on NoPreloadViewPager that ignores touch, so pages change only through
 * setCurrentItem, whose one-argument form animates according to the slide flag. For 320x50 and
 * wrap-content ad sizes it sizes itself from its first child, and never below a 55dp height. For
 * 320x50 that size is scaled up by comparing screen and child widths in 320-pixel units. Any other
 * size leaves measurement to the parent class.
 */
package com.xyz.mobads.sdk.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.xyz.mobads.sdk.util.DeviceUtils;
import com.xyz.mobads.sdk.bean.AdSizeManger;

public class BqNoScrollViewPager extends NoPreloadViewPager {

    /**
     * Inflated instances keep wrap-content sizing, which takes its size from the first child
     * without scaling.
     */
    private AdSizeManger mAdSizeManger = AdSizeManger.WRAP_CONTENT;

    private boolean isSlideAnimation=true;
    private int mScreenWidth;
    /**
     * Starts at 1.0, and only 320x50 instances ever change it.
     */
    private double scale = 1.0;

    private int minHeight;

    public BqNoScrollViewPager(Context context, AdSizeManger size) {
        super(context);
        mAdSizeManger = size;
        init();
    }

    public BqNoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        // Minimum pager height in pixels, applied after scaling.
        minHeight = DeviceUtils.dpToPxInt(this.getContext(),55.0F);
    }

    public void setSlideAnimation(boolean slideAnimation){
        isSlideAnimation = slideAnimation;
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item, isSlideAnimation);
    }

    /**
     * Consuming no touches means the pager cannot be swiped.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    /**
     * Never intercepting leaves touches to the child pages.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mAdSizeManger == AdSizeManger.SIZE_320x50 || mAdSizeManger == AdSizeManger.WRAP_CONTENT){
            // Measuring the children first makes the measured widths and heights read below
            // reflect the incoming specs.
            measureChildren(widthMeasureSpec, heightMeasureSpec);
            int widths = 0;
            int heights = 0;
            // 获取子元素个数
            int count = getChildCount();

            for (int i = 0; i < count; i++) { // 对每一个孩子进行测量
                View child = getChildAt(i);
                int width = child.getMeasuredWidth();
                int height = child.getMeasuredHeight();
                if (mAdSizeManger == AdSizeManger.SIZE_320x50) {
                    if (width > 0) {
                        // Integer division: a 1080-pixel screen gives 3 and a 960-pixel child
                        // gives 3, so scale becomes 1.0.
                        int screenUnits = mScreenWidth / 320;

                        int childUnits = width / 320;

                        // scale is a field, so a scale computed in one pass stays in effect for
                        // later passes and for non-320x50 sizes.
                        if (childUnits > 1) { // 按屏幕宽度与子view宽度各自为320的倍数计算缩放比例

                            // Only children at least 640 pixels wide change the scale; for
                            // example, a 1440-pixel screen (4 units) and a 640-pixel child (2
                            // units) give 2.0.
                            this.scale = (float)screenUnits / childUnits;
                        }
                    }

                    // Children are never shrunk: a 720-pixel screen (2 units) with a 960-pixel
                    // child (3 units) gives about 0.67, which becomes 1.
                    if (this.scale < 1) {
                        this.scale = 1;
                    }
                }
                // Each child is re-measured to exactly its measured size times the scale, but only
                // the first child's unscaled size is added up below.
                child.measure(MeasureSpec.makeMeasureSpec((int)(width * this.scale), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)(height * this.scale), MeasureSpec.EXACTLY));
                // With no children the width stays 0 and the height falls back to the minimum.
                if (i == 0) { // 只取第一个孩子的宽度
                    widths += width;
                }
                if (i == 0) { // 只取第一个孩子的高度
                    heights += height;
                }
            }
            // 按缩放比例计算宽高
            int w = Math.max(widths, 0);
            int h = Math.max(heights, 0);
            // With a scale of 2.0, a 640x100 first child gives 1280x200.
            w = (int)(w * this.scale);
            h = (int)(h * this.scale);
            if (h < this.minHeight) { // 是否小于最小高度，广告的最小高度
                h = this.minHeight;
            }

            // 获取子view的模式和测量后的值
            int resultWidth = MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST);
            // These AT_MOST specs replace the incoming ones, so the parent's constraints do not
            // reach super.onMeasure.
            int resultHeight = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);

            super.onMeasure(resultWidth, resultHeight);
        }else{
            // Other sizes keep the incoming specs and the default pager measurement.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private int getMeasureSpecWidth(int widthMeasureSpec) {
        return widthMeasureSpec;
    }

    private int getMeasureSpecHeight(int heightMeasureSpec) {
        int height = 0;
        // 获取子元素个数
        int count = getChildCount();

        double widthScale = 0;

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            int width = child.getMeasuredWidth();

            if (width > 0) {
                widthScale = (float)mScreenWidth / width;
            }

            int h = child.getMeasuredHeight();
            if (h > height) {
                height = h;
            }

            int resultWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
            int resultHeight = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);
            child.measure(resultWidth, resultHeight);
        }

        if (widthScale != 0) {
            height = (int)(widthScale * height);
        }

        if (height < minHeight) {
            height = minHeight;
        }

        return MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
    }
}
