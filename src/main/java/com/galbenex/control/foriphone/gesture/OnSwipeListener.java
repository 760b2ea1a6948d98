package com.galbenex.control.foriphone.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns a fling into onSwipe with the direction it mostly went.
 */
public class OnSwipeListener extends GestureDetector.SimpleOnGestureListener {

    public enum Direction {
        up, down, left, right;

        /**
         * The angle in degrees, counter-clockwise from the right: 45 to 135 is up, 135 to 225
         * left, 225 to 315 down, the rest right.
         */
        public static Direction fromAngle(double angle) {
            if (angle >= 45 && angle < 135) {
                return up;
            } else if (angle >= 135 && angle < 225) {
                return left;
            } else if (angle >= 225 && angle < 315) {
                return down;
            }
            return right;
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || e2 == null) {
            return false;
        }
        // Screen y grows downward, so it is turned round to measure the angle.
        double angle = Math.toDegrees(Math.atan2(e1.getY() - e2.getY(), e2.getX() - e1.getX()));
        return onSwipe(Direction.fromAngle((angle + 360) % 360));
    }

    public boolean onSwipe(Direction direction) {
        return false;
    }
}
