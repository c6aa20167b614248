/*
 * Gives activities a back-swipe gesture: every touch goes to a GestureDetector before normal
 * dispatch, and a qualifying fling calls the subclass's previous(). onCreate builds the detector
 * and records the screen size, which the fling check uses to find the left edge. Subclasses supply
 * next() and previous().
 */
package com.belvevia.Babylon.other;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.belvevia.Babylon.ui.MainFragment;

public abstract class SwipeActivity extends FragmentActivity {

    /**
     * Distances are in pixels and the velocity is in pixels per second, as the MotionEvent and
     * fling values are.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private Point size;
    private GestureDetector gestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both the detector and the screen size must exist before touches arrive; onFling reads
        // size.x.
        gestureDetector = new GestureDetector(new SwipeDetector());
        Display display = getWindowManager().getDefaultDisplay();
        size = new Point();
        display.getSize(size);
    }

    protected abstract void next();
    protected abstract void previous();

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees each touch first; once it consumes a fling, child views do not receive
        // that event.
        if (gestureDetector != null && gestureDetector.onTouchEvent(ev)) {
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private class SwipeDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {

            // Rejects flings that drift more than 250 px vertically, and leftward flings longer
            // than 120 px that move faster than 200 px/s.
            if ((Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    ||
                    ((e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) &&
                            (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY))) {
                return false;
            }

            // Only a right swipe starting at the left edge goes back
            if (e1.getX() < size.x / 10.0F &&
                    e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                MainFragment mainFrag = (MainFragment) getSupportFragmentManager().findFragmentByTag(MainFragment.class.getName());
                // While MainFragment is visible the swipe is ignored and left to normal dispatch.
                if (mainFrag != null && mainFrag.isVisible()) {
                    return false;
                } else {
                    previous();
                    return true;
                }
            }
            return false;
        }

    }
}
