/*
 * Drives GamePlay with input devices added to the shadow input manager and with built joystick
 * motion events, checking the input mode, the walker speed, keys, d-pad picks of arrow controls,
 * level stepping while paused and aim movement by the stick. Stick and hat values pass through
 * ConnectionListener's codes, so the expected numbers below are traced from getButtonIndex.
 */
package pl.brarizo.dev.eist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.util.ReflectionHelpers;

/** Game controllers and keyboards: keys, the d-pad, the stick and the devices found. */
@RunWith(RobolectricTestRunner.class)
public class GamepadTest {

    /**
     * JUnit makes a new test instance per test, so each test gets its own started game.
     */
    private final Host host = Host.started(2);
    private final GamePlay game = host.game;

    private void plugIn(int sources) {
        InputDevice device = ShadowInputDevice.makeInputDeviceNamed("pad");
        // The id is set to the sources value, so a touchscreen and a gamepad added in one test get
        // distinct ids before detectInputDevices reads them again.
        ReflectionHelpers.setField(device, "mSources", sources);
        ReflectionHelpers.setField(device, "mId", sources);
        shadowOf((InputManager) game.getSystemService(Context.INPUT_SERVICE)).addInputDevice(device);
        game.detectInputDevices();
    }

    private boolean move(float hatX, float hatY, float x, float y) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_HAT_X, hatX);
        coords.setAxisValue(MotionEvent.AXIS_HAT_Y, hatY);
        coords.setAxisValue(MotionEvent.AXIS_X, x);
        coords.setAxisValue(MotionEvent.AXIS_Y, y);
        // One pointer, ACTION_MOVE and SOURCE_JOYSTICK, as ConnectionListener.isJoystickEvent
        // requires; the return value is whether the game consumed the event.
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, properties,
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
        return game.onGenericMotionEvent(event);
    }

    @Test
    public void aGamepadWinsTheControlModeAndSetsTheWalkerSpeed() {
        assertEquals(1, game.inputMode);
        // The walker speed is the 1280-pixel screen width divided by 20 in mode 1, by 25 in mode 2
        // and by 15 in mode 0.
        assertEquals(1280 / 20f, game.gameView.walkerSpeed, 0.01f);
        plugIn(InputDevice.SOURCE_TOUCHSCREEN);
        assertEquals(0, game.inputMode);
        assertTrue(game.touchscreenOnly);
        plugIn(InputDevice.SOURCE_GAMEPAD);
        assertEquals(2, game.inputMode);
        assertEquals(1280 / 25f, game.gameView.walkerSpeed, 0.01f);
        host.key(KeyEvent.KEYCODE_BUTTON_X);
        assertEquals("X cycles to the touchscreen", 0, game.inputMode);
        assertEquals(1280 / 15f, game.gameView.walkerSpeed, 0.01f);
    }

    @Test
    public void keysActAsTheirCommentsSay() {
        plugIn(InputDevice.SOURCE_GAMEPAD);
        host.key(KeyEvent.KEYCODE_F);
        assertTrue(game.showFps);
        host.key(KeyEvent.KEYCODE_BUTTON_START);
        assertEquals("START on the menu with no saved game starts one", 1, game.currentLevel);
        host.key(KeyEvent.KEYCODE_BUTTON_R1);
        assertEquals(5, game.selectedControl);
        assertSame(game.eraseCursor, game.aimCursor);
        host.key(KeyEvent.KEYCODE_BUTTON_SELECT);
        assertTrue(game.paused);
        host.key(KeyEvent.KEYCODE_BUTTON_A);
        assertFalse(game.paused);
        game.inputLocked = true;
        // With input blocked, the key is not consumed and onKeyDown returns false.
        assertFalse("passed on while input is blocked", game.onKeyDown(KeyEvent.KEYCODE_BUTTON_X,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X)));
    }

    @Test
    public void theDpadPicksArrowsAndStepsLevelsWhilePaused() {
        plugIn(InputDevice.SOURCE_GAMEPAD);
        host.newGame();
        game.getSharedPreferences("Eist", 0).edit().putInt("maxlevel", 3).commit();
        // The hat codes 0 up, 1 left, 3 down and 2 right select the arrow controls 4, 2, 3 and 1,
        // matching Arrow's 4 up, 2 left, 3 down, 1 right.
        assertTrue(move(0, -1, 0, 0));
        assertEquals(4, game.selectedControl);
        assertTrue(move(-1, 0, 0, 0));
        assertEquals(2, game.selectedControl);
        assertTrue(move(0, 1, 0, 0));
        assertEquals(3, game.selectedControl);
        assertTrue(move(1, 0, 0, 0));
        assertEquals(1, game.selectedControl);
        assertSame(game.rightCursor, game.aimCursor);
        host.key(KeyEvent.KEYCODE_BUTTON_SELECT);
        // While paused, up steps the level from 1 to 2 (maxlevel 3 allows it) and down steps it
        // back.
        assertTrue(move(0, -1, 0, 0));
        assertEquals(2, game.currentLevel);
        assertTrue(move(0, 1, 0, 0));
        assertEquals(1, game.currentLevel);
    }

    @Test
    public void theStickMovesTheAimSlowOrFastAndKeepsItOnScreen() {
        plugIn(InputDevice.SOURCE_GAMEPAD);
        host.newGame();
        float x = game.aimX;
        // Push 0.5 is at least 0.25 and below 0.75, so the band starts at 4; atan2(0, 0.5) is 0,
        // giving eighth 4 and STICK_CODES[4] 2, so code 6, slow right.
        move(0, 0, 0.5f, 0);
        assertEquals(6, (int) game.lastMotionAction);
        host.frame();
        float slow = game.aimX - x;
        // Push 1 reaches the fast band 12, same direction, so 14.
        move(0, 0, 1, 0);
        assertEquals(14, (int) game.lastMotionAction);
        host.frame();
        // The second frame's step is the fast one, and it must be three times the slow step.
        assertEquals(3 * slow, game.aimX - x - slow, 0.01f);
        // Push about 0.85 is fast; atan2 gives -3π/4, so eighth -3 + 4 = 1 and STICK_CODES[1] 4,
        // giving code 16, up-left.
        move(0, 0, -0.6f, -0.6f);
        assertEquals(16, (int) game.lastMotionAction);
        move(0, 0, 0, 0);
        assertEquals(ConnectionListener.CENTERED, (int) game.lastMotionAction);

        // Code 7, slow down: atan2(0.5, 0) is π/2, eighth 6, offset 3; the condition never holds,
        // so all 400 frames run.
        move(0, 0, 0, 0.5f);
        host.frames(400, () -> false);
        assertTrue("a step past the bottom at most", game.aimY < game.rowBounds[18] - game.tileHeight + 8);
        move(0, 0, 1, 0);
        host.frames(400, () -> false);
        // Pushed fast right for 400 frames, the aim must stop near the right edge and show the
        // hand cursor over the panel.
        assertTrue(game.aimX < game.columnBounds[32] - game.tileWidth + 22);
        assertSame("the hand over the panel", game.handCursor, game.aimCursor);
    }
}
