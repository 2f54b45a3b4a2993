/*
 * Starts the game through the Host helper on level 0 under Robolectric, then checks the loaded
 * menu state, the pixels of one drawn frame and the sign-in question the game raises at start.
 */
package pl.brarizo.dev.eist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theGameStartsOnItsMenuAndAsksToSignIn() {
        Host host = Host.started(0);
        GamePlay game = host.game;
        assertEquals(0, game.currentLevel);
        assertTrue(game.levelLoaded);
        assertTrue(game.levelActive);
        assertTrue("first intro image", host.shows(game.backgroundBitmap, R.drawable.intro01));
        // The player's x must equal the third entry of columnBounds exactly, as the delta is 0.
        assertEquals(game.columnBounds[2], game.playerX, 0);

        // Pixels are read only after one frame has been drawn through the host.
        host.frame();
        assertEquals(Color.BLACK, host.screen.pixel(20, 20));
        assertEquals(0xFFB0BEC5, host.screen.pixel(1050, 150));

        // The sign-in question is the latest dialog Robolectric recorded, and its message is read
        // through the shadow, as AlertDialog itself has no getter for it.
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(question.isShowing());
        assertEquals(game.getString(R.string.sign_in_message),
                ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(question)).getMessage().toString());
    }
}
