/*
 * Checks music, sound effects, the rate and about dialogs, and the activity lifecycle. Sound is
 * watched through three MediaPlayer fields of GamePlay: mediaPlayer for the menu music,
 * musicPlayer for the game music, and effectPlayer for the level tune and pickups. A null field
 * means that player was never created. Delayed work is advanced with the main looper's shadow or
 * Host.waitFor, and opened screens are read back as their intent's action and data.
 */
package pl.brarizo.dev.eist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Music, sound effects, the app's dialogs and the activity lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {

    /**
     * Returns the action and data of the next plain started activity, and throws if none was
     * started.
     */
    private static String started(GamePlay game) {
        Intent intent = shadowOf((Activity) game).getNextStartedActivity();
        return intent.getAction() + " " + intent.getData();
    }

    @Test
    public void eachScreenHasItsMusicAndMutingIsKeptForTheNextStart() {
        Host host = Host.started(2);
        GamePlay game = host.game;
        // The menu music plays while no game music exists yet. A new game stops it, and after 3 s
        // of main-looper time the level tune has given way to musicPlayer.
        assertTrue(game.mediaPlayer.isPlaying());
        assertNull(game.musicPlayer);
        host.newGame();
        assertFalse(game.mediaPlayer.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue("the level tune ends in the game music", game.musicPlayer.isPlaying());
        // BUTTON_B toggles the music. Here it mutes, drops musicPlayer and saves mute_music, so
        // the next start begins muted, with no mediaPlayer until B is pressed again.
        host.key(KeyEvent.KEYCODE_BUTTON_B);
        assertNull(game.musicPlayer);
        assertTrue(game.getSharedPreferences("Eist", 0).getBoolean("mute_music", false));
        host.controller.destroy();

        Host again = Host.started(2);
        assertTrue(again.game.muteMusic);
        assertNull(again.game.mediaPlayer);
        again.key(KeyEvent.KEYCODE_BUTTON_B);
        assertTrue(again.game.mediaPlayer.isPlaying());
    }

    @Test
    public void pickupsPlayTheirSoundOnlyInALevel() {
        Host host = Host.started(2);
        GamePlay game = host.game;
        // playSound(1) on the menu creates no effect player. In a level, picking up the key
        // replaces the level tune's player with a new one that is playing.
        game.playSound(1);
        assertNull("silent on the menu", game.effectPlayer);
        host.newGame();
        MediaPlayer levelTune = game.effectPlayer;
        assertTrue(host.frames(400, () -> game.keyCount == 1));
        assertNotSame(levelTune, game.effectPlayer);
        assertTrue(game.effectPlayer.isPlaying());
    }

    @Test
    public void pauseStopsTheGameThreadAndResumeStartsIt() throws InterruptedException {
        Host host = Host.started(2);
        GamePlay game = host.game;
        // resume() starts gameThread, and the animation Runnable is read after 300 ms of running.
        // pause must end the thread, leave that Runnable off the handler and stop the menu music.
        host.controller.resume();
        Thread first = game.gameView.gameThread;
        assertTrue(first.isAlive());
        host.waitFor(300);
        Runnable animation = game.gameView.animationThread;
        host.controller.pause();
        assertFalse(first.isAlive());
        assertFalse("no animation step stays queued", game.gameView.handler.hasCallbacks(animation));
        assertFalse(game.mediaPlayer.isPlaying());
        // A finished Thread cannot be restarted, so the second resume must create a new thread
        // object.
        host.controller.resume();
        assertTrue(game.gameView.gameThread.isAlive());
        assertNotSame(first, game.gameView.gameThread);
        assertTrue(game.mediaPlayer.isPlaying());
        host.controller.pause().stop().destroy();
    }

    @Test
    public void theRateAndAboutDialogsDoWhatTheirButtonsSay() {
        Host host = Host.started(2);
        GamePlay game = host.game;
        // showRating makes the rate dialog appear with the new game, and the negative answer
        // leaves rating 0. Set again, the dialog shows after resuming with (22,12), and the
        // positive answer stores 1 and opens the store page for the app's package.
        game.showRating = true;
        host.newGame();
        host.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, game.getSharedPreferences("Eist", 0).getInt("rating", 0));
        game.showRating = true;
        host.tap(27, 2);
        host.tap(22, 12);
        host.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, game.getSharedPreferences("Eist", 0).getInt("rating", 0));
        assertEquals(Intent.ACTION_VIEW + " market://details?id=pl.brarizo.dev.eist", started(game));

        // After quitting to the menu, (31,2) opens the about dialog, whose message includes 1.0.
        // Its negative button opens the game's web page and its neutral button opens the privacy
        // page.
        host.tap(27, 2);
        host.tap(10, 12);
        host.tap(31, 2);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((ShadowAlertDialog) Shadow.extract(about)).getMessage().toString().contains("1.0"));
        host.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Intent.ACTION_VIEW + " http://games.example/eist-returns", started(game));
        host.tap(31, 2);
        host.answer(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Intent.ACTION_VIEW + " http://games.example/eist-returns-privacy", started(game));
    }
}
