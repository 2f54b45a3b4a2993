package pl.brarizo.dev.eist;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

/**
 * Starts the game as a device would and plays the steps given in -Dplay, separated by ';':
 * "tap col,row" (a cell of the 32x18 grid), "key NAME" (a KeyEvent name without KEYCODE_),
 * "wait ms", "answer positive|negative" (the open dialog) and "shot name" (target/play/name.png).
 * Run with: mvn -q test -Dtest=Play -Dplay="wait 2000; shot menu"
 */
@RunWith(RobolectricTestRunner.class)
public class Play {

    @Test
    public void play() throws Exception {
        new File("target/play").mkdirs();
        Host host = new Host(false).create();
        host.controller.start().resume();
        host.waitFor(500);
        String steps = System.getProperty("play", "wait 2000; shot menu");
        for (String step : steps.split(";")) {
            String[] words = step.trim().split("\\s+", 2);
            if (words[0].isEmpty()) continue;
            String argument = words.length > 1 ? words[1].trim() : "";
            switch (words[0]) {
                case "tap":
                    String[] cell = argument.split(",");
                    host.tap(Integer.parseInt(cell[0].trim()), Integer.parseInt(cell[1].trim()));
                    break;
                case "key":
                    host.key(KeyEvent.keyCodeFromString("KEYCODE_" + argument));
                    break;
                case "wait":
                    host.waitFor(Long.parseLong(argument));
                    break;
                case "answer":
                    if (!host.answer(argument.equals("negative") ? DialogInterface.BUTTON_NEGATIVE
                            : DialogInterface.BUTTON_POSITIVE)) System.out.println("no dialog is open");
                    break;
                case "shot":
                    host.shot("target/play/" + argument + ".png");
                    break;
                default:
                    throw new IllegalArgumentException("unknown step: " + step);
            }
            host.waitFor(100);
            report(host.game, step.trim());
        }
        host.controller.pause().stop().destroy();
    }

    private static void report(GamePlay game, String step) {
        SharedPreferences preferences = game.getSharedPreferences("Eist", 0);
        Map<String, ?> saved = new TreeMap<>(preferences.getAll());
        System.out.println("[" + step + "] level " + game.currentLevel + ", lives " + game.lives + ", score "
                + game.score + ", fps " + game.fps + ", heap MB "
                + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1_000_000 + ", saved " + saved);
    }
}
