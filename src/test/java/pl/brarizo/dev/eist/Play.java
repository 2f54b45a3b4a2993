/*
 * Runs the game under Robolectric with no assertions, driven by the steps in the play system
 * property, and prints what happened after each one so sessions can be scripted from the command
 * line. Host(false).create() builds the activity, and start and resume bring it to the front
 * before the first step. Each step is followed by a 100 ms wait, then report() prints the game
 * state and saved preferences and shown() prints dialogs, toasts and screens. shown() records a
 * saved-games screen in savedGamesScreen, and a later pick step answers it and clears it, so pick
 * works only after a step that opened that screen.
 */
package pl.brarizo.dev.eist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.Snapshots;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Starts the game as a device would and plays the steps given in -Dplay, separated by ';':
 * "tap col,row" (a cell of the 32x18 grid), "key NAME" (a KeyEvent name without KEYCODE_),
 * "wait ms", "answer positive|negative" (the open dialog), "pick new|none|NAME" (the open saved-games
 * screen: a new save, cancelled, or the save whose name is or begins with NAME) and "shot name"
 * (target/play/name.png). After each step it prints the game's state, the open dialog, the toasts
 * shown and the screens opened since the last step, and the saves that a saved-games screen lists.
 * Run with: mvn -q test -Dtest=Play -Dplay="wait 2000; shot menu"
 */
@RunWith(RobolectricTestRunner.class)
public class Play {

    /**
     * The number of toasts already printed. The application's toast list keeps growing across
     * steps, so shown() prints only those past this index.
     */
    private int toastsShown;
    /**
     * Set by shown() when a started screen has the select-snapshot action, and cleared by pick()
     * once answered. Null means there is nothing to pick from.
     */
    private ShadowActivity.IntentForResult savedGamesScreen;

    @Test
    public void play() throws Exception {
        // The result of mkdirs is not checked; it only makes sure shot files have a folder.
        new File("target/play").mkdirs();
        Host host = new Host(false).create();
        host.controller.start().resume();
        host.waitFor(500);
        // When -Dplay is absent, the run waits 2 s and takes one shot named menu.
        String steps = System.getProperty("play", "wait 2000; shot menu");
        for (String step : steps.split(";")) {
            // Splits at the first whitespace run only, so "tap 3, 4" gives the verb "tap" and the
            // argument "3, 4", which then splits at the comma into 3 and 4. Blank steps, such as
            // one after a trailing ';', are skipped.
            String[] words = step.trim().split("\\s+", 2);
            if (words[0].isEmpty()) continue;
            String argument = words.length > 1 ? words[1].trim() : "";
            switch (words[0]) {
                case "tap":
                    String[] cell = argument.split(",");
                    host.tap(Integer.parseInt(cell[0].trim()), Integer.parseInt(cell[1].trim()));
                    break;
                case "key":
                    // The prefix is added here, so "key BACK" sends KEYCODE_BACK.
                    host.key(KeyEvent.keyCodeFromString("KEYCODE_" + argument));
                    break;
                case "wait":
                    host.waitFor(Long.parseLong(argument));
                    break;
                case "answer":
                    // Any argument other than "negative" presses the positive button. A false
                    // result from answer is reported as no open dialog.
                    if (!host.answer(argument.equals("negative") ? DialogInterface.BUTTON_NEGATIVE
                            : DialogInterface.BUTTON_POSITIVE)) System.out.println("no dialog is open");
                    break;
                case "pick":
                    pick(host.game, argument);
                    // Settles right after the result is delivered, so the report below shows its
                    // effect.
                    host.settle();
                    break;
                case "shot":
                    host.shot("target/play/" + argument + ".png");
                    break;
                // An unknown verb throws and ends the run before the remaining steps.
                default:
                    throw new IllegalArgumentException("unknown step: " + step);
            }
            host.waitFor(100);
            report(host.game, step.trim());
            shown(host);
        }
        // Takes the activity through pause, stop and destroy after the last step.
        host.controller.pause().stop().destroy();
    }

