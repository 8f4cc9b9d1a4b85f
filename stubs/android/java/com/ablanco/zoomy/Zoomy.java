// Stand-in for the Zoomy pinch-to-zoom library, which no registry serves. A registered target
// view scales with a two-finger pinch around the pinch centre and springs back when released.
package com.ablanco.zoomy;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class Zoomy {

    private static final float MAX_SCALE = 5f;

    public static class Builder {
        private final Activity activity;
        private View target;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder target(View target) {
            this.target = target;
            return this;
        }

        /**
         * The target itself is scaled inside its parent, so the parent's bounds still clip it; the
         * Zoomy library instead pinches a copy of the target drawn over the activity window.
         */
        public void register() {
            final View view = target;
            final ScaleGestureDetector detector = new ScaleGestureDetector(activity,
                    new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                        @Override
                        public boolean onScaleBegin(ScaleGestureDetector d) {
                            view.setPivotX(d.getFocusX() - view.getLeft());
                            view.setPivotY(d.getFocusY() - view.getTop());
                            view.getParent().requestDisallowInterceptTouchEvent(true);
                            return true;
                        }

                        @Override
                        public boolean onScale(ScaleGestureDetector d) {
                            float scale = Math.max(1f, Math.min(MAX_SCALE, view.getScaleX() * d.getScaleFactor()));
                            view.setScaleX(scale);
                            view.setScaleY(scale);
                            return true;
                        }
                    });
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The detector gets parent coordinates, which do not move as the view scales.
                    MotionEvent inParent = MotionEvent.obtain(event);
                    inParent.transform(v.getMatrix());
                    detector.onTouchEvent(inParent);
                    inParent.recycle();
                    int action = event.getActionMasked();
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        v.animate().scaleX(1f).scaleY(1f).start();
                    }
                    return true;
                }
            });
        }
    }
}
