package pl.brarizo.dev.eist;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.ArrayList;
import java.util.Random;
import pl.brarizo.dev.eist.util.EventHelper;
import pl.brarizo.dev.eist.util.EventResult;

public class GamePlay extends GameBase
implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, EventHelper.GameEventListener
{
    public boolean isOptionsShown;
    boolean drawPending;
    long fps;
    Bitmap boardSpriteM;
    Bitmap currentSprite;
    float dragOffset;
    EventResult eventResult;
    EventHelper eventHelper;
    Bitmap activeBitmap;
    Bitmap blankFrameBitmap;
    int bombType;
    private float baseRatio;
    private int lineThickness;

    public boolean isMessageShown;

    public int difficulty = 1;
    public int menuMaxLevel = 0;
    public int frameCount = 0;

    final int itemTypeFirst;
    final int itemTypeSecond;
    final int itemTypeThird;
    final int itemTypeFourth;
    final int itemTypeFifth;

    boolean animating;
    boolean muteMusic;

    public float[] levelScores;
    public float[] columnBounds;

    boolean hasExtraLives;
    float densityScale;

    class GameView extends SurfaceView implements Runnable
    {

        boolean enabled = true;


        int bumpCount = 0;
        Paint linePaint;
        Paint textPaint;

        private Rect srcRect;
        private Rect dstRect;
        private Rect bounds;
        private int frameDelay;
        private long fastStep;
        Paint shadowPaint;
        int cellIndexJ;

        boolean blocked = false;

        float alphaScale;
        float alpha = 0.0f;
        boolean isPressed = false;
        private int gridX;
        private int animFrame;

        boolean isRunning = false;

        Integer pendingAction = null;

        private RectF hitRect;

        volatile boolean running;

        SurfaceHolder holder;
        float touchX;
        private long lastTick;

