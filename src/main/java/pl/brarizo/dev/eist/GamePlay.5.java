package pl.brarizo.dev.eist;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.SurfaceView;
import com.google.android.gms.common.api.GoogleApiClient;
import pl.brarizo.dev.eist.services.helper.GameEventListener;

public class GamePlay extends GameBase implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, GameEventListener {

    public int currentLevel2=0;
    public int frameCount = 0;

    final int ITEM_EIGHT;
    final int ITEM_NINE_ALT;
    final int itemTwo;
    final int itemThree;

    final int itemFour;
    final int itemFive;
    public boolean paused;
    boolean collisionFlag;
    public boolean helpOpen;
    public boolean exitConfirmed;
    public boolean backPressHandled;
    public boolean isTouched;
    public boolean isMoving;
    public boolean isOptionsShown ;
    boolean isGameOver;
    public float[] levelScores;
    public float[] columnBounds;
    GameView gameView;
    int savedLevel;

    // Drawing surface of the board; hit-tests touches against the board cells and the on-screen buttons.
    class GameView extends SurfaceView implements Runnable {

        final int backgroundColor, gridLeft, gridTop;

        Paint borderPaint, gridPaint, linePaint, highlightPaint, buttonPaint, textPaint;

        private float cellWidth;
        private float cellHeight;

        private int gridX;
        Float downX;
        Float downY;
        private int animFrame;
        float offsetX;
        float offsetY;
        int pixelA;

        int cellIndexI, cellIndexK, cellIndexJ, columnCount, cellCount, bottomMargin;
        int bumpCount = 0;

        /**
         * These tests index columnBounds up to 32 and levelScores up to 17, so those arrays must
         * hold at least 33 and 18 entries.
         */
        private boolean isInLeftButtonArea(float x, float y) {
            return x >= columnBounds[6] && x <= columnBounds[13] && y >=  levelScores[9] && y <= levelScores[12];
        }

        /**
         * The upper and lower right areas share levelScores[5]; a y equal to it belongs to the
         * upper area only, because the lower test is strict.
         */
        private boolean isInUpperRightArea(float x, float y) {
            return x >= columnBounds[26] && x <= columnBounds[32] && y > levelScores[3] && y <= levelScores[5];
        }

        private boolean isInLowerRightArea(float x, float y) {
            return x >= columnBounds[26] && x <= columnBounds[32] && y > levelScores[5] && y <= levelScores[7];
        }

        private boolean isInMidRightArea(float x, float y) {
            return x >= columnBounds[27] && x <= columnBounds[32] && y >= levelScores[10] && y <= levelScores[11];
        }

        private boolean isInLowerMidRightArea(float x, float y) {
            return x >= columnBounds[27] && x <= columnBounds[32] && y >= levelScores[16] && y <= levelScores[17];
        }

        /**
         * A touch with x exactly on columnBounds[28] matches neither this area nor the top middle
         * one, because both tests exclude that bound.
         */
        private boolean isInTopLeftArea(float x, float y) {
            if (y >= levelScores[0] && y < levelScores[3]) {
                if (x >= columnBounds[26] && x < columnBounds[28]) {
                    return true;
                }
            }
            return false;
        }

        private boolean isInTopMidArea(float x, float y) {
            if (y >= levelScores[0] && y < levelScores[3]) {
                if (x > columnBounds[28] && x < columnBounds[30]) {
                    return true;
                }
            }
            return false;
        }

