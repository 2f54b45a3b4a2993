/*
 * Checks the menus by tapping grid cells through Host and sending key events, then reading
 * GamePlay's flags and the "Eist" preferences. progress() writes the saved level, lives and
 * highest unlocked level before a tap, so the menu buttons act on a known saved state. A
 * currentLevel of 0 means the main menu is shown. Toasts are read from Robolectric's ShadowToast,
 * and isFinishing tells whether Back closed the activity.
 */
package pl.brarizo.dev.eist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The buttons of the main menu, the pause panel, the level-complete panel and Back. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private final Host host = Host.started(2);
    private final GamePlay game = host.game;

    private SharedPreferences saved() {
        return game.getSharedPreferences("Eist", 0);
    }

    /**
     * commit() writes synchronously, so the next tap reads these values. Lives go under the key
     * spelled lifes.
     */
    private void progress(int level, int lives, int maxLevel) {
        saved().edit().putInt("level", level).putInt("lifes", lives).putInt("maxlevel", maxLevel).commit();
    }

    @Test
    public void aNewGameAsksFirstOnlyWhenProgressWouldBeLost() {
        host.newGame();
        assertEquals(1, game.currentLevel);

        // In a level, (27,2) opens the pause panel and (10,12) quits from it.
        host.tap(27, 2);
        host.tap(10, 12);
        assertEquals("quit to the menu", 0, game.currentLevel);
        // With progress saved at level 7, a new game asks first. (18,11) declines and stays on the
        // menu, while (8,11) accepts and restarts at level 1 with 5 lives and maxlevel back at 1.
        progress(7, 3, 7);
        host.newGame();
        assertTrue(game.newGameConfirmOpen);
        host.tap(18, 11);
        assertFalse(game.newGameConfirmOpen);
        assertEquals(0, game.currentLevel);
        host.newGame();
        host.tap(8, 11);
        assertEquals(1, game.currentLevel);
        assertEquals(5, game.lives);
        assertEquals(1, saved().getInt("maxlevel", 0));
    }

    @Test
    public void continuePlaysTheSavedLevelWithItsLives() {
        // (28,4) on the menu continues from the saved level 4 with 2 lives and highest level 6.
        progress(4, 2, 6);
        host.tap(28, 4);
        assertEquals(4, game.currentLevel);
        assertEquals(2, game.lives);
        assertEquals(6, game.maxUnlockedLevel);
        assertTrue(game.levelActive);
    }

    @Test
    public void thePausePanelChoosesAnUnlockedLevelToPlay() {
        // From level 2 with maxlevel 3, two taps on (22,8) stop at 3 and three taps on (10,8) stop
        // at 1. Then (22,12) resumes, plays the chosen level and saves it under level.
        progress(2, 5, 3);
        host.tap(28, 4);
        host.tap(27, 2);
        assertTrue(game.paused);
        host.tap(22, 8);
        host.tap(22, 8);
        assertEquals("not past the last unlocked level", 3, game.currentLevel);
        host.tap(10, 8);
        host.tap(10, 8);
        host.tap(10, 8);
        assertEquals("not below level 1", 1, game.currentLevel);
        host.tap(22, 12);
        assertFalse(game.paused);
        assertEquals(1, game.currentLevel);
        assertEquals(1, saved().getInt("level", 0));
        // (28,17) toggles the help panel open and shut.
        host.tap(28, 17);
        assertTrue(game.helpOpen);
        host.tap(28, 17);
        assertFalse(game.helpOpen);
    }

    @Test
    public void theCompletePanelGoesOnToTheNextLevel() {
        // Level 2 finishes with no arrows laid. (11,11) on the complete panel moves to level 3,
        // and the saved scores hold 0 for level 1, level 2's entry and 0 for level 3, separated by
        // colons.
        progress(2, 5, 2);
        host.tap(28, 4);
        assertTrue(host.frames(600, () -> game.levelCompleteShown));
        host.tap(11, 11);
        assertFalse(game.levelCompleteShown);
        assertEquals(3, game.currentLevel);
        assertTrue(saved().getString("scores", "").startsWith("0:" + game.scoreEntries[1] + ":0:"));
    }

    @Test
    public void backTwiceOnTheMenuStoresTheSettingsAndExits() {
        // muteMusic is set directly. The first Back only shows a toast, and the second finishes
        // the activity and writes mute_music, so the setting is stored on the way out.
        game.muteMusic = true;
        host.key(KeyEvent.KEYCODE_BACK);
        assertEquals(game.getString(R.string.again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(game.isFinishing());
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(game.isFinishing());
        assertTrue(saved().getBoolean("mute_music", false));
    }

    @Test
    public void backPausesALevelAndResumesIt() {
        host.newGame();
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(game.paused);
        host.key(KeyEvent.KEYCODE_BACK);
        assertFalse(game.paused);
        assertEquals(1, game.currentLevel);
    }

    @Test
    public void theOptionsSaveAndRestoreLivesAndLevelsOnlyWithExtraLives() {
        // (29,10) opens the options panel only when hasExtraLives is true, and shows a
        // premium_required toast otherwise.
        host.tap(29, 10);
        assertEquals(game.getString(R.string.premium_required), ShadowToast.getTextOfLatestToast());
        assertFalse(game.isOptionsShown);

        game.hasExtraLives = true;
        progress(9, 4, 9);
        game.lives = 4;
        host.tap(29, 10);
        assertTrue(game.isOptionsShown);
        // (8,11) stores the lives and maxlevel under state_ keys, and (13,11) copies them back
        // into level and lifes and closes the panel.
        host.tap(8, 11);
        assertEquals(4, saved().getInt("state_lifes", 0));
        assertEquals(9, saved().getInt("state_maxlevel", 0));
        progress(1, 5, 1);
        host.tap(29, 10);
        host.tap(13, 11);
        assertEquals(9, saved().getInt("level", 0));
        assertEquals(4, saved().getInt("lifes", 0));
        assertFalse(game.isOptionsShown);

        // hasExtraLives is checked again when (13,11) is tapped, so turning it off with the panel
        // open only shows the toast. (18,11) closes the panel.
        host.tap(29, 10);
        game.hasExtraLives = false;
        host.tap(13, 11);
        assertEquals(game.getString(R.string.premium_required), ShadowToast.getTextOfLatestToast());
        host.tap(18, 11);
        assertFalse(game.isOptionsShown);
    }
}
