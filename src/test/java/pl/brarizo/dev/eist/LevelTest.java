/*
 * Drives level play through a Host that starts GamePlay under Robolectric, taps cells of the
 * screen grid and steps frames until a condition holds. Each test first calls host.newGame() so
 * level 1 is loaded fresh, then lays arrows with a panel tap followed by a board tap, lets the
 * walker move, and checks game fields and the "Eist" preferences the game writes. The boolean from
 * host.frames is asserted where a condition must be reached; with a condition of false it just
 * runs that many frames.
 */
package pl.brarizo.dev.eist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Playing a level: loading it, laying arrows, items, the exit, walls and lives. */
@RunWith(RobolectricTestRunner.class)
public class LevelTest {

    /**
     * JUnit builds a new instance for each test method, so every test gets its own freshly started
     * game.
     */
    private final Host host = Host.started(2);
    private final GamePlay game = host.game;

    /**
     * Reads the preferences file that the game saves to, where the keys level, maxlevel, lifes and
     * consumed are checked.
     */
    private SharedPreferences saved() {
        return game.getSharedPreferences("Eist", 0);
    }

    /** Picks the panel button at (col, row) and taps the board cell (x, y). */
    private void lay(int col, int row, int x, int y) {
        host.tap(col, row);
        host.tap(x, y);
    }

    @Test
    public void levelOneIsWalkedToTheExitThroughLaidArrows() {
        host.newGame();
        assertEquals(1, game.currentLevel);
        assertTrue(game.levelActive);
        // The walker starts at the left edge of column 1, and the delta of 0 demands an exact
        // float match.
        assertEquals(game.columnBounds[1], game.playerX, 0);
        // Two panel buttons, (29,6) and (28,4), lay arrows on two board cells, and arrows.size()
        // then confirms that neither tap was refused.
        lay(29, 6, 21, 3);
        lay(28, 4, 21, 14);
        assertEquals(2, game.arrows.size());
        host.tap(23, 9);
        host.tap(17, 13);
        assertEquals(game.slotList.get(1).getBounds(), game.ladderRect);

        // The waits follow the order of events on the route: a key is picked up, lives rise to 6,
        // the door goes away and keyCount falls back to 0, the walker climbs above row 12, and the
        // complete panel shows. Each frames call resumes where the last one stopped, so a later
        // condition is only looked for after the earlier one held.
        assertTrue(host.frames(400, () -> game.keyCount == 1));
        assertTrue(host.frames(400, () -> game.lives == 6));
        assertTrue(host.frames(600, () -> game.doors.isEmpty()));
        assertEquals(0, game.keyCount);
        assertTrue(host.frames(600, () -> game.playerY < game.rowBounds[12]));
        assertTrue(host.frames(600, () -> game.levelCompleteShown));

        assertTrue(game.amulets.isEmpty());
        assertTrue(game.portals.get(1).getBounds().left - game.playerX < game.columnBounds[6]);
        // Finishing level 1 saves 2 as both the current and the highest level, records "0:1:"
        // under consumed, and stores the score as entry 0. totalScore equals score because no
        // other level has been finished.
        assertEquals(2, saved().getInt("level", 0));
        assertEquals(2, saved().getInt("maxlevel", 0));
        assertEquals("0:1:", saved().getString("consumed", ""));
        assertEquals(String.valueOf(game.score), game.scoreEntries[0]);
        assertEquals(game.score, game.totalScore);
    }

    @Test
    public void theExitStaysShutWhileAnAmuletIsLeft() {
        host.newGame();
        // This step assumes the level has more than one amulet. The exit is then placed on the
        // walker, yet five frames pass without completing the level, and clearing the rest lets a
        // single frame show the panel.
        game.amulets.remove(0);
        game.exitBounds.set(game.playerX, game.playerY, game.playerX + game.tileWidth, game.playerY + game.tileHeight);
        host.frames(5, () -> false);
        assertFalse(game.levelCompleteShown);
        game.amulets.clear();
        host.frame();
        assertTrue(game.levelCompleteShown);
    }

    @Test
    public void aDoorWithoutAKeyTurnsTheWalkerAbout() {
        host.newGame();
        // With no keys left, the walker meets the door without one. The wait ends only when it
        // faces direction 4 and the turn-around has finished, and the door must still stand.
        game.keys.clear();
        host.tap(29, 6);
        host.tap(21, 3);
        assertTrue(host.frames(800, () -> game.currentDirection == 4 && !game.gameView.turningAround));
        assertEquals(1, game.doors.size());
        // A new game starts with 5 lives, so this allows no life to be lost on the way.
        assertTrue(game.lives >= 5);
    }

    @Test
    public void runningIntoAWallCostsALifeAndTheLastOneResetsProgress() {
        host.newGame();
        // With no arrows laid, lives first rise to 6 and a crash then drops them to 5, which is
        // also saved under lifes. The walker is put back at column 1.
        assertTrue(host.frames(600, () -> game.lives == 6));
        assertTrue(host.frames(600, () -> game.lives == 5));
        assertEquals(5, saved().getInt("lifes", 0));
        assertEquals(game.columnBounds[1], game.playerX, 0);

        // A consumed entry, one life and nextScreenImage 1 set up a last crash. It returns to the
        // menu (currentLevel 0), and after host.settle() progress reads level 1, 5 lives and
        // maxlevel 1, with the lost picture as background.
        saved().edit().putString("consumed", "0:1:").commit();
        game.lives = 1;
        game.nextScreenImage = 1;
        assertTrue(host.frames(900, () -> game.currentLevel == 0));
        host.settle();
        assertEquals(1, saved().getInt("level", 0));
        assertEquals(5, saved().getInt("lifes", 0));
        assertEquals(1, saved().getInt("maxlevel", 0));
        assertEquals(1, game.nextScreenImage);
        assertTrue(host.shows(game.backgroundBitmap, R.drawable.you_lost));
    }

    @Test
    public void arrowsAreLaidAndErasedButNotOnWallsOrItems() {
        host.newGame();
        // (29,6) picks the arrow that lays direction 3. Board taps on a wall (10,12) and on a key
        // (10,3) are refused, a free cell (16,3) takes one arrow, and a second tap there adds
        // none.
        host.tap(29, 6);
        host.tap(10, 12);
        assertTrue("wall", game.arrows.isEmpty());
        host.tap(10, 3);
        assertTrue("key", game.arrows.isEmpty());
        host.tap(16, 3);
        assertEquals(1, game.arrows.size());
        assertEquals(3, game.arrows.get(0).getDirection());
        host.tap(16, 3);
        assertEquals("no arrow on an arrow", 1, game.arrows.size());
        // (29,9) selects control 5, which erases, so the next tap at (16,3) removes the arrow and
        // findArrowAt finds nothing at that cell's corner.
        host.tap(29, 9);
        assertEquals(5, game.selectedControl);
        host.tap(16, 3);
        assertTrue(game.arrows.isEmpty());
        assertNull(game.gameView.findArrowAt(game.columnBounds[16], game.rowBounds[3]));
    }
}
