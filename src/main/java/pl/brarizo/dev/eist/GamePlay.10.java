package pl.brarizo.dev.eist;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import pl.brarizo.dev.eist.billing.BillingHelper;
import pl.brarizo.dev.eist.billing.BillingInventory;

/**
 * The game screen: holds board, HUD and dialog state, and hosts the view that renders it.
 */
public class GamePlay extends GameBase implements com.google.android.gms.common.api.c.b,
        com.google.android.gms.common.api.c.c_2, BillingInventory.GameEventListener {

    GameView gameView;
    public boolean running;
    public int combo = 0;
    //FPS
    long fps;
    public int frameCount = 0;

    float aimX, aimY;
    //boards sprites
    Bitmap boardSpriteA, boardSpriteB, boardSpriteC, boardSpriteD, boardSpriteE, boardSpriteF, boardSpriteG, boardSpriteH, arrowRightBitmap, arrowLeftBitmap;
    Bitmap arrowUpBitmap, arrowDownBitmap;
    //sprites pack
    Bitmap currentSprite, amuletSprite, ornamentSprite, coinSprite, doorHorizontalSprite, doorVerticalSprite;
    float dragOffsetY;
    BillingHelper billingHelper;
    BillingInventory billingInventory;
    Bitmap activeBitmap;
    Bitmap exitOpenSprite;
    Bitmap activeButton;
    Bitmap frameSprite;
    Bitmap arrowRightButtonSelectedBitmap;
    Bitmap arrowLeftButtonSelectedBitmap, arrowUpButtonSelectedBitmap, arrowDownButtonSelectedBitmap, bombSprite5;
    //GUI icons
    Bitmap levelBadge, scoreBitmap, infoPanel;
    boolean gamepadOnly;
    //cursor key
    Bitmap cursorSprite0, cursorSprite1, ammoSprite, introMuteBitmap;
    //loading
    Bitmap loadingBitmap, lifeBitmap, hintSprite, googleBitmap, leaderboardBitmap, achievementSprite;
    Paint textPaint;
    Paint linePaint;
    int bombType;
    private float baseRatio;
    private float centerX;
    private float centerY;

    /**
     * Final with no initializer, so every constructor must assign each of these exactly once.
     */
    final int ITEM_SIX;
    final int ITEM_SEVEN;
    final int ITEM_EIGHT;
    final int ITEM_NINE_ALT;
    final int ITEM_THIRTEEN;
    public boolean paused;
    public boolean exitConfirmed;
    public boolean backPressHandled;
    public boolean isOptionsShown;
    boolean stateFlag;
    public boolean helpOpen;
    public boolean isTouched;
    public boolean isMoving;
    public boolean isPaused;

    boolean dragging, showLevelScore;

    boolean isDialogOpen, isGameOver;

    public float[] levelScores;
    public float[] columnBounds;
    boolean hasExtraLives;
    int gameState;
    float densityScale;
    boolean[] buttonPressed;

    /**
     * A SurfaceView that renders on its own thread.
     */
    class GameView extends SurfaceView implements Runnable {

        Thread gameThread = null;
        SurfaceHolder holder;
        /**
         * Written by stopThread on the caller's thread and read by the render loop on gameThread;
         * volatile makes the false visible so the loop ends. This is a different flag from
         * GamePlay.this.running.
         */
        volatile boolean running;
        Canvas canvas;
        Handler handler = new Handler();

        Paint orangeTextPaint, linePaint, gridPaint, backgroundPaint, textPaint, buttonPaint, borderPaint, shadowPaint;
        float touchX, touchY, offsetX, offsetY;
        /**
         * Nullable on purpose: null means no press is in progress. Both are reset on ACTION_UP.
         */
        Float downX, downY;
        int cellIndexI, cellIndexJ, cellIndexK, cellCount, bottomMargin;
        boolean isPressed = false;
        int bumpCount = 0;
        Integer pendingAction = null;
        boolean touchFlag;
        float alphaScale;
        private long frameTime;

        private int gridX, animFrame;
        private long lastAnimTimeMs;
        private float cellHeight;
        private Rect srcRect, itemSrcRect, teleportSrcRect;
        private RectF dirtyRect;
        private int frameDelay;

        public void draw() {

            // Every lockCanvas must be matched by unlockCanvasAndPost. The per-item try blocks
            // below keep one failing sprite from ending the frame early. Later draws paint over
            // earlier ones, so the order of the steps is the layer order.
            if (holder.getSurface().isValid()) {
                //drawing board state
                canvas = holder.lockCanvas();

                //game background
                try {
                    canvas.drawBitmap(backgroundBitmap, 0, 0, borderPaint);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                //level sprites
                if (!gamepadOnly) {
                    // Only modes 0 to 2 have a board sprite; any other value draws none.
                    switch (gameState) {

                        case 0:
                            canvas.drawBitmap(boardSpriteA, columnBounds[27], levelScores[1], borderPaint);
                            break;
                        case 1:
                            canvas.drawBitmap(boardSpriteB, columnBounds[27], levelScores[1], borderPaint);
                            break;
                        case 2:
                            canvas.drawBitmap(boardSpriteC, columnBounds[27], levelScores[1], borderPaint);
                            break;
                    }
                }

                //muted icon
                if (isDialogOpen) {
                    if (currentLevel == 0) {
                        canvas.drawBitmap(introMuteBitmap, columnBounds[30], levelScores[1], borderPaint);
                    } else {
                        canvas.drawBitmap(introMuteBitmap, columnBounds[31], levelScores[1], borderPaint);
                    }
                }

                //key cursor
                if (cursorRect != null) {

                    switch (cursorType) {

                        case 0:

                            try {
                                canvas.drawBitmap(cursorSprite0, cursorRect.left, cursorRect.top, borderPaint);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            break;

                        case 1:

                            try {
                                canvas.drawBitmap(cursorSprite1, cursorRect.left, cursorRect.top, borderPaint);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            break;
                    }

                }

                //level
                if (currentLevel > 0) {

                    try {
                        // Uses the outer class's linePaint; the HUD numbers below use this view's
                        // own linePaint.
                        canvas.drawLine(columnBounds[1], limitLineY, limitLineEndX, limitLineY, GamePlay.this.linePaint);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    //bomb selected
                    switch (bombType) {
                        case 1:
                            canvas.drawBitmap(arrowRightButtonSelectedBitmap, columnBounds[30], levelScores[3], borderPaint);
                            break;
                        case 2:
                            canvas.drawBitmap(arrowLeftButtonSelectedBitmap, columnBounds[27], levelScores[3], borderPaint);
                            break;
                        case 3:
                            canvas.drawBitmap(arrowDownButtonSelectedBitmap, columnBounds[28], levelScores[5], borderPaint);
                            break;
                        case 4:
                            canvas.drawBitmap(arrowUpButtonSelectedBitmap, columnBounds[28], levelScores[1], borderPaint);
                            break;
                        case 5:
                            canvas.drawBitmap(bombSprite5, columnBounds[28], levelScores[8], borderPaint);
                            break;
                    }

                    // The ammo sprite takes the place of the key cursor whenever no cursor is
                    // shown.
                    if (cursorRect == null) {
                        canvas.drawBitmap(ammoSprite, columnBounds[29], levelScores[3], borderPaint);
                    }

                }

                //drawing arrows

                for (int i = 0; i < arrows.size(); i++) {
                    Arrow arrow = arrows.get(i);
                    try {
                        float tileX = arrow.getX();
                        float tileY = arrow.getY();

                        Bitmap spriteToDraw;

                        switch (arrow.getType()) {

                            case 1:
                                spriteToDraw = arrowRightBitmap;
                                break;

                            case 2:
                                spriteToDraw = arrowLeftBitmap;
                                break;

                            case 3:
                                spriteToDraw = arrowDownBitmap;
                                break;

                            case 4:
                                spriteToDraw = arrowUpBitmap;
                                break;

                            // Any arrow type outside 1..4 falls back to the up sprite.
                            default:
                                spriteToDraw = arrowUpBitmap;
                                break;

                        }

                        canvas.drawBitmap(spriteToDraw, tileX, tileY, borderPaint);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                //drawing amulets

                for (int i = 0; i < amulets.size(); i++) {
                    Amulet amulet = amulets.get(i);
                    try {
                        // Each collectible is scaled from itemSrcRect into exactly one tile,
                        // whatever the sprite's own size.
                        RectF destRect = new RectF(amulet.getX(), amulet.getY(), amulet.getX() + tileWidth, amulet.getY() + tileHeight);
                        canvas.drawBitmap(amuletSprite, itemSrcRect, destRect, gridPaint);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }

                //drawing ornaments

                for (int i = 0; i < ornaments.size(); i++) {
                    Ornament ornament = ornaments.get(i);
                    try {
                        RectF destRect = new RectF(ornament.getX(), ornament.getY(), ornament.getX() + tileWidth, ornament.getY() + tileHeight);
                        canvas.drawBitmap(ornamentSprite, itemSrcRect, destRect, gridPaint);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }

                //drawing teleports

                for (int i = 0; i < teleports.size(); i++) {
                    Teleport teleport = teleports.get(i);
                    try {
                        RectF destRect = new RectF(teleport.getX(), teleport.getY(), teleport.getX() + tileWidth, teleport.getY() + tileHeight);
                        canvas.drawBitmap(frameSprite, teleportSrcRect, destRect, gridPaint);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }

                //drawing keys

                for (int i = 0; i < keys.size(); i++) {
                    Key key = keys.get(i);
                    try {
                        canvas.drawBitmap(coinSprite, key.getX(), key.getY(), gridPaint);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                //drawing doors
                for (int i = 0; i < doors.size(); i++) {
                    Door door = doors.get(i);
                    try {
                        // Only door types 0 and 1 are drawn; any other type is skipped.
                        if (door.getType() == 0) {
                            canvas.drawBitmap(doorHorizontalSprite, door.getX(), door.getY(), gridPaint);
                        } else if (door.getType() == 1) {
                            canvas.drawBitmap(doorVerticalSprite, door.getX(), door.getY(), gridPaint);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                //drawing lives

                for (int i = 0; i < lifeItems.size(); i++) {
                    Life life = lifeItems.get(i);
                    try {
                        float enemyX = life.getX();
                        float enemyY = life.getY();

                        canvas.drawBitmap(lifeBitmap, enemyX, enemyY, gridPaint);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                //drawing exit

                try {
                    // The exit shows as closed while any amulet remains and as open once the list
                    // is empty.
                    if (amulets.size() > 0) {
                        canvas.drawBitmap(activeButton, exitX, exitY, gridPaint);
                    } else {
                        canvas.drawBitmap(exitOpenSprite, exitX, exitY, gridPaint);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                //draw debug fps

                if (dragging) {
                    canvas.drawText("FPS: " + fps, columnBounds[15], levelScores[18], backgroundPaint);
                }

                //in-game HUD
                if (currentLevel > 0) {

                    //level
                    canvas.drawText(String.valueOf(currentLevel), columnBounds[29], levelScores[12], linePaint);
                    //score
                    canvas.drawText(String.valueOf(points), columnBounds[29], levelScores[14], linePaint);
                    //lives
                    canvas.drawText(String.valueOf(lives), columnBounds[29], levelScores[16], linePaint);
                    // The level score and the leaderboard icon share this spot; the score wins
                    // when both apply.
                    if (showLevelScore) {
                        canvas.drawText(String.valueOf(score), columnBounds[27], levelScores[18] - textOffsetY, textPaint);
                    } else if (isSignedIn()) {
                        //leaderboard
                        canvas.drawBitmap(leaderboardBitmap, columnBounds[31] - iconOffsetX, levelScores[11], borderPaint);
                    }
                } else {
                    canvas.drawText(String.valueOf(combo), columnBounds[29], levelScores[8], gameView.linePaint);
                    canvas.drawText(String.valueOf(frameCount), columnBounds[29], levelScores[9], gameView.linePaint);
                    if (hasExtraLives) {
                        canvas.drawBitmap(hintSprite, columnBounds[27], levelScores[16], borderPaint);
                    }
                    canvas.drawBitmap(googleBitmap, columnBounds[27], levelScores[14] + textOffsetY, borderPaint);
                    canvas.drawText(statusText, columnBounds[28], levelScores[15], buttonPaint);

                    if (isSignedIn()) {
                        //leaderboard
                        canvas.drawBitmap(leaderboardBitmap, columnBounds[27], levelScores[13], borderPaint);
                        //leaderboard
                        canvas.drawText(getResources().getString(R.string.leaderboard), columnBounds[28], levelScores[14] - textOffsetY, buttonPaint);
                        //achievements
                        canvas.drawBitmap(achievementSprite, columnBounds[27], levelScores[11] + textOffsetY, borderPaint);
                        //achievements
                        canvas.drawText(getResources().getString(R.string.achievements), columnBounds[28], levelScores[12], buttonPaint);
                    }
                }

                //drawing player

                playerRect.set(playerX, playerY, playerX + tileWidth, playerY + tileHeight);
                updateAnimation();

                float pivotX = playerX + halfTileWidth; // rotate around the sprite's centre
                float pivotY = playerY + halfTileHeight;
                // The rotation applies only to the player sprite. restore() must come before the
                // overlays, or they would be drawn rotated too.
                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                canvas.rotate(playerRotation, pivotX, pivotY);
                canvas.drawBitmap(activeBitmap, srcRect, playerRect, gridPaint);
                canvas.restore();
                // Shows how many amulets remain, just above the player, only while the outer
                // running flag is set.
                if (GamePlay.this.running) {
                    canvas.drawText(String.valueOf(amulets.size()), playerRect.left + halfTileWidth, playerRect.top, GamePlay.this.textPaint);
                }

                if (paused) {
                    //level badge
                    canvas.drawBitmap(levelBadge, columnBounds[7], levelScores[2], borderPaint);

                    String levelText = String.valueOf(currentLevel);
                    // Pads to two digits: level 7 shows as "07", and 12 stays "12". It is centred
                    // by starting half its measured width left of centerX.
                    if (levelText.length() == 1) {
                        levelText = "0" + levelText;
                    }
                    float textWidth = orangeTextPaint.measureText(levelText);

                    canvas.drawText(levelText, centerX - textWidth / 2f, levelScores[10], orangeTextPaint);

                    //level description
                    try {
                        // Level 1 maps to entry 0. Level 0, or a level past the end of
                        // scoreEntries, throws here; the catch then skips only the description.
                        String scoreText = scoreEntries[currentLevel - 1];
                        float scoreTextWidth = textPaint.measureText(scoreText);

                        canvas.drawText(scoreText, centerX - scoreTextWidth / 2f, levelScores[14] + textOffsetY, textPaint);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                //game score
                if (isTouched) {
                    canvas.drawBitmap(scoreBitmap, columnBounds[6], levelScores[5], borderPaint);

                    // The resource string must hold a format specifier for the one score argument.
                    String levelScoreValue = getResources().getString(R.string.score_level);
                    String levelScoreText = String.format(levelScoreValue, score);

                    canvas.drawText(levelScoreText, columnBounds[8], levelScores[7], textPaint);

                    String totalScoreValue = getResources().getString(R.string.score_total);
                    String totalScoreText = String.format(totalScoreValue, totalScore);

                    canvas.drawText(totalScoreText, columnBounds[8], levelScores[9], textPaint);

                }

                if (helpOpen) {
                    canvas.drawBitmap(infoPanel, columnBounds[7], levelScores[2], borderPaint);
                }

                if (exitConfirmed) {
                    canvas.drawBitmap(boardSpriteD, columnBounds[6], levelScores[5], borderPaint);
                }

                if (backPressHandled) {
                    canvas.drawBitmap(boardSpriteE, columnBounds[6], levelScores[5], borderPaint);
                }

                if (isOptionsShown) {
                    canvas.drawBitmap(boardSpriteF, columnBounds[6], levelScores[5], borderPaint);
                }

                if (isMoving) {
                    canvas.drawBitmap(boardSpriteG, columnBounds[6], levelScores[5], borderPaint);
                }

                if (isPaused) {
                    canvas.drawBitmap(boardSpriteH, columnBounds[6], levelScores[5], borderPaint);
                }

                // Only mode 2 draws the aiming sprite at aimX, aimY.
                if (gameState == 2) {
                    canvas.drawBitmap(currentSprite, aimX, aimY, gridPaint);
                }

                //loading
                if (loading) {
                    // Drawn last so the spinner covers everything else, rotating about the screen
                    // centre.
                    canvas.save(Canvas.MATRIX_SAVE_FLAG);
                    canvas.rotate(loadingRotation, centerX, centerY);
                    canvas.drawBitmap(loadingBitmap, columnBounds[14], levelScores[7], borderPaint);
                    canvas.restore();
                }

                holder.unlockCanvasAndPost(canvas);

                // This runs after the frame is posted, so showLevelScore first shows on the next
                // frame. isGameOver makes this happen only once while on level 0.
                if (currentLevel == 0 && !isGameOver) {
                    showLevelScore = true;
                    isGameOver = true;
                }

            }

        }

        /**
         * Call only after startThread. Before that, gameThread is null. It joins gameThread so the
         * render loop has finished before this returns.
         */
        public void stopThread() {
            running = false;
            try {
                gameThread.join();
                animationThread.join();

            } catch (InterruptedException ignored) {
            }
        }

        /**
         * running must be set to true before gameThread starts, or run() sees false and returns at
         * once.
         */
        public void startThread() {
            running = true;
            this.gameThread = new Thread(this);
            gameThread.start();
            // After its first pass on this new thread, each pass re-posts itself through handler,
            // so later passes run on the handler's looper, not on animationThread. animFrame moves
            // on only when at least 200 ms have passed, and cycles 0..7. That is eight frames,
            // about 1.6 s per loop.
            animationThread = new Thread() {

                @Override
                public void run() {

                    long now = System.currentTimeMillis();

                    if (now > lastAnimTimeMs + 200L) {
                        lastAnimTimeMs = now;
                        if (animFrame < 7) animFrame++;
                        else animFrame = 0;
                    }
                    handler.post(this);
                }
            };

            animationThread.start();
        }

        /**
         * Three modes, each with its own densityScale: 0 uses 15, 1 uses 20, 2 uses 25. Button 0
         * selects mode 0, button 1 selects mode 2, and button 2 selects mode 1. The button for the
         * current mode does nothing. When two buttons are down, the earlier branch wins.
         */
        public void updateShipMode() {
            switch (gameState) {
                case 0:
                    if (buttonPressed[1]) {
                        gameState = 2;
                        densityScale = 25f;
                    } else if (buttonPressed[2]) {
                        gameState = 1;
                        densityScale = 20f;
                    }
                    break;
                case 1:
                    if (buttonPressed[0]) {
                        gameState = 0;
                        densityScale = 15f;
                    } else if (buttonPressed[1]) {
                        gameState = 2;
                        densityScale = 25f;
                    }
                    break;
                case 2:
                    if (buttonPressed[0]) {
                        gameState = 0;
                        densityScale = 15f;
                    } else if (buttonPressed[2]) {
                        gameState = 1;
                        densityScale = 20f;
                    }
                    break;
            }
            // For example, baseRatio 300 gives alphaScale 20, 15 or 12 for modes 0, 1 and 2. If
            // densityScale is still 0f, the float division gives Infinity or NaN rather than
            // throwing.
            alphaScale = baseRatio / densityScale;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {

            // While loading, every touch is consumed and ignored.
            if (loading) {
                return true;
            }

            final int eventaction = event.getAction();

            // ACTION_MASK strips the pointer index, so only the first finger's down and the final
            // up are handled. Secondary pointers fall through.
            switch (eventaction & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {

                    touchX = event.getX();
                    touchY = event.getY();


                    if (gameState != 2) {

                        handleTouch(touchX, touchY);

                    } else {
                        // In mode 2 only touches right of the board edge reach handleTouch.
                        if (isRightOfBoardEdge(touchX)) {

                            handleTouch(touchX, touchY);

                        }
                    }

                    break;
                }
                case MotionEvent.ACTION_UP:

                    dirtyRect = null;
                    downX = null;
                    downY = null;

                    // The clear step runs before the set step. If both flags are set,
                    // selectedTarget becomes null, so the cursor stays cleared and
                    // setCursorOnRelease stays pending.
                    if (clearCursorOnRelease) {
                        selectedTarget = null;
                        cursorRect = null;
                        clearCursorOnRelease = false;
                    }

                    if (setCursorOnRelease) {
                        if (selectedTarget != null) {

                            cursorRect = cursorTargets.get(selectedTarget).getRect();

                            setCursorOnRelease = false;
                        }
                    }

                    break;

            }

            // Returning true for ACTION_DOWN is what makes Android deliver the rest of the
            // gesture, including ACTION_UP.
            return true;
        }


        /**
         * Each pass draws and then updates, so a frame shows the state from before that pass's
         * update. Nothing is drawn until levelLoaded is set.
         */
        @Override
        public void run() {

            while (running) {

                long start = System.currentTimeMillis();

                if (levelLoaded) {

                    draw();
                    update();
                }
                frameTime = System.currentTimeMillis() - start;
                // A frame under 1 ms leaves fps unchanged, which also avoids a long division by
                // zero. For example, 16 ms gives 1000 / 16 = 62.
                if (frameTime >= 1) {
                    fps = 1000L / frameTime;
                }

            }

        }

    }
}