        /**
         * null resumes the last played level, lives and maximum level from preferences. -1 erases
         * scores and progress and starts at level 1 with 5 lives. 0 opens the menu, which is level
         * 0. Any other value keeps currentLevel.
         */
        public void resetLevel(Integer UnlockNextPattern)
        {
            //Show rate dialog
            if (pendingRate)
            {
                showRateDialog();
                pendingRate = false;
            }

            shuffleCount = 0;
            score = 10000;
            String scores = preferences.getString("scores", "0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0");
            scoreEntries = scores.split(":");

            displayAngle = 0;

            selectionHint = null;

            isMessageShown = false;

            levelStep = 0;
            try
            {
                if (musicPlayer != null)
                {
                    musicPlayer.pause();
                    musicPlayer.reset();
                    musicPlayer.release();
                    musicPlayer = null;
                }
            }
            catch (IllegalStateException e3) {e3.printStackTrace();}


            if (UnlockNextPattern != null)
            {
                if (UnlockNextPattern != 0 && effectPlayer != null) effectPlayer.release();

                if (UnlockNextPattern == -1)
                {
                    //Erase highscores
                    SharedPreferences.Editor prefsEditor = preferences.edit();
                    prefsEditor.putString("scores", "0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0");
                    scoreEntries = preferences.getString(scores, "0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0").split(":");

                    //Erase level progress
                    prefsEditor.putString("consumed", "0:");
                    prefsEditor.putInt("level", 1);
                    prefsEditor.putInt("lifes", 5);
                    prefsEditor.putInt("maxlevel", 1);
                    prefsEditor.apply();
                    currentLevel = 1;
                    lives = 5;

                }
                else if (UnlockNextPattern == 0)
                {
                    currentLevel = 0;
                }
            }
            else
            {
                //Go last played level
                if (effectPlayer != null) effectPlayer.release();
                currentLevel = preferences.getInt("level", 1);
                lives = preferences.getInt("lifes", 5);
                maxUnlockedLevel = preferences.getInt("maxlevel", 1);
            }

            // The menu shows the stored maximum level and lives rather than the in-game values.
            if (currentLevel == 0)
            {
                menuMaxLevel = preferences.getInt("maxlevel", 1);
                frameCount = preferences.getInt("lifes", 5);
            }
            else
            {
                // Level 1 sits at columnBounds[1], and each later level adds one equal share of
                // levelRange. For example, if levelRange/totalLevels is 20, level 3 gives
                // columnBounds[1] + 40.
                levelOffset = columnBounds[1] + ((levelRange/totalLevels)*(currentLevel-1));
            }

            muteMusic = preferences.getBoolean("mute_music", false);

            try
            {
                if (mediaPlayer != null && mediaPlayer.isPlaying() && currentLevel != 0) mediaPlayer.pause();
            }
            catch (IllegalStateException e2) {e2.printStackTrace();}

            //Read earlier consumed levels
            String consumed = preferences.getString("consumed", "0:");
            // split drops trailing empty strings, so the default "0:" yields the single entry "0".
            // A non-numeric part makes Integer.valueOf throw.
            consumedParts = consumed.split(":");
            consumedLevels = new ArrayList<>();

            for (String s : consumedParts)
            {
                consumedLevels.add(Integer.valueOf(s));
            }

            //Flag that indicate if level was consumed earlier or no
            levelConsumed = false;
            for (int i = 0; i < consumedLevels.size(); i++)
            {
                if (consumedLevels.get(i) == currentLevel) levelConsumed = true;
            }

            bombType = 0;

            currentSprite = boardSpriteM;
            loadedLevel = currentLevel;

            loadPending = false;

            // loadPending is cleared before the load starts, so the asynchronous task begins from
            // a clean flag.
            new LevelLoadTask().execute();

            if (!muteMusic)
            {
                // isPressed is set only by restartLevel and selects the restart sound once before
                // being cleared.
                if (!isPressed) playSound(7); else
                {
                    playSound(12);
                    isPressed = false;
                }
            }

            animating = false;

            blocked = false;

            alphaScale = baseRatio / densityScale;

            if (!muteMusic && currentLevel == 0)
            {
                playMenuMusic();
            }

            try
            {
                // Music keeps playing only on the menu. A playing level pauses it again after the
                // menu check above.
                if (currentLevel > 0 && mediaPlayer != null) mediaPlayer.pause();
            }
            catch (IllegalStateException e1) {e1.printStackTrace();}

            gridX = 0;
        }

