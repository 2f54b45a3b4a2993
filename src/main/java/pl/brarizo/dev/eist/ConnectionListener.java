package pl.brarizo.dev.eist;

import android.view.InputDevice;
import android.view.MotionEvent;

/**
 * Reads a game controller's motion events: the d-pad (or hat) picks 0 up, 1 left, 2 right,
 * 3 down; the left stick gives the aim codes update() moves the aim by, 4 to 11 when pushed part
 * way and 12 to 19 when pushed far, in the order up, left, right, down, up-left, down-left,
 * up-right, down-right; a centred stick gives CENTERED, which nothing acts on.
 */
public class ConnectionListener {

    static final int CENTERED = -1;
    private static final float DEAD_ZONE = 0.25f;
    private static final float FAST_ZONE = 0.75f;
    /** Offset of each stick direction from the first code of its band, by eighths of a turn from left. */
    private static final int[] STICK_CODES = {1, 4, 0, 6, 2, 7, 3, 5, 1};

    public static boolean isJoystickEvent(MotionEvent event) {
        return (event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                && event.getAction() == MotionEvent.ACTION_MOVE;
    }

    public int getButtonIndex(MotionEvent event) {
        float hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
        float hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
        if (hatY < -0.5f) return 0;
        if (hatX < -0.5f) return 1;
        if (hatX > 0.5f) return 2;
        if (hatY > 0.5f) return 3;

        float x = event.getAxisValue(MotionEvent.AXIS_X);
        float y = event.getAxisValue(MotionEvent.AXIS_Y);
        double push = Math.hypot(x, y);
        if (push < DEAD_ZONE) return CENTERED;
        int eighth = (int) Math.round(Math.atan2(y, x) / (Math.PI / 4)) + 4;
        return (push < FAST_ZONE ? 4 : 12) + STICK_CODES[eighth];
    }
}
