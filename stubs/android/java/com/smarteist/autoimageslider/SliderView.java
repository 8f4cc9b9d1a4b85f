// Stand-in for the auto-image-slider library's SliderView, which no registry serves. It shows
// the adapter's current page; a horizontal swipe moves to the next or previous page, wrapping
// around at either end.
package com.smarteist.autoimageslider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SliderView extends FrameLayout {

    private SliderViewAdapter<?> adapter;
    private int currentPage;
    private final int touchSlop;
    private float downX;
    private float downY;

    public SliderView(Context context) {
        this(context, null);
    }

    public SliderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SliderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSliderAdapter(SliderViewAdapter<?> adapter) {
        this.adapter = adapter;
        showPage(0);
    }

    /**
     * Pages are swapped at once, with no sliding animation and no indicator, whereas the library's
     * SliderView pages through a ViewPager with an indicator.
     */
    private void showPage(int position) {
        removeAllViews();
        int count = adapter == null ? 0 : adapter.getCount();
        if (count == 0) {
            return;
        }
        currentPage = (position % count + count) % count;
        addView(adapter.createPage(this, currentPage));
    }

    /** Takes the gesture from the page once it turns into a horizontal swipe. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            return isSwipe(event);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                isSwipe(event);
                break;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                if (Math.abs(dx) > touchSlop && adapter != null) {
                    showPage(currentPage + (dx < 0 ? 1 : -1));
                }
                break;
        }
        return true;
    }

    private boolean isSwipe(MotionEvent event) {
        float dx = Math.abs(event.getX() - downX);
        boolean swipe = dx > touchSlop && dx > Math.abs(event.getY() - downY);
        if (swipe && getParent() != null) {
            // Keeps an enclosing scroll view from taking the gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return swipe;
    }
}
