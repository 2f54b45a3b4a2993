package pl.brarizo.dev.eist;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import pl.brarizo.dev.eist.billing.BillingHelper;
import pl.brarizo.dev.eist.billing.BillingInventory;

/**
 * Game screen and state holder. It also listens for BillingInventory game events.
 */
public class GamePlay extends BaseGame implements com.google.android.gms.common.api.c.b,
        com.google.android.gms.common.api.c.c_2, BillingInventory.GameEventListener {
    int currentLevel;
    boolean inMenu;
    float aimX;
    float aimY;

    Bitmap boardSpriteA;

    Bitmap boardSpriteB;

    Bitmap boardSpriteC;


    Bitmap boardSpriteD;
    Bitmap boardSpriteE;
    Bitmap boardSpriteF;
    Bitmap boardSpriteG;
    Bitmap boardSpriteH;

    Bitmap arrowRightBitmap;
    Bitmap arrowLeftBitmap;
    Bitmap arrowUpBitmap;
    Bitmap arrowDownBitmap;
    Bitmap boardSpriteM;
    Bitmap boardSpriteN;
    Bitmap boardSpriteO;
    Bitmap boardSpriteP;
    Bitmap boardSpriteQ;
    Bitmap boardSpriteR;
    Bitmap boardSpriteS;
    Bitmap boardSpriteT;
    Bitmap currentSprite;

    float dragOffsetX;
    float dragOffsetY;
    public int currentLevel2 = 0;
    BillingHelper billingHelper;
    BillingInventory billingInventory;
    Bitmap activeBitmap;
    Bitmap playerRightAltBitmap;
    Bitmap playerLeftBitmap;
    Bitmap playerSpriteFour;
    Bitmap playerDownBitmap;
    Bitmap fallRightBitmap;
    Bitmap fallLeftBitmap;
    Bitmap fallUpBitmap;
    Bitmap fallDownBitmap;
    Bitmap frameSprite;
    Bitmap blankFrameBitmap;
    Bitmap arrowRightButtonSelectedBitmap;
    Bitmap arrowLeftButtonSelectedBitmap;
    Bitmap arrowUpButtonSelectedBitmap;
    Bitmap arrowDownButtonSelectedBitmap;
    Bitmap bombSprite5;
    Bitmap levelBadge;
    Bitmap scoreBitmap;
    Bitmap infoPanel;
    Bitmap ammoSprite;
    Bitmap introMuteBitmap;
    Bitmap loadingBitmap;
    Bitmap lifeBitmap;
    Bitmap lifeInactiveBitmap;
    Bitmap hintSprite;
    Bitmap googleBitmap;
    Bitmap leaderboardBitmap;
    Bitmap achievementSprite;
    Bitmap snapshotContinueBitmap;
    Bitmap snapshotFloppyBitmap;
    Bitmap googleSigninBitmap;

    Paint textPaint;

    Paint linePaint;

    private float baseRatio;
    private float boardHeight;

    private int lineThickness;
    private float maxY;
    private float bottomLimit;
    private float centerX;
    private float centerY;
    GameView gameView;
    public boolean running;
    final int ITEM_NINE;
    final int stateStart;
    final int stateWon;
    final int stateLost;
    public boolean isTouched;
    public boolean isMoving;
    public boolean isDrawing;
    public boolean isPaused;
    boolean isReady;
    boolean isDialogOpen;
    boolean isGameOver;

    /**
     * Despite its name, this holds the y coordinate of each grid row, filled in by GameView.
     */
    public float[] levelScores;
    /**
     * Holds the x coordinate of each grid column, filled in by GameView.
     */
    public float[] columnBounds;
    boolean hasExtraLives;
    float densityScale;

    /**
     * Builds all paints, screen geometry and scaled bitmaps once, in the constructor. Every size
     * comes from the full display metrics, not the view's measured size.
     */
    class GameView extends SurfaceView implements Runnable {
        final int gridLeft;
        final int backgroundColor;

        private long renderTimeMs;
        private RectF dirtyRect;

        public GameView(Context context) {
            super(context);

            gridLeft = 0;
            gridTop = 1;
            backgroundColor = Color.BLACK;

            holder = getHolder();
            orangeTextPaint = new Paint();
            this.largeTextPaint = new Paint();
            gridPaint = new Paint();
            backgroundPaint = new Paint();
            accentTextPaint = new Paint();
            buttonPaint = new Paint();
            baseRatio = context.getResources().getDisplayMetrics().widthPixels;
            boardHeight = context.getResources().getDisplayMetrics().heightPixels;
            // 0.020833334 is 1/48 of the screen width, so 1920 px gives 40 px text. textPaint is
            // an outer field and must exist before this runs.
            textPaint.setTextSize(baseRatio * 0.020833334f);

            // Scales a 5 px line at 1920 width. Math.ceil keeps it at least 1 px on any positive
            // width. For example, 1280 gives 3.33, rounded up to 4.
            lineThickness = (int) Math.ceil((baseRatio / 1920) * 5);
            centerX = (float) (baseRatio / 2);
            centerY = (float) (boardHeight / 2);
            // densityScale must be set on the outer class before construction. This is float
            // division, so a zero yields infinity rather than an exception.
            alphaScale = baseRatio / densityScale;
            // The aim point starts at the screen centre.
            aimX = centerX;
            aimY = centerY;
            // Both offsets are fractions of the width, including the vertical one. At 1920 they
            // are 480 and 160.
            dragOffsetX = baseRatio / 4;
            dragOffsetY = baseRatio / 12;

            // The screen is split into an 18-row by 32-column grid. At 1920x1080 each cell is
            // 60x60 px.
            cellHeight = boardHeight / 18;

            cellWidth = baseRatio / 32;

            halfCellWidth = cellWidth / 2;
            halfCellHeight = cellHeight / 2;
            // y coordinate of each grid row
            for (int index = 0; index < levelScores.length; index++) {
                levelScores[index] = cellHeight * index;
            }
            // x coordinate of each grid column
            for (int index = 0; index < columnBounds.length; index++) {
                columnBounds[index] = cellWidth * index;
            }

            // Spans the 25 cells from column 1 to column 26, so columnBounds needs at least 27
            // entries. At 1920 width: 1560 - 60 = 1500.
            boardWidth = (columnBounds[26] - columnBounds[1]);
            // The line stroke is a sixth of a cell height, so 10 px at 1080 height.
            strokeWidth = cellHeight / 6f;
            quarterCellHeight = cellHeight / 4;

            linePaint = new Paint();
            linePaint.setColor(Color.argb(255, 0, 100, 200));
            linePaint.setStrokeWidth(strokeWidth);
            linePaint.setStrokeCap(Paint.Cap.BUTT);


            orangeTextPaint.setColor(Color.argb(255, 249, 129, 0));
            // This is a fixed 35 px and, unlike the other text sizes, does not scale with the
            // screen.
            orangeTextPaint.setTextSize(35);
            orangeTextPaint.setFilterBitmap(true);
            orangeTextPaint.setDither(true);


            gridPaint.setTextSize(cellHeight);

            gridPaint.setColor(Color.argb(255, 240, 240, 240));  //grey color
            gridPaint.setAntiAlias(true);


            largeTextPaint.setTextSize(cellHeight * 4.5f);
            largeTextPaint.setColor(Color.argb(255, 240, 240, 240));  //grey color
            largeTextPaint.setAntiAlias(true);


            backgroundPaint.setTextSize(cellHeight * 0.7f);
            backgroundPaint.setColor(Color.argb(180, 240, 240, 240));  //grey color
            backgroundPaint.setAntiAlias(true);

            accentTextPaint.setTextSize(cellHeight * 1.3f);
            accentTextPaint.setColor(Color.argb(255, 255, 100, 0));  //dark orange
            accentTextPaint.setAntiAlias(true); //Antialias for text to avoid jaggies

            buttonPaint.setTextSize(cellHeight * 0.4f);
            buttonPaint.setColor(Color.argb(255, 255, 255, 255));
            buttonPaint.setAntiAlias(true);

            borderPaint = new Paint();

            borderPaint.setAlpha(255);
            // Filtering smooths the bitmaps when they are drawn at a size other than their scaled
            // size.
            borderPaint.setFilterBitmap(true);
            borderPaint.setDither(true);


            highlightPaint = new Paint();
            highlightPaint.setARGB(100, 255, 255, 255); // semi-transparent white


            shadowPaint = new Paint();
            shadowPaint.setARGB(150, 0, 0, 0); // semi-transparent black


            // Both fields decode the same right-facing strip, so the active sprite starts facing
            // right and is its own copy.
            activeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.eist8_right);
            playerRightAltBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.eist8_right);
            playerLeftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.eist8_left);
            playerSpriteFour = BitmapFactory.decodeResource(getResources(), R.drawable.eist8_up);
            playerDownBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.eist8_down);
            fallRightBitmap  = BitmapFactory.decodeResource(getResources(), R.drawable.falldown_right);
            fallLeftBitmap  = BitmapFactory.decodeResource(getResources(), R.drawable.falldown_left);
            fallUpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.falldown_up);
            fallDownBitmap  = BitmapFactory.decodeResource(getResources(), R.drawable.falldown_down);
            frameSprite = BitmapFactory.decodeResource(getResources(), R.drawable.teleport);
            blankFrameBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.blank_frame);
            arrowRightButtonSelectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.button_arrow_right_selected);
            arrowLeftButtonSelectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.button_arrow_left_selected);
            arrowUpButtonSelectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.button_arrow_up_selected);
            arrowDownButtonSelectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.button_arrow_down_selected);
            bombSprite5 = BitmapFactory.decodeResource(getResources(), R.drawable.button_erase_selected);


            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;

            arrowRightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_right);
            arrowLeftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_left);
            arrowUpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_up);
            arrowDownBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_down);
            boardSpriteM = BitmapFactory.decodeResource(getResources(), R.drawable.question_mark);
            boardSpriteN = BitmapFactory.decodeResource(getResources(), R.drawable.cursor_left);
            boardSpriteO = BitmapFactory.decodeResource(getResources(), R.drawable.cursor_right);
            boardSpriteP = BitmapFactory.decodeResource(getResources(), R.drawable.cursor_up);
            boardSpriteQ = BitmapFactory.decodeResource(getResources(), R.drawable.cursor_down);
            boardSpriteR = BitmapFactory.decodeResource(getResources(), R.drawable.cursor_hand);
            boardSpriteS = BitmapFactory.decodeResource(getResources(), R.drawable.cursor_ladder);
            boardSpriteT = BitmapFactory.decodeResource(getResources(), R.drawable.cursor_erase);
            levelBadge = BitmapFactory.decodeResource(getResources(), R.drawable.menu);
            scoreBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.score);
            infoPanel = BitmapFactory.decodeResource(getResources(), R.drawable.pad);
            boardSpriteA = BitmapFactory.decodeResource(getResources(), R.drawable.intro_touch);
            boardSpriteB = BitmapFactory.decodeResource(getResources(), R.drawable.intro_mouse);
            boardSpriteC = BitmapFactory.decodeResource(getResources(), R.drawable.intro_pad);
            boardSpriteD = BitmapFactory.decodeResource(getResources(), R.drawable.dialog_new);
            boardSpriteE = BitmapFactory.decodeResource(getResources(), R.drawable.dialog_quit);
            boardSpriteF = BitmapFactory.decodeResource(getResources(), R.drawable.dialog_state);
            boardSpriteG = BitmapFactory.decodeResource(getResources(), R.drawable.play_saving);
            boardSpriteH = BitmapFactory.decodeResource(getResources(), R.drawable.play_loading);
            ammoSprite = BitmapFactory.decodeResource(getResources(), R.drawable.ladder_icon);
            introMuteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.intro_mute);
            loadingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loading);
            lifeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.life);
            lifeInactiveBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.life_inactive);
            hintSprite = BitmapFactory.decodeResource(getResources(), R.drawable.premium);
            googleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.google);
            leaderboardBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.leaderboard);
            achievementSprite = BitmapFactory.decodeResource(getResources(), R.drawable.achievements);
            snapshotContinueBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.snapshot_continue);
            snapshotFloppyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.snapshot_floppy);
            googleSigninBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.google_signin);


            // One sprite tile is 2x2 cells: width/16 by height/9. At 1920x1080 that is 120x120.
            insetX = baseRatio/16;

            insetY = boardHeight/9;
            // Despite its name, maxY is measured along the width. It is the largest left edge at
            // which a full tile still fits on screen. bottomLimit is the same bound vertically.
            maxY = baseRatio - insetX;
            bottomLimit = boardHeight - insetY;

            halfInsetX = (insetX / 2);
            halfInsetY = (insetY / 2);

            // Truncated to whole pixels. Every tile-sized bitmap and rect below uses these
            // integers, so they all match exactly.
            int spriteWidth = (int) insetX;
            int spriteHeight = (int) insetY;

            // Initialize frames with the sprite width and height
            srcRect = new Rect(0, 0, spriteWidth, spriteHeight);
            dstRect = new Rect(0, 0, spriteWidth, spriteHeight);
            bounds = new Rect(0, 0, spriteWidth, spriteHeight);


            // Each animation strip holds spriteColumns frames of one tile each, side by side.
            // Frame i starts at x = i * spriteWidth, which is how srcRect can step through it.
            activeBitmap = Bitmap.createScaledBitmap(activeBitmap, spriteColumns * spriteWidth, spriteHeight, true);
            playerRightAltBitmap = Bitmap.createScaledBitmap(playerRightAltBitmap, spriteColumns * spriteWidth, spriteHeight, true);
            playerLeftBitmap = Bitmap.createScaledBitmap(playerLeftBitmap, spriteColumns * spriteWidth, spriteHeight, true);
            playerSpriteFour = Bitmap.createScaledBitmap(playerSpriteFour, spriteColumns * spriteWidth, spriteHeight, true);
            playerDownBitmap = Bitmap.createScaledBitmap(playerDownBitmap, spriteColumns * spriteWidth, spriteHeight, true);
            fallRightBitmap = Bitmap.createScaledBitmap(fallRightBitmap, spriteColumns * spriteWidth, spriteHeight, true);
            fallLeftBitmap = Bitmap.createScaledBitmap(fallLeftBitmap,  spriteColumns * spriteWidth, spriteHeight, true);
            fallUpBitmap = Bitmap.createScaledBitmap(fallUpBitmap, spriteColumns * spriteWidth, spriteHeight, true);
            fallDownBitmap = Bitmap.createScaledBitmap(fallDownBitmap, spriteColumns * spriteWidth, spriteHeight, true);
            frameSprite = Bitmap.createScaledBitmap(frameSprite, spriteColumns * spriteWidth, spriteHeight, true);
            blankFrameBitmap = Bitmap.createScaledBitmap(blankFrameBitmap, spriteColumns * spriteWidth, spriteHeight, true);
            arrowRightButtonSelectedBitmap = Bitmap.createScaledBitmap(arrowRightButtonSelectedBitmap, spriteWidth, spriteHeight, true);
            arrowLeftButtonSelectedBitmap = Bitmap.createScaledBitmap(arrowLeftButtonSelectedBitmap, spriteWidth, spriteHeight, true);
            // The cast applies before the multiply, so cellWidth is truncated first. At a width of
            // 2340, cellWidth is 73.125 and this gives 73*3 = 219, not 219.375.
            arrowUpButtonSelectedBitmap = Bitmap.createScaledBitmap(arrowUpButtonSelectedBitmap, (int) cellWidth * 3, spriteHeight, true);
            arrowDownButtonSelectedBitmap = Bitmap.createScaledBitmap(arrowDownButtonSelectedBitmap, (int) cellWidth * 3, spriteHeight, true);
            bombSprite5 = Bitmap.createScaledBitmap(bombSprite5, (int) cellWidth * 3, spriteHeight, true);
            arrowRightBitmap = Bitmap.createScaledBitmap(arrowRightBitmap, spriteWidth, spriteHeight, true);
            arrowLeftBitmap = Bitmap.createScaledBitmap(arrowLeftBitmap, spriteWidth, spriteHeight, true);
            arrowUpBitmap = Bitmap.createScaledBitmap(arrowUpBitmap, spriteWidth, spriteHeight, true);
            arrowDownBitmap = Bitmap.createScaledBitmap(arrowDownBitmap, spriteWidth, spriteHeight, true);
            boardSpriteM = Bitmap.createScaledBitmap(boardSpriteM, spriteWidth, spriteHeight, true);
            boardSpriteN = Bitmap.createScaledBitmap(boardSpriteN, spriteWidth, spriteHeight, true);
            boardSpriteO = Bitmap.createScaledBitmap(boardSpriteO, spriteWidth, spriteHeight, true);
            boardSpriteP = Bitmap.createScaledBitmap(boardSpriteP, spriteWidth, spriteHeight, true);
            boardSpriteQ = Bitmap.createScaledBitmap(boardSpriteQ, spriteWidth, spriteHeight, true);
            boardSpriteR = Bitmap.createScaledBitmap(boardSpriteR, spriteWidth, spriteHeight, true);
            boardSpriteS = Bitmap.createScaledBitmap(boardSpriteS, spriteWidth, spriteHeight, true);
            boardSpriteT = Bitmap.createScaledBitmap(boardSpriteT, spriteWidth, spriteHeight, true);
            // This icon is one cell wide but a full tile tall.
            ammoSprite = Bitmap.createScaledBitmap(ammoSprite, (int) cellWidth, spriteHeight, true);
            introMuteBitmap = Bitmap.createScaledBitmap(introMuteBitmap, (int) cellWidth, (int) cellHeight, true);
            // As above, insetX and insetY are truncated before doubling. The full-screen panels
            // below truncate after multiplying instead.
            loadingBitmap = Bitmap.createScaledBitmap(loadingBitmap, (int) insetX*2, (int) insetY*2, true);
            lifeBitmap = Bitmap.createScaledBitmap(lifeBitmap, spriteWidth, spriteHeight, true);
            lifeInactiveBitmap = Bitmap.createScaledBitmap(lifeInactiveBitmap, spriteWidth, spriteHeight, true);
            hintSprite = Bitmap.createScaledBitmap(hintSprite, (int) cellWidth*5, (int) cellHeight, true);
            googleBitmap = Bitmap.createScaledBitmap(googleBitmap, (int) cellWidth, (int) cellHeight, true);
            leaderboardBitmap = Bitmap.createScaledBitmap(leaderboardBitmap, (int) cellWidth, (int) cellHeight, true);
            achievementSprite = Bitmap.createScaledBitmap(achievementSprite, (int) cellWidth, (int) cellHeight, true);
            // This multiplies before truncating, so the panel size keeps the fractional cell width
            // until the end.
            levelBadge = Bitmap.createScaledBitmap(levelBadge, (int) (cellWidth * 18), (int) (cellHeight * 13), true);
            scoreBitmap = Bitmap.createScaledBitmap(scoreBitmap, (int) (cellWidth*15), (int) (cellHeight*8), true);
            infoPanel = Bitmap.createScaledBitmap(infoPanel, (int) (cellWidth *18), (int) (cellHeight *13), true);
            boardSpriteA = Bitmap.createScaledBitmap(boardSpriteA, (int) cellWidth, (int) cellHeight, true);
            boardSpriteB = Bitmap.createScaledBitmap(boardSpriteB, (int) cellWidth, (int) cellHeight, true);
            boardSpriteC = Bitmap.createScaledBitmap(boardSpriteC, (int) cellWidth, (int) cellHeight, true);
            boardSpriteD = Bitmap.createScaledBitmap(boardSpriteD, (int) (cellWidth*15), (int) (cellHeight*8), true);
            boardSpriteE = Bitmap.createScaledBitmap(boardSpriteE, (int) (cellWidth*15), (int) (cellHeight*8), true);
            boardSpriteF = Bitmap.createScaledBitmap(boardSpriteF, (int) (cellWidth*15), (int) (cellHeight*8), true);
            boardSpriteG = Bitmap.createScaledBitmap(boardSpriteG, (int) (cellWidth*15), (int) (cellHeight*8), true);
            boardSpriteH = Bitmap.createScaledBitmap(boardSpriteH, (int) (cellWidth*15), (int) (cellHeight*8), true);


            // Called last, once the geometry and every bitmap above have been assigned.
            resetLevel(0);

            // The cursor starts as the question-mark sprite.
            currentSprite = boardSpriteM;

        }

        float alphaScale;
        Paint highlightPaint;
        Paint shadowPaint;

        Paint borderPaint;
        final int gridTop;
        private int gridX;
        private Rect srcRect;
        private Rect dstRect;
        private Rect bounds;
        private float halfInsetX;
        private float halfInsetY;
        SurfaceHolder holder;


        float alpha = 0f;
        private int animFrame;
        private long fastStep;
        private long lastAnimTimeMs;
        private int frameDelay = 100;
        Paint orangeTextPaint;
        Paint largeTextPaint;
        Paint gridPaint;
        Paint backgroundPaint;
        Paint accentTextPaint;
        Paint buttonPaint;
        float offsetX = 0;
        float offsetY = 0;
        boolean primaryFlag = true;
        boolean secondaryFlag = true;


        /**
         * Hit test for a fixed rectangle spanning columns 14 to 20 and rows 9 to 12, edges
         * included. At 1920x1080 that is x 840..1200 and y 540..720. The arrays must hold at least
         * 21 column and 13 row entries.
         */
        private boolean isInsidePlayArea(float x, float y) {
            return x >= columnBounds[14] && x <= columnBounds[20] && y >= levelScores[9]
                    && y <= levelScores[12];
        }

    }

}
