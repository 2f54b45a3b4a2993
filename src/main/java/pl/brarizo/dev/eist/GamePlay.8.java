package pl.brarizo.dev.eist;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Iterator;
import pl.brarizo.dev.eist.billing.BillingInventory;

public class GamePlay extends GameBase implements
        com.google.android.gms.common.api.c.b, com.google.android.gms.common.api.c.c_2, BillingInventory.GameEventListener {

    public boolean backPressHandled;

    public int bonus = 0;

    Bitmap defaultBoardSprite, boardSpriteType2, boardSpriteType1, boardSpriteType4,
            boardSpriteType3, blockedBoardSprite, boardSpriteType5, activeBitmap;

    Bitmap currentSprite;

    final int ITEM_ELEVEN;
    final int ITEM_TEN;
    final int ITEM_SIX;
    final int ITEM_THIRTEEN;

    public float[] levelScores;

    long fps;

    /**
     * Aim position moved by drag actions in update(). Bounds are checked before each step, so one
     * step may overshoot maxY or bottomLimit by a single frame's movement.
     */
    float aimX, aimY;
    float dragOffsetX, dragOffsetY;

    public boolean collisionFlag;

    public boolean helpOpen, isTouched,
            isMoving, isDrawing, isPaused;

    int bombType, gameState;

    /**
     * The last drag action code, or null for none. Codes 4–19 move the aim while gameState is 2;
     * other values are ignored.
     */
    Integer lastMotionAction;

    boolean levelActive, isGameOver;
    boolean inMenu;
    boolean boardReady;

    public int currentLevel2 = 0;
    public int difficulty = 0x1;

    Bitmap playerRightAltBitmap;
    private float baseRatio;
    private float maxY;
    Bitmap playerLeftBitmap;
    private float bottomLimit;
    Bitmap playerSpriteFour;
    Bitmap playerDownBitmap;
    Bitmap fallRightBitmap;
    Bitmap fallLeftBitmap;
    Bitmap fallUpBitmap;

    public boolean running;
    public boolean paused;
    public boolean exitConfirmed;

    Bitmap fallDownBitmap;

    /**
     * A surface view whose update() runs once per frame. Speeds here are per-second values divided
     * by fps, so fps must be positive. The division is done in float, so a zero fps gives infinite
     * or NaN positions rather than an exception.
     */
    class GameView extends SurfaceView implements Runnable {

        boolean blocked = false;

        private int gridX;
        private long fastStep;
        private long lastAnimTimeMs;

        int cellIndexI, cellIndexJ;
        int cellCount;
        int cellIndexK;
        int bottomMargin;
        int pixelA;

        SurfaceHolder holder;
        int bumpCount = 0;

        boolean pathDone = true;

        boolean isRunning = false;
        Integer pendingAction = null;
        Paint linePaint;
        Paint shadowPaint;
        Paint highlightPaint;
        private float cellHeight;
        private Rect bounds;

        private long lastTouchTimeMs;

        float touchX;

        float alphaScale;

        float offsetX, offsetY;

        boolean turnCompleted,
                portalReady;

        // === Update logic ===
        // Per-frame step: board sprite, aiming, player movement, pickups and level completion.
        public void update() {
            // In state 2 the board shows blockedBoardSprite while the aim is past the board's
            // right edge or an overlay is up (pause, back press, help). The normal sprite is only
            // restored when leaving that state, so a bombType change while unblocked does not swap
            // the sprite here.
            if (gameState == 2) {
                if (isRightOfBoardEdge(aimX + playerWidth) || paused || backPressHandled || helpOpen) {
                    if (currentSprite != blockedBoardSprite) {
                        currentSprite = blockedBoardSprite;
                    }
                } else if (currentSprite == blockedBoardSprite) {
                    switch (bombType) {
                        case 0x1 -> currentSprite = boardSpriteType1;
                        case 0x2 -> currentSprite = boardSpriteType2;
                        case 0x3 -> currentSprite = boardSpriteType3;
                        case 0x4 -> currentSprite = boardSpriteType4;
                        case 0x5 -> currentSprite = boardSpriteType5;
                        default -> currentSprite = defaultBoardSprite;
                    }
                }
            }
            // Actions 4–7 move the aim without a bounds check. Actions 8–11 move it diagonally by
            // dragOffsetY, and 12–19 move it along one or two axes by dragOffsetX, with each axis
            // clamped on its own. Example: dragOffsetX 300 at 60 fps moves 5 px per frame.
            if (lastMotionAction != null) {
                if (gameState == 2) {
                    switch (lastMotionAction) {
                        case 4 -> aimY = aimY - dragOffsetY / fps;
                        case 5 -> aimX = aimX - dragOffsetY / fps;
                        case 6 -> aimX = aimX + dragOffsetY / fps;
                        case 7 -> aimY = aimY + dragOffsetY / fps;
                        case 8 -> {
                            if (aimX > 0.0f) {
                                aimX = aimX - dragOffsetY / fps;
                            }
                            if (aimY > 0.0f) {
                                aimY = aimY - dragOffsetY / fps;
                            }
                        }
                        case 9 -> {
                            if (aimX > 0.0f) {
                                aimX = aimX - dragOffsetY / fps;
                            }
                            if (aimY < bottomLimit) {
                                aimY = aimY + dragOffsetY / fps;
                            }
                        }
                        case 10 -> {
                            if (aimX < maxY) {
                                aimX = aimX + dragOffsetY / fps;
                            }
                            if (aimY > 0.0f) {
                                aimY = aimY - dragOffsetY / fps;
                            }
                        }
                        case 11 -> {
                            if (aimX < maxY) {
                                aimX = aimX + dragOffsetY / fps;
                            }
                            if (aimY < bottomLimit) {
                                aimY = aimY + dragOffsetY / fps;
                            }
                        }
                        case 12 -> {
                            if (aimY > 0.0f) {
                                aimY = aimY - dragOffsetX / fps;
                            }
                        }
                        case 13 -> {
                            if (aimX > 0.0f) {
                                aimX = aimX - dragOffsetX / fps;
                            }
                        }
                        case 14 -> {
                            if (aimX < maxY) {
                                aimX = aimX + dragOffsetX / fps;
                            }
                        }
                        case 15 -> {
                            if (aimY < bottomLimit) {
                                aimY = aimY + dragOffsetX / fps;
                            }
                        }
                        case 16 -> {
                            if (aimX > 0.0f) {
                                aimX = aimX - dragOffsetX / fps;
                            }
                            if (aimY > 0.0f) {
                                aimY = aimY - dragOffsetX / fps;
                            }
                        }
                        case 17 -> {
                            if (aimX > 0.0f) {
                                aimX = aimX - dragOffsetX / fps;
                            }
                            if (aimY < bottomLimit) {
                                aimY = aimY + dragOffsetX / fps;
                            }
                        }
                        case 18 -> {
                            if (aimX < maxY) {
                                aimX = aimX + dragOffsetX / fps;
                            }
                            if (aimY > 0.0f) {
                                aimY = aimY - dragOffsetX / fps;
                            }
                        }
                        case 19 -> {
                            if (aimX < maxY) {
                                aimX = aimX + dragOffsetX / fps;
                            }
                            if (aimY < bottomLimit) {
                                aimY = aimY + dragOffsetX / fps;
                            }
                        }
                        default -> {
                        }
                    }
                }
            }
            // Reverse arrows and locked doors set isRunning, which hands the frame to
            // advanceRotation() instead of normal movement and pickups.
            if (levelActive) {
                if (isRunning) {
                    advanceRotation();
                } else {
                    // A pending turn from an arrow. offsetY holds the arrow's x and offsetX its y.
                    // Once the player reaches that coordinate along its travel axis, it snaps onto
                    // the arrow (only while pathDone is false) and takes the new direction. It
                    // also loses 100 points, floored at 0: 150 becomes 50, 80 becomes 0.
                    if (pendingDirection != null) {
                        switch (currentDirection) {
                            case 0x1 -> {
                                if (playerX >= offsetY) {
                                    if (!pathDone) {
                                        playerX = offsetY;
                                        playerY = offsetX;
                                        pathDone = true;
                                    }
                                    if (currentDirection != pendingDirection) {
                                        currentDirection = pendingDirection;
                                        moveCount++;
                                        if (score - 100 > 0) {
                                            score -= 100;
                                        } else {
                                            score = 0;
                                        }
                                    }
                                    pendingDirection = null;
                                    turnCompleted = true;
                                    // A very large value, so playerX >= offsetY cannot fire again
                                    // until another arrow sets it.
                                    offsetY = 2.1474836E9f;
                                    slideOffset = 0.0f;
                                } else if (pendingDirection == 3) {
                                    // Until the turn point is reached, slideOffset drifts by twice
                                    // the per-frame speed toward the side of the coming turn. It
                                    // is zeroed once the turn completes.
                                    slideOffset = slideOffset + (alphaScale / fps) * 2.0f;
                                } else if (pendingDirection == 4) {
                                    slideOffset = slideOffset - (alphaScale / fps) * 2.0f;
                                }
                            }
                            case 0x2 -> {
                                if (playerX <= offsetY) {
                                    if (!pathDone) {
                                        playerX = offsetY;
                                        playerY = offsetX;
                                        pathDone = true;
                                    }
                                    if (currentDirection != pendingDirection) {
                                        currentDirection = pendingDirection;
                                        moveCount++;
                                        if (score - 100 > 0) {
                                            score -= 100;
                                        } else {
                                            score = 0;
                                        }
                                    }
                                    pendingDirection = null;
                                    turnCompleted = true;
                                    // Reset to 0 so playerX <= offsetY stays false while the
                                    // player is right of the left edge.
                                    offsetY = 0.0f;
                                    slideOffset = 0.0f;
                                } else if (pendingDirection == 4) {
                                    slideOffset = slideOffset + (alphaScale / fps) * 2.0f;
                                } else if (pendingDirection == 3) {
                                    slideOffset = slideOffset - (alphaScale / fps) * 2.0f;
                                }
                            }
                            case 0x3 -> {
                                if (playerY >= offsetX) {
                                    if (!pathDone) {
                                        playerX = offsetY;
                                        playerY = offsetX;
                                        pathDone = true;
                                    }
                                    if (currentDirection != pendingDirection) {
                                        currentDirection = pendingDirection;
                                        moveCount++;
                                        if (score - 100 > 0) {
                                            score -= 100;
                                        } else {
                                            score = 0;
                                        }
                                    }
                                    pendingDirection = null;
                                    turnCompleted = true;
                                    offsetX = 2.1474836E9f;
                                    slideOffset = 0.0f;
                                } else if (pendingDirection == 1) {
                                    slideOffset = slideOffset - (alphaScale / fps) * 2.0f;
                                } else if (pendingDirection == 2) {
                                    slideOffset = slideOffset + (alphaScale / fps) * 2.0f;
                                }
                            }
                            case 0x4 -> {
                                if (playerY <= offsetX) {
                                    if (!pathDone) {
                                        playerX = offsetY;
                                        playerY = offsetX;
                                        pathDone = true;
                                    }
                                    if (currentDirection != pendingDirection) {
                                        currentDirection = pendingDirection;
                                        moveCount++;
                                        if (score - 100 > 0) {
                                            score -= 100;
                                        } else {
                                            score = 0;
                                        }
                                    }
                                    pendingDirection = null;
                                    turnCompleted = true;
                                    offsetX = 0.0f;
                                    slideOffset = 0.0f;
                                } else if (pendingDirection == 1) {
                                    slideOffset = slideOffset + (alphaScale / fps) * 2.0f;
                                } else if (pendingDirection == 2) {
                                    slideOffset = slideOffset - (alphaScale / fps) * 2.0f;
                                }
                            }
                            default -> slideOffset = 0.0f;
                        }
                    }
                    // Direction codes: 1 moves right, 2 left, 3 down, 4 up. Before moving, two
                    // pixels just past the leading edge are sampled, 10 px in from each corner.
                    // Opaque black (0xFF000000) counts as a wall unless overlapsSelection accepts
                    // the sample points. Bitmap.getPixel throws for coordinates outside the
                    // bitmap, so these points must lie inside backgroundBitmap.
                    switch (currentDirection) {
                        case 0x1 -> {
                            // The wall test only runs while not blocked; once blocked is set, the
                            // bounce branch below runs on every frame.
                            if (!blocked) {
                                cellIndexI = (int) (playerX + playerWidth + 10.0f);
                                cellIndexJ = (int) playerY + 10;
                                cellIndexK = (int) (playerX + playerWidth + 10.0f);
                                bottomMargin = (int) ((playerY + tileHeight) - 10.0f);
                                if (backgroundBitmap != null) {
                                    pixelA = backgroundBitmap.getPixel(cellIndexI, cellIndexJ);
                                    cellCount = backgroundBitmap.getPixel(cellIndexK, bottomMargin);
                                    blocked = (pixelA == -16777216 || cellCount == -16777216) && !(overlapsSelection(cellIndexI, cellIndexJ, cellIndexK, bottomMargin));
                                    if (blocked) {
                                        gridX = 0;
                                        // Snapshot of the player's bounds at the moment of impact;
                                        // the bounce positions below are measured from this copy,
                                        // not from the moving bounds.
                                        pathRect = new RectF(playerBounds.left, playerBounds.top,
                                                playerBounds.right, playerBounds.bottom);
                                    }
                                }
                            }
                            if (!blocked) {
                                activeBitmap = playerRightAltBitmap;
                                playerX += alphaScale / fps;
                            } else {
                                activeBitmap = fallRightBitmap;
                                // fps / 15L is integer division: 60 fps gives 4, 29 fps gives 1,
                                // and anything under 15 fps gives 0, which stops the player. With
                                // baseRatio 500 at 60 fps, alphaScale is 10 * 4 = 40, about 0.67
                                // px per frame.
                                alphaScale = (baseRatio / 50.0f) * (fps / 15L);
                                // For up to 8 frames the player is pushed back off the wall by
                                // snapOffset and nudged sideways away from the sample that hit
                                // black. On the 9th blocked frame the level restarts.
                                if (bumpCount < 8) {
                                    playerX = pathRect.left + snapOffset;
                                    if (cellCount != -16777216) {
                                        playerY = pathRect.top - snapOffset;
                                    } else {
                                        if (pixelA != -16777216) {
                                            playerY = pathRect.top + snapOffset;
                                        }
                                    }
                                    bumpCount++;
                                } else {
                                    restartLevel();
                                }
                            }
                        }
                        case 0x2 -> {
                            if (!blocked) {
                                cellIndexI = (int) (playerX + playerWidth - 10.0f);
                                cellIndexJ = (int) playerY + 10;
                                cellIndexK = (int) (playerX + playerWidth - 10.0f);
                                bottomMargin = (int) ((playerY + tileHeight) - 10.0f);
                                if (backgroundBitmap != null) {
                                    pixelA = backgroundBitmap.getPixel(cellIndexI, cellIndexJ);
                                    cellCount = backgroundBitmap.getPixel(cellIndexK, bottomMargin);
                                    blocked = (pixelA == -16777216 || cellCount == -16777216) && !(overlapsSelection(cellIndexI, cellIndexJ, cellIndexK, bottomMargin));
                                    if (blocked) {
                                        gridX = 0;
                                        pathRect = new RectF(playerBounds.left, playerBounds.top,
                                                playerBounds.right, playerBounds.bottom);
                                    }
                                }
                            }
                            if (!blocked) {
                                activeBitmap = playerLeftBitmap;
                                playerX -= alphaScale / fps;
                            } else {
                                activeBitmap = fallLeftBitmap;
                                alphaScale = (baseRatio / 50.0f) * (fps / 15L);
                                if (bumpCount < 8) {
                                    playerX = pathRect.left - snapOffset;
                                    if (cellCount != -16777216) {
                                        playerY = pathRect.top - snapOffset;
                                    } else {
                                        if (pixelA != -16777216) {
                                            playerY = pathRect.top + snapOffset;
                                        }
                                    }
                                    bumpCount++;
                                } else {
                                    restartLevel();
                                }
                            }
                        }
                        case 0x3 -> {
                            if (!blocked) {
                                cellIndexI = (int) (playerX + 10.0f);
                                cellIndexJ = (int) ((playerY + playerHeight) + 10.0f);
                                cellIndexK = (int) ((playerX + tileWidth) - 10.0f);
                                bottomMargin = (int) ((playerY + playerHeight) + 10.0f);
                                if (backgroundBitmap != null) {
                                    pixelA = backgroundBitmap.getPixel(cellIndexI, cellIndexJ);
                                    cellCount = backgroundBitmap.getPixel(cellIndexK, bottomMargin);
                                    blocked = (pixelA == -16777216 || cellCount == -16777216) && !(overlapsSelection(cellIndexI, cellIndexJ, cellIndexK, bottomMargin));
                                    if (blocked) {
                                        gridX = 0;
                                        pathRect = new RectF(playerBounds.left, playerBounds.top,
                                                playerBounds.right, playerBounds.bottom);
                                    }
                                }
                            }
                            if (!blocked) {
                                activeBitmap = playerDownBitmap;
                                playerY += alphaScale / fps;
                            } else {
                                activeBitmap = fallDownBitmap;
                                alphaScale = (baseRatio / 50.0f) * (fps / 15L);
                                if (bumpCount < 8) {
                                    playerY = pathRect.top + snapOffset;
                                    if (cellCount != -16777216) {
                                        playerX = pathRect.left - snapOffsetSide;
                                    } else {
                                        if (pixelA != -16777216) {
                                            playerX = pathRect.left + snapOffsetSide;
                                        }
                                    }
                                    bumpCount++;
                                } else {
                                    restartLevel();
                                }
                            }
                        }
                        case 0x4 -> {
                            if (!blocked) {
                                cellIndexI = (int) (playerX + 10.0f);
                                cellIndexJ = (int) ((playerY + cellHeight) - 10.0f);
                                cellIndexK = (int) ((playerX + tileWidth) - 10.0f);
                                bottomMargin = (int) ((playerY + cellHeight) - 10.0f);
                                if (backgroundBitmap != null) {
                                    pixelA = backgroundBitmap.getPixel(cellIndexI, cellIndexJ);
                                    cellCount = backgroundBitmap.getPixel(cellIndexK, bottomMargin);
                                    blocked = (pixelA == -16777216 || cellCount == -16777216) && !(overlapsSelection(cellIndexI, cellIndexJ, cellIndexK, bottomMargin));
                                    if (blocked) {
                                        gridX = 0;
                                        pathRect = new RectF(playerBounds.left, playerBounds.top,
                                                playerBounds.right, playerBounds.bottom);
                                    }
                                }
                            }
                            if (!blocked) {
                                activeBitmap = playerSpriteFour;
                                playerY -= alphaScale / fps;
                            } else {
                                activeBitmap = fallUpBitmap;
                                alphaScale = (baseRatio / 50.0f) * (fps / 15L);
                                if (bumpCount < 8) {
                                    playerY = pathRect.top - snapOffset;
                                    if (cellCount != -16777216) {
                                        playerX = pathRect.left - snapOffsetSide;
                                    } else {
                                        if (pixelA != -16777216) {
                                            playerX = pathRect.left + snapOffsetSide;
                                        }
                                    }
                                    bumpCount++;
                                } else {
                                    restartLevel();
                                }
                            }
                        }
                        default -> {
                        }
                    }
                    // A reversing arrow (1↔2 or 3↔4) sets isRunning instead of arming the
                    // snap-on-turn path. Each arrow is removed once touched. An exception on one
                    // element is logged and the loop carries on.
                    for (int i = 0; i < arrows.size(); i++) {
                        try {
                            Arrow currentArrow = arrows.get(i);
                            if (currentArrow.getBounds().contains(playerBounds.centerX(), playerBounds.centerY())) {
                                turnCompleted = false;
                                offsetY = currentArrow.getX();
                                offsetX = currentArrow.getY();
                                pendingDirection = arrows.get(i).getDirection();
                                if (!((currentDirection == 3) & (pendingDirection == 4))) {
                                    if (!((currentDirection == 4) & (pendingDirection == 3))) {
                                        if (!((currentDirection == 1) & (pendingDirection == 2))) {
                                            if (!((currentDirection == 2) & (pendingDirection == 1))) {
                                                pathDone = false;
                                            } else {
                                                isRunning = true;
                                            }
                                        } else {
                                            isRunning = true;
                                        }
                                    } else {
                                        isRunning = true;
                                    }
                                } else {
                                    isRunning = true;
                                }
                                arrows.remove(i);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Collecting a bonus starts a 32-frame effect that is counted down at the end
                    // of the level block. The last bonus plays sound 8 instead of 4. On level 0,
                    // each bonus also starts ScreenImageLoader.
                    for (int i = 0; i < bonuses.size(); i++) {
                        try {
                            if (bonuses.get(i).getBounds().contains(playerBounds.centerX(), playerBounds.centerY())) {
                                bonuses.remove(i);
                                currentLevel2 = 32;
                                running = true;
                                if (bonuses.size() > 0) {
                                    playSound(4);
                                } else {
                                    playSound(8);
                                }
                                if (currentLevel == 0) {
                                    new ScreenImageLoader().execute();
                                }
                            }
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                    // Portals work as a pair: a non-empty list must hold at least two entries,
                    // because indices 0 and 1 are read directly. Entering one moves the player to
                    // the other's top-left corner, shifted by the snap offsets.
                    if (portals.size() > 0) {
                        for (int i = 0; i < portals.size(); i++) {
                            if (portals.get(i).getBounds().contains(playerBounds.centerX(), playerBounds.centerY())) {
                                if (portalReady) {
                                    playSound(11);
                                    if (i == 0) {
                                        playerX = portals.get(1).getBounds().left - snapOffsetSide;
                                        playerY = portals.get(1).getBounds().top - snapOffset;
                                    } else {
                                        playerX = portals.get(0).getBounds().left - snapOffsetSide;
                                        playerY = portals.get(0).getBounds().top - snapOffset;
                                    }
                                    // portalReady stays false until the player's center is outside
                                    // both portals. This stops the player from teleporting
                                    // straight back on arrival at the destination portal.
                                    portalReady = false;
                                }
                            }
                        }
                        float centerX = playerBounds.centerX();
                        float centerY = playerBounds.centerY();
                        if (!portals.get(0).getBounds().contains(centerX, centerY) && !portals.get(1).getBounds().contains(centerX, centerY)) {
                            portalReady = true;
                        }
                    }
                    // Each coin adds one key for opening a lock.
                    for (int i = 0; i < coins.size(); i++) {
                        try {
                            if (coins.get(i).getBounds().contains(playerBounds.centerX(), playerBounds.centerY())) {
                                playSound(1);
                                keyCount++;
                                coins.remove(i);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Lives are saved at once under "lifes", so they persist even if the level is
                    // not finished. The level number is recorded in consumedIds.
                    for (int i = 0; i < extraLives.size(); i++) {
                        if (extraLives.get(i).getBounds().contains(playerBounds.centerX(), playerBounds.centerY())) {
                            playSound(9);
                            lives++;
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("lifes", lives);
                            editor.apply();
                            extraLives.remove(i);
                            consumedIds.add(currentLevel);
                        }
                    }
                    // With a key, the lock is removed and one key is spent. Without one, sound 3
                    // plays and isRunning is set, as for a reversing arrow.
                    for (int i = 0; i < locks.size(); i++) {
                        try {
                            if (locks.get(i).getBounds().contains(playerBounds.centerX(), playerBounds.centerY())) {
                                if (keyCount > 0) {
                                    playSound(2);
                                    locks.remove(i);
                                    keyCount--;
                                } else {
                                    playSound(3);
                                    isRunning = true;
                                }
                            }
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                    }
                    // The exit only opens after every bonus is taken.
                    if (bonuses.size() == 0) {
                        if (currentLevel > 0) {
                            levelTransition = true;
                        }
                        float centerX2 = playerBounds.centerX();
                        float centerY2 = playerBounds.centerY();
                        // RectF.intersect shrinks the rectangle it is called on to the overlap. A
                        // throwaway 20×20 probe around the player's center is used so playerBounds
                        // is left untouched.
                        RectF playerProbe = new RectF(centerX2 - 10.0f, centerY2 - 10.0f, centerX2 + 10.0f,
                                centerY2 + 10.0f);
                        if (playerProbe.intersect(exitBounds)) {
                            SharedPreferences.Editor editor2 = preferences.edit();
                            // Consumed level ids are only saved when every extra life on this
                            // level has been taken. Each id is followed by a colon: ids 2 and 5
                            // give "2:5:". An empty set writes "".
                            if (extraLives.size() == 0) {
                                Iterator<Integer> it = consumedIds.iterator();
                                String consumedString = "";
                                while (it.hasNext()) {
                                    Integer id = it.next();
                                    consumedString = consumedString + id + ":";
                                }
                                editor2.putString("consumed", consumedString);
                            }
                            editor2.apply();
                            // Cleared first, so the exit branch runs only once per level.
                            levelActive = false;
                            int nextLevel;
                            // The stored level is capped at totalLevels: with 20 levels, finishing
                            // level 19 or level 20 both store 20.
                            if (currentLevel + 1 < totalLevels) {
                                nextLevel = currentLevel + 1;
                            } else {
                                nextLevel = totalLevels;
                            }
                            editor2.putInt("level", nextLevel);
                            // The stored maxlevel never goes down.
                            if (nextLevel > maxUnlockedLevel) {
                                editor2.putInt("maxlevel", nextLevel);
                            } else {
                                editor2.putInt("maxlevel", maxUnlockedLevel);
                            }
                            editor2.apply();
                            totalScore = 0;
                            Log.d("GamePlay", "CURRENT LEVEL = " + currentLevel);
                            // currentLevel must be at least 1 here, or the index is -1 and throws.
                            // Every entry must parse as an int. The total is rebuilt from all
                            // entries each time, so replaying a level replaces its score instead
                            // of adding to it.
                            scoreEntries[currentLevel - 1] = String.valueOf(score);
                            String[] strArr = scoreEntries;
                            for (String entry : strArr) {
                                totalScore = Integer.valueOf(entry).intValue() + totalScore;
                            }
                            Log.d("GamePlay", "TOTAL POINTS = " + totalScore);
                            if (isSignedIn()) {
                                saveLastGame();
                            }
                            isTouched = true;
                            unlockLevelAchievement(currentLevel);
                        }
                    }
                }
                // Counts down the bonus effect; running clears on the frame after the counter
                // reaches 0.
                if (running) {
                    if (currentLevel2 > 0) {
                        currentLevel2--;
                    } else {
                        running = false;
                    }
                }
            }
            // This runs every frame, even outside an active level, and costs one point per
            // tile-boundary crossing. The int cast truncates, so with tileWidth 64 an x of 63.9 is
            // cell 0 and 64 is cell 1; movement within a cell costs nothing.
            int newCellX = (int) (playerX / tileWidth);
            int newCellY = (int) (playerY / tileHeight);
            if (newCellX != prevCellX || newCellY != prevCellY) {
                prevCellX = newCellX;
                prevCellY = newCellY;
                score--;
            }
        }
    }

}
