package pl.brarizo.dev.eist;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * What the game activity shares with its view and its loaders: settings, players, progress, the
 * level being played with its items, the screen geometry, and a few helpers.
 */
public abstract class GameBase extends Activity {

    /** Set when a life is lost on a level. */
    static boolean gameOver;

    SharedPreferences preferences;
    MediaPlayer mediaPlayer;
    MediaPlayer musicPlayer;
    MediaPlayer effectPlayer;
    String versionName;

    // progress
    int lives;
    int maxUnlockedLevel;
    int score;
    int totalScore;
    int totalLevels = 40;
    String[] scoreEntries;
    String[] consumedParts;
    ArrayList<Integer> consumedLevels;
    boolean levelConsumed;

    // Play games services
    String playerName;
    String signInTitle;
    boolean signInOk;
    boolean signInPending;
    boolean hasLoadedSave;
    boolean showRating;
    byte[] snapshotData;
    String snapshotName;

    // level loading
    Bitmap backgroundBitmap;
    Bitmap loadedBitmap;
    boolean levelLoaded;
    boolean isLoading;
    boolean inputLocked;
    int loadProgress;
    int loadedLevel;
    int levelStep;
    boolean loadPending;
    boolean levelTransition;

    // level items
    ArrayList<Arrow> arrows = new ArrayList<>();
    ArrayList<Amulet> amulets = new ArrayList<>();
    ArrayList<Ornament> ornaments = new ArrayList<>();
    ArrayList<Teleport> portals = new ArrayList<>();
    ArrayList<Key> keys = new ArrayList<>();
    ArrayList<Door> doors = new ArrayList<>();
    ArrayList<Slot> slotList = new ArrayList<>();
    ArrayList<Life> extraLives = new ArrayList<>();
    int keyCount;
    float exitX;
    float exitY;
    RectF exitBounds;
    float startX;
    float startY;
    int startDirection;
    RectF startRect;
    int startSlotIndex;

    // the ladder: where it stands, its orientation and the slot it goes to
    RectF ladderRect;
    int ladderOrientation;
    Integer targetSlot;
    boolean setLadderOnRelease;
    boolean clearLadderOnRelease;

    // the walker
    float playerX;
    float playerY;
    RectF playerBounds = new RectF();
    int currentDirection;
    Integer pendingDirection;
    float slideOffset;
    RectF pathRect;
    float displayAngle;
    int moveCount;
    int shuffleCount;
    int prevCellX;
    int prevCellY;
    RectF selectionHint;

    // geometry: a tile is 2x2 grid cells; items are hit inside it, insetX and insetY from its edges
    float tileWidth;
    float tileHeight;
    float halfTileWidth;
    float halfTileHeight;
    float halfCellWidth;
    float halfCellHeight;
    float insetX;
    float insetY;
    float snapOffset;
    float snapOffsetSide;
    float strokeWidth;
    float textOffsetY;
    float iconOffsetX;
    float boardWidth;
    float levelOffset;
    float limitLineY;
    /** Frames in each animation strip. */
    int spriteColumns = 8;

    void showError(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    void showMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /** The text of an asset without surrounding blanks, or null when there is no such asset. */
    String readTextFile(String assetName) {
        try (InputStream in = getAssets().open(assetName)) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) text.write(buffer, 0, n);
            return text.toString("UTF-8").trim();
        } catch (IOException e) {
            return null;
        }
    }

    /** The store's public key for this app is not part of this source, so there is none. */
    String getBillingKey() {
        return null;
    }

    /** A thing on the board: its top-left corner and the rect that touches it. */
    static class Item {
        private float x;
        private float y;
        private RectF bounds;

        void setX(float x) { this.x = x; }
        void setY(float y) { this.y = y; }
        float getX() { return x; }
        float getY() { return y; }
        void setRect(RectF bounds) { this.bounds = bounds; }
        RectF getBounds() { return bounds; }
    }

    /** Turns the walker: 1 right, 2 left, 3 down, 4 up. */
    static class Arrow extends Item {
        private int direction;

        void setDirection(int direction) { this.direction = direction; }
        int getDirection() { return direction; }
    }

    static class Amulet extends Item {
    }

    static class Ornament extends Item {
    }

    static class Teleport extends Item {
    }

    static class Key extends Item {
    }

    /** An item that lies one way or the other: orientation 0 or any other value. */
    static class Oriented extends Item {
        private int orientation;

        void setOrientation(int orientation) { this.orientation = orientation; }
        int getOrientation() { return orientation; }
    }

    /** Orientation 0 is horizontal, any other vertical. */
    static class Door extends Oriented {
    }

    /** Where the ladder can stand; orientation 0 is one cell wide and two tall, else two wide. */
    static class Slot extends Oriented {
    }

    static class Life extends Item {
    }
}