        /**
         * true saves lives and the maximum level read fresh from preferences into the state_ keys.
         * false restores them only when hasExtraLives is set, and resumes at the maximum unlocked
         * level.
         */
        public void handleStateSave(boolean Save)
        {
            if (Save)
            {
                SharedPreferences.Editor prefsEditor = preferences.edit();
                prefsEditor.putInt("state_lifes", lives);

                //Save maximum unlocked level
                maxUnlockedLevel = preferences.getInt("maxlevel", 1);
                prefsEditor.putInt("state_maxlevel", maxUnlockedLevel);

                prefsEditor.apply();

                Toast.makeText(getApplicationContext(), getResources().getString(R.string.state_saving), Toast.LENGTH_SHORT).show();
                isOptionsShown = false;
            }
            else
            {
                if (hasExtraLives)
                {
                    //Load saved state
                    frameCount = preferences.getInt("state_lifes", 5);

                    maxUnlockedLevel = preferences.getInt("state_maxlevel", 1);
                    menuMaxLevel = maxUnlockedLevel;

                    SharedPreferences.Editor prefsEditor = preferences.edit();

                    //Save current level
                    prefsEditor.putInt("level", maxUnlockedLevel);

                    //Save lifes count
                    prefsEditor.putInt("lifes", frameCount);

                    //Save maximum unlocked level
                    prefsEditor.putInt("maxlevel", maxUnlockedLevel);
                    prefsEditor.apply();


                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.state_restoring), Toast.LENGTH_SHORT).show();
                    isOptionsShown = false;
                }
                else
                {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.premium_required), Toast.LENGTH_LONG).show();
                }

            }

        }

    /**
     * A point is placeable only if it lies outside every button, every extra hit area and the
     * panel frame, and none of the four cell corners is opaque black.
     */
    public boolean isPlaceable(float x, float y)
    {
        boolean result = false;
        boolean retVal = true;

        for (int i = 0; i < leftButtons.size(); i++)
        {
            if (leftButtons.get(i).getBounds().contains(x, y)) retVal = false;
        }

        for (int i = 0; i < rightButtons.size(); i++)
        {
            if (rightButtons.get(i).getBounds().contains(x, y)) retVal = false;
        }

        for (int i = 0; i < topButtons.size(); i++)
        {
            if (topButtons.get(i).getBounds().contains(x, y)) retVal = false;
        }

        for (int i = 0; i < bottomButtons.size(); i++)
        {
            if (bottomButtons.get(i).getBounds().contains(x, y)) retVal = false;
        }

        if (extraHitAreas.size() > 0)
        {
            for (int i = 0; i < extraHitAreas.size(); i++)
            {
                if (extraHitAreas.get(i).getBounds().contains(x, y)) retVal = false;
            }
        }


        if (new RectF(panelLeft, panelTop, panelLeft + frameWidth, panelTop + frameHeight).contains(x, y)) retVal = false;

        // The spot is usable only if none of the four cell corners lies on a black background pixel
        try
        {
            // Each corner is moved inward by lineThickness so the cell's own border line is not
            // sampled. If a corner falls off the bitmap, getPixel throws, and the catch below
            // leaves the result false.
            int color = backgroundBitmap.getPixel((int) (x - cellWidth) + lineThickness, (int) (y - cellHeight) + lineThickness);
            int color1 = backgroundBitmap.getPixel((int) (cellWidth + x) - lineThickness, (int) (y - cellHeight) + lineThickness);
            int color2 = backgroundBitmap.getPixel((int) (x - cellWidth) + lineThickness, (int) (cellHeight + y) - lineThickness);
            int color3 = backgroundBitmap.getPixel((int) (cellWidth + x) - lineThickness, (int) (cellHeight + y) - lineThickness);

            if (color != 0xFF000000 && color1 != 0xFF000000 && color2 != 0xFF000000 && color3 != 0xFF000000)
            {
                result = retVal;
            }

        } catch (Exception ignored) { }


        return result;
    }

    /**
     * Only left buttons are checked. The result is that button's index, or null when none contains
     * the point.
     */
    public Integer findTouchedIndex(float x, float y)
    {
        for (int i = 0; i < leftButtons.size(); i++)
        {
            if (leftButtons.get(i).getBounds().contains(x, y))
                return i;
        }

        return null;
    }

    /**
     * Runs once per frame while a turn is in progress. The first call picks a random direction (0
     * or 1), counts a shuffle and costs 100 points, never going below 0. Later calls reuse that
     * direction until the turn ends.
     */
    public void advanceRotation()
    {
        if (pendingAction == null)
        {
            pendingAction = new Random().nextInt(2);
            shuffleCount++;
            if (score - 100 > 0) score = score - 100; else score = 0;
        }

        if (Math.abs(alpha) < 180)
        {
            if (!enabled)
            {
                // On the first frame of a turn the pair state is swapped once: 1↔2 moves columnX
                // by columnStep, and 3↔4 moves rowY by rowStep. Setting enabled keeps this from
                // repeating on later frames.
                switch (rotationState)
                {
                    case 1:
                        rotationState = 2;
                        columnX = columnX - columnStep;
                        break;

                    case 2:
                        rotationState = 1;
                        columnX = columnX + columnStep;
                        break;

                    case 3:
                        rotationState = 4;
                        rowY = rowY - rowStep;
                        break;

                    case 4:
                        rotationState = 3;
                        rowY = rowY + rowStep;
                        break;
                }

                enabled = true;
            }

            // The angle grows by 675/fps degrees per frame, so a half turn takes about 0.27 s
            // whatever the frame rate. At 45 fps each step is 15°, and reaching 180° takes 12
            // frames.
            float stepValue = 675f / fps;

            if (pendingAction == 0)
                alpha = alpha - stepValue;
            else
                alpha = alpha + stepValue;

            // Any overshoot, in either direction, is clamped to +180. The next call checks only
            // the magnitude, so it then takes the finishing branch.
            if (Math.abs(alpha) > 180) alpha = 180;

            displayAngle = alpha;
        }
        else
        {
            // The half turn is done, so the state is swapped back and the angle and direction are
            // cleared. The next call then starts a new turn.
            switch (rotationState)
            {
                case 1:
                    rotationState = 2;
                    columnX = columnX - columnStep;
                    break;

                case 2:
                    rotationState = 1;
                    columnX = columnX + columnStep;
                    break;

                case 3:
                    rotationState = 4;
                    rowY = rowY - rowStep;
                    break;

                case 4:
                    rotationState = 3;
                    rowY = rowY + rowStep;
                    break;
            }

            alpha = 0;
            isRunning = false;

            displayAngle = 0;

            pendingAction = null;

        }
    }

    /**
     * The game loop is held off with running=false while state is reset, and is resumed at the
     * end.
     */
    public void restartLevel()
    {
        isPressed = true;

        activeBitmap = blankFrameBitmap;

        gridX = 0;
        bumpCount = 0;

        animating = false;
        alphaScale = baseRatio / densityScale;
        blocked = false;

        running = false;

        if (currentLevel > 0)
        {
            GameBase.gameOver = true;

            // With more than one life left, one life is spent and the same level is replayed. The
            // last life instead resets progress to level 1 with 5 lives and returns to the menu.
            if (lives > 1)
            {
                //Reduce number of lives
                lives--;

                SharedPreferences.Editor prefsEditor = preferences.edit();
                prefsEditor.putInt("level", currentLevel);
                prefsEditor.putInt("lifes", lives);
                prefsEditor.apply();

                //Check if user is been signed and save online game state
                if (isSignedIn()) saveLastGame();

                resetLevel(null);
            }
            else
            {
                //Reset to first level and maximum lives count
                SharedPreferences.Editor prefsEditor = preferences.edit();
                prefsEditor.putInt("level", 1);
                prefsEditor.putInt("lifes", 5);
                prefsEditor.putInt("maxlevel", 1);
                prefsEditor.apply();

                //Check if user is been signed and save online game state
                if (isSignedIn()) saveLastGame();

                //Restart music from menu
                if (!muteMusic)
                {
                    // Existing music is rewound to the start instead of a new player being
                    // created.
                    if (mediaPlayer == null) playMenuMusic(); else mediaPlayer.seekTo(1);
                }

                difficulty = 6;
                resetLevel(0);
                animating = true;
            }
        }
        else
        {

            resetLevel(0);
            animating = true;

        }

        running = true;
    }

    /**
     * The frame index advances only after more than frameDelay ms have passed and wraps at
     * animFrameCount.
     */
    public void updateAnimation()
    {

        long time = System.currentTimeMillis();

         // Time to advance the animation?
         if (animating && time > fastStep + frameDelay)
         {
             fastStep = time;
             gridX += 1;
             if (gridX >= animFrameCount) gridX = 0;
         }

    // frameWidth is cast to int before multiplying. For example, with frameWidth 64 and gridX 3
    // the source column spans 192–256.
    srcRect.left = gridX * (int) frameWidth;
    srcRect.right = srcRect.left + (int) frameWidth;

    dstRect.left = animFrame * (int) frameWidth;
    dstRect.right = dstRect.left + (int) frameWidth;

    bounds.left = animFrame * (int) frameWidth;
    bounds.right = dstRect.left + (int) frameWidth;
    }


}


}
