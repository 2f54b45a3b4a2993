/*
 * Exercises sign-in, achievements, leaderboards and saved games, reading back what the Games
 * classes record: unlocked achievements, best leaderboard scores and stored snapshots. As these
 * tests use it, Host.started(0) shows the sign-in question, started(1) plays signed in, and
 * started(2) plays without signing in. Screens that the game starts for a result are taken one at
 * a time from ShadowActivity and checked by request code and action. Saved-game choices are fed
 * back through receiveResult.
 */
package pl.brarizo.dev.eist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshots;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Sign-in, achievements, leaderboards and saved games through the Play games stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {

    private static SharedPreferences saved(GamePlay game) {
        return game.getSharedPreferences("Eist", 0);
    }

    /**
     * Takes the next screen started for a result, fails if its request code differs, and returns
     * its action for the caller to compare. It throws when nothing was started.
     */
    private static String opened(GamePlay game, int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf((Activity) game).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started.intent.getAction();
    }

    /** Plays level 3, which the walker finishes alone. */
    private static void finishLevelThree(Host host) {
        // Saves level 3 as both the current and the highest level, then continues with (28,4). No
        // arrows are laid, so the wait for the complete panel depends on the walker finishing
        // alone.
        saved(host.game).edit().putInt("level", 3).putInt("maxlevel", 3).commit();
        host.tap(28, 4);
        assertTrue(host.frames(600, () -> host.game.levelCompleteShown));
    }

    @Test
    public void signingInIsAskedAtTheFirstStartAndCanBeDeclinedOrAccepted() {
        // Declining the first-start question stores sign_int 2 and leaves playerName null. Tapping
        // (27,2) on the menu then shows the connecting error instead of starting any screen.
        Host declined = Host.started(0);
        declined.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, saved(declined.game).getInt("sign_int", 0));
        assertEquals(null, declined.game.playerName);
        declined.tap(27, 2);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(declined.game.getString(R.string.error_connecting_games)));
        assertEquals(null, shadowOf((Activity) declined.game).getNextStartedActivityForResult());
        declined.controller.destroy();

        // Resetting sign_int to 0 makes the next start ask again. Accepting stores 1, sets the
        // player name, switches the button title to sign out and loads the save.
        saved(declined.game).edit().putInt("sign_int", 0).commit();
        Host host = Host.started(0);
        GamePlay game = host.game;
        host.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, saved(game).getInt("sign_int", 0));
        assertEquals("Player", game.playerName);
        assertEquals(game.getString(R.string.sign_out), game.signInTitle);
        assertTrue(game.hasLoadedSave);

        // On the menu, (27,2) opens saved games with request 9009, (29,12) opens achievements with
        // 1002 and (29,13) opens all leaderboards with 1. (29,15) asks to sign out, and confirming
        // stores 2 and restores the sign-in title.
        host.tap(27, 2);
        assertEquals(Snapshots.ACTION_SELECT_SNAPSHOT, opened(game, 9009));
        host.tap(29, 12);
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", opened(game, 1002));
        host.tap(29, 13);
        assertEquals("com.google.android.gms.games.SHOW_ALL_LEADERBOARDS", opened(game, 1));
        host.tap(29, 15);
        host.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, saved(game).getInt("sign_int", 0));
        assertEquals(game.getString(R.string.sign_in_title), game.signInTitle);
    }

    @Test
    public void levelThreeUnlocksAnAchievementOnlyWhenSignedInAndSubmitsScores() {
        String beginner = "achievement_beginner";
        Host offline = Host.started(2);
        // Without signing in, level 3 unlocks nothing, yet the rate prompt flag is still set.
        finishLevelThree(offline);
        assertFalse(Games.Achievements.getUnlocked().contains(beginner));
        assertTrue("the rate prompt is due anyway", offline.game.showRating);
        offline.controller.destroy();

        Host host = Host.started(1);
        GamePlay game = host.game;
        finishLevelThree(host);
        assertTrue(Games.Achievements.getUnlocked().contains(beginner));
        // (15,11) on the complete panel submits the total score and level 3's score, then opens
        // that leaderboard with request 100.
        host.tap(15, 11);
        assertEquals(Long.valueOf(game.totalScore), Games.Leaderboards.getBest("leaderboard_total_score"));
        // scoreEntries holds strings, so entry 2, which is level 3, is parsed to compare with the
        // stored long.
        assertEquals(Long.valueOf(Integer.parseInt(game.scoreEntries[2])), Games.Leaderboards.getBest("leaderboard_level_3"));
        assertEquals("com.google.android.gms.games.SHOW_LEADERBOARD", opened(game, 100));
    }

    @Test
    public void theLastGameIsSavedToTheCloudAndTheSavedGamesScreenLoadsOrAddsOne() {
        Host host = Host.started(1);
        GamePlay game = host.game;
        // Finishing level 3 signed in writes the lastGame snapshot. Local progress is then wiped
        // back to level 1, so a load can be seen to restore it.
        finishLevelThree(host);
        host.settle();
        assertNotNull(Games.Snapshots.getMetadata("lastGame"));
        saved(game).edit().putInt("level", 1).putInt("maxlevel", 1).putString("scores", "").commit();

        // The leaderboard started by (15,11) stays queued until opened() takes it. The level is
        // left through the pause panel, and then (27,2) on the menu starts the picker.
        host.tap(15, 11);
        host.tap(27, 2);
        host.tap(10, 12);
        assertEquals("com.google.android.gms.games.SHOW_LEADERBOARD", opened(game, 100));
        host.tap(27, 2);
        ShadowActivity.IntentForResult picker = shadowOf((Activity) game).getNextStartedActivityForResult();
        assertEquals(Snapshots.ACTION_SELECT_SNAPSHOT, picker.intent.getAction());
        // Picking lastGame restores level and maxlevel 4 and puts level 3's score back as the
        // third colon-separated field of scores.
        shadowOf((Activity) game).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                .putExtra(Snapshots.EXTRA_SNAPSHOT_METADATA, Games.Snapshots.getMetadata("lastGame")));
        host.settle();
        assertEquals(4, saved(game).getInt("level", 0));
        assertEquals(4, saved(game).getInt("maxlevel", 0));
        assertEquals(game.scoreEntries[2], saved(game).getString("scores", "").split(":")[2]);

        // The same picker intent is answered again with the new-save extra. The game then names a
        // snapshot starting with snapshotTemp-, whose description begins with the saved_game text.
        shadowOf((Activity) game).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(Snapshots.EXTRA_SNAPSHOT_NEW, true));
        host.settle();
        assertTrue(game.snapshotName.startsWith("snapshotTemp-"));
        assertTrue(Games.Snapshots.getMetadata(game.snapshotName).getDescription()
                .startsWith(game.getString(R.string.saved_game)));
    }

    @Test
    public void aBrokenSaveChangesNothing() {
        // A lastGame snapshot whose content the game cannot load is stored before the start. The
        // signed-in start shows error_loading_latest and writes no level key.
        Games.Snapshots.put("lastGame", "4:5#broken".getBytes());
        Host host = Host.started(1);
        assertEquals(host.game.getString(R.string.error_loading_latest), ShadowToast.getTextOfLatestToast());
        assertFalse(saved(host.game).contains("level"));
    }
}