    /** Answers the open saved-games screen as that screen does. */
    private void pick(GamePlay game, String name) {
        if (savedGamesScreen == null) {
            System.out.println("no saved-games screen is open");
            return;
        }
        Intent answer = new Intent();
        // "new" answers with the new-save extra, and "none" sends RESULT_CANCELED with an empty
        // intent. Any other name looks for an exact match first, then takes the first listed save
        // whose unique name starts with it.
        if (name.equals("new")) {
            answer.putExtra(Snapshots.EXTRA_SNAPSHOT_NEW, true);
        } else if (!name.equals("none")) {
            SnapshotMetadata picked = Games.Snapshots.getMetadata(name);
            for (SnapshotMetadata save : Games.Snapshots.getSaved()) {
                if (picked == null && save.getUniqueName().startsWith(name)) picked = save;
            }
            if (picked == null) {
                System.out.println("the saved-games screen lists no " + name);
                return;
            }
            answer.putExtra(Snapshots.EXTRA_SNAPSHOT_METADATA, picked);
        }
        // The result is delivered against the intent of the screen that was opened, so
        // receiveResult can match it to its request.
        shadowOf((Activity) game).receiveResult(savedGamesScreen.intent,
                name.equals("none") ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
        // Cleared so that each screen is answered at most once.
        savedGamesScreen = null;
    }

    /** What a device would show: the open dialog, new toasts and the screens opened. */
    private void shown(Host host) {
        // Only the latest alert dialog is printed, and only while it is still showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            StringBuilder buttons = new StringBuilder();
            // Appends each visible button's text in brackets, giving for example "Title | Message
            // | [OK] [Cancel]".
            for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                    DialogInterface.BUTTON_NEUTRAL}) {
                Button button = dialog.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) buttons.append(" [").append(button.getText()).append("]");
            }
            ShadowAlertDialog shadow = shadowOf(dialog);
            System.out.println("  dialog: " + (shadow.getTitle() == null ? "" : shadow.getTitle() + " | ")
                    + shadow.getMessage() + " |" + buttons);
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // Prints from toastsShown onward: with 3 toasts shown and 1 printed before, only the
        // second and third appear. The text is read by reflection from each toast's shadow.
        for (; toastsShown < toasts.size(); toastsShown++) {
            System.out.println("  toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text"));
        }
        // Moves every screen started for a result since the last step into host.screens. After
        // printing them, the list is cleared so the next step shows only new ones.
        for (ShadowActivity.IntentForResult screen; (screen = shadowOf((Activity) host.game).getNextStartedActivityForResult()) != null; ) {
            host.screens.add(screen);
        }
        for (ShadowActivity.IntentForResult screen : host.screens) {
            // A negative requestCode leaves out the ", for result" part.
            System.out.println("  screen: " + screen.intent.getAction() + (screen.intent.getData() == null ? ""
                    : " " + screen.intent.getData()) + (screen.requestCode < 0 ? "" : ", for result " + screen.requestCode));
            // A saved-games screen is kept for pick, and the saves it would list are printed with
            // their name and description.
            if (Snapshots.ACTION_SELECT_SNAPSHOT.equals(screen.intent.getAction())) {
                savedGamesScreen = screen;
                for (SnapshotMetadata save : Games.Snapshots.getSaved()) {
                    System.out.println("    save: " + save.getUniqueName() + " | " + save.getDescription());
                }
            }
        }
        host.screens.clear();
    }

    private static void report(GamePlay game, String step) {
        SharedPreferences preferences = game.getSharedPreferences("Eist", 0);
        // The TreeMap sorts preferences by key, so the reports of successive steps line up.
        Map<String, ?> saved = new TreeMap<>(preferences.getAll());
        // The heap figure is total minus free memory, counted in units of 1,000,000 bytes.
        System.out.println("[" + step + "] level " + game.currentLevel + ", lives " + game.lives + ", score "
                + game.score + ", fps " + game.fps + ", heap MB "
                + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1_000_000 + ", saved " + saved);
    }
}