        private boolean isInTopRightArea(float x, float y) {
            if (y >= levelScores[0] && y < levelScores[3]) {
                if (x >= columnBounds[30] && x <= columnBounds[32]) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The bottom row spans columnBounds[6..10], [11..15] and [16..20]; an x strictly between
         * two spans hits no button.
         */
        private boolean isInBottomLeftArea(float x, float y) {
            if (y >= levelScores[10] && y <= levelScores[12]) {
                if (x >= columnBounds[6] && x <= columnBounds[10]) {
                    return true;
                }
            }
            return false;
        }

        private boolean isInBottomMidArea(float x, float y) {
            if (y >= levelScores[10] && y <= levelScores[12]) {
                if (x >= columnBounds[11] && x <= columnBounds[15]) {
                    return true;
                }
            }
            return false;
        }

        private boolean isInBottomRightArea(float x, float y) {
            if (y >= levelScores[10] && y <= levelScores[12]) {
                if (x >= columnBounds[16] && x <= columnBounds[20]) {
                    return true;
                }
            }
            return false;
        }

        // Snaps the point to the cell grid, then shifts the cell away from black (wall) corners
        // of the background bitmap. Returns null if the corners lie outside the bitmap.
        private RectF getCellRectAt(float x, float y) {
            // Casting to int floors a non-negative coordinate to its cell; the next two lines then
            // step one cell up and left. For example, x=250 with cellWidth=100 gives 200, then
            // downX=100.
            downX =  (int) (x / cellWidth) * cellWidth;
            downY = (int) (y / cellHeight) * cellHeight;
            downX = downX - cellWidth;
            downY = downY - cellHeight;
            try {
                RectF rect = new RectF(downX, downY, downX + cellRectWidth, downY + cellRectHeight);
                // Corners are sampled 10 px inside the rect, so the rect's own edge pixels are
                // never read.
                int rectGetPixelTLF = backgroundBitmap.getPixel((int) rect.left + 10, (int) rect.top + 10);
                int rectGetPixelTRF = backgroundBitmap.getPixel((int) rect.right - 10, (int) rect.top + 10);
                int rectGetPixelBLF = backgroundBitmap.getPixel((int) rect.left + 10, (int) rect.bottom - 10);
                int rectGetPixelBRF = backgroundBitmap.getPixel((int) rect.right - 10, (int) rect.bottom - 10);
                // The four samples are read once, and every later test uses those values, not the
                // shifted rect. Shifts can therefore stack: if both right and both bottom corners
                // are black, the rect moves left, then up.
                if (rectGetPixelTRF == Color.BLACK && rectGetPixelBRF == Color.BLACK) {
                    rect = new RectF(rect.left - cellWidth, rect.top, rect.left - cellWidth + cellRectWidth, rect.top + cellRectHeight);
                }
                if (rectGetPixelBLF == Color.BLACK && rectGetPixelBRF == Color.BLACK) {
                    rect = new RectF(rect.left, rect.top - cellHeight, rect.left + cellRectWidth, rect.top - cellHeight + cellRectHeight);
                }
                if (rectGetPixelTLF == Color.BLACK && rectGetPixelBLF == Color.BLACK && rectGetPixelTRF != Color.BLACK) {
                    rect = new RectF(rect.left + cellWidth, rect.top, rect.right + cellWidth, rect.top + cellRectHeight);
                }
                if (rectGetPixelTLF == Color.BLACK && rectGetPixelTRF == Color.BLACK && rectGetPixelBLF != Color.BLACK) {
                    rect = new RectF(rect.left, rect.top + cellHeight, rect.right, rect.bottom + cellHeight);
                }
                if (rectGetPixelTLF == Color.BLACK && rectGetPixelTRF == Color.BLACK && rectGetPixelBLF == Color.BLACK) {
                    rect = new RectF(rect.left + cellWidth, rect.top + cellHeight, rect.right + cellWidth, rect.bottom + cellHeight);
                }
                if (rectGetPixelTLF == Color.BLACK && rectGetPixelTRF != Color.BLACK && rectGetPixelBLF != Color.BLACK) {
                    rect = new RectF(rect.left + cellWidth, rect.top + cellHeight, rect.right + cellWidth, rect.bottom + cellHeight);
                }
                if (rectGetPixelBLF == Color.BLACK && rectGetPixelTLF != Color.BLACK && rectGetPixelBRF != Color.BLACK) {
                    rect = new RectF(rect.left + cellWidth, rect.top - cellHeight, rect.right + cellWidth, rect.bottom - cellHeight);
                }
                if (rectGetPixelTRF == Color.BLACK && rectGetPixelTLF != Color.BLACK && rectGetPixelBRF != Color.BLACK) {
                    rect = new RectF(rect.left - cellWidth, rect.top + cellHeight, rect.right - cellWidth, rect.bottom + cellHeight);
                }
                return rect;
            } catch (Exception e) {
                return null;
            }
        }

        private boolean isRightOfBoardEdge(float x) {
            return x >= columnBounds[27];
        }

        /**
         * Only the two opposite corners are tested, so an overlap with neither point inside
         * selectionArea is not reported. A null selection counts as no overlap.
         */
        private boolean overlapsSelection(int leftColumn, int topRow, int rightColumn, int bottomRow) {
            return selectionArea != null && (selectionArea.contains(leftColumn, topRow) || selectionArea.contains(rightColumn, bottomRow));
        }

        /**
         * Nothing runs while inputLocked. The checks are separate ifs, not else-if, so a point
         * inside two buttons runs both actions in this order.
         */
        private void handleTap(float x, float y) {
            if (!inputLocked) {
                if (isInSavesButton(x, y)) {
                    updateMaxLevel();
                }
                if (isInLeftButton(x, y)) {
                    // The level never drops below 1.
                    if (currentLevel > 1) currentLevel--;
                }
                if (isInLowerRightButton(x, y)) {
                    // The level is stored before resetLevel runs. apply() writes to disk
                    // asynchronously.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("level", currentLevel);
                    editor.apply();
                    resetLevel(null);
                    paused=false;
                }
                if (isInLowerLeftButton(x, y)) {
                    stopAndReset();
                }
                if (isInRightTopButton(x, y)) {
                    paused=false;
                    helpOpen = true;
                }
            }
        }

    }

}
