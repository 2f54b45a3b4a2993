package pl.brarizo.dev.eist;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.input.InputManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.example.games.basegameutils.BaseGameUtils;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;
import pl.brarizo.dev.eist.billing.BillingHelper;
import pl.brarizo.dev.eist.billing.BillingInventory;
import pl.brarizo.dev.eist.billing.BillingInventoryResult;
import pl.brarizo.dev.eist.billing.BillingResult;
import pl.brarizo.dev.eist.billing.Purchase;

// Main game activity: achievements, billing, sign-in and sign-out, music,
// input device detection, key and motion handling and the activity lifecycle.
/**
 * The game screen: holds board, HUD and dialog state, and hosts the view that renders it.
 * It also listens for BillingInventory game events.
 */
public class GamePlay extends GameBase implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        BillingInventory.GameEventListener {

    /**
     * Request code given to the sign-in resolution. onActivityResult compares it with the returned
     * request code and reconnects the client when the result is RESULT_OK.
     */
    private static final int RC_SIGN_IN = 9001;

    /**
     * While in a level, paused means the level browser (pause panel) is open. savedLevel then
     * holds the level that was being played, currentLevel is stepped through other levels, and
     * closing the browser copies savedLevel back.
     */
    public boolean paused;
    public boolean newGameConfirmOpen;
    /**
     * Armed by the first back press on the menu, which also shows a toast and the quit overlay.
     * While it is set, the next back or Y key goes to saveAndExit instead of handleBackPress, and
     * button A disarms it. Snapshot saving also clears it.
     */
    public boolean exitConfirmed;
    public boolean isOptionsShown;
    /**
     * Result of the last board tap's placement test, written by handleBoardTouch before it decides
     * whether to add an arrow.
     */
    boolean cellPlaceable;
    /**
     * Level to return to when the pause panel closes; written by pauseGame, the Select key and the
     * corner button just before paused is set.
     */
    int savedLevel;
    long lastUpdateTime;
    /**
     * Aim position moved by drag actions in update(). Bounds are checked before each step, so one
     * step may overshoot rightLimit or bottomLimit by a single frame's movement.
     */
    float aimX;
    float aimY;
    // =====================================================================
    //  Bitmaps
    // =====================================================================
    Bitmap introTouchBitmap;
    Bitmap introMouseBitmap;
    Bitmap introPadBitmap;
    Bitmap dialogNewBitmap;
    Bitmap dialogQuitBitmap;
    Bitmap dialogStateBitmap;
    Bitmap playSavingBitmap;
    Bitmap playLoadingBitmap;
    Bitmap arrowRightBitmap;
    Bitmap arrowLeftBitmap;
    Bitmap arrowUpBitmap;
    Bitmap arrowDownBitmap;
    Bitmap questionCursor;
    Bitmap leftCursor;
    Bitmap rightCursor;
    Bitmap upCursor;
    Bitmap downCursor;
    Bitmap handCursor;
    Bitmap ladderCursor;
    Bitmap eraseCursor;
    Bitmap aimCursor;
    Bitmap amuletSprite;
    Bitmap ornamentSprite;
    Bitmap keySprite;
    Bitmap doorHorizontalSprite;
    Bitmap doorVerticalSprite;
    /**
     * Aim-cursor speeds in pixels per second for gamepad drag actions, set in the GameView
     * constructor to a quarter and a twelfth of the screen width. update() divides them by fps, so
     * the cursor moves at the same on-screen speed whatever the frame rate.
     */
    float dragOffsetX;
    float dragOffsetY;
    BillingHelper billingHelper;
    BillingInventory billingInventory;
    // -- Player sprites ----------------------------------------------------
    Bitmap playerSprite;
    Bitmap playerRightBitmap;
    Bitmap playerLeftBitmap;
    Bitmap playerUpBitmap;
    Bitmap playerDownBitmap;
    Bitmap exitOpenSprite;
    Bitmap exitClosedSprite;
    Bitmap fallRightBitmap;
    Bitmap fallLeftBitmap;
    Bitmap fallUpBitmap;
    Bitmap fallDownBitmap;
    Bitmap teleportSprite;
    Bitmap blankFrameBitmap;
    Bitmap arrowRightButtonSelectedBitmap;
    Bitmap arrowLeftButtonSelectedBitmap;
    Bitmap arrowUpButtonSelectedBitmap;
    Bitmap arrowDownButtonSelectedBitmap;
    Bitmap eraseButtonSelectedBitmap;
    Bitmap levelBadge;
    Bitmap scoreBitmap;
    Bitmap helpPanel;
    /**
     * True when a touchscreen is present and neither a gamepad nor a mouse or touchpad is. draw()
     * then leaves out the input-mode icon, since there is nothing to switch to.
     */
    boolean touchscreenOnly;
    Bitmap ladderHorizontalSprite;
    Bitmap ladderVerticalSprite;
    Bitmap ladderIconBitmap;
    Bitmap introMuteBitmap;
    Bitmap loadingBitmap;
    Bitmap lifeBitmap;
    Bitmap lifeInactiveBitmap;
    Bitmap premiumBitmap;
    Bitmap googleBitmap;
    Bitmap leaderboardBitmap;
    Bitmap achievementSprite;
    Bitmap snapshotContinueBitmap;
    Bitmap snapshotFloppyBitmap;
    Bitmap googleSigninBitmap;
    Paint textPaint;
    Paint linePaint;
    /**
     * The chosen board tool: 1 right, 2 left, 3 down and 4 up arrow, 5 eraser, 0 none.
     * handleBoardTouch places an arrow with this direction or, for 5, removes the tapped arrow,
     * and draw() highlights the matching panel button.
     */
    int selectedControl;
    /**
     * Client for the games and Drive app-folder APIs, built in onCreate. onStart connects it only
     * when sign_int is 1, onStop disconnects it, and every cloud call in this class checks
     * isSignedIn or runs after a connection.
     */
    private GoogleApiClient apiClient;
    /** Size the level board and screen images are scaled to */
    private float screenWidth;
    private float screenHeight;
    /**
     * Inset in pixels that isPlaceable uses when sampling the four corners of a cell. It is
     * ceil(screenWidth / 1920 * 5), so 5 on a 1920 px wide display, 3 on a 1080 px one, and at
     * least 1 for any positive width.
     */
    private int lineThickness;
    private float rightLimit;
    private float bottomLimit;
    /**
     * Screen centre, used to centre the pause-panel texts and as the pivot of the loading spinner.
     */
    private float centerX;
    private float centerY;
    GameView gameView;
    public boolean amuletCountShown;
    public int combo = 1;
    public int maxLev = 0;
    public int amuletCountFrames = 0;
    final int ITEM_SIX = 1;
    final int ITEM_SEVEN = 2;
    final int ITEM_EIGHT = 3;
    final int ITEM_NINE_ALT = 4;
    final int ITEM_TEN = 5;
    final int ITEM_ELEVEN = 6;
    final int ITEM_TWELVE = 7;
    final int ITEM_THIRTEEN = 8;
    final int ITEM_NINE = 9;
    final int stateStart = 10;
    final int stateWon = 11;
    final int stateLost = 12;
    final int levelCap = 100;
    /**
     * Set when playSound starts an effect and cleared by that effect's completion listener.
     */
    boolean effectPlaying = false;
    public boolean helpOpen = false;
    public boolean levelCompleteShown = false;
    /**
     * While true, draw() shows the saving panel. The save tasks set it in onPreExecute and clear
     * it in onPostExecute, on the UI thread.
     */
    public boolean savingGame = false;
    public boolean savingLastGame = false;
    public boolean loadingGame = false;
    boolean showFps = false;
    /**
     * False while a snapshot save or load task runs. handleBackPress ignores back presses inside a
     * level until it is true again, so the pause panel cannot open over a running save or load.
     */
    boolean loadDone = true;
    boolean menuDrawn = false;
    /**
     * Holds the y coordinate of each grid row, filled in by GameView.
     */
    public float[] rowBounds = new float[19];
    /**
     * x coordinate of each of the 33 grid lines, cellWidth apart, so columnBounds[32] equals the
     * screen width. Level files give columns as indices into this array, and every hit test reads
     * it.
     */
    public float[] columnBounds = new float[33];
    /**
     * True once the extra_lives purchase is found by the inventory query or completed in the
     * purchase flow. It hides the premium offer, draws the premium badge and allows restoring the
     * saved state.
     */
    boolean hasExtraLives = false;
    final int ITEM_NONE = 0;
    final int ITEM_KEY = 1;
    final int ITEM_DOOR = 2;
    /**
     * 0 touch, 1 mouse or touchpad, 2 gamepad. detectInputDevices picks it from the devices
     * present and switchInputMode cycles it; only mode 2 draws the aim cursor, moves it from
     * joystick events and routes board taps through it.
     */
    int inputMode = 0;
    final float lifeBonusLimit = 15.0f;
    final float fastFallLimit = 20.0f;
    final float slowFallLimit = 25.0f;
    float lifeDrop = 15.0f;
    final int ITEM_ONE = 1;
    final int ITEM_TWO = 2;
    final int ITEM_THREE = 3;
    final int ITEM_FOUR = 4;
    final int ITEM_FIVE = 5;
    /**
     * The last drag action code, or null for none. Codes 4–19 move the aim while inputMode is 2;
     * other values are ignored.
     */
    Integer lastMotionAction = null;
    /**
     * Flags for touchscreen, gamepad or joystick, and mouse or touchpad, in that order, as filled
     * by getInputDeviceTypes.
     */
    boolean[] inputDeviceTypes = new boolean[3];
    InputManager.InputDeviceListener inputDeviceListener;

    /**
     * Called when an inventory query ends. A null billingHelper means onDestroy has already
     * disposed of it, so the result is dropped rather than touching a finished activity.
     */
    BillingHelper.QueryInventoryListener inventoryListener = new BillingHelper.QueryInventoryListener() {
        @Override
        public void onQueryFinished(BillingResult result, BillingInventoryResult inventoryResult) {
            if (billingHelper == null) return;
            if (result.isFailure()) {
                showError(getResources().getString(R.string.billing_failed_querying) + ": " + result);
            } else {
                // A successful query always rewrites hasExtraLives, so a purchase that is no
                // longer owned sets it back to false.
                Purchase extraPurchase = inventoryResult.getPurchase("extra_lives");
                hasExtraLives = (extraPurchase != null && isPurchaseValid(extraPurchase));
            }
        }
    };

    /**
     * Only a successful purchase of extra_lives that passes isPurchaseValid sets hasExtraLives and
     * thanks the player. Other products finish without a message, and failures are shown through
     * showError.
     */
    BillingHelper.PurchaseFinishedListener purchaseFinishedListener = new BillingHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            String message = "";
            if (billingHelper == null) return;

            if (result.isFailure()) {
                message = "Error purchasing: " + result;
                showError(message);
            } else if (!isPurchaseValid(purchase)) {
                message = getResources().getString(R.string.billing_authentication_error);
                showError(message);
            } else if (purchase.getSku().equals("extra_lives")) {
                message = getResources().getString(R.string.billing_thank_you);
                showMessage(message);
                hasExtraLives = true;
            }
        }
    };

    /**
     * Used by onGenericMotionEvent to recognise joystick events and turn each into a button or
     * drag index.
     */
    ConnectionListener connectionListener = new ConnectionListener();

	// =====================================================================
	//  Runtime / loading state
	// =====================================================================

	/** Which intro / end screen the screen image loader shows next */
	public int nextScreenImage = 1;
	/**
	 * Lives and highest level shown on the main menu. They are refreshed from preferences by
	 * loadLevel(0), by snapshot loading and by restoring the saved state, not from the running
	 * game.
	 */
	public int menuLives = 0;

	/**
	 * Set by the Start key during a level. While it is set, the Select key no longer opens or
	 * closes the pause panel.
	 */
	boolean confirmRestart;

	/**
	 * Seconds the walker needs to cross the screen width; walkerSpeed is screenWidth divided by
	 * this. detectInputDevices and switchInputMode set it to 15, 20 or 25 to match inputMode 0, 1
	 * or 2.
	 */
	float crossingSeconds;

	Bitmap boardSpriteI;
	Bitmap boardSpriteJ;
	Bitmap boardSpriteK;
	Bitmap boardSpriteL;

	float drawScale;

	boolean imageReady;
    /**
     * 0 is the main menu; 1 up to totalLevels are playable levels. While paused, the level browser
     * changes it, and savedLevel restores it when the browser closes.
     */
    int currentLevel;
    boolean isReady;
    public boolean levelSelectOpen;
    public boolean infoDialogOpen;
    public boolean optionsOpen;
    int previousLevel;
    boolean menuButtonDisabled;
    public boolean active;
    /**
     * Level chosen in the browser; copied from the stored level when the corner button opens it.
     */
    public int selectedLevel = 0;
    boolean featureEnabled;
    public boolean levelDetailsOpen;
    public boolean messageShown;
    public boolean animationRunning;
    boolean optionToggled;
    boolean levelSelectLocked;
    boolean premium;
    /**
     * Request code for the saved games picker. onActivityResult acts on the snapshot extras of the
     * returned intent without checking the request code.
     */
    private static final int REQUEST_SAVED_GAMES = 9009;

    public int bonus = 0;

    //FPS
    long fps;

    boolean levelActive;
    boolean boardReady;

    boolean drawPending;
    float dragOffset;

    public boolean isMessageShown;

    public int menuMaxLevel = 0;

    boolean animating;
    boolean muteMusic;

    boolean stateFlag;

    /**
     * Set once the menu has been drawn. After that, the in-level HUD shows the score text in place
     * of the leaderboard icon.
     */
    boolean showLevelScore;

    public GamePlay() {
    }

    /**
     * Releases the menu, game and effect players. Each one has its own try block, so an
     * IllegalStateException from one player does not stop the others from being released, and each
     * field is nulled so the play methods create a new player on the next use.
     */
    private void releaseMediaPlayers() {
        try {
            if (musicPlayer != null) {
                musicPlayer.pause();
                musicPlayer.reset();
                musicPlayer.release();
                musicPlayer = null;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        try {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        try {
            if (effectPlayer != null) {
                effectPlayer.pause();
                effectPlayer.reset();
                effectPlayer.release();
                effectPlayer = null;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null-tolerant helper for recycleBitmaps. A recycled bitmap must not be drawn again, so this
     * runs only once rendering has stopped.
     */
    private void recycleBitmap(Bitmap bm) {
        if (bm != null) bm.recycle();
    }

    /**
     * Saves progress to the named snapshot on a background thread, creating it when missing, with
     * a timestamped description and the floppy cover image. loadDone and savingGame bracket the
     * work, so back presses in a level wait and the saving panel shows until the commit ends.
     */
    private void saveGameSnapshot(final String saveName) {

        new AsyncTask<Void, Void, Boolean>() {

            String description = "description";

            @Override
            protected void onPreExecute() {
                loadDone = false;
                exitConfirmed = false;
                savingGame = true;
                // The description is built on the UI thread because it needs resources and the
                // current time; doInBackground only reads the finished string.
                Date now = new Date(System.currentTimeMillis());
                DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG);
                description = getResources().getString(R.string.saved_game) + " " + df.format(now);
            }

            // Save the snapshot data in a background thread
            @Override
            protected Boolean doInBackground(Void... params) {
                // The string format is the one loadGameSnapshot parses; buildSaveData reads
                // preferences and the arrays last filled by loadLevel.
                byte[] data = buildSaveData().getBytes();

                // Open the snapshot, creating if necessary
                Snapshots.OpenSnapshotResult snapshotResult =
                        Games.Snapshots.open(apiClient, saveName, true).await();

                boolean ret = false;

                // Only a successful open writes data. Any other status, a conflict included, ends
                // the task with false and leaves the stored snapshot as it was.
                if (snapshotResult.getStatus().isSuccess()) {
                    Snapshot snapshot = snapshotResult.getSnapshot();
                    // do not forget to set contents before commit
                    snapshot.getSnapshotContents().writeBytes(data);

                    // Create the change operation
                    SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                            .fromMetadata(snapshot.getMetadata())
                            .setCoverImage(snapshotFloppyBitmap)
                            .setDescription(description).build();

                    // Commit the operation
                    Snapshots.CommitSnapshotResult snapshotCommitResult =
                            Games.Snapshots.commitAndClose(apiClient, snapshot, metadataChange).await();

                    // The task reports true only if both the open and the commit succeed.
                    if (snapshotCommitResult.getStatus().isSuccess()) ret = true;
                }

                return ret;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Both flags are reset whatever the result, so the saving panel always goes away.
                savingGame = false;
                loadDone = true;
            }

        }.execute();

    }

    /**
     * Reads a snapshot into snapshotData in the background and, when the open does not succeed,
     * goes through resolveSnapshotConflicts. Back on the UI thread it splits the data and writes
     * level, lives, max level, rating, scores and consumed levels into preferences. hasLoadedSave
     * is set at the end even when parsing fails, so onConnected does not load again in this
     * activity.
     */
    private void loadGameSnapshot(final String saveName) {

        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                loadDone = false;
                loadingGame = true;
            }

            @Override
            protected Integer doInBackground(Void... params) {

                // The true argument creates the snapshot if it does not exist yet, so a first load
                // opens an empty one.
                Snapshots.OpenSnapshotResult snapshotResult =
                        Games.Snapshots.open(apiClient, saveName, true).await();

                if (snapshotResult.getStatus().isSuccess()) {
                    Snapshot snapshot = snapshotResult.getSnapshot();
                    try {
                        // readFully returns the raw bytes that buildSaveData produced when the
                        // snapshot was saved.
                        snapshotData = snapshot.getSnapshotContents().readFully();
                    } catch (IOException e) {
                        Log.e("GamePlay", "Error while reading Snapshot.", e);
                    }
                    // The snapshot was only read, so it is released without a commit.
                    Games.Snapshots.discardAndClose(apiClient, snapshot);
                } else {
                    // resolveSnapshotConflicts returns the snapshot for status 0 or 4002, resolves
                    // 4004 conflicts, and returns null for anything else.
                    Snapshot snapshot = resolveSnapshotConflicts(snapshotResult, 0);

                    if (snapshot != null) {
                        try {
                            snapshotData = snapshot.getSnapshotContents().readFully();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Games.Snapshots.discardAndClose(apiClient, snapshot);
                    } else {
                        Log.e("GamePlay", "processSnapshotOpenResult() returned null");
                    }
                }
                // onPostExecute parses snapshotData whatever this status is.
                return snapshotResult.getStatus().getStatusCode();
            }

            @Override
            protected void onPostExecute(Integer status) {

                try {
                    // Expected layout is 'level:lives:maxlevel:rating#scores#consumed'. The split
                    // must give three segments; fewer, a null snapshotData, or a non-numeric field
                    // throws, and the catch below shows the loading error toast instead.
                    String[] segments = new String(snapshotData).split("#");
                    for (String s : segments)
                        System.out.println(">>> Retrived line: " + s);

                    SharedPreferences.Editor prefsEditor = preferences.edit();

                    // restore current level progress
                    String[] tokens = segments[0].split(":");
                    prefsEditor.putInt("level", Integer.valueOf(tokens[0]));
                    prefsEditor.putInt("lifes", Integer.valueOf(tokens[1]));
                    prefsEditor.putInt("maxlevel", Integer.valueOf(tokens[2]));
                    // The rating field is optional: data without a fourth token, or with a token
                    // that is not a number, stores 0.
                    try {
                        prefsEditor.putInt("rating", Integer.valueOf(tokens[3]));
                    } catch (Exception e) {
                        prefsEditor.putInt("rating", 0);
                    }

                    // restore player scores
                    prefsEditor.putString("scores", segments[1]);

                    // restore consumed items
                    prefsEditor.putString("consumed", segments[2]);

                    prefsEditor.apply();

                    // Read back after apply(), which updates the in-memory preferences at once, so
                    // the menu shows the values just restored.
                    menuMaxLevel = preferences.getInt("maxlevel", 1);
                    menuLives = preferences.getInt("lifes", 5);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.error_loading_latest), Toast.LENGTH_SHORT).show();
                }

                loadDone = true;
                loadingGame = false;
                hasLoadedSave = true;
            }

        }.execute();
    }

    /* ======================================================================== */
    /* String snapshoot */
    /* ======================================================================== */
    private String buildSaveData() {
        // Serialises progress as 'level:lives:maxlevel:rating#', then each score followed by ':',
        // then '#', then each consumed level followed by ':'. For example, level 3, 4 lives, max
        // level 5, rating 0, scores {900, 0} and consumed {0} give '3:4:5:0#900:0:#0:', which
        // splits on '#' into the three segments loadGameSnapshot reads.
        String totalInfo = String.valueOf(preferences.getInt("level", 1)) + ":";
        totalInfo = totalInfo + String.valueOf(preferences.getInt("lifes", 5)) + ":";
        totalInfo = totalInfo + String.valueOf(preferences.getInt("maxlevel", 1)) + ":";
        totalInfo = totalInfo + String.valueOf(preferences.getInt("rating", 0)) + "#";

        // scoreEntries and consumedParts are the arrays last filled by loadLevel; their order is
        // kept.
        for (String score : scoreEntries) totalInfo += score + ":";
        totalInfo += "#";
        for (String consumed : consumedParts) totalInfo += consumed + ":";
        return totalInfo;
    }

    /**
     * Same write as saveGameSnapshot, but always to the 'lastGame' snapshot with the continue
     * cover and a fixed description, and it finishes the activity once the commit attempt ends,
     * whatever its result.
     */
    private void saveGameAndExit() {

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                // loadDone stays false here because onPostExecute finishes the activity instead of
                // resetting it.
                loadDone = false;
                exitConfirmed = false;
                savingGame = true;
            }

            // Save the snapshot data in a background thread
            @Override
            protected Boolean doInBackground(Void... params) {
                byte[] data = buildSaveData().getBytes();

                // Open the snapshot, creating if necessary
                Snapshots.OpenSnapshotResult snapshotResult =
                        Games.Snapshots.open(apiClient, "lastGame", true).await();

                boolean ret = false;

                if (snapshotResult.getStatus().isSuccess()) {
                    Snapshot snapshot = snapshotResult.getSnapshot();

                    // do not forget to set contents data before commit
                    snapshot.getSnapshotContents().writeBytes(data);

                    // Create the change operation
                    String description = getResources().getString(R.string.latest_game);
                    SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                            .fromMetadata(snapshot.getMetadata())
                            .setCoverImage(snapshotContinueBitmap)
                            .setDescription(description).build();

                    // Commit the operation
                    Snapshots.CommitSnapshotResult snapshotCommitResult =
                            Games.Snapshots.commitAndClose(apiClient, snapshot, metadataChange).await();

                    if (snapshotCommitResult.getStatus().isSuccess()) ret = true;
                }

                return ret;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                savingGame = false;
                // finish() runs only after the upload has been tried, so leaving the game waits
                // for the network round trip.
                finish();
            }

        }.execute();
    }

    /**
     * Writes the same data to 'lastGame' as saveGameAndExit, but leaves the activity running and
     * touches only savingLastGame. It runs after a completed level or a lost life while signed in,
     * so the cloud copy follows local progress.
     */
    private void saveLastGame() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                savingLastGame = true;
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                byte[] data = buildSaveData().getBytes();
                Snapshots.OpenSnapshotResult snapshotResult =
                        Games.Snapshots.open(apiClient, "lastGame", true).await();
                boolean ret = false;
                if (snapshotResult.getStatus().isSuccess()) {
                    Snapshot snapshot = snapshotResult.getSnapshot();
                    snapshot.getSnapshotContents().writeBytes(data);
                    String desc = getResources().getString(R.string.latest_game);
                    SnapshotMetadataChange mc = new SnapshotMetadataChange.Builder()
                            .fromMetadata(snapshot.getMetadata())
                            .setCoverImage(snapshotContinueBitmap).setDescription(desc).build();
                    Snapshots.CommitSnapshotResult snapshotCommitResult =
                            Games.Snapshots.commitAndClose(apiClient, snapshot, mc).await();
                    if (snapshotCommitResult.getStatus().isSuccess()) ret = true;
                }
                return ret;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                savingLastGame = false;
            }
        }.execute();
    }

    /**
     * Back handling by state. In a level it opens the pause panel or, if the panel is open,
     * returns to savedLevel. On the menu it closes the new-game or state dialog if one is open,
     * else arms exitConfirmed with a toast, and a further call only disarms it. When called from
     * onKeyDown with exitConfirmed armed, saveAndExit runs instead.
     */
    private void handleBackPress() {
        if (currentLevel > 0) {
            // While a snapshot task runs, back presses in a level are ignored.
            if (loadDone) {
                if (!paused) {
                    gameView.pauseGame();
                } else {
                    currentLevel = savedLevel;
                    paused = false;
                }
            }
        } else if (newGameConfirmOpen) {
            newGameConfirmOpen = false;
        } else if (isOptionsShown) {
            isOptionsShown = false;
        } else if (!exitConfirmed) {
            exitConfirmed = true;
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.again_to_exit),
                    Toast.LENGTH_SHORT).show();
        } else {
            exitConfirmed = false;
        }
    }

    private boolean isSignedIn() {
        return (apiClient != null && apiClient.isConnected());
    }

    /**
     * Turns an open result into a usable snapshot. Status 0 or 4002 returns its snapshot; 4004
     * resolves the conflict with the result's snapshot and recurses on the new result; any other
     * status returns null. retryCount is raised on entry, so a first call with 0 allows at most
     * five resolveConflict calls before it gives up and returns null.
     */
    Snapshot resolveSnapshotConflicts(Snapshots.OpenSnapshotResult dataOrConflict, int retryCount) {

        ++retryCount;

        int status = dataOrConflict.getStatus().getStatusCode();

        Snapshot snapshot = null;

        // 0: ok, 4002: contents unavailable
        if (status == 0 || status == 4002) {

            snapshot = dataOrConflict.getSnapshot();

        } else {

            // 4004: we need to resolve the conflict
            if (status == 4004) {
                Snapshot conflictSnapshot = dataOrConflict.getSnapshot();

                Snapshots.OpenSnapshotResult mergedResult = Games.Snapshots.resolveConflict(
                        apiClient, dataOrConflict.getConflictId(), conflictSnapshot).await();

                if (retryCount < 5) {
                    return resolveSnapshotConflicts(mergedResult, retryCount);
                } else {
                    Log.e("GamePlay", "Could not resolve snapshot conflicts");
                }
            }
        }

        return snapshot;
    }

    /* ======================================================================== */
    public void handleBoardTouch(float tapX, float tapY) {
        // Places an arrow with the selected direction on the tapped cell or, with the eraser (5),
        // removes the arrow under the tap. getCellRectAt snaps the tap to a tile and nudges it off
        // walls, and isPlaceable checks that tile's centre. A tap on an opaque black pixel yields
        // no cell, so nothing is placed on a wall.
        Integer arrowIndex;
        arrowIndex = gameView.findArrowAt(tapX, tapY);

        // The colour is read at the exact tap point; black there means the tap is on a wall.
        gameView.touchedPixel = backgroundBitmap.getPixel((int) tapX, (int) tapY);
        gameView.touchedCell = (gameView.touchedPixel == Color.BLACK) ? null : gameView.getCellRectAt(tapX, tapY);
        cellPlaceable = (gameView.touchedCell != null && gameView.isPlaceable(gameView.touchedCell.centerX(), gameView.touchedCell.centerY()));
        if (selectedControl != 0 && gameView.touchedCell != null && cellPlaceable && selectedControl != 5) {
            float cellX = gameView.touchedCell.left;
            float cellY = gameView.touchedCell.top;
            Arrow newArrow = new Arrow();
            newArrow.setX(cellX);
            newArrow.setY(cellY);
            // The hit rect is the tile shrunk by insetX and insetY on each side, the same as for
            // arrows loaded from arrows.dat, so update() triggers placed and loaded arrows alike.
            newArrow.setRect(new RectF(cellX + insetX, cellY + insetY, cellX + tileWidth - insetX,
                    cellY + tileHeight - insetY));
            newArrow.setDirection(selectedControl);
            arrows.add(newArrow);
        }
        if (arrowIndex != null && selectedControl == 5) {
            // intValue() is needed because remove(Integer) would search for an equal element
            // instead of removing by index.
            arrows.remove(arrowIndex.intValue());
        }
    }

    @Override
    public void onConnected(Bundle b) {
        // Runs when the games client connects. It stores the player's display name, switches the
        // menu label to sign out and, on the first connection of this activity, loads the
        // 'lastGame' snapshot into preferences.
        Player p = Games.Players.getCurrentPlayer(apiClient);
        if (p == null) {
            Log.w("GamePlay", "mGamesClient.getCurrentPlayer() is NULL!");
            playerName = "???";
        } else playerName = p.getDisplayName();
        // The menu draws signInTitle next to the sign-in button, so it now offers signing out.
        signInTitle = getResources().getString(R.string.sign_out);
        if (isSignedIn() && !hasLoadedSave) {
            loadGameSnapshot("lastGame");
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A resolution started here uses RC_SIGN_IN, which onActivityResult checks before
        // reconnecting. When BaseGameUtils cannot resolve the failure, signInOk is cleared.
        if (!BaseGameUtils.resolveConnectionFailure(this, apiClient, connectionResult, RC_SIGN_IN,
                getString(R.string.signin_other_error))) signInOk = false;
    }

    boolean isPurchaseValid(Purchase purchase) {
        // the developer payload is read but not checked
        purchase.getDeveloperPayload();
        return true;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects only if the player chose to sign in (sign_int 1); 0 means the player has not
        // been asked yet and 2 means they declined or signed out.
        if (preferences.getInt("sign_int", 0) == 1) apiClient.connect();
    }

    /**
     * Picks up the placed ladder when the tap hits it: the tool is cleared, the cursor shows the
     * ladder, and clearLadderOnRelease clears the target on release. handleTouch calls placeLadder
     * right after this, so the same tap can select a slot again, but on release the pending clear
     * runs first and leaves the ladder lifted.
     */
    public void liftLadder(float tapX, float tapY) {
        if (ladderRect != null && ladderRect.contains(tapX, tapY)) {
            selectedControl = 0;
            aimCursor = ladderCursor;
            targetSlot = null;
            ladderRect = null;
            clearLadderOnRelease = true;
        }
    }

    /**
     * Plays one effect only inside a level: 1 key, 2 door_open, 3 bounce, 4 amulet, 5 ladder, 6
     * falldown, 7 level, 8 exit, 9 life, 10 eist, 11 teleport, 12 level_lost; any other id plays
     * nothing. Each call creates a new player in effectPlayer, and its completion listener frees
     * it.
     */
    public void playSound(final int effectID) {
        if (currentLevel > 0) {
            effectPlaying = true;
            if (effectID == 1) {
                effectPlayer = MediaPlayer.create(this, R.raw.key);
            } else if (effectID == 2) {
                effectPlayer = MediaPlayer.create(this, R.raw.door_open);
            } else if (effectID == 3) {
                effectPlayer = MediaPlayer.create(this, R.raw.bounce);
            } else if (effectID == 4) {
                effectPlayer = MediaPlayer.create(this, R.raw.amulet);
            } else if (effectID == 5) {
                effectPlayer = MediaPlayer.create(this, R.raw.ladder);
            } else if (effectID == 6) {
                effectPlayer = MediaPlayer.create(this, R.raw.falldown);
            } else if (effectID == 7) {
                effectPlayer = MediaPlayer.create(this, R.raw.level);
            } else if (effectID == 8) {
                effectPlayer = MediaPlayer.create(this, R.raw.exit);
            } else if (effectID == 9) {
                effectPlayer = MediaPlayer.create(this, R.raw.life);
            } else if (effectID == 10) {
                effectPlayer = MediaPlayer.create(this, R.raw.eist);
            } else if (effectID == 11) {
                effectPlayer = MediaPlayer.create(this, R.raw.teleport);
            } else if (effectID == 12) {
                effectPlayer = MediaPlayer.create(this, R.raw.level_lost);
            } else effectPlayer = null;
            if (effectPlayer != null) {
                effectPlayer.start();
                effectPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // mp is the player that finished, so each effect is freed as soon as it
                        // ends.
                        mp.reset();
                        mp.release();
                        effectPlaying = false;
                        // After the level-start or level-lost sound, in-game music starts unless
                        // muted; loadLevel releases the game track, so this listener is what
                        // starts it again.
                        if ((effectID == 7 || effectID == 12) && !muteMusic) {
                            playGameMusic();
                        }
                    }
                });
            }
        }
    }

    /**
     * Plays the level chosen on the pause panel.
     */
    void playSelectedLevel() {
        // The level is stored before loadLevel runs. apply() writes to disk
        // asynchronously.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("level", currentLevel);
        editor.apply();
        // loadLevel(null) reads the level back from preferences, which apply() has already updated
        // in memory, so the chosen level loads.
        gameView.loadLevel(null);
        paused=false;
    }

    /**
     * Yes on the info dialog closes it.
     */
    void performDialogAction() {
        infoDialogOpen = false;
    }

    /**
     * While no ladder stands, chooses the slot under the tap as the ladder's target and plays the
     * ladder sound. The sound plays on every such tap, even one that hits no slot. If slots
     * overlap, the last matching one wins. ladderRect is set at once, and setLadderOnRelease sets
     * it again on release.
     */
    public void placeLadder(float tapX, float tapY) {
        if (ladderRect == null) {
            playSound(5);
            for (int i = 0; i < slotList.size(); i++) {
                if (slotList.get(i).getBounds().contains(tapX, tapY)) {
                    targetSlot = i;
                    setLadderOnRelease = true;
                    ladderRect = slotList.get(i).getBounds();
                    ladderOrientation = slotList.get(i).getOrientation();
                }
            }
        }
    }

	/**
	 * Called with the level just completed. At 3, 10, 20, 30 and 40 it unlocks the matching
	 * achievement when signed in and asks for the rating dialog if rating is 0 or 2, not 1, which
	 * the dialog stores after OK. showRating is used by the next loadLevel. Other levels do
	 * nothing.
	 */
	protected void unlockLevelAchievement(int toLevel) {

		switch(toLevel) {

		case 3:
			if(isSignedIn()) { // beginner
				Games.Achievements.unlock(apiClient,getString(R.string.achievement_beginner));
			}
			showRating = preferences.getInt("rating", 0) == 0 
			|| preferences.getInt("rating", 0) == 2;
			break;

		case 10:
			if(isSignedIn()) { // player
				Games.Achievements.unlock(apiClient,getString(R.string.achievement_player)); 
			}
			showRating = preferences.getInt("rating", 0) == 0
			|| preferences.getInt("rating", 0) == 2;
			break;

		case 20:
			if(isSignedIn()) { // advanced
				Games.Achievements.unlock(apiClient,getString(R.string.achievement_advanced));
			}
			showRating = preferences.getInt("rating", 0) == 0 
			|| preferences.getInt("rating", 0) == 2;
			break;

		case 30:
			if(isSignedIn()) { // expert
				Games.Achievements.unlock(apiClient,getString(R.string.achievement_expert));
			}
			showRating = preferences.getInt("rating", 0) == 0 
			|| preferences.getInt("rating", 0) == 2;
			break;

		case 40:
			if(isSignedIn()) { // master
				Games.Achievements.unlock(apiClient,getString(R.string.achievement_master));
			}
			showRating = preferences.getInt("rating", 0) == 0 
			|| preferences.getInt("rating", 0) == 2;
			break;
	
		}
		
	}

	@Override
	public void queryPurchases() {

		// Refreshes hasExtraLives through inventoryListener. The helper throws
		// QueryInventoryException when it cannot start the query, and that is shown as the busy
		// error.
		try {
			billingHelper.queryInventoryAsync(inventoryListener);
		} catch (BillingHelper.QueryInventoryException e) {

			showError(getResources().getString(R.string.billing_another_async));
		}

	}

	/**
	 * Starts the purchase flow for extra_lives with request code 10001 and an empty developer
	 * payload. The result reaches the billing helper through onActivityResult and then
	 * purchaseFinishedListener.
	 */
	public void buyExtraLives() {
		try {
			billingHelper.launchPurchaseFlow(GamePlay.this, "extra_lives", 10001, 
					purchaseFinishedListener, "");
		} catch (BillingHelper.QueryInventoryException e) {

			showError(getResources().getString(R.string.billing_error_launching));
		}

	}


	/**
	 * Steps the browsed level up, never past the highest unlocked level, which is read again from
	 * preferences on each call.
	 */
	public void selectNextLevel() {

		maxUnlockedLevel = preferences.getInt("maxlevel", 1);
		if(currentLevel < maxUnlockedLevel)	currentLevel++;

	}

	public void detectInputDevices() {

		inputDeviceTypes = getInputDeviceTypes();
		// A device with a touchscreen and a paired gamepad or mouse is not touchscreen-only.
		touchscreenOnly = inputDeviceTypes[0] &&	!inputDeviceTypes[1] && !inputDeviceTypes[2];

		// A gamepad wins over a touchscreen, so a phone with a paired controller gets inputMode 2
		// and the controls below.
		if(inputDeviceTypes[1]) {
			inputMode = 2;
			crossingSeconds = 25f;
		} else if(inputDeviceTypes[0]) {
			inputMode = 0;
			crossingSeconds = 15f;
		} else {
			// No touchscreen and no gamepad gives mode 1, which draw() labels with the mouse icon.
			inputMode = 1;
			crossingSeconds = 20f;
		}

		// detectInputDevices writes into gameView, so it must run only after gameView exists;
		// onCreate creates the view first for this reason. For example, a screenWidth of 30 gives a
		// walkerSpeed of 1.2 with a gamepad, 1.5 with other input and 2 with touchscreen only.
		gameView.walkerSpeed = screenWidth / crossingSeconds;
	}

	/**
	 * Checks each device's source bits against the full constant, since each SOURCE constant
	 * combines a class bit with a type bit and a single-bit test would match the whole class.
	 * Returns flags for touchscreen, gamepad or joystick, and mouse or touchpad.
	 */
	public boolean[] getInputDeviceTypes() {

		boolean[] deviceTypes = { false, false, false };
		int[] deviceIds = InputDevice.getDeviceIds();
		for(int id : deviceIds) {

			InputDevice device = InputDevice.getDevice(id);
			int sources = device.getSources();

			if((sources & InputDevice.SOURCE_TOUCHSCREEN) == InputDevice.SOURCE_TOUCHSCREEN)
				deviceTypes[0] = true;

			if((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
					|| (sources & InputDevice.SOURCE_CLASS_JOYSTICK) == InputDevice.SOURCE_CLASS_JOYSTICK)
				deviceTypes[1] = true;

			if((sources & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE
					|| (sources & InputDevice.SOURCE_TOUCHPAD) == InputDevice.SOURCE_TOUCHPAD)
				deviceTypes[2] = true;

		}
		return deviceTypes;
	}

	/**
	 * Creates the looping menu track once and starts it; later calls resume the same player from
	 * where it was paused. A looping player does not report completion, so the empty listener is
	 * never called.
	 */
	public void playMenuMusic() {

		if(mediaPlayer == null) {
			mediaPlayer = MediaPlayer.create(this, R.raw.eist);
			mediaPlayer.setLooping(true);
		}

		if(mediaPlayer != null) {
			mediaPlayer.start();
			mediaPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer player) {
				}

			});
		}

	}

	/**
	 * Same pattern for the in-game track in musicPlayer. loadLevel, muting and leaving release
	 * this player, so each level usually builds it again once the level-start sound ends.
	 */
	public void playGameMusic() {

		if(musicPlayer == null) {
			musicPlayer = MediaPlayer.create(this, R.raw.eist_ingame);
			musicPlayer.setLooping(true);
		}

		if(musicPlayer != null) {
			musicPlayer.start();
			musicPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer player) {
				}

			});
		}
	}


	/**
	 * With a level in progress, stores level and lives and raises maxlevel to the next level,
	 * capped at totalLevels, before saving the mute flag. Signed-in players then go through
	 * saveGameAndExit, which finishes after the upload; others finish at once.
	 */
	public void saveAndExit() {


		// levelLoaded starts false in onCreate. Until something sets it, exiting writes nothing and
		// releases nothing.
		if(levelLoaded) {

			SharedPreferences.Editor editor = preferences.edit();

			// save only if a level is in progress

			if(currentLevel != 0) {

				editor.putInt("level", currentLevel);
				editor.putInt("lifes", lives);

				// For example, level 7 with maxUnlockedLevel 5 and 40 levels stores 8; level 40
				// stores 40, since 41 is past the cap.
				if(currentLevel + 1 > maxUnlockedLevel) {

					if(currentLevel + 1 <= totalLevels)
						editor.putInt("maxlevel", currentLevel + 1);
					else
						editor.putInt("maxlevel", totalLevels);

				} else {

					editor.putInt("maxlevel", maxUnlockedLevel);

				}              

			}

			editor.putBoolean("mute_music", muteMusic);

			editor.apply();

			// The effect and game players are released here; the menu player is left for
			// onDestroy.
			if(effectPlayer != null)
				effectPlayer.release();

			try {
				if (musicPlayer != null) {
					musicPlayer.pause();
					musicPlayer.reset();
					musicPlayer.release();
					musicPlayer = null;
				}	

			} catch (IllegalStateException e) {
				e.printStackTrace();
			}

			if(isSignedIn()) {
				saveGameAndExit();
			} else {
				finish();
			}

		} else {

			finish();

		}

	}


	/**
	 * Offers the extra_lives purchase. Buy starts buyExtraLives; the negative button only closes
	 * the dialog.
	 */
	protected void showProDialog() {


		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		dialogBuilder.setIcon(R.drawable.basket);
		dialogBuilder.setTitle(getResources().getString(R.string.pro_title));
		dialogBuilder.setMessage(getResources().getString(R.string.pro_message));

		dialogBuilder.setPositiveButton(getResources().getString(
				R.string.buy), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						buyExtraLives();

					}


				});

		dialogBuilder.setNegativeButton(getResources().getString(
				R.string.no_thanks), null);

		AlertDialog dialog = dialogBuilder.create();

		dialog.show();



	}


	/**
	 * Asks for a store rating only while rating is 0 or 2. OK stores 1, so the dialog is never
	 * shown again, and opens the store page; Later leaves the value, so the next milestone asks
	 * again.
	 */
	protected void showRateDialog() {

		if(preferences.getInt("rating", 0) == 0
				|| preferences.getInt("rating", 0) == 2 ) {

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

			dialogBuilder.setIcon(R.drawable.star);
			dialogBuilder.setTitle(getResources().getString(R.string.rate_title));
			dialogBuilder.setMessage(getResources().getString(R.string.rate_message));

			dialogBuilder.setPositiveButton(getResources().getString(
					R.string.ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							SharedPreferences.Editor editor = preferences.edit();

							editor.putInt("rating", 1);
							editor.apply();

							Uri uri = Uri.parse("market://details?id=pl.brarizo.dev.eist");
							Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

							// NO_HISTORY keeps the store page off the back stack, and NEW_DOCUMENT
							// with MULTIPLE_TASK opens it in a task of its own.
							goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
									Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
									Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
							try {
								startActivity(goToMarket);
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
							}

						}


					});

			dialogBuilder.setNegativeButton(getResources().getString(
					R.string.later), null);

			AlertDialog dialog = dialogBuilder.create();

			dialog.show();

		}

	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// billingHelper is set in onCreate and cleared only in onDestroy, so the sign-in and
		// snapshot handling below runs only while it exists.
		super.onActivityResult(requestCode, resultCode, intent);

		if(billingHelper != null) {


			// Results the billing helper does not claim are passed to super a second time.
			if (!billingHelper.handleActivityResult(requestCode, resultCode, intent)) {
				// not handled by the billing helper
				super.onActivityResult(requestCode, resultCode, intent);
			}
			else {
				Log.d("GamePlay", "onActivityResult handled by IABUtil.");
			}


			// sign-in request
			if (requestCode == RC_SIGN_IN) {

				signInPending = false;

				if (resultCode == RESULT_OK) {

					// RESULT_OK from the sign-in resolution means an account was chosen;
					// connecting again completes sign-in, and onConnected follows.
					apiClient.connect();

				} else {

					BaseGameUtils.showActivityResultError(this, requestCode, resultCode, R.string.signin_other_error);

				}

			}


			if (intent != null) {

				// The saved games picker returns either the metadata of a chosen snapshot, which
				// is loaded, or a request for a new save, which is written under a fresh name.
				if (intent.hasExtra("com.google.android.gms.games.SNAPSHOT_METADATA")) {

					SnapshotMetadata metadata = intent.getParcelableExtra("com.google.android.gms.games.SNAPSHOT_METADATA");

					snapshotName = metadata.getUniqueName();
					loadGameSnapshot(snapshotName);
				} else if (intent.hasExtra("com.google.android.gms.games.SNAPSHOT_NEW")) {

					// A random 281-bit number written in base 13, at most 76 digits, gives a name
					// that is very unlikely to repeat.
					BigInteger n = new BigInteger(281, new Random());

					snapshotName = "snapshotTemp-" + n.toString(13);

					saveGameSnapshot(snapshotName);

				}

			}

		}

	}


	@Override
	public void onBackPressed() {

		handleBackPress();

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// Releases any players already set before this activity starts music of its own.
		releaseMediaPlayers();

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// All progress, settings and the sign-in choice are kept in the private 'Eist'
		// preferences. This has to be set before GameView is built, because the view's constructor
		// calls loadLevel(0), which reads it.
		preferences = getSharedPreferences("Eist",Context.MODE_PRIVATE);


		signInTitle =
				getResources().getString(R.string.sign_in_title);

		// run() draws nothing until LevelLoadTask sets this again.
		levelLoaded = false;


		// textPaint must exist before GameView, whose constructor sets its text size.
		textPaint  = new Paint(); 
		textPaint.setARGB(255,255,255,255);

		try {
			versionName = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {

			versionName = "?";
			e.printStackTrace();
		}

		// The Drive app-folder scope is the one snapshots need. The client is only built here;
		// onStart decides whether to connect.
		apiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(Games.API)
				.addScope(Games.SCOPE_GAMES)
				.addApi(Drive.API)
				.addScope(Drive.SCOPE_APPFOLDER)
				.build();


		// The GameView constructor measures the display, scales all bitmaps and calls
		// loadLevel(0), so preferences and textPaint must already be set.
		gameView = new GameView(this);
		setContentView(gameView);

		detectInputDevices();

		InputManager inputManager = (InputManager)
				getSystemService(Context.INPUT_SERVICE);
		// With a null handler the callbacks run on this thread's looper. Each one rescans every
		// device, so inputMode can change mid-game.
		inputManager.registerInputDeviceListener(
				inputDeviceListener = new InputManager.InputDeviceListener() {

					@Override
					public void onInputDeviceAdded(int deviceId) {
						detectInputDevices();
					}

					@Override
					public void onInputDeviceChanged(int deviceId) {
						detectInputDevices();
					}

					@Override
					public void onInputDeviceRemoved(int deviceId) {
						detectInputDevices();
					}

				}, null);


		String base64EncodedPublicKey = getBillingKey();

		billingHelper = new BillingHelper(this, base64EncodedPublicKey);

		billingHelper.enableDebugLogging(false);

		// Setup is asynchronous; only after it succeeds is the purchases-updated receiver
		// registered and the first inventory query made.
		billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {

			@Override
			public void onSetupFinished(BillingResult result) {

				if (!result.isSuccess()) {

					showError(getResources().getString(R.string.billing_problem_setting)
							+ ": " + result);

				} else {

					// billingHelper can already be disposed of by onDestroy when setup finishes
					// late.
					if(billingHelper != null) {

						billingInventory = new BillingInventory(GamePlay.this);

						IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");

						// This is the only place the receiver is registered, so onDestroy
						// unregisters it only when billingInventory is non-null.
						registerReceiver(billingInventory, broadcastFilter);

						try {
							billingHelper.queryInventoryAsync(inventoryListener);
						} catch (BillingHelper.QueryInventoryException e) {

							showError(getResources().getString(R.string.billing_another_async));
						}

					}

				}

			}

		});


	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		((InputManager) getSystemService(Context.INPUT_SERVICE)).unregisterInputDeviceListener(inputDeviceListener);

		// Null when billing setup failed or never finished, in which case no receiver was
		// registered.
		if(billingInventory != null)
			unregisterReceiver(billingInventory);

		// Nulling the helper makes late billing callbacks return early through their null checks.
		if(billingHelper != null) {
			billingHelper.dispose();
			billingHelper = null;
		}		


		// onPause has already stopped the render thread, so no frame draws these bitmaps after
		// they are recycled.
		recycleBitmaps();

		try {
			if (musicPlayer != null) {
				musicPlayer.pause();
				musicPlayer.reset();
				musicPlayer.release();
				musicPlayer = null;
			}	

		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

		try {
			if (mediaPlayer != null) {
				mediaPlayer.pause();
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}	

		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

	}


	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {

		// Only joystick events in gamepad mode are consumed here. During a level, indices 0 to 3
		// pick the up, left, right and down arrows; while paused, 0 steps the browsed level up and
		// 3 steps it down, not below 1. Other events go to the default handling.
		boolean handled = false;

		int buttonIndex;

		if(ConnectionListener.isJoystickEvent(event) && inputMode == 2) {

			buttonIndex = connectionListener.getButtonIndex(event);
			// Stored even for indices the switch ignores. update() reads it every frame and moves
			// the aim for codes 4 to 19 until an event with another index replaces it.
			lastMotionAction = buttonIndex;

			switch(buttonIndex) {
			case 0:

				if(!paused) {

					if(currentLevel > 0) {
						selectedControl = 4;
						aimCursor = upCursor;
						handled = true;
					} else {
						// On the main menu these indices do nothing, and the event is reported as
						// not handled.
						break;
					}
				} else {
					selectNextLevel();             
					handled = true;
				}

				break;
			case 1:

				if(!paused) {

					if(currentLevel > 0) {
						selectedControl = 2;
						aimCursor = leftCursor;
						handled = true;
					} else {
						break;
					}

				} else {                             
					break;                            
				}

				break;
			case 2:

				if(!paused) {

					if(currentLevel > 0) {
						selectedControl = 1;
						aimCursor = rightCursor;
						handled = true;
					} else {
						break;
					}

				} else {
					break;
				}

				break;
			case 3:

				if(!paused) {

					if(currentLevel > 0) {
						selectedControl = 3;
						aimCursor = downCursor;
						handled = true;
					} else {
						break;
					}

				} else {

					if(currentLevel > 1) {
						currentLevel--;
						handled = true;
					}

				}

				break;
			default:

				break;
			}

		} else {
			// Not a gamepad event handled here.
			handled = super.onGenericMotionEvent(event);
		}

		return handled;
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handled = false;

		// While inputLocked is set, every key gets the default handling, so back and the gamepad
		// buttons do nothing special.
		if(inputLocked) return super.onKeyDown(keyCode, event);

		switch (keyCode) {
		// Back and Y share one path: the first press goes through handleBackPress, which may arm
		// exitConfirmed, and once it is armed the next press saves and exits.
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_BUTTON_Y:
			if(!exitConfirmed) {
				handleBackPress();
			} else {
				saveAndExit();
			}

			handled = true;
			break;			
		// Center and X switch to another input class that is present, which changes the walking
		// speed too.
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_BUTTON_X:
			gameView.switchInputMode();
			handled = true;
			break;
		// F toggles the frames-per-second text that draw() shows at the bottom of the screen.
		case KeyEvent.KEYCODE_F:
			showFps = !showFps;
			handled = true;
			break;
		case KeyEvent.KEYCODE_BUTTON_A:
			// Closes the topmost open message.
			if(exitConfirmed) {
				exitConfirmed = false;
			} else if(newGameConfirmOpen) {
				newGameConfirmOpen = false;
			} else if(helpOpen) {
				helpOpen = false;
			} else if(paused) {
				paused = false;    	  
			}

			handled = true;
			break;
		case KeyEvent.KEYCODE_BUTTON_B:
			gameView.toggleMusic();
			handled = true;
			break;
		case KeyEvent.KEYCODE_BUTTON_L1:
		case KeyEvent.KEYCODE_BUTTON_L2:
		case KeyEvent.KEYCODE_BUTTON_THUMBL:
			// The shoulder or left stick button taps at the centre of the aim cursor's tile, as a
			// touch there would.
			if(inputMode == 2) {
				gameView.handleTouch(aimX + halfTileWidth, aimY+halfTileHeight);
			}

			handled = true;
			break;
		case KeyEvent.KEYCODE_BUTTON_R1:
		case KeyEvent.KEYCODE_BUTTON_R2:
		case KeyEvent.KEYCODE_BUTTON_THUMBR:
			// The right shoulder selects the eraser, only during an unpaused level in gamepad
			// mode.
			if(!paused && currentLevel > 0 && inputMode==2) {

				selectedControl = 5;
				aimCursor = eraseCursor;

			}

			handled = true;
			break;
		// Start: while paused it plays the browsed level; during a level it asks for a restart; on
		// the menu it starts a new game, asking first if progress beyond level 1 exists. With a
		// dialog open it confirms the new game or closes help.
		case KeyEvent.KEYCODE_BUTTON_START:
			if(inputMode == 2) {
				if(!newGameConfirmOpen && !helpOpen) {
					if(paused) {
						SharedPreferences.Editor editor = preferences.edit();
						editor.putInt("level", currentLevel);
						editor.apply();
						gameView.loadLevel(null);

						paused = false;
					} else {
						if(currentLevel > 0) {              
							confirmRestart = true;                
						} else {
							if(preferences.getInt("level", 1) > 1)
								newGameConfirmOpen = true;
							else
								gameView.loadLevel(-1);
						}
					}
				} else {
					if(newGameConfirmOpen) {
						newGameConfirmOpen = false;
						gameView.loadLevel(-1);
					} else {
						helpOpen = false;
					}
				}
			}
			handled = true;
			break;
		// Select: during a level it opens or closes the pause panel unless a restart is pending,
		// restoring savedLevel on close; on the menu it continues the stored game; with a dialog
		// open it closes both dialogs.
		case KeyEvent.KEYCODE_BUTTON_SELECT:
			if(inputMode == 2) {
				if(!newGameConfirmOpen && !helpOpen) {
					if(currentLevel > 0) {
						if(!confirmRestart) {
							if(paused) {
								currentLevel = savedLevel;
								paused = false;
							} else {
								savedLevel = currentLevel;                
								paused = true;
							}
						} 
					} else {
						currentLevel = preferences.getInt("level", 1);
						lives = preferences.getInt("lifes", 5);
						maxUnlockedLevel = preferences.getInt(
								"maxlevel", 1);
						gameView.loadLevel(currentLevel);
					}

				} else {
					newGameConfirmOpen = false;
					helpOpen = false;
				}            
			}
			handled = true;
			break;
		default:
			break;
		}
		if(!handled) {
			// Not handled by custom handler.
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// The reset runs first. If both flags are set, targetSlot is already null and
		// setLadderOnRelease stays set for a later key-up.
		if(clearLadderOnRelease) {
			targetSlot = null;
			ladderRect = null;
			clearLadderOnRelease = false;
		}

		// A slot chosen with a key press is confirmed on release, and the ladder cursor turns back
		// into the question mark, since no tool is held any more.
		if(setLadderOnRelease && targetSlot != null) {

			ladderRect = slotList.get(targetSlot).getBounds();
			setLadderOnRelease = false;
			if(aimCursor == ladderCursor)
				aimCursor = questionCursor;

		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause() {
	
		// Both music players are paused, not released, so onResume can continue them.
		super.onPause();

		try {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}	

		} catch (IllegalStateException e) {
			e.printStackTrace();
		}	

		try {
			if (musicPlayer != null && musicPlayer.isPlaying()) {
				musicPlayer.pause();
			}	

		} catch (IllegalStateException e) {
			e.printStackTrace();
		}	
		
		// Ends the render loop and waits for it, so no frame is drawn while the activity is
		// paused.
		gameView.stopThread();

	}

	@Override
	protected void onResume() {

		super.onResume();



		// A new render thread starts on every resume; onPause has stopped the previous one.
		gameView.startThread();

		// Only the player for the current screen resumes: menu music at level 0, game music
		// otherwise. Neither resumes while music is muted.
		if(currentLevel==0 && mediaPlayer != null && !muteMusic) {
			
			mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
			mediaPlayer.start();
			
		}

		if(currentLevel > 0 && musicPlayer != null && !muteMusic) {
			
			musicPlayer.seekTo(musicPlayer.getCurrentPosition());
			musicPlayer.start();
		
		}

	}


	@Override
	protected void onStart() {
		super.onStart();

		// sign_int 0 asks once with a dialog, 1 connects on every start, and 2 leaves the client
		// disconnected.
		if(preferences.getInt("sign_int",0) == 0)	{
			showSignInDialog();
		} else if (preferences.getInt("sign_int",0) == 1)	{
			apiClient.connect();
		}

	} 

	@Override
	protected void onStop() {
		super.onStop();

		if (apiClient.isConnected()) {
			apiClient.disconnect();
		}

	}


	/**
	 * The dialog cannot be cancelled, so the player has to choose. Sign in stores 1 and connects;
	 * No thanks stores 2, so the dialog does not return at the next start.
	 */
	protected void showSignInDialog() {

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		dialogBuilder.setIcon(R.drawable.google_signin);
		dialogBuilder.setTitle(getResources().getString(R.string.sign_in_title));

		dialogBuilder.setCancelable(false);
		dialogBuilder.setMessage(getResources().getString(R.string.sign_in_message));

		dialogBuilder.setPositiveButton(getResources().getString(
				R.string.sign_in), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						SharedPreferences.Editor editor = preferences.edit();

						editor.putInt("sign_int", 1);
						editor.apply();
						apiClient.connect();

					}


				});

		dialogBuilder.setNegativeButton(getResources().getString(
				R.string.no_thanks), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						SharedPreferences.Editor editor = preferences.edit();

						editor.putInt("sign_int", 2);
						editor.apply();

					}


				});

		AlertDialog dialog = dialogBuilder.create();

		dialog.show();

	}

	/**
	 * Sign out stores 2, so later starts stay signed out; it signs out and disconnects only when
	 * connected and turns the label back to sign in.
	 */
	protected void showSignOutDialog() {

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		dialogBuilder.setIcon(R.drawable.google_signin);
		dialogBuilder.setTitle(getResources().getString(R.string.sign_out_title));
		dialogBuilder.setMessage(getResources().getString(R.string.sign_out_message));

		dialogBuilder.setPositiveButton(getResources().getString(
				R.string.sign_out), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						SharedPreferences.Editor editor = preferences.edit();

						editor.putInt("sign_int", 2);
						editor.apply();

						if(isSignedIn()) {
							Games.signOut(apiClient);
							apiClient.disconnect();
							signInTitle = 
									getResources().getString(R.string.sign_in_title);
						}

					}


				});

		dialogBuilder.setNegativeButton(getResources().getString(
				R.string.cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		AlertDialog dialog = dialogBuilder.create();

		dialog.show();

	}


	/**
	 * Callers check isSignedIn first. Request code 1002 gets no handling of its own in
	 * onActivityResult.
	 */
	protected void showAchievements() {

		startActivityForResult(Games.Achievements.getAchievementsIntent(apiClient), 1002);

	}


	/**
	 * The about text is formatted with versionName from onCreate, '?' when the package lookup
	 * failed. The negative and neutral buttons open the website and the privacy page in a browser.
	 */
	protected void showAboutDialog() {

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		dialogBuilder.setTitle(getResources().getString(R.string.app_name));
		dialogBuilder.setIcon(R.drawable.icon);
		dialogBuilder.setMessage(
				String.format(getResources().getString(R.string.about_message), versionName));

		dialogBuilder.setPositiveButton(getResources().getString(
				R.string.close), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}


				});

		dialogBuilder.setNegativeButton(getResources().getString(
				R.string.website), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						Uri uri = Uri.parse("http://games.example/eist-returns");
						Intent goToUri = new Intent(Intent.ACTION_VIEW, uri);

						startActivity(goToUri);					

					}


				});

		dialogBuilder.setNeutralButton(getResources().getString(
				R.string.privacy), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						Uri uri = Uri.parse("http://games.example/eist-returns-privacy");
						Intent goToUri = new Intent(Intent.ACTION_VIEW, uri);

						startActivity(goToUri);

					}


				});

		AlertDialog dialog = dialogBuilder.create();

		dialog.show();

	}

	/**
	 * Recycles every bitmap field, backgroundBitmap included. aimCursor and playerSprite point at
	 * bitmaps that are also recycled under their own names, and Bitmap.recycle does nothing for a
	 * bitmap already recycled.
	 */
	public void recycleBitmaps() {
		recycleBitmap(playerSprite);
		recycleBitmap(playerRightBitmap);
		recycleBitmap(playerLeftBitmap);
		recycleBitmap(playerUpBitmap);
		recycleBitmap(playerDownBitmap);
		recycleBitmap(exitOpenSprite);
		recycleBitmap(exitClosedSprite);
		recycleBitmap(fallRightBitmap);
		recycleBitmap(fallLeftBitmap);
		recycleBitmap(fallUpBitmap);
		recycleBitmap(fallDownBitmap);
		recycleBitmap(blankFrameBitmap);
		recycleBitmap(arrowRightButtonSelectedBitmap);
		recycleBitmap(arrowLeftButtonSelectedBitmap);
		recycleBitmap(arrowUpButtonSelectedBitmap);
		recycleBitmap(arrowDownButtonSelectedBitmap);
		recycleBitmap(eraseButtonSelectedBitmap);
		recycleBitmap(backgroundBitmap);
		recycleBitmap(levelBadge);
		recycleBitmap(scoreBitmap);
		recycleBitmap(helpPanel);
		recycleBitmap(introTouchBitmap);
		recycleBitmap(introMouseBitmap);
		recycleBitmap(introPadBitmap);
		recycleBitmap(aimCursor);
		recycleBitmap(dialogNewBitmap);
		recycleBitmap(dialogQuitBitmap);
		recycleBitmap(dialogStateBitmap);
		recycleBitmap(playSavingBitmap);
		recycleBitmap(playLoadingBitmap);
		recycleBitmap(boardSpriteI);
		recycleBitmap(boardSpriteJ);
		recycleBitmap(boardSpriteK);
		recycleBitmap(boardSpriteL);
		recycleBitmap(questionCursor);
		recycleBitmap(leftCursor);
		recycleBitmap(rightCursor);
		recycleBitmap(upCursor);
		recycleBitmap(downCursor);
		recycleBitmap(handCursor);
		recycleBitmap(ladderCursor);
		recycleBitmap(eraseCursor);
		recycleBitmap(amuletSprite);
		recycleBitmap(ornamentSprite);
		recycleBitmap(teleportSprite);
		recycleBitmap(keySprite);
		recycleBitmap(doorHorizontalSprite);
		recycleBitmap(doorVerticalSprite);
		recycleBitmap(ladderHorizontalSprite);
		recycleBitmap(ladderVerticalSprite);
		recycleBitmap(ladderIconBitmap);
		recycleBitmap(introMuteBitmap);
		recycleBitmap(loadingBitmap);
		recycleBitmap(lifeBitmap);
		recycleBitmap(lifeInactiveBitmap);
		recycleBitmap(premiumBitmap);
		recycleBitmap(googleBitmap);
		recycleBitmap(leaderboardBitmap);
		recycleBitmap(achievementSprite);
		recycleBitmap(snapshotContinueBitmap);
		recycleBitmap(snapshotFloppyBitmap);
		recycleBitmap(googleSigninBitmap);
	}

	// =====================================================================
	//  Background / level asset loading
	// =====================================================================

	// -------------------------------------------------------------------
	//  LevelLoadTask
	//    1. Loads level background bitmap
	//    2. Loads gameplay sprites (amulet, ornament, key, doors, exits, ladders)
	//    3. Reads level configuration from assets (level.dat, slots.dat …)
	// -------------------------------------------------------------------
	private class LevelLoadTask extends AsyncTask<Void, Void, Void> {

		/**
		 * The level number padded to two digits, '03' for level 3 and '12' for level 12, begins
		 * every asset name of the level. It and the tile sizes are captured when the task is
		 * created, and the tile sizes are truncated to whole pixels for bitmap scaling.
		 */
		String levelPrefix;
		int tileWidth;
		int tileHeight;

		private LevelLoadTask() {
			levelPrefix = currentLevel < 10 ? ("0" + currentLevel) : ("" + currentLevel);
			tileWidth = (int) GamePlay.this.tileWidth;
			tileHeight = (int) GamePlay.this.tileHeight;
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Only the board is decoded on the background thread, at maximum priority; sprites and
			// data files load in onPostExecute on the UI thread.
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

			// Level board
			if (currentLevel > 0) {
				try {
					// A missing board asset is logged and leaves backgroundBitmap as it was.
					InputStream boardStream = getAssets().open(levelPrefix + "board.png");
					backgroundBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(boardStream),
							(int) screenWidth, (int) screenHeight, true);
					boardStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// Level 0 uses the board bundled as a drawable rather than an asset.
				backgroundBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.level00board),
						(int) screenWidth, (int) screenHeight, true);
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			// isLoading makes onTouchEvent ignore touches and draw() show the spinner until
			// onPostExecute ends; levelActive stops update() from moving the player meanwhile.
			isLoading = true;
			levelActive = false;
			loadProgress = 0;
		}

		/** Loads level sprites and configuration files from assets once the board is ready. */
		@Override
		protected void onPostExecute(Void result) {

			// loadProgress is also the spinner's rotation in degrees. It climbs to 330 while the
			// steps run and returns to 0 at the end.
			loadProgress = 30;

			// Amulet sprite
			try {
				// Each sprite is optional: a missing asset is logged and the previous level's
				// bitmap stays in use.
				InputStream s = getAssets().open(levelPrefix + "amulet.png");
				amuletSprite = BitmapFactory.decodeStream(s);
				// Amulet and ornament bitmaps are spriteColumns tiles wide and one tile high; the
				// other sprites are scaled to a single tile.
				amuletSprite = Bitmap.createScaledBitmap(amuletSprite, tileWidth * spriteColumns, tileHeight, true);
				s.close();
				loadProgress = 60;
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Ornament sprite
			try {
				InputStream s = getAssets().open(levelPrefix + "ornament.png");
				ornamentSprite = BitmapFactory.decodeStream(s);
				ornamentSprite = Bitmap.createScaledBitmap(ornamentSprite, tileWidth * spriteColumns, tileHeight, true);
				s.close();
				loadProgress = 75;
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Key sprite
			try {
				InputStream s = getAssets().open(levelPrefix + "key.png");
				keySprite = BitmapFactory.decodeStream(s);
				keySprite = Bitmap.createScaledBitmap(keySprite, tileWidth, tileHeight, true);
				s.close();
				loadProgress = 90;
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Horizontal door sprite
			try {
				InputStream s = getAssets().open(levelPrefix + "door_h.png");
				doorHorizontalSprite = BitmapFactory.decodeStream(s);
				doorHorizontalSprite = Bitmap.createScaledBitmap(doorHorizontalSprite, tileWidth, tileHeight, true);
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Vertical door sprite
			try {
				InputStream s = getAssets().open(levelPrefix + "door_v.png");
				doorVerticalSprite = BitmapFactory.decodeStream(s);
				doorVerticalSprite = Bitmap.createScaledBitmap(doorVerticalSprite, tileWidth, tileHeight, true);
				s.close();
				loadProgress = 120;
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Exit – closed sprite
			try {
				InputStream s = getAssets().open(levelPrefix + "exit_closed.png");
				exitClosedSprite = BitmapFactory.decodeStream(s);
				exitClosedSprite = Bitmap.createScaledBitmap(exitClosedSprite, tileWidth, tileHeight, true);
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Exit – open sprite
			try {
				InputStream s = getAssets().open(levelPrefix + "exit_open.png");
				exitOpenSprite = BitmapFactory.decodeStream(s);
				exitOpenSprite = Bitmap.createScaledBitmap(exitOpenSprite, tileWidth, tileHeight, true);
				s.close();
				loadProgress = 150;
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Horizontal ladder sprite
			try {
				InputStream s = getAssets().open(levelPrefix + "ladder_h.png");
				ladderHorizontalSprite = BitmapFactory.decodeStream(s);
				// The horizontal ladder bitmap is one cell wide and two cells tall. The cell size
				// is truncated before doubling, as for the vertical one below, which is two cell
				// heights wide and one cell width tall.
				ladderHorizontalSprite = Bitmap.createScaledBitmap(ladderHorizontalSprite, (int) gameView.cellWidth, (int) gameView.cellHeight * 2, true);
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Vertical ladder sprite
			try {
				InputStream s = getAssets().open(levelPrefix + "ladder_v.png");
				ladderVerticalSprite = BitmapFactory.decodeStream(s);
				ladderVerticalSprite = Bitmap.createScaledBitmap(ladderVerticalSprite, (int) gameView.cellHeight * 2, (int) gameView.cellWidth, true);
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// -- Level configuration data files ---------------------------

			// level.dat — player / level entry data
			String levelData = readTextFile(levelPrefix + "level.dat");
			// When level.dat is absent, exitX, exitY, startX, startY, startDirection and
			// startSlotIndex keep whatever values they already had.
			if (levelData != null) {

				String[] fields = levelData.split(",");
				// level.dat is one line of six comma-separated integers: exit column, exit row,
				// start direction, start column, start row, selected slot index. Columns and rows
				// are indices into columnBounds and rowBounds, not pixels.
				exitX = columnBounds[Integer.valueOf(fields[0])];
				exitY = rowBounds[Integer.valueOf(fields[1])];

				startDirection = Integer.valueOf(fields[2]);

				startX = columnBounds[Integer.valueOf(fields[3])];
				startY = rowBounds[Integer.valueOf(fields[4])];
				startSlotIndex = Integer.valueOf(fields[5]);
				// The player starts on the start cell, facing the start direction.
				playerX = startX;
				playerY = startY;
				currentDirection = startDirection;
			}

			// Exit tile rect
			exitBounds = new RectF(exitX, exitY, exitX + tileWidth, exitY + tileHeight);

			// Rect at start position
			float startRectCenterX = startX + gameView.cellWidth;
			float startRectCenterY = startY + gameView.cellHeight;
			// A 20 by 20 square centred one grid cell right of and below the start position. For
			// example, startX 100 with cellWidth 30 puts the centre at 130 and the rect from
			// 120 to 140.
			startRect = new RectF(startRectCenterX - 10, startRectCenterY - 10, startRectCenterX + 10, startRectCenterY + 10);

			// Set initial player sprite based on start direction
			switch (startDirection) {
				// Direction 1 and any unknown value both use playerRightBitmap.
				case 1: {
					playerSprite = playerRightBitmap;
					break;
				}
				case 2: {
					playerSprite = playerLeftBitmap;
					break;
				}
				case 3: {
					playerSprite = playerDownBitmap;
					break;
				}
				case 4: {
					playerSprite = playerUpBitmap;
					break;
				}
				default: {
					playerSprite = playerRightBitmap;
					break;
				}
			}

			// arrows.dat — directional arrow tiles
			String arrowData = readTextFile(levelPrefix + "arrows.dat");
			arrows = new ArrayList<>();

			// Each ':'-separated entry is "column,row,direction". A missing or empty arrows.dat
			// leaves arrows empty.
			if (arrowData != null && !arrowData.equals("")) {
				for (String entry : arrowData.split(":")) {
					String[] fields = entry.split(",");
					float col = columnBounds[Integer.valueOf(fields[0])];
					float row = rowBounds[Integer.valueOf(fields[1])];

					final Arrow arrow = new GameBase.Arrow();
					arrow.setX(col);
					arrow.setY(row);
					// Hit rect is the cell shrunk by insetX and insetY on each side. For example,
					// col 100, tileWidth 40 and insetX 5 give left 105 and right 135.
					arrow.setRect(new RectF(insetX + col, insetY + row, ((col + tileWidth) - insetX), ((row + tileHeight) - insetY)));
					arrow.setDirection(Integer.valueOf(fields[2]));
					arrows.add(arrow);
				}
			}

			// amulets.dat
			String amuletData = readTextFile(levelPrefix + "amulets.dat");
			amulets = new ArrayList<>();

			// A level without amulets.dat has no amulets, so update() treats the exit as open from
			// the start and draw() shows it open.
			if (amuletData != null) {
				for (String entry : amuletData.split(":")) {
					String[] fields = entry.split(",");
					float col = columnBounds[Integer.valueOf(fields[0])];
					float row = rowBounds[Integer.valueOf(fields[1])];

					final Amulet amulet = new GameBase.Amulet();
					amulet.setX(col);
					amulet.setY(row);
					amulet.setRect(new RectF(insetX + col, insetY + row, (col + tileWidth) - insetX, (row + tileHeight) - insetY));
					amulets.add(amulet);
				}
			}

			loadProgress = 180;

			// ornaments.dat
			String ornamentData = readTextFile(levelPrefix + "ornaments.dat");
			ornaments = new ArrayList<>();

			if (ornamentData != null) {
				for (String entry : ornamentData.split(":")) {
					String[] fields = entry.split(",");
					float col = columnBounds[Integer.valueOf(fields[0])];
					float row = rowBounds[Integer.valueOf(fields[1])];

					final Ornament ornament = new GameBase.Ornament();
					ornament.setX(col);
					ornament.setY(row);
					ornament.setRect(new RectF(insetX + col, insetY + row, (col + tileWidth) - insetX, (row + tileHeight) - insetY));
					ornaments.add(ornament);
				}
			}

			loadProgress = 195;

			// teleports.dat
			String teleportData = readTextFile(levelPrefix + "teleports.dat");
			// update() moves the player between entries 0 and 1 whenever this list is non-empty,
			// so a level with teleports needs at least two.
			portals = new ArrayList<>();

			if (teleportData != null) {
				for (String entry : teleportData.split(":")) {
					String[] fields = entry.split(",");
					float col = columnBounds[Integer.valueOf(fields[0])];
					float row = rowBounds[Integer.valueOf(fields[1])];

					final Teleport teleport = new GameBase.Teleport();
					teleport.setX(col);
					teleport.setY(row);
					teleport.setRect(new RectF(insetX + col, insetY + row, (col + tileWidth) - insetX, (row + tileHeight) - insetY));
					portals.add(teleport);
				}
			}

			loadProgress = 210;

			// keys.dat
			String keyData = readTextFile(levelPrefix + "keys.dat");
			keys = new ArrayList<>();

			if (keyData != null) {
				for (String entry : keyData.split(":")) {
					String[] fields = entry.split(",");
					float col = columnBounds[Integer.valueOf(fields[0])];
					float row = rowBounds[Integer.valueOf(fields[1])];

					final Key key = new GameBase.Key();
					key.setX(col);
					key.setY(row);
					key.setRect(new RectF(insetX + col, insetY + row, (col + tileWidth) - insetX, (row + tileHeight) - insetY));
					keys.add(key);
				}
			}

			loadProgress = 240;

			// doors.dat
			String doorData = readTextFile(levelPrefix + "doors.dat");
			doors = new ArrayList<>();

			if (doorData != null) {
				for (String entry : doorData.split(":")) {
					String[] fields = entry.split(",");
					float col = columnBounds[Integer.valueOf(fields[0])];
					float row = rowBounds[Integer.valueOf(fields[1])];

					final Door door = new GameBase.Door();
					door.setX(col);
					door.setY(row);
					// Orientation 0 shrinks the hit rect only horizontally and 1 only vertically.
					// draw() uses the horizontal sprite for 0 and the vertical one for 1.
					door.setRect((Integer.valueOf(fields[2]) == 0) ? new RectF(insetX + col, row, (col + tileWidth) - insetX, tileHeight + row) : new RectF(col, insetY + row, tileWidth + col, (row + tileHeight) - insetY));
					door.setOrientation(Integer.valueOf(fields[2]));
					doors.add(door);
				}
			}

			loadProgress = 270;

			// slots.dat
			String slotData = readTextFile(levelPrefix + "slots.dat");
			slotList = new ArrayList<>();

			if (slotData != null) {
				for (String entry : slotData.split(":")) {
					String[] fields = entry.split(",");
					float col = columnBounds[Integer.valueOf(fields[0])];
					float row = rowBounds[Integer.valueOf(fields[1])];

					final Slot slot = new GameBase.Slot();
					slot.setX(col);
					slot.setY(row);
					// A slot with orientation 0 is one cell wide and two tall, and with 1 two wide
					// and one tall; placeLadder and onTouchEvent copy these bounds into
					// ladderRect.
					slot.setRect((Integer.valueOf(fields[2]) == 0) ? new RectF(col, row, col + gameView.cellWidth, row + (gameView.cellHeight * 2)) : new RectF(col, row, col + (gameView.cellWidth * 2), row + gameView.cellHeight));
					slot.setOrientation(Integer.valueOf(fields[2]));
					slotList.add(slot);
				}
			}


			// startSlotIndex comes from field 5 of level.dat and must be a valid index into
			// slotList, so slots.dat has to list at least startSlotIndex + 1 entries or this
			// throws IndexOutOfBoundsException.
			ladderRect = slotList.get(startSlotIndex).getBounds();
			ladderOrientation = slotList.get(startSlotIndex).getOrientation();

			loadProgress = 300;

			// lifes.dat
			String lifeData = readTextFile(levelPrefix + "lifes.dat");
			extraLives = new ArrayList<>();

			// On a consumed level, lifes.dat is not parsed and extraLives stays empty.
			if (lifeData != null && !levelConsumed) {
				for (String entry : lifeData.split(":")) {
					String[] fields = entry.split(",");
					float col = columnBounds[Integer.valueOf(fields[0])];
					float row = rowBounds[Integer.valueOf(fields[1])];

					final Life life = new GameBase.Life();
					life.setX(col);
					life.setY(row);
					life.setRect(new RectF(insetX + col, insetY + row, (col + tileWidth) - insetX, (row + tileHeight) - insetY));
					extraLives.add(life);
				}
			}

			loadProgress = 330;


			// levelLoaded lets run() start drawing, and levelActive lets update() move the player.
			levelLoaded = true;
			levelActive = true;

			// Level 0 also loads a screen image
			if (currentLevel == 0) {
				new ScreenImageLoader().execute();
			}

			isLoading = false;
			loadProgress = 0;
		}
	}

	/**
	 * Decodes the picture chosen by nextScreenImage at minimum priority, scales it to the screen
	 * and, back on the UI thread, makes it the background. Values 1 to 4 cycle through the intro
	 * pictures; 5 (won) and 6 (lost) show once and put the cycle back at 1.
	 */
	private class ScreenImageLoader extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

			// Cycle through the intro images; 5 and 6 show the won / lost screens
			switch (nextScreenImage) {
				case 1: {

					loadedBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.intro01);
					nextScreenImage = 2;
					break;
				}
				case 2: {
					loadedBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.intro02);
					nextScreenImage = 3;
					break;
				}
				case 3: {
					loadedBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.intro03);
					nextScreenImage = 4;
					break;
				}
				case 4: {
					loadedBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.intro04);
					nextScreenImage = 1;
					break;
				}
				case 5:
					loadedBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.you_won);
					nextScreenImage = 1;
					break;
				case 6:
					loadedBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.you_lost);
					nextScreenImage = 1;
					break;
			}

			// Scaled to the full display size, like the level boards, so board coordinates match
			// screen coordinates.
			loadedBitmap = Bitmap.createScaledBitmap(loadedBitmap, (int) screenWidth, (int) screenHeight, true);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The menu board is replaced, and imageReady marks that a picture is showing.
			backgroundBitmap = loadedBitmap;
			imageReady = true;
		}
	}

	// =====================================================================
	//  GameView
	// =====================================================================

    // Drawing surface of the board; hit-tests touches against the board cells and the on-screen buttons.
    /**
     * A SurfaceView that renders on its own thread.
     * Builds all paints, screen geometry and scaled bitmaps once, in the constructor. Every size
     * comes from the full display metrics, not the view's measured size.
     * Its update() runs once per frame. Speeds here are per-second values divided
     * by fps, so fps must be positive. The division is done in float, so a zero fps gives infinite
     * or NaN positions rather than an exception.
     */
	class GameView extends SurfaceView implements Runnable {
		/**
		 * Thread running run(); startThread creates a new one on every resume.
		 */
		Thread gameThread = null;
		SurfaceHolder holder;
        /**
         * Written by stopThread on the caller's thread and read by the render loop on gameThread;
         * volatile makes the false visible so the loop ends.
         */
		volatile boolean running;

		Canvas canvas;

		/**
		 * Background colour at the last board tap, read by handleBoardTouch.
		 */
		int touchedPixel;
		/**
		 * Colours sampled ahead of the player by update(). While blocked, the bounce logic reads
		 * them to choose which way to shift.
		 */
		int probePixel1;

		float touchX;
		float touchY;
		/**
		 * Top-left of the cell found by the last getCellRectAt; cleared on ACTION_UP.
		 */
		Float downX;
		Float downY;
		int probePixel2;
		int probeY2;
		int probeX1;
		int probeY1;
		int probeX2;
		private long frameStartTimeMs;

		Paint orangeTextPaint;
		Paint linePaint;
		Paint spritePaint;
		Paint fpsPaint;
		Paint buttonPaint;
		/**
		 * Player speed in pixels per second; update() divides it by fps each frame. It is reset
		 * from crossingSeconds on each level load, restart and mode change, and lowered during a
		 * bounce.
		 */
		float walkerSpeed;
		Paint bitmapPaint;
		Paint highlightPaint;
		Paint shadowPaint;

		/**
		 * Created while the view is built in onCreate, on the UI thread, so animation steps posted
		 * to it run there.
		 */
		Handler handler = new Handler();
		/** Steps the animation frame (0..7) at most every 100 ms */
		Thread animationThread = new Thread() {
			@Override
			public void run() {
				long now = System.currentTimeMillis();
				if (now > lastAnimTimeMs + 100L) {
					lastAnimTimeMs = now;
					if (animFrame < 7) {
						animFrame++;
					} else {
						animFrame = 0;
					}
				}
				handler.post(this);
			}
		};

		/**
		 * Grid cell size: a 32 by 18 grid over the display. Sprite tiles are two cells each way,
		 * giving a 16 by 9 tile grid.
		 */
		private float cellWidth;
		private float cellHeight;
		private RectF touchedCell;
		private Rect playerSrcRect;
		private Rect teleportSrcRect;
		/**
		 * Column of the player strip to draw, advanced by updateAnimation while animating;
		 * animFrame is the shared frame of the teleport and item strips.
		 */
		private int playerFrame;
		private int animFrame;
		private long lastPlayerFrameMs;
		private long lastAnimTimeMs;
		private Rect itemSrcRect;
        private int frameDelay = 100;
		float turnY;
		float turnX;
		/**
		 * Set when a wall is found ahead. While it is set, the player bounces instead of walking
		 * and the probes are not read again; loadLevel and restartLevel clear it.
		 */
		boolean blocked = false;
		boolean levelRestarted = false;
		int bumpCount = 0;
		/**
		 * False while an arrow turn is pending, so the player snaps exactly onto the arrow once
		 * when it reaches it.
		 */
		boolean snappedToArrow = true;
		boolean turningAround = false;
		boolean enabled = true;
		/**
		 * Null while no reversal is running; 0 spins to negative angles and 1 to positive ones.
		 * advanceRotation picks it at random.
		 */
		Integer spinDirection = null;
		boolean flagN;
		boolean flagO;
		float spinAngle = 0;

		final int gridLeft;
		final int gridTop;

		final int backgroundColor;

        private long renderTimeMs;
        Paint largeTextPaint;
        Paint accentTextPaint;
        boolean primaryFlag = true;
        boolean secondaryFlag = true;
        int pixelOffset;
        private long lastFrameTime;
        boolean touchHandled;
        private long lastUpdateTime;
        private long lastTouchTimeMs;
        /**
         * portalReady is cleared after a jump and set again only when the player's centre is
         * outside both portals, so arriving on a portal does not send the player straight back.
         */
        boolean turnCompleted,
                portalReady;
        private RectF hitRect;
        private long lastTick;
        boolean touchFlag;
        private long frameTime;

        /**
         * Computes every size from the display: a 32 by 18 cell grid, 16 by 9 tiles, paints sized
         * from the cell height, and scaled copies of all bitmaps; then it loads level 0. The sizes
         * stay fixed for the life of the view.
         */
        public GameView(Context context) {
            super(context);

            gridLeft = 0;
            gridTop = 1;
            backgroundColor = Color.BLACK;

            holder = getHolder();
            orangeTextPaint = new Paint();
            this.largeTextPaint = new Paint();
            spritePaint = new Paint();
            fpsPaint = new Paint();
            accentTextPaint = new Paint();
            buttonPaint = new Paint();
            screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            screenHeight = context.getResources().getDisplayMetrics().heightPixels;
            // Text size is 1/48 of the screen width, so a 1920 px wide display gives 40 px text.
            textPaint.setTextSize(screenWidth * 0.020833334f);

            lineThickness = (int) Math.ceil((screenWidth / 1920) * 5);
            centerX = screenWidth / 2;
            centerY = screenHeight / 2;
            // crossingSeconds must be set on the outer class before construction. This is float
            // division, so a zero yields infinity rather than an exception.
            walkerSpeed = screenWidth / crossingSeconds;
            aimX = centerX;
            aimY = centerY;
            // On a 1920 px wide display these give 480 and 160 px per second.
            dragOffsetX = screenWidth / 4;
            dragOffsetY = screenWidth / 12;

            // cellHeight is 1/18 of the height and cellWidth 1/32 of the width. rowBounds has 19
            // entries and columnBounds 33, so the last entry of each is the screen edge.
            cellHeight = screenHeight / 18;

            cellWidth = screenWidth / 32;

            halfCellWidth = cellWidth / 2;
            halfCellHeight = cellHeight / 2;
            // y coordinate of each grid row
            for (int index = 0; index < rowBounds.length; index++) {
                rowBounds[index] = cellHeight * index;
            }
            // x coordinate of each grid column
            for (int index = 0; index < columnBounds.length; index++) {
                columnBounds[index] = cellWidth * index;
            }

            // boardWidth spans columns 1 to 26, that is 25 cells; loadLevel gives each level an
            // equal share of it for the progress line.
            boardWidth = (columnBounds[26] - columnBounds[1]);
            strokeWidth = cellHeight / 6f;
            textOffsetY = cellHeight / 4;

            linePaint = new Paint();
            linePaint.setColor(Color.argb(255, 0, 100, 200));
            linePaint.setStrokeWidth(strokeWidth);
            linePaint.setStrokeCap(Paint.Cap.BUTT);


            orangeTextPaint.setColor(Color.argb(255, 249, 129, 0));
            // A fixed 35 px size, unlike the other paints, which follow cellHeight.
            orangeTextPaint.setTextSize(35);
            orangeTextPaint.setFilterBitmap(true);
            orangeTextPaint.setDither(true);


            spritePaint.setTextSize(cellHeight);

            spritePaint.setColor(Color.argb(255, 240, 240, 240));  //grey color
            spritePaint.setAntiAlias(true);


            largeTextPaint.setTextSize(cellHeight * 4.5f);
            largeTextPaint.setColor(Color.argb(255, 240, 240, 240));  //grey color
            largeTextPaint.setAntiAlias(true);


            fpsPaint.setTextSize(cellHeight * 0.7f);
            fpsPaint.setColor(Color.argb(180, 240, 240, 240));  //grey color
            fpsPaint.setAntiAlias(true);

            accentTextPaint.setTextSize(cellHeight * 1.3f);
            accentTextPaint.setColor(Color.argb(255, 255, 100, 0));  //dark orange
            accentTextPaint.setAntiAlias(true); //Antialias for text to avoid jaggies

            buttonPaint.setTextSize(cellHeight * 0.4f);
            buttonPaint.setColor(Color.argb(255, 255, 255, 255));
            buttonPaint.setAntiAlias(true);

            bitmapPaint = new Paint();

            bitmapPaint.setAlpha(255);
            bitmapPaint.setFilterBitmap(true);
            bitmapPaint.setDither(true);


            highlightPaint = new Paint();
            highlightPaint.setARGB(100, 255, 255, 255); // semi-transparent white


            shadowPaint = new Paint();
            shadowPaint.setARGB(150, 0, 0, 0); // semi-transparent black


            // The player starts facing right; LevelLoadTask later picks the sprite for the level's
            // start direction.
            playerSprite = BitmapFactory.decodeResource(getResources(), R.drawable.eist8_right);
            playerRightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.eist8_right);
            playerLeftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.eist8_left);
            playerUpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.eist8_up);
            playerDownBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.eist8_down);
            fallRightBitmap  = BitmapFactory.decodeResource(getResources(), R.drawable.falldown_right);
            fallLeftBitmap  = BitmapFactory.decodeResource(getResources(), R.drawable.falldown_left);
            fallUpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.falldown_up);
            fallDownBitmap  = BitmapFactory.decodeResource(getResources(), R.drawable.falldown_down);
            teleportSprite = BitmapFactory.decodeResource(getResources(), R.drawable.teleport);
            blankFrameBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.blank_frame);
            arrowRightButtonSelectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.button_arrow_right_selected);
            arrowLeftButtonSelectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.button_arrow_left_selected);
            arrowUpButtonSelectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.button_arrow_up_selected);
            arrowDownButtonSelectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.button_arrow_down_selected);
            eraseButtonSelectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.button_erase_selected);


            arrowRightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_right);
            arrowLeftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_left);
            arrowUpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_up);
            arrowDownBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_down);
            questionCursor = BitmapFactory.decodeResource(getResources(), R.drawable.question_mark);
            leftCursor = BitmapFactory.decodeResource(getResources(), R.drawable.cursor_left);
            rightCursor = BitmapFactory.decodeResource(getResources(), R.drawable.cursor_right);
            upCursor = BitmapFactory.decodeResource(getResources(), R.drawable.cursor_up);
            downCursor = BitmapFactory.decodeResource(getResources(), R.drawable.cursor_down);
            handCursor = BitmapFactory.decodeResource(getResources(), R.drawable.cursor_hand);
            ladderCursor = BitmapFactory.decodeResource(getResources(), R.drawable.cursor_ladder);
            eraseCursor = BitmapFactory.decodeResource(getResources(), R.drawable.cursor_erase);
            levelBadge = BitmapFactory.decodeResource(getResources(), R.drawable.menu);
            scoreBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.score);
            helpPanel = BitmapFactory.decodeResource(getResources(), R.drawable.pad);
            introTouchBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.intro_touch);
            introMouseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.intro_mouse);
            introPadBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.intro_pad);
            dialogNewBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dialog_new);
            dialogQuitBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dialog_quit);
            dialogStateBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dialog_state);
            playSavingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.play_saving);
            playLoadingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.play_loading);
            ladderIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ladder_icon);
            introMuteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.intro_mute);
            loadingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loading);
            lifeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.life);
            lifeInactiveBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.life_inactive);
            premiumBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.premium);
            googleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.google);
            leaderboardBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.leaderboard);
            achievementSprite = BitmapFactory.decodeResource(getResources(), R.drawable.achievements);
            snapshotContinueBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.snapshot_continue);
            snapshotFloppyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.snapshot_floppy);
            googleSigninBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.google_signin);


            tileWidth = screenWidth/16;

            tileHeight = screenHeight/9;
            // Items are hit an eighth of a tile inside their tile; teleports and bounces shift the
            // walker by the same amount.
            insetX = tileWidth / 8;
            insetY = tileHeight / 8;
            snapOffset = insetY;
            snapOffsetSide = insetX;
            // rightLimit is the largest left edge at
            // which a full tile still fits on screen. bottomLimit is the same bound vertically.
            rightLimit = screenWidth - tileWidth;
            bottomLimit = screenHeight - tileHeight;

            halfTileWidth = (tileWidth / 2);
            halfTileHeight = (tileHeight / 2);

            int spriteWidth = (int) tileWidth;
            int spriteHeight = (int) tileHeight;

            // Initialize frames with the sprite width and height
            playerSrcRect = new Rect(0, 0, spriteWidth, spriteHeight);
            teleportSrcRect = new Rect(0, 0, spriteWidth, spriteHeight);
            itemSrcRect = new Rect(0, 0, spriteWidth, spriteHeight);


            // Each animation strip holds spriteColumns frames of one tile each, side by side.
            // Frame i starts at x = i * spriteWidth, which is how playerSrcRect can step through it.
            playerSprite = Bitmap.createScaledBitmap(playerSprite, spriteColumns * spriteWidth, spriteHeight, true);
            playerRightBitmap = Bitmap.createScaledBitmap(playerRightBitmap, spriteColumns * spriteWidth, spriteHeight, true);
            playerLeftBitmap = Bitmap.createScaledBitmap(playerLeftBitmap, spriteColumns * spriteWidth, spriteHeight, true);
            playerUpBitmap = Bitmap.createScaledBitmap(playerUpBitmap, spriteColumns * spriteWidth, spriteHeight, true);
            playerDownBitmap = Bitmap.createScaledBitmap(playerDownBitmap, spriteColumns * spriteWidth, spriteHeight, true);
            fallRightBitmap = Bitmap.createScaledBitmap(fallRightBitmap, spriteColumns * spriteWidth, spriteHeight, true);
            fallLeftBitmap = Bitmap.createScaledBitmap(fallLeftBitmap,  spriteColumns * spriteWidth, spriteHeight, true);
            fallUpBitmap = Bitmap.createScaledBitmap(fallUpBitmap, spriteColumns * spriteWidth, spriteHeight, true);
            fallDownBitmap = Bitmap.createScaledBitmap(fallDownBitmap, spriteColumns * spriteWidth, spriteHeight, true);
            teleportSprite = Bitmap.createScaledBitmap(teleportSprite, spriteColumns * spriteWidth, spriteHeight, true);
            blankFrameBitmap = Bitmap.createScaledBitmap(blankFrameBitmap, spriteColumns * spriteWidth, spriteHeight, true);
            arrowRightButtonSelectedBitmap = Bitmap.createScaledBitmap(arrowRightButtonSelectedBitmap, spriteWidth, spriteHeight, true);
            arrowLeftButtonSelectedBitmap = Bitmap.createScaledBitmap(arrowLeftButtonSelectedBitmap, spriteWidth, spriteHeight, true);
            // The up, down and erase highlights are three cells wide, matching their buttons,
            // which span columns 28 to 31.
            arrowUpButtonSelectedBitmap = Bitmap.createScaledBitmap(arrowUpButtonSelectedBitmap, (int) cellWidth * 3, spriteHeight, true);
            arrowDownButtonSelectedBitmap = Bitmap.createScaledBitmap(arrowDownButtonSelectedBitmap, (int) cellWidth * 3, spriteHeight, true);
            eraseButtonSelectedBitmap = Bitmap.createScaledBitmap(eraseButtonSelectedBitmap, (int) cellWidth * 3, spriteHeight, true);
            arrowRightBitmap = Bitmap.createScaledBitmap(arrowRightBitmap, spriteWidth, spriteHeight, true);
            arrowLeftBitmap = Bitmap.createScaledBitmap(arrowLeftBitmap, spriteWidth, spriteHeight, true);
            arrowUpBitmap = Bitmap.createScaledBitmap(arrowUpBitmap, spriteWidth, spriteHeight, true);
            arrowDownBitmap = Bitmap.createScaledBitmap(arrowDownBitmap, spriteWidth, spriteHeight, true);
            questionCursor = Bitmap.createScaledBitmap(questionCursor, spriteWidth, spriteHeight, true);
            leftCursor = Bitmap.createScaledBitmap(leftCursor, spriteWidth, spriteHeight, true);
            rightCursor = Bitmap.createScaledBitmap(rightCursor, spriteWidth, spriteHeight, true);
            upCursor = Bitmap.createScaledBitmap(upCursor, spriteWidth, spriteHeight, true);
            downCursor = Bitmap.createScaledBitmap(downCursor, spriteWidth, spriteHeight, true);
            handCursor = Bitmap.createScaledBitmap(handCursor, spriteWidth, spriteHeight, true);
            ladderCursor = Bitmap.createScaledBitmap(ladderCursor, spriteWidth, spriteHeight, true);
            eraseCursor = Bitmap.createScaledBitmap(eraseCursor, spriteWidth, spriteHeight, true);
            ladderIconBitmap = Bitmap.createScaledBitmap(ladderIconBitmap, (int) cellWidth, spriteHeight, true);
            introMuteBitmap = Bitmap.createScaledBitmap(introMuteBitmap, (int) cellWidth, (int) cellHeight, true);
            // As above, tileWidth and tileHeight are truncated before doubling. The full-screen panels
            // below truncate after multiplying instead.
            loadingBitmap = Bitmap.createScaledBitmap(loadingBitmap, (int) tileWidth*2, (int) tileHeight*2, true);
            lifeBitmap = Bitmap.createScaledBitmap(lifeBitmap, spriteWidth, spriteHeight, true);
            lifeInactiveBitmap = Bitmap.createScaledBitmap(lifeInactiveBitmap, spriteWidth, spriteHeight, true);
            premiumBitmap = Bitmap.createScaledBitmap(premiumBitmap, (int) cellWidth*5, (int) cellHeight, true);
            googleBitmap = Bitmap.createScaledBitmap(googleBitmap, (int) cellWidth, (int) cellHeight, true);
            leaderboardBitmap = Bitmap.createScaledBitmap(leaderboardBitmap, (int) cellWidth, (int) cellHeight, true);
            achievementSprite = Bitmap.createScaledBitmap(achievementSprite, (int) cellWidth, (int) cellHeight, true);
            // The pause panel is 18 by 13 cells; draw() places it at column 7, row 2, so it
            // reaches column 25 and row 15.
            levelBadge = Bitmap.createScaledBitmap(levelBadge, (int) (cellWidth * 18), (int) (cellHeight * 13), true);
            scoreBitmap = Bitmap.createScaledBitmap(scoreBitmap, (int) (cellWidth*15), (int) (cellHeight*8), true);
            helpPanel = Bitmap.createScaledBitmap(helpPanel, (int) (cellWidth *18), (int) (cellHeight *13), true);
            introTouchBitmap = Bitmap.createScaledBitmap(introTouchBitmap, (int) cellWidth, (int) cellHeight, true);
            introMouseBitmap = Bitmap.createScaledBitmap(introMouseBitmap, (int) cellWidth, (int) cellHeight, true);
            introPadBitmap = Bitmap.createScaledBitmap(introPadBitmap, (int) cellWidth, (int) cellHeight, true);
            dialogNewBitmap = Bitmap.createScaledBitmap(dialogNewBitmap, (int) (cellWidth*15), (int) (cellHeight*8), true);
            dialogQuitBitmap = Bitmap.createScaledBitmap(dialogQuitBitmap, (int) (cellWidth*15), (int) (cellHeight*8), true);
            dialogStateBitmap = Bitmap.createScaledBitmap(dialogStateBitmap, (int) (cellWidth*15), (int) (cellHeight*8), true);
            playSavingBitmap = Bitmap.createScaledBitmap(playSavingBitmap, (int) (cellWidth*15), (int) (cellHeight*8), true);
            playLoadingBitmap = Bitmap.createScaledBitmap(playLoadingBitmap, (int) (cellWidth*15), (int) (cellHeight*8), true);


            // The level 0 load needs preferences, which onCreate has set, and the grid arrays
            // filled above, which LevelLoadTask reads.
            loadLevel(0);

            aimCursor = questionCursor;

        }


        private boolean isInsidePlayArea(float x, float y) {
            return x >= columnBounds[14] && x <= columnBounds[20] && y >= rowBounds[9]
                    && y <= rowBounds[12];
        }

        /**
         * These tests index columnBounds up to 32 and rowBounds up to 17, so those arrays must
         * hold at least 33 and 18 entries.
         */
        private boolean isInLeftButtonArea(float x, float y) {
            return x >= columnBounds[6] && x <= columnBounds[13] && y >=  rowBounds[9] && y <= rowBounds[12];
        }

        /**
         * The upper and lower right areas share rowBounds[5]; a y equal to it belongs to the
         * upper area only, because the lower test is strict.
         */
        private boolean isInContinueGameButton(float x, float y) {
            return x >= columnBounds[26] && x <= columnBounds[32] && y > rowBounds[3] && y <= rowBounds[5];
        }

        private boolean isInNewGameButton(float x, float y) {
            return x >= columnBounds[26] && x <= columnBounds[32] && y > rowBounds[5] && y <= rowBounds[7];
        }

        private boolean isInPremiumFeatureButton(float x, float y) {
            return x >= columnBounds[27] && x <= columnBounds[32] && y >= rowBounds[10] && y <= rowBounds[11];
        }

        private boolean isInPremiumButton(float x, float y) {
            return x >= columnBounds[27] && x <= columnBounds[32] && y >= rowBounds[16] && y <= rowBounds[17];
        }

        /**
         * The top strip, rows 0 to 3, holds menu at columns 26 to 28, right edge exclusive; help
         * at 28 to 30, both edges exclusive; and info at 30 to 32, inclusive. A tap exactly on
         * columnBounds[28] hits neither menu nor help.
         */
        private boolean isInMenuButton(float x, float y) {
            if (y >= rowBounds[0] && y < rowBounds[3]) {
                if (x >= columnBounds[26] && x < columnBounds[28]) {
                    return true;
                }
            }
            return false;
        }

        private boolean isInMainHelpButton(float x, float y) {
            if (y >= rowBounds[0] && y < rowBounds[3]) {
                if (x > columnBounds[28] && x < columnBounds[30]) {
                    return true;
                }
            }
            return false;
        }

        private boolean isInInfoButton(float x, float y) {
            if (y >= rowBounds[0] && y < rowBounds[3]) {
                if (x >= columnBounds[30] && x <= columnBounds[32]) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Dialog buttons on rows 10 to 12: yes spans columns 6 to 10, restore 11 to 15 and no 16
         * to 20.
         */
        private boolean isInYesButton(float x, float y) {
            if (y >= rowBounds[10] && y <= rowBounds[12]) {
                if (x >= columnBounds[6] && x <= columnBounds[10]) {
                    return true;
                }
            }
            return false;
        }

        private boolean isInRestoreButton(float x, float y) {
            if (y >= rowBounds[10] && y <= rowBounds[12]) {
                if (x >= columnBounds[11] && x <= columnBounds[15]) {
                    return true;
                }
            }
            return false;
        }

        private boolean isInNoButton(float x, float y) {
            if (y >= rowBounds[10] && y <= rowBounds[12]) {
                if (x >= columnBounds[16] && x <= columnBounds[20]) {
                    return true;
                }
            }
            return false;
        }

        // Snaps the point to the cell grid, then shifts the cell away from black (wall) corners
        // of the background bitmap. Returns null if the corners lie outside the bitmap.
        private RectF getCellRectAt(float x, float y) {
            // The cell index is truncated and then one cell is taken away each way, so the
            // two-cell tile lies around the tap. For example, with 60 px cells a tap at x 250
            // gives column 4 at 240, minus 60 is 180, and the tile spans 180 to 300.
            downX =  (int) (x / cellWidth) * cellWidth;
            downY = (int) (y / cellHeight) * cellHeight;
            downX = downX - cellWidth;
            downY = downY - cellHeight;
            try {
                RectF rect = new RectF(downX, downY, downX + tileWidth, downY + tileHeight);
                // Each corner sample is 10 px inside the tile. A sample off the bitmap throws, and
                // the catch returns null.
                int topLeftPixel = backgroundBitmap.getPixel((int) rect.left + 10, (int) rect.top + 10);
                int topRightPixel = backgroundBitmap.getPixel((int) rect.right - 10, (int) rect.top + 10);
                int bottomLeftPixel = backgroundBitmap.getPixel((int) rect.left + 10, (int) rect.bottom - 10);
                int bottomRightPixel = backgroundBitmap.getPixel((int) rect.right - 10, (int) rect.bottom - 10);
                // The checks run in order on the four original samples, and each builds a new rect
                // from the current one, so several shifts can add up: two black right corners move
                // the tile a cell left, two black bottom corners a cell up, and single black
                // corners move it diagonally away.
                if (topRightPixel == Color.BLACK && bottomRightPixel == Color.BLACK) {
                    rect = new RectF(rect.left - cellWidth, rect.top, rect.left - cellWidth + tileWidth, rect.top + tileHeight);
                }
                if (bottomLeftPixel == Color.BLACK && bottomRightPixel == Color.BLACK) {
                    rect = new RectF(rect.left, rect.top - cellHeight, rect.left + tileWidth, rect.top - cellHeight + tileHeight);
                }
                if (topLeftPixel == Color.BLACK && bottomLeftPixel == Color.BLACK && topRightPixel != Color.BLACK) {
                    rect = new RectF(rect.left + cellWidth, rect.top, rect.right + cellWidth, rect.top + tileHeight);
                }
                if (topLeftPixel == Color.BLACK && topRightPixel == Color.BLACK && bottomLeftPixel != Color.BLACK) {
                    rect = new RectF(rect.left, rect.top + cellHeight, rect.right, rect.bottom + cellHeight);
                }
                if (topLeftPixel == Color.BLACK && topRightPixel == Color.BLACK && bottomLeftPixel == Color.BLACK) {
                    rect = new RectF(rect.left + cellWidth, rect.top + cellHeight, rect.right + cellWidth, rect.bottom + cellHeight);
                }
                if (topLeftPixel == Color.BLACK && topRightPixel != Color.BLACK && bottomLeftPixel != Color.BLACK) {
                    rect = new RectF(rect.left + cellWidth, rect.top + cellHeight, rect.right + cellWidth, rect.bottom + cellHeight);
                }
                if (bottomLeftPixel == Color.BLACK && topLeftPixel != Color.BLACK && bottomRightPixel != Color.BLACK) {
                    rect = new RectF(rect.left + cellWidth, rect.top - cellHeight, rect.right + cellWidth, rect.bottom - cellHeight);
                }
                if (topRightPixel == Color.BLACK && topLeftPixel != Color.BLACK && bottomRightPixel != Color.BLACK) {
                    rect = new RectF(rect.left - cellWidth, rect.top + cellHeight, rect.right - cellWidth, rect.bottom + cellHeight);
                }
                return rect;
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * The side panel begins at columnBounds[27], 27/32 of the width; taps there are buttons,
         * not board cells.
         */
        private boolean isInControlPanel(float x) {
            return x >= columnBounds[27];
        }

        /**
         * Only the two opposite corners are tested, so an overlap with neither point inside
         * ladderRect, where the ladder stands, is not reported. A null ladderRect counts as no overlap.
         */
        private boolean overlapsLadder(int leftColumn, int topRow, int rightColumn, int bottomRow) {
            return ladderRect != null && (ladderRect.contains(leftColumn, topRow) || ladderRect.contains(rightColumn, bottomRow));
        }

        /**
         * Buttons of the level browser while paused: up and down step the level (down not below
         * 1), play loads it, back returns to the menu, and the button below the level number
         * closes the browser and opens help.
         */
        private void handleLevelSelectTouch(float x, float y) {
            if (!inputLocked) {
                if (isInLevelUpButton(x, y)) {
                    selectNextLevel();
                }
                if (isInLevelDownButton(x, y)) {
                    if (currentLevel > 1) currentLevel--;
                }
                if (isInPlayButton(x, y)) {
                    playSelectedLevel();
                }
                if (isInBackButton(x, y)) {
                    stopAndReset();
                }
                if (isInRightTopButton(x, y)) {
                    paused=false;
                    helpOpen = true;
                }
            }
        }

        /**
         * Routes one tap by state. A completed level waits for Next or Leaderboard, which store
         * the score, submit it when signed in and move on. During a level, taps go to the side
         * panel or the board, to the browser when paused, or to the level details. On the menu
         * they go to the menu buttons or to the open dialog. Nothing happens while a message shows
         * or an animation runs.
         */
        private void handleTouch(float tapX, float tapY) {
            if (!GamePlay.this.isMessageShown && !GamePlay.this.animationRunning) {
                if (GamePlay.this.levelCompleteShown) {
                    if (isInNextLevelButton(tapX, tapY) || isInShowLeaderboardButton(tapX, tapY)) {
                        // Scores are kept per level as strings; index currentLevel - 1 is this
                        // level, and the whole list is joined with ':' again and stored.
                        GamePlay.this.scoreEntries[GamePlay.this.currentLevel - 1] = String.valueOf(GamePlay.this.score);
                        String s = "";
                        for (String entry : GamePlay.this.scoreEntries) {
                            s = s + entry + ":";
                        }
                        SharedPreferences.Editor editor = GamePlay.this.preferences.edit();
                        editor.putString("scores", s);
                        editor.apply();
                        if (GamePlay.this.isSignedIn()) {
                            // The total across levels goes to the overall leaderboard and this
                            // level's score to the level's own one; a level without a case gets an
                            // empty id.
                            Games.Leaderboards.submitScore(GamePlay.this.apiClient,
                                    GamePlay.this.getString(R.string.leaderboard_total_score),
                                    GamePlay.this.totalScore);
                            String string;
                            switch (GamePlay.this.currentLevel) {
                                case 1:
                                    string = GamePlay.this.getString(R.string.leaderboard_level_1);
                                    break;
                                case 2:
                                    string = GamePlay.this.getString(R.string.leaderboard_level_2);
                                    break;
                                case 3:
                                    string = GamePlay.this.getString(R.string.leaderboard_level_3);
                                    break;
                                case 4:
                                    string = GamePlay.this.getString(R.string.leaderboard_level_4);
                                    break;
                                case 5:
                                    string = GamePlay.this.getString(R.string.leaderboard_level_5);
                                    break;
                                case 6:
                                    string = GamePlay.this.getString(R.string.leaderboard_level_6);
                                    break;
                                case 7:
                                    string = GamePlay.this.getString(R.string.leaderboard_level_7);
                                    break;
                                case 8:
                                    string = GamePlay.this.getString(R.string.leaderboard_level_8);
                                    break;
                                case 9:
                                    string = GamePlay.this.getString(R.string.leaderboard_level_9);
                                    break;
                                case 10:
                                    string = GamePlay.this.getString(R.string.leaderboard_level_10);
                                    break;
                                case 11:
                                    string = GamePlay.this.getString(R.string.leaderboard_level_11);
                                    break;
                                case 12:
                                    string = GamePlay.this.getString(R.string.leaderboard_level_12);
                                    break;
                                case 13:
                                    string = GamePlay.this.getString(R.string.leaderboard_level_13);
                                    break;
                                case 14:
                                    string = GamePlay.this.getString(R.string.leaderboard_level_14);
                                    break;
                                case 15:
                                    string = GamePlay.this.getString(R.string.leaderboard_level_15);
                                    break;
                                case 16:
                                    string = GamePlay.this.getString(R.string.leaderboard_level_16);
                                    break;
                                case 17:
                                    string = GamePlay.this.getString(R.string.leaderboard_level_17);
                                    break;
                                case 18:
                                    string = GamePlay.this.getString(R.string.leaderboard_level_18);
                                    break;
                                case 19:
                                    string = GamePlay.this.getString(R.string.leaderboard_level_19);
                                    break;
                                case 20:
                                    string = GamePlay.this.getString(R.string.leaderboard_level_20);
                                    break;
                                case 21:
                                    string = GamePlay.this.getString(R.string.leaderboard_level_21);
                                    break;
                                case 22:
                                    string = GamePlay.this.getString(R.string.leaderboard_level_22);
                                    break;
                                case 23:
                                    string = GamePlay.this.getString(R.string.leaderboard_level_23);
                                    break;
                                case 24:
                                    string = GamePlay.this.getString(R.string.leaderboard_level_24);
                                    break;
                                case 25:
                                    string = GamePlay.this.getString(R.string.leaderboard_level_25);
                                    break;
                                case 26:
                                    string = GamePlay.this.getString(R.string.leaderboard_level_26);
                                    break;
                                case 27:
                                    string = GamePlay.this.getString(R.string.leaderboard_level_27);
                                    break;
                                case 28:
                                    string = GamePlay.this.getString(R.string.leaderboard_level_28);
                                    break;
                                case 29:
                                    string = GamePlay.this.getString(R.string.leaderboard_level_29);
                                    break;
                                case 30:
                                    string = GamePlay.this.getString(R.string.leaderboard_level_30);
                                    break;
                                case 31:
                                    string = GamePlay.this.getString(R.string.leaderboard_level_31);
                                    break;
                                case 32:
                                    string = GamePlay.this.getString(R.string.leaderboard_level_32);
                                    break;
                                case 33:
                                    string = GamePlay.this.getString(R.string.leaderboard_level_33);
                                    break;
                                case 34:
                                    string = GamePlay.this.getString(R.string.leaderboard_level_34);
                                    break;
                                case 35:
                                    string = GamePlay.this.getString(R.string.leaderboard_level_35);
                                    break;
                                case 36:
                                    string = GamePlay.this.getString(R.string.leaderboard_level_36);
                                    break;
                                case 37:
                                    string = GamePlay.this.getString(R.string.leaderboard_level_37);
                                    break;
                                case 38:
                                    string = GamePlay.this.getString(R.string.leaderboard_level_38);
                                    break;
                                case 39:
                                    string = GamePlay.this.getString(R.string.leaderboard_level_39);
                                    break;
                                case 40:
                                    string = GamePlay.this.getString(R.string.leaderboard_level_40);
                                    break;
                                default:
                                    string = "";
                                    break;
                            }
                            Games.Leaderboards.submitScore(GamePlay.this.apiClient, string, GamePlay.this.score);
                            if (isInShowLeaderboardButton(tapX, tapY)) {
                                GamePlay.this.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(GamePlay.this.apiClient,
                                        string), 100);
                            }
                        }
                        GamePlay.this.levelCompleteShown = false;
                        // Moves on to the next level while one remains. After the last level, the
                        // music is rewound, nextScreenImage is set to 5, and the game goes back to
                        // level 0, the main-menu state in handleTouch.
                        if (GamePlay.this.currentLevel < GamePlay.this.totalLevels) {
                            loadLevel(null);
                        } else {
                            // last level finished
                            if (GamePlay.this.mediaPlayer != null) {
                                GamePlay.this.mediaPlayer.seekTo(1);
                            }
                            GamePlay.this.nextScreenImage = 5;
                            loadLevel(0);
                        }
                    }
                } else if (!GamePlay.this.inputLocked) {
                    if (GamePlay.this.currentLevel > 0) {
                        // The menu button is tested before the overlay check, so it also works
                        // while the pause panel is open.
                        if (!GamePlay.this.menuButtonDisabled && isInMenuButton(tapX, tapY)) {
                            openMenu();
                        }
                        // Board and panel taps count only while no overlay is open.
                        if (!GamePlay.this.paused && !GamePlay.this.newGameConfirmOpen && !GamePlay.this.isOptionsShown && !GamePlay.this.levelDetailsOpen) {
                            // Any tap outside the corner, menu, help and level leaderboard buttons
                            // sets levelSelectLocked. From then on the corner button no longer
                            // opens the browser.
                            if (!GamePlay.this.levelSelectLocked && !isInCornerButton(tapX, tapY) && !isInMenuButton(tapX, tapY) && !isInHelpButton(tapX, tapY) && !isInLevelLeaderboardButton(tapX, tapY)) {
                                GamePlay.this.levelSelectLocked = true;
                            }
                            if (isInControlPanel(tapX)) {
                                // Direction codes are left 2, right 1, lower 3, upper 4 and center
                                // 5. Bounds are inclusive and later checks overwrite earlier ones.
                                // For example, a touch exactly on the rowBounds[3] line with x
                                // between columnBounds[28] and [29] matches both left and upper,
                                // and upper wins.
                                if (isLeftButtonTouched(tapX, tapY)) {
                                    GamePlay.this.selectedControl = 2;
                                }
                                if (isRightButtonTouched(tapX, tapY)) {
                                    GamePlay.this.selectedControl = 1;
                                }
                                if (isLowerButtonTouched(tapX, tapY)) {
                                    GamePlay.this.selectedControl = 3;
                                }
                                if (isUpperButtonTouched(tapX, tapY)) {
                                    GamePlay.this.selectedControl = 4;
                                }
                                if (isCenterButtonTouched(tapX, tapY)) {
                                    GamePlay.this.selectedControl = 5;
                                }
                                // The level leaderboard button opens this level's board; levels
                                // without a case pass an empty id.
                                if (GamePlay.this.isSignedIn() && isInLevelLeaderboardButton(tapX, tapY)) {
                                    String string;
                                    switch (GamePlay.this.currentLevel) {
                                        case 1:
                                            string = GamePlay.this.getString(R.string.leaderboard_level_1);
                                            break;
                                        case 2:
                                            string = GamePlay.this.getString(R.string.leaderboard_level_2);
                                            break;
                                        case 3:
                                            string = GamePlay.this.getString(R.string.leaderboard_level_3);
                                            break;
                                        case 4:
                                            string = GamePlay.this.getString(R.string.leaderboard_level_4);
                                            break;
                                        case 5:
                                            string = GamePlay.this.getString(R.string.leaderboard_level_5);
                                            break;
                                        case 6:
                                            string = GamePlay.this.getString(R.string.leaderboard_level_6);
                                            break;
                                        case 7:
                                            string = GamePlay.this.getString(R.string.leaderboard_level_7);
                                            break;
                                        case 8:
                                            string = GamePlay.this.getString(R.string.leaderboard_level_8);
                                            break;
                                        case 9:
                                            string = GamePlay.this.getString(R.string.leaderboard_level_9);
                                            break;
                                        case 10:
                                            string = GamePlay.this.getString(R.string.leaderboard_level_10);
                                            break;
                                        case 11:
                                            string = GamePlay.this.getString(R.string.leaderboard_level_11);
                                            break;
                                        case 12:
                                            string = GamePlay.this.getString(R.string.leaderboard_level_12);
                                            break;
                                        case 13:
                                            string = GamePlay.this.getString(R.string.leaderboard_level_13);
                                            break;
                                        case 14:
                                            string = GamePlay.this.getString(R.string.leaderboard_level_14);
                                            break;
                                        case 15:
                                            string = GamePlay.this.getString(R.string.leaderboard_level_15);
                                            break;
                                        case 16:
                                            string = GamePlay.this.getString(R.string.leaderboard_level_16);
                                            break;
                                        case 17:
                                            string = GamePlay.this.getString(R.string.leaderboard_level_17);
                                            break;
                                        case 18:
                                            string = GamePlay.this.getString(R.string.leaderboard_level_18);
                                            break;
                                        case 19:
                                            string = GamePlay.this.getString(R.string.leaderboard_level_19);
                                            break;
                                        case 20:
                                            string = GamePlay.this.getString(R.string.leaderboard_level_20);
                                            break;
                                        case 21:
                                            string = GamePlay.this.getString(R.string.leaderboard_level_21);
                                            break;
                                        case 22:
                                            string = GamePlay.this.getString(R.string.leaderboard_level_22);
                                            break;
                                        case 23:
                                            string = GamePlay.this.getString(R.string.leaderboard_level_23);
                                            break;
                                        case 24:
                                            string = GamePlay.this.getString(R.string.leaderboard_level_24);
                                            break;
                                        case 25:
                                            string = GamePlay.this.getString(R.string.leaderboard_level_25);
                                            break;
                                        case 26:
                                            string = GamePlay.this.getString(R.string.leaderboard_level_26);
                                            break;
                                        case 27:
                                            string = GamePlay.this.getString(R.string.leaderboard_level_27);
                                            break;
                                        case 28:
                                            string = GamePlay.this.getString(R.string.leaderboard_level_28);
                                            break;
                                        case 29:
                                            string = GamePlay.this.getString(R.string.leaderboard_level_29);
                                            break;
                                        case 30:
                                            string = GamePlay.this.getString(R.string.leaderboard_level_30);
                                            break;
                                        case 31:
                                            string = GamePlay.this.getString(R.string.leaderboard_level_31);
                                            break;
                                        case 32:
                                            string = GamePlay.this.getString(R.string.leaderboard_level_32);
                                            break;
                                        case 33:
                                            string = GamePlay.this.getString(R.string.leaderboard_level_33);
                                            break;
                                        case 34:
                                            string = GamePlay.this.getString(R.string.leaderboard_level_34);
                                            break;
                                        case 35:
                                            string = GamePlay.this.getString(R.string.leaderboard_level_35);
                                            break;
                                        case 36:
                                            string = GamePlay.this.getString(R.string.leaderboard_level_36);
                                            break;
                                        case 37:
                                            string = GamePlay.this.getString(R.string.leaderboard_level_37);
                                            break;
                                        case 38:
                                            string = GamePlay.this.getString(R.string.leaderboard_level_38);
                                            break;
                                        case 39:
                                            string = GamePlay.this.getString(R.string.leaderboard_level_39);
                                            break;
                                        case 40:
                                            string = GamePlay.this.getString(R.string.leaderboard_level_40);
                                            break;
                                        default:
                                            string = "";
                                            break;
                                    }
                                    GamePlay.this.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(GamePlay.this.apiClient,
                                            string), 100);
                                }
                                if (isInCornerButton(tapX, tapY) && !GamePlay.this.levelSelectLocked) {
                                    // open the level browser, remembering the level being played
                                    GamePlay.this.savedLevel = GamePlay.this.currentLevel;
                                    GamePlay.this.levelSelectLocked = false;
                                    // The browser starts at the stored level, not the one being
                                    // played; closing it copies savedLevel back.
                                    GamePlay.this.currentLevel = GamePlay.this.preferences.getInt("level", 1);
                                    GamePlay.this.selectedLevel = GamePlay.this.currentLevel;
                                    GamePlay.this.paused = true;
                                }
                                if (isInHelpButton(tapX, tapY)) {
                                    showHelp();
                                }
                            } else {
                                // Taps left of the panel edit the board.
                                GamePlay.this.handleBoardTouch(tapX, tapY);
                            }
                            // Ladder handling runs for every tap during play, panel taps included.
                            // liftLadder runs first, so a tap on the placed ladder picks it up
                            // before placeLadder looks at the slots.
                            GamePlay.this.liftLadder(tapX, tapY);
                            GamePlay.this.placeLadder(tapX, tapY);
                        } else if (GamePlay.this.paused) {
                            // The browser handles the touch before the corner check. A corner
                            // touch is passed to it first and then closes the browser, restoring
                            // savedLevel.
                            handleLevelSelectTouch(tapX, tapY);
                            if (isInCornerButton(tapX, tapY)) {
                                GamePlay.this.currentLevel = GamePlay.this.savedLevel;
                                GamePlay.this.paused = false;
                            }
                        } else if (GamePlay.this.levelDetailsOpen) {
                            // On the level details, back returns to the browser, play loads the
                            // level, and the top right button flips optionToggled.
                            if (isInBackButton(tapX, tapY)) {
                                GamePlay.this.levelDetailsOpen = false;
                                GamePlay.this.paused = true;
                            }
                            if (isInPlayButton(tapX, tapY)) {
                                GamePlay.this.playSelectedLevel();
                            }
                            if (isInRightTopButton(tapX, tapY)) {
                                GamePlay.this.optionToggled = !GamePlay.this.optionToggled;
                            }
                        }
                    } else {
                        // main menu
                        if (GamePlay.this.infoDialogOpen) {
                            // The info dialog's buttons are tested first, and the menu buttons
                            // below still see the same tap.
                            if (isInNoButton(tapX, tapY)) {
                                GamePlay.this.infoDialogOpen = false;
                            } else if (isInYesButton(tapX, tapY)) {
                                GamePlay.this.performDialogAction();
                            }
                        }
                        if (!GamePlay.this.newGameConfirmOpen && !GamePlay.this.isOptionsShown) {
                            // Continue loads the stored level with its stored lives and max level.
                            if (isInContinueGameButton(tapX, tapY)) {
                                GamePlay.this.currentLevel = GamePlay.this.preferences.getInt("level", 1);
                                GamePlay.this.lives = GamePlay.this.preferences.getInt("lifes", 5);
                                GamePlay.this.maxUnlockedLevel = GamePlay.this.preferences.getInt("maxlevel", 1);
                                loadLevel(GamePlay.this.currentLevel);
                            }
                            // With progress past level 1, a new game asks for confirmation first;
                            // otherwise loadLevel(-1) wipes progress and starts level 1.
                            if (isInNewGameButton(tapX, tapY)) {
                                if (GamePlay.this.preferences.getInt("level", 1) > 1) {
                                    GamePlay.this.newGameConfirmOpen = true;
                                } else {
                                    loadLevel(-1);
                                }
                            }
                            // showAboutDialog opens a system dialog and does not set
                            // infoDialogOpen.
                            if (isInInfoButton(tapX, tapY)) {
                                if (!GamePlay.this.infoDialogOpen) {
                                    GamePlay.this.showAboutDialog();
                                } else {
                                    GamePlay.this.performDialogAction();
                                }
                            }
                            // The premium offer appears only while extra_lives is not owned.
                            if (isInPremiumButton(tapX, tapY) && !GamePlay.this.hasExtraLives) {
                                GamePlay.this.showProDialog();
                            }
                            if (isInSignInButton(tapX, tapY)) {
                                if (GamePlay.this.isSignedIn()) {
                                    GamePlay.this.showSignOutDialog();
                                } else {
                                    GamePlay.this.showSignInDialog();
                                }
                            }
                            if (isInAchievementsButton(tapX, tapY) && GamePlay.this.isSignedIn()) {
                                GamePlay.this.showAchievements();
                            }
                            if (GamePlay.this.isSignedIn() && isInLeaderboardsButton(tapX, tapY)) {
                                GamePlay.this.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(GamePlay.this.apiClient),
                                        1);
                            }
                            if (isInMainHelpButton(tapX, tapY)) {
                                showHelp();
                            }
                            if (isInMenuButton(tapX, tapY)) {
                                openMenu();
                            }
                            if (isInPremiumFeatureButton(tapX, tapY)) {
                                if (GamePlay.this.hasExtraLives) {
                                    openPremiumFeature();
                                } else {
                                    GamePlay.this.showMessage(getResources().getString(R.string.premium_required));
                                }
                            }
                        } else if (GamePlay.this.newGameConfirmOpen) {
                            if (isInYesButton(tapX, tapY)) {
                                GamePlay.this.newGameConfirmOpen = false;
                                loadLevel(-1);
                            }
                            if (isInNoButton(tapX, tapY)) {
                                GamePlay.this.newGameConfirmOpen = false;
                            }
                        } else {
                            // The remaining overlay is the state dialog: Yes saves lives and max
                            // level, Restore loads them (premium only), and No closes it.
                            if (isInNoButton(tapX, tapY)) {
                                GamePlay.this.isOptionsShown = false;
                            }
                            if (isInYesButton(tapX, tapY)) {
                                handleStateSave(true);
                            }
                            if (isInRestoreButton(tapX, tapY)) {
                                handleStateSave(false);
                            }
                        }
                        // The website button is tested whatever dialog is open.
                        if (isInWebsiteButton(tapX, tapY)) {
                            Uri uri = Uri.parse("http://games.example/eist-returns");
                            Intent intent = new Intent("android.intent.action.VIEW", uri);
                            GamePlay.this.startActivity(intent);
                        }
                    }
                }
            }
        }

        /**
         * Bottom-right region with no upper bounds on x or y. columnBounds acts as a table of x
         * grid lines and rowBounds as a table of y grid lines. The hit tests read up to index 32
         * and index 16, so the arrays need at least 33 and 17 entries.
         */
        private boolean isInCornerButton(float tapX, float tapY) {
            return tapX >= GamePlay.this.columnBounds[30] && tapY >= GamePlay.this.rowBounds[16];
        }

        /**
         * Arrow pad in the side panel: left at columns 27 to 29 and right at 30 to 32 on rows 3 to
         * 5, down at 28 to 31 on rows 5 to 7, up at 28 to 31 on rows 1 to 3, and the eraser at 28
         * to 31 on rows 8 to 10.
         */
        private boolean isLeftButtonTouched(float tapX, float tapY) {
            return tapX >= GamePlay.this.columnBounds[27] && tapX <= GamePlay.this.columnBounds[29] && tapY >= GamePlay.this.rowBounds[3]
                    && tapY <= GamePlay.this.rowBounds[5];
        }

        private boolean isRightButtonTouched(float tapX, float tapY) {
            return tapX >= GamePlay.this.columnBounds[30] && tapX <= GamePlay.this.columnBounds[32] && tapY >= GamePlay.this.rowBounds[3]
                    && tapY <= GamePlay.this.rowBounds[5];
        }

        private boolean isLowerButtonTouched(float tapX, float tapY) {
            return tapX >= GamePlay.this.columnBounds[28] && tapX <= GamePlay.this.columnBounds[31] && tapY >= GamePlay.this.rowBounds[5]
                    && tapY <= GamePlay.this.rowBounds[7];
        }

        /**
         * Stops all audio and returns to the main menu at nextScreenImage 1. Afterward, level select
         * stays locked until the corner button path clears it.
         */
        private void stopAndReset() {
            GamePlay.this.paused = false;
            if (GamePlay.this.mediaPlayer != null) {
                // The menu player is released outright, so loadLevel(0) below creates a new one
                // unless music is muted.
                GamePlay.this.mediaPlayer.release();
                GamePlay.this.mediaPlayer = null;
            }
            try {
                if (GamePlay.this.musicPlayer != null) {
                    GamePlay.this.musicPlayer.pause();
                    GamePlay.this.musicPlayer.reset();
                    GamePlay.this.musicPlayer.release();
                    GamePlay.this.musicPlayer = null;
                }
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
            }
            GamePlay.this.nextScreenImage = 1;
            loadLevel(0);
            // Set after loadLevel, so the lock carries into the menu.
            GamePlay.this.levelSelectLocked = true;
            if (GamePlay.this.effectPlayer != null) {
                GamePlay.this.effectPlayer.release();
            }
        }

        private boolean isUpperButtonTouched(float tapX, float tapY) {
            return tapX >= GamePlay.this.columnBounds[28] && tapX <= GamePlay.this.columnBounds[31] && tapY >= GamePlay.this.rowBounds[1]
                    && tapY <= GamePlay.this.rowBounds[3];
        }

        /**
         * Help spans columns 27 to 30 from row 16 down, left of the corner button.
         */
        private boolean isInHelpButton(float tapX, float tapY) {
            return tapX >= GamePlay.this.columnBounds[27] && tapX < GamePlay.this.columnBounds[30] && tapY >= GamePlay.this.rowBounds[16];
        }

        /**
         * Remembers the level being played and opens the pause panel, where the level can be changed.
         */
        void pauseGame() {
            savedLevel = currentLevel;
            paused = true;
        }

        /**
         * In a level the menu button pauses; on the main menu it opens the saved games.
         */
        private void openMenu() {
            if (currentLevel > 0) {
                pauseGame();
            } else {
                showSavedGames();
            }
        }

        /**
         * The help button opens the help panel and, pressed again, closes it.
         */
        private void showHelp() {
            helpOpen = !helpOpen;
        }

        /**
         * The premium feature is the state dialog: save or restore lives and levels.
         */
        private void openPremiumFeature() {
            isOptionsShown = true;
        }

        /**
         * Toggles music muting, stores the setting and stops or resumes the matching player.
         */
        private void toggleMusic() {

            // During a level, muting releases the game track and unmuting builds it again. On the
            // menu, muting only pauses the menu track, so it resumes at the same point, and any
            // game track is released.
            if (currentLevel > 0) {
                // muteMusic true means muted. It is saved under
                // "mute_music" right after each flip.
                muteMusic = !muteMusic;
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("mute_music", muteMusic);
                editor.apply();
                if (muteMusic) {
                    try {
                        if (musicPlayer != null) {
                            musicPlayer.pause();
                            musicPlayer.reset();
                            musicPlayer.release();
                            musicPlayer = null;
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                } else {
                    playGameMusic();
                }
            } else {
                muteMusic = !muteMusic;
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("mute_music", muteMusic);
                editor.apply();
                if (!muteMusic) {
                    // playMenuMusic starts a new player itself, so the start below also runs on a
                    // player that has just started.
                    if (mediaPlayer == null) {
                        playMenuMusic();
                    }
                    if (mediaPlayer != null) {
                        mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
                        mediaPlayer.start();
                    }
                } else {
                    try {
                        if (mediaPlayer != null) {
                            mediaPlayer.pause();
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }

                    try {
                        if (musicPlayer != null) {
                            musicPlayer.pause();
                            musicPlayer.reset();
                            musicPlayer.release();
                            musicPlayer = null;
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        private boolean isCenterButtonTouched(float x, float y) {

            // These region tests need columnBounds with at least 33 entries and rowBounds with
            // at least 16; shorter arrays throw ArrayIndexOutOfBoundsException. Bounds are
            // inclusive and assume each array ascends. A lower bound above its upper one gives an
            // empty region.
            return x >= columnBounds[28] && x <= columnBounds[31] && y >= rowBounds[8] && y <= rowBounds[10];
        }

        /**
         * Opens the saved games picker for up to five snapshots, with adding and deleting allowed;
         * the choice comes back through onActivityResult. Any exception is logged and shown as a
         * long toast.
         */
        private void showSavedGames() {
            try {
                int maxSnapshots = 5;
                boolean allowAddButton = true;
                boolean allowDelete = true;

                String title = getResources().getString(R.string.see_my_saves);
                Intent savedGamesIntent = Games.Snapshots.getSelectSnapshotIntent(apiClient, title,
                        allowAddButton, allowDelete, maxSnapshots);
                GamePlay.this.startActivityForResult(savedGamesIntent, REQUEST_SAVED_GAMES);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.error_connecting_games) + ": " + e, Toast.LENGTH_LONG).show();
            }
        }

        private boolean isInLevelUpButton(float x, float y) {

            // Shares columns 20–24 with isInPlayButton; only the row spans 6–10 and 11–14
            // keep the two apart.
            return x >= columnBounds[20] && x <= columnBounds[24] && y >= rowBounds[6] && y <= rowBounds[10];
        }

        /**
         * Those methods check whether a touch lies in a particular region of the screen,
         * given by the grid of column and row bounds.
         */
        private boolean isInLevelDownButton(float x, float y) {

            return x >= columnBounds[8] && x <= columnBounds[12] && y >= rowBounds[6] && y <= rowBounds[10];
        }

        private boolean isInPlayButton(float x, float y) {

            return x >= columnBounds[20] && x <= columnBounds[24] && y >= rowBounds[11] && y <= rowBounds[14];
        }

        private boolean isInBackButton(float x, float y) {

            return x >= columnBounds[8] && x <= columnBounds[12] && y >= rowBounds[11] && y <= rowBounds[14];
        }

        private boolean isInSignInButton(float x, float y) {
            // A band one cell tall centred on row 15, where the sign-in label is drawn.
            return x >= columnBounds[27] && x <= columnBounds[32] && y >= rowBounds[15] - halfCellHeight && y <= rowBounds[15] + halfCellHeight;
        }

        private boolean isInAchievementsButton(float x, float y) {
            // This band around row 12 overlaps isInLevelLeaderboardButton, which ends at row 12. The order
            // in which a caller tests them decides which one wins.
            return x >= columnBounds[27] && x <= columnBounds[32] && y >= rowBounds[12] - halfCellHeight && y <= rowBounds[12] + halfCellHeight;
        }

        private boolean isInLeaderboardsButton(float x, float y) {

            // Rows 13 to 14, with the bottom edge exclusive.
            return x >= columnBounds[27] && x <= columnBounds[32] && y >= rowBounds[13] && y < rowBounds[14];
        }

        private boolean isInRightTopButton(float x, float y) {

            return x >= columnBounds[14] && x <= columnBounds[18] && y >= rowBounds[11] && y <= rowBounds[13];
        }

        private boolean isInRightMiddleButton(float x, float y) {

            // Overlaps isInNextLevelButton on row 12 for columns 11–13, because both regions include
            // their edges.
            return x >= columnBounds[11] && x <= columnBounds[15] && y >= rowBounds[12] && y <= rowBounds[14];
        }

        private boolean isInRightLowerButton(float x, float y) {

            return x >= columnBounds[17] && x <= columnBounds[21] && y >= rowBounds[12] && y <= rowBounds[14];
        }

        private boolean isInLeftMiddleButton(float x, float y) {

            return x >= columnBounds[10] && x <= columnBounds[14] && y >= rowBounds[5] && y <= rowBounds[9];
        }

        private boolean isInWebsiteButton(float x, float y) {

            return x >= columnBounds[18] && x <= columnBounds[24] && y >= rowBounds[3] && y <= rowBounds[5];
        }

        private boolean isInTopStripe(float x, float y) {

            return y >= rowBounds[1] && y <= rowBounds[2] && x >= columnBounds[31] && x <= columnBounds[32];
        }

        /**
         * Level-complete buttons on rows 10 to 12: next at columns 10 to 13 and leaderboard at 14
         * to 17.
         */
        private boolean isInNextLevelButton(float x, float y) {

            return y >= rowBounds[10] && y <= rowBounds[12] && x >= columnBounds[10] && x <= columnBounds[13];
        }

        private boolean isInShowLeaderboardButton(float x, float y) {

            return y >= rowBounds[10] && y <= rowBounds[12] && x >= columnBounds[14] && x <= columnBounds[17];
        }

        /**
         * Panel rows 11 to 12, where draw() puts the leaderboard icon during a level.
         */
        private boolean isInLevelLeaderboardButton(float x, float y) {

            return y >= rowBounds[11] && y <= rowBounds[12] && x >= columnBounds[27] && x <= columnBounds[32];
        }

        // === Update logic ===
        // Per-frame step: board sprite, aiming, player movement, pickups and level completion.
        public void update() {
            // In input mode 2 the board shows the hand sprite (handCursor) while the aim is past the board's
            // right edge or an overlay is up (pause, back press, help). The normal sprite is only
            // restored when leaving that state, so a selectedControl change while unblocked does not swap
            // the sprite here.
            if (inputMode == 2) {
                // The panel test uses aimX + cellWidth, the middle of the cursor tile, so the hand
                // shows once that middle crosses into the panel.
                if (isInControlPanel(aimX + cellWidth) || paused || newGameConfirmOpen || helpOpen) {
                    if (aimCursor != handCursor) {
                        aimCursor = handCursor;
                    }
                } else if (aimCursor == handCursor) {
                    switch (selectedControl) {
                        case 0x1 -> aimCursor = rightCursor;
                        case 0x2 -> aimCursor = leftCursor;
                        case 0x3 -> aimCursor = downCursor;
                        case 0x4 -> aimCursor = upCursor;
                        case 0x5 -> aimCursor = eraseCursor;
                        default -> aimCursor = questionCursor;
                    }
                }
            }
            // Actions 4–7 move the aim along one axis and 8–11 diagonally by dragOffsetY, and
            // 12–19 move it along one or two axes by dragOffsetX, with each axis
            // clamped on its own. Example: dragOffsetX 300 at 60 fps moves 5 px per frame.
            if (lastMotionAction != null) {
                if (inputMode == 2) {
                    switch (lastMotionAction) {
                        // Each step is the speed divided by fps. On a 1920 px wide display at 60
                        // fps, actions 4 to 11 move 160 / 60, about 2.7 px per frame.
                        case 4 -> aimY = aimY > 0.0f ? aimY - dragOffsetY / fps : aimY;
                        case 5 -> aimX = aimX > 0.0f ? aimX - dragOffsetY / fps : aimX;
                        case 6 -> aimX = aimX < rightLimit ? aimX + dragOffsetY / fps : aimX;
                        case 7 -> aimY = aimY < bottomLimit ? aimY + dragOffsetY / fps : aimY;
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
                            if (aimX < rightLimit) {
                                aimX = aimX + dragOffsetY / fps;
                            }
                            if (aimY > 0.0f) {
                                aimY = aimY - dragOffsetY / fps;
                            }
                        }
                        case 11 -> {
                            if (aimX < rightLimit) {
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
                            if (aimX < rightLimit) {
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
                            if (aimX < rightLimit) {
                                aimX = aimX + dragOffsetX / fps;
                            }
                            if (aimY > 0.0f) {
                                aimY = aimY - dragOffsetX / fps;
                            }
                        }
                        case 19 -> {
                            if (aimX < rightLimit) {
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
            // Reverse arrows and locked doors set turningAround, which hands the frame to
            // advanceRotation() instead of normal movement and pickups.
            if (levelActive) {
                if (turningAround) {
                    advanceRotation();
                } else {
                    // A pending turn from an arrow. turnX holds the arrow's x and turnY its y.
                    // Once the player reaches that coordinate along its travel axis, it snaps onto
                    // the arrow (only while snappedToArrow is false) and takes the new direction. It
                    // also loses 100 points, floored at 0: 150 becomes 50, 80 becomes 0.
                    if (pendingDirection != null) {
                        switch (currentDirection) {
                            case 0x1 -> {
                                if (playerX >= turnX) {
                                    if (!snappedToArrow) {
                                        playerX = turnX;
                                        playerY = turnY;
                                        snappedToArrow = true;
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
                                    // A very large value, so playerX >= turnX cannot fire again
                                    // until another arrow sets it.
                                    turnX = Integer.MAX_VALUE;
                                    slideOffset = 0.0f;
                                } else if (pendingDirection == 3) {
                                    // While the turn point is still ahead, slideOffset drifts by
                                    // twice the walking step toward the new direction; it goes
                                    // back to 0 when the turn happens.
                                    slideOffset = slideOffset + (walkerSpeed / fps) * 2.0f;
                                } else if (pendingDirection == 4) {
                                    slideOffset = slideOffset - (walkerSpeed / fps) * 2.0f;
                                }
                            }
                            case 0x2 -> {
                                if (playerX <= turnX) {
                                    if (!snappedToArrow) {
                                        playerX = turnX;
                                        playerY = turnY;
                                        snappedToArrow = true;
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
                                    // Reset to 0 so playerX <= turnX stays false while the
                                    // player is right of the left edge.
                                    turnX = 0.0f;
                                    slideOffset = 0.0f;
                                } else if (pendingDirection == 4) {
                                    slideOffset = slideOffset + (walkerSpeed / fps) * 2.0f;
                                } else if (pendingDirection == 3) {
                                    slideOffset = slideOffset - (walkerSpeed / fps) * 2.0f;
                                }
                            }
                            case 0x3 -> {
                                if (playerY >= turnY) {
                                    if (!snappedToArrow) {
                                        playerX = turnX;
                                        playerY = turnY;
                                        snappedToArrow = true;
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
                                    // The same large sentinel as the rightward turn, here for
                                    // downward travel.
                                    turnY = Integer.MAX_VALUE;
                                    slideOffset = 0.0f;
                                } else if (pendingDirection == 1) {
                                    slideOffset = slideOffset - (walkerSpeed / fps) * 2.0f;
                                } else if (pendingDirection == 2) {
                                    slideOffset = slideOffset + (walkerSpeed / fps) * 2.0f;
                                }
                            }
                            case 0x4 -> {
                                if (playerY <= turnY) {
                                    if (!snappedToArrow) {
                                        playerX = turnX;
                                        playerY = turnY;
                                        snappedToArrow = true;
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
                                    turnY = 0.0f;
                                    slideOffset = 0.0f;
                                } else if (pendingDirection == 1) {
                                    slideOffset = slideOffset + (walkerSpeed / fps) * 2.0f;
                                } else if (pendingDirection == 2) {
                                    slideOffset = slideOffset - (walkerSpeed / fps) * 2.0f;
                                }
                            }
                            default -> slideOffset = 0.0f;
                        }
                    }
                    // Direction codes: 1 moves right, 2 left, 3 down, 4 up. Before moving, two
                    // pixels just past the leading edge are sampled, 10 px in from each corner.
                    // Opaque black (0xFF000000) counts as a wall unless overlapsLadder accepts
                    // the sample points. Bitmap.getPixel throws for coordinates outside the
                    // bitmap, so these points must lie inside backgroundBitmap.
                    switch (currentDirection) {
                        case 0x1 -> {
                            if (!blocked) {
                                // Rightward probes sit 10 px right of the tile's middle (playerX +
                                // cellWidth), 10 px inside its top and bottom edges.
                                probeX1 = (int) (playerX + cellWidth + 10.0f);
                                probeY1 = (int) playerY + 10;
                                probeX2 = (int) (playerX + cellWidth + 10.0f);
                                probeY2 = (int) ((playerY + tileHeight) - 10.0f);
                                if (backgroundBitmap != null) {
                                    probePixel1 = backgroundBitmap.getPixel(probeX1, probeY1);
                                    probePixel2 = backgroundBitmap.getPixel(probeX2, probeY2);
                                    // overlapsLadder receives both probe points, so a ladder over
                                    // either one lets the player cross black.
                                    blocked = (probePixel1 == Color.BLACK || probePixel2 == Color.BLACK) && !(overlapsLadder(probeX1, probeY1, probeX2, probeY2));
                                    if (blocked) {
                                        playerFrame = 0;
                                        // pathRect keeps the player's bounds from the moment of
                                        // the hit; each bounce frame places the player relative to
                                        // it.
                                        pathRect = new RectF(playerBounds.left, playerBounds.top,
                                                playerBounds.right, playerBounds.bottom);
                                    }
                                }
                            }
                            if (!blocked) {
                                playerSprite = playerRightBitmap;
                                playerX += walkerSpeed / fps;
                            } else {
                                playerSprite = fallRightBitmap;
                                // fps / 15L is integer division: 60 fps gives 4, 29 fps gives 1,
                                // and anything under 15 fps gives 0, which stops the player. With
                                // screenWidth 500 at 60 fps, walkerSpeed is 10 * 4 = 40, about 0.67
                                // px per frame.
                                walkerSpeed = (screenWidth / 50.0f) * (fps / 15L);
                                // Eight bounce frames, then restartLevel, so hitting a wall costs
                                // a life. Positions are set from pathRect, not added to, so all
                                // eight frames hold the same offset: snapOffset along the travel
                                // axis and snapOffset sideways, up if the lower probe was clear,
                                // else down if the upper one was.
                                if (bumpCount < 8) {
                                    playerX = pathRect.left + snapOffset;
                                    if (probePixel2 != Color.BLACK) {
                                        playerY = pathRect.top - snapOffset;
                                    } else {
                                        if (probePixel1 != Color.BLACK) {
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
                                // Leftward probes sit 10 px left of the tile's middle; downward
                                // and upward ones sit 10 px below or above the middle row, 10 px
                                // inside the side edges.
                                probeX1 = (int) (playerX + cellWidth - 10.0f);
                                probeY1 = (int) playerY + 10;
                                probeX2 = (int) (playerX + cellWidth - 10.0f);
                                probeY2 = (int) ((playerY + tileHeight) - 10.0f);
                                if (backgroundBitmap != null) {
                                    probePixel1 = backgroundBitmap.getPixel(probeX1, probeY1);
                                    probePixel2 = backgroundBitmap.getPixel(probeX2, probeY2);
                                    blocked = (probePixel1 == Color.BLACK || probePixel2 == Color.BLACK) && !(overlapsLadder(probeX1, probeY1, probeX2, probeY2));
                                    if (blocked) {
                                        playerFrame = 0;
                                        pathRect = new RectF(playerBounds.left, playerBounds.top,
                                                playerBounds.right, playerBounds.bottom);
                                    }
                                }
                            }
                            if (!blocked) {
                                playerSprite = playerLeftBitmap;
                                playerX -= walkerSpeed / fps;
                            } else {
                                playerSprite = fallLeftBitmap;
                                walkerSpeed = (screenWidth / 50.0f) * (fps / 15L);
                                if (bumpCount < 8) {
                                    playerX = pathRect.left - snapOffset;
                                    if (probePixel2 != Color.BLACK) {
                                        playerY = pathRect.top - snapOffset;
                                    } else {
                                        if (probePixel1 != Color.BLACK) {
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
                                probeX1 = (int) (playerX + 10.0f);
                                probeY1 = (int) ((playerY + cellHeight) + 10.0f);
                                probeX2 = (int) ((playerX + tileWidth) - 10.0f);
                                probeY2 = (int) ((playerY + cellHeight) + 10.0f);
                                if (backgroundBitmap != null) {
                                    probePixel1 = backgroundBitmap.getPixel(probeX1, probeY1);
                                    probePixel2 = backgroundBitmap.getPixel(probeX2, probeY2);
                                    blocked = (probePixel1 == Color.BLACK || probePixel2 == Color.BLACK) && !(overlapsLadder(probeX1, probeY1, probeX2, probeY2));
                                    if (blocked) {
                                        playerFrame = 0;
                                        pathRect = new RectF(playerBounds.left, playerBounds.top,
                                                playerBounds.right, playerBounds.bottom);
                                    }
                                }
                            }
                            if (!blocked) {
                                playerSprite = playerDownBitmap;
                                playerY += walkerSpeed / fps;
                            } else {
                                playerSprite = fallDownBitmap;
                                walkerSpeed = (screenWidth / 50.0f) * (fps / 15L);
                                if (bumpCount < 8) {
                                    // Vertical bounces shift sideways by snapOffsetSide instead.
                                    playerY = pathRect.top + snapOffset;
                                    if (probePixel2 != Color.BLACK) {
                                        playerX = pathRect.left - snapOffsetSide;
                                    } else {
                                        if (probePixel1 != Color.BLACK) {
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
                                probeX1 = (int) (playerX + 10.0f);
                                probeY1 = (int) ((playerY + cellHeight) - 10.0f);
                                probeX2 = (int) ((playerX + tileWidth) - 10.0f);
                                probeY2 = (int) ((playerY + cellHeight) - 10.0f);
                                if (backgroundBitmap != null) {
                                    probePixel1 = backgroundBitmap.getPixel(probeX1, probeY1);
                                    probePixel2 = backgroundBitmap.getPixel(probeX2, probeY2);
                                    blocked = (probePixel1 == Color.BLACK || probePixel2 == Color.BLACK) && !(overlapsLadder(probeX1, probeY1, probeX2, probeY2));
                                    if (blocked) {
                                        playerFrame = 0;
                                        pathRect = new RectF(playerBounds.left, playerBounds.top,
                                                playerBounds.right, playerBounds.bottom);
                                    }
                                }
                            }
                            if (!blocked) {
                                playerSprite = playerUpBitmap;
                                playerY -= walkerSpeed / fps;
                            } else {
                                playerSprite = fallUpBitmap;
                                walkerSpeed = (screenWidth / 50.0f) * (fps / 15L);
                                if (bumpCount < 8) {
                                    playerY = pathRect.top - snapOffset;
                                    if (probePixel2 != Color.BLACK) {
                                        playerX = pathRect.left - snapOffsetSide;
                                    } else {
                                        if (probePixel1 != Color.BLACK) {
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
                    // A reversing arrow (1↔2 or 3↔4) sets turningAround instead of arming the
                    // snap-on-turn path. Each arrow is removed once touched. An exception on one
                    // element is logged and the loop carries on.
                    for (int i = 0; i < arrows.size(); i++) {
                        try {
                            Arrow currentArrow = arrows.get(i);
                            // playerBounds is set in draw(), which run() calls just before
                            // update(), so these tests use the position drawn this frame. The
                            // centre must enter the arrow's inset rect.
                            if (currentArrow.getBounds().contains(playerBounds.centerX(), playerBounds.centerY())) {
                                turnCompleted = false;
                                turnX = currentArrow.getX();
                                turnY = currentArrow.getY();
                                pendingDirection = arrows.get(i).getDirection();
                                if (!((currentDirection == 3) & (pendingDirection == 4))) {
                                    if (!((currentDirection == 4) & (pendingDirection == 3))) {
                                        if (!((currentDirection == 1) & (pendingDirection == 2))) {
                                            if (!((currentDirection == 2) & (pendingDirection == 1))) {
                                                snappedToArrow = false;
                                            } else {
                                                turningAround = true;
                                            }
                                        } else {
                                            turningAround = true;
                                        }
                                    } else {
                                        turningAround = true;
                                    }
                                } else {
                                    turningAround = true;
                                }
                                arrows.remove(i);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    for (int i = 0; i < amulets.size(); i++) {
                        try {
                            if (amulets.get(i).getBounds().contains(playerBounds.centerX(), playerBounds.centerY())) {
                                amulets.remove(i);
                                // The remaining count shows above the player for 32 frames. The
                                // last amulet plays the exit sound instead of the pickup sound.
                                amuletCountFrames = 32;
                                amuletCountShown = true;
                                if (amulets.size() > 0) {
                                    playSound(4);
                                } else {
                                    playSound(8);
                                }
                                // On the menu level a picked amulet also moves the background to
                                // the next picture.
                                if (currentLevel == 0) {
                                    new ScreenImageLoader().execute();
                                }
                            }
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                    // Teleports work in pairs: touching 0 moves the player to 1, and touching 1
                    // moves it to 0. Taking away the inset from the target's hit rect puts the
                    // player exactly on the target tile.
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
                                    portalReady = false;
                                }
                            }
                        }
                        float centerX = playerBounds.centerX();
                        float centerY = playerBounds.centerY();
                        // Only leaving both portals arms the next jump.
                        if (!portals.get(0).getBounds().contains(centerX, centerY) && !portals.get(1).getBounds().contains(centerX, centerY)) {
                            portalReady = true;
                        }
                    }
                    // Each key adds to keyCount; each door passed spends one.
                    for (int i = 0; i < keys.size(); i++) {
                        try {
                            if (keys.get(i).getBounds().contains(playerBounds.centerX(), playerBounds.centerY())) {
                                playSound(1);
                                keyCount++;
                                keys.remove(i);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Lives are saved at once under "lifes", so they persist even if the level is
                    // not finished. The level number is recorded in consumedLevels.
                    for (int i = 0; i < extraLives.size(); i++) {
                        if (extraLives.get(i).getBounds().contains(playerBounds.centerX(), playerBounds.centerY())) {
                            playSound(9);
                            lives++;
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("lifes", lives);
                            editor.apply();
                            extraLives.remove(i);
                            // consumedLevels lists levels whose extra life was taken. At the exit
                            // it is saved only if no life is left on the level, and LevelLoadTask
                            // then skips lifes.dat for that level.
                            consumedLevels.add(currentLevel);
                        }
                    }
                    // With a key, the lock is removed and one key is spent. Without one, sound 3
                    // plays and turningAround is set, as for a reversing arrow.
                    for (int i = 0; i < doors.size(); i++) {
                        try {
                            if (doors.get(i).getBounds().contains(playerBounds.centerX(), playerBounds.centerY())) {
                                if (keyCount > 0) {
                                    playSound(2);
                                    doors.remove(i);
                                    keyCount--;
                                } else {
                                    playSound(3);
                                    turningAround = true;
                                }
                            }
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                    }
                    // With all amulets taken the exit is open; the level ends when a 20 by 20 box
                    // around the player's centre overlaps exitBounds.
                    if (amulets.size() == 0) {
                        if (currentLevel > 0) {
                            levelTransition = true;
                        }
                        float playerCenterX = playerBounds.centerX();
                        float playerCenterY = playerBounds.centerY();
                        RectF playerProbe = new RectF(playerCenterX - 10.0f, playerCenterY - 10.0f, playerCenterX + 10.0f,
                                playerCenterY + 10.0f);
                        if (playerProbe.intersect(exitBounds)) {
                            SharedPreferences.Editor exitEditor = preferences.edit();
                            if (extraLives.size() == 0) {
                                Iterator<Integer> it = consumedLevels.iterator();
                                String consumedString = "";
                                while (it.hasNext()) {
                                    Integer id = it.next();
                                    consumedString = consumedString + id + ":";
                                }
                                exitEditor.putString("consumed", consumedString);
                            }
                            exitEditor.apply();
                            levelActive = false;
                            int nextLevel;
                            // The next level is currentLevel + 1 but not beyond totalLevels: with
                            // 40 levels, finishing level 38 stores 39, while finishing 39 or 40
                            // stores 40.
                            if (currentLevel + 1 < totalLevels) {
                                nextLevel = currentLevel + 1;
                            } else {
                                nextLevel = totalLevels;
                            }
                            exitEditor.putInt("level", nextLevel);
                            if (nextLevel > maxUnlockedLevel) {
                                exitEditor.putInt("maxlevel", nextLevel);
                            } else {
                                exitEditor.putInt("maxlevel", maxUnlockedLevel);
                            }
                            exitEditor.apply();
                            // totalScore is rebuilt from scoreEntries with this level's score in
                            // place, so every entry must parse as an integer.
                            totalScore = 0;
                            Log.d("GamePlay", "CURRENT LEVEL = " + currentLevel);
                            scoreEntries[currentLevel - 1] = String.valueOf(score);
                            for (String entry : scoreEntries) {
                                totalScore = Integer.valueOf(entry) + totalScore;
                            }
                            Log.d("GamePlay", "TOTAL POINTS = " + totalScore);
                            // While signed in, the 'lastGame' snapshot is refreshed after every
                            // completed level.
                            if (isSignedIn()) {
                                saveLastGame();
                            }
                            // levelCompleteShown makes handleTouch wait for Next or Leaderboard;
                            // levelActive is already false, so the player has stopped.
                            levelCompleteShown = true;
                            unlockLevelAchievement(currentLevel);
                        }
                    }
                }
                // Counts down the bonus effect; amuletCountShown clears on the frame after the counter
                // reaches 0.
                if (amuletCountShown) {
                    if (amuletCountFrames > 0) {
                        amuletCountFrames--;
                    } else {
                        amuletCountShown = false;
                    }
                }
            }
            // Runs even when no level is active: each change of the player's tile costs one point.
            // With 16 tiles across the screen, walking its full width costs about 16 of the 10000
            // starting points.
            int newCellX = (int) (playerX / tileWidth);
            int newCellY = (int) (playerY / tileHeight);
            if (newCellX != prevCellX || newCellY != prevCellY) {
                prevCellX = newCellX;
                prevCellY = newCellY;
                score--;
            }
        }

        /**
         * Resets per-level state and starts LevelLoadTask. levelCode -1 wipes progress and starts
         * level 1, 0 goes to the menu, null reloads the stored level with its lives and max level,
         * and any other value keeps the currentLevel the caller set. The score restarts at 10000,
         * tool and cursor are cleared, music switches between menu and game, and the start or
         * restart sound plays.
         */
        public void loadLevel(Integer levelCode)
        {
            //Show rate dialog
            if (showRating)
            {
                // A rating request from a milestone shows at the next load, between levels.
                showRateDialog();
                showRating = false;
            }

            shuffleCount = 0;
            score = 10000;
            // Scores are read again on each load, with all zeros when nothing is stored.
            String scores = preferences.getString("scores", "0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0:0");
            scoreEntries = scores.split(":");

            displayAngle = 0;

            selectionHint = null;

            isMessageShown = false;

            levelStep = 0;
            try
            {
                // The game track is always released here; playSound(7) starts it again when the
                // level-start sound ends.
                if (musicPlayer != null)
                {
                    musicPlayer.pause();
                    musicPlayer.reset();
                    musicPlayer.release();
                    musicPlayer = null;
                }
            }
            catch (IllegalStateException e3) {e3.printStackTrace();}


            if (levelCode != null)
            {
                if (levelCode != 0 && effectPlayer != null) effectPlayer.release();

                if (levelCode == -1)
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
                else if (levelCode == 0)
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

            if (currentLevel == 0)
            {
                menuMaxLevel = preferences.getInt("maxlevel", 1);
                menuLives = preferences.getInt("lifes", 5);
            }
            else
            {
                // Level 1 sits at columnBounds[1], and each later level adds one equal share of
                // boardWidth. For example, if boardWidth/totalLevels is 20, level 3 gives
                // columnBounds[1] + 40.
                levelOffset = columnBounds[1] + ((boardWidth/totalLevels)*(currentLevel-1));
            }

            muteMusic = preferences.getBoolean("mute_music", false);

            try
            {
                // The menu track is paused, not released, on entering a level, so it can resume
                // when the menu returns.
                if (mediaPlayer != null && mediaPlayer.isPlaying() && currentLevel != 0) mediaPlayer.pause();
            }
            catch (IllegalStateException e2) {e2.printStackTrace();}

            //Read earlier consumed levels
            String consumed = preferences.getString("consumed", "0:");
            consumedParts = consumed.split(":");
            consumedLevels = new ArrayList<>();

            for (String s : consumedParts)
            {
                // Every part must parse as an integer or Integer.valueOf throws.
                consumedLevels.add(Integer.valueOf(s));
            }

            //Flag that indicate if level was consumed earlier or no
            levelConsumed = false;
            for (int i = 0; i < consumedLevels.size(); i++)
            {
                // Comparing an Integer with an int unboxes it, so this compares values.
                if (consumedLevels.get(i) == currentLevel) levelConsumed = true;
            }

            selectedControl = 0;

            aimCursor = questionCursor;
            loadedLevel = currentLevel;

            loadPending = false;

            // Created after currentLevel is settled, because the task's constructor captures the
            // level prefix.
            new LevelLoadTask().execute();

            if (!muteMusic)
            {
                // levelRestarted is set only by restartLevel and selects the restart sound once before
                // being cleared.
                if (!levelRestarted) playSound(7); else
                {
                    playSound(12);
                    levelRestarted = false;
                }
            }

            animating = false;

            blocked = false;

            // Also undoes the slower bounce speed.
            walkerSpeed = screenWidth / crossingSeconds;

            if (!muteMusic && currentLevel == 0)
            {
                playMenuMusic();
            }

            try
            {
                if (currentLevel > 0 && mediaPlayer != null) mediaPlayer.pause();
            }
            catch (IllegalStateException e1) {e1.printStackTrace();}

            playerFrame = 0;
        }

        /**
         * The premium saved-state slot. Saving stores lives and the highest unlocked level under
         * state_ keys; restoring, only with extra_lives, writes them back as lives, max level and
         * current level, so play resumes at the highest saved level.
         */
        public void handleStateSave(boolean toSave)
        {
            if (toSave)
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
                    menuLives = preferences.getInt("state_lifes", 5);

                    maxUnlockedLevel = preferences.getInt("state_maxlevel", 1);
                    menuMaxLevel = maxUnlockedLevel;

                    SharedPreferences.Editor prefsEditor = preferences.edit();

                    //Save current level
                    prefsEditor.putInt("level", maxUnlockedLevel);

                    //Save lifes count
                    prefsEditor.putInt("lifes", menuLives);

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
     * exit tile, and none of the four cell corners is opaque black.
     */
    public boolean isPlaceable(float x, float y)
    {
        // result stays false unless the corner test below passes, and retVal carries the result of
        // the overlap checks into it.
        boolean result = false;
        boolean retVal = true;

        for (int i = 0; i < arrows.size(); i++)
        {
            if (arrows.get(i).getBounds().contains(x, y)) retVal = false;
        }

        for (int i = 0; i < amulets.size(); i++)
        {
            if (amulets.get(i).getBounds().contains(x, y)) retVal = false;
        }

        for (int i = 0; i < keys.size(); i++)
        {
            if (keys.get(i).getBounds().contains(x, y)) retVal = false;
        }

        for (int i = 0; i < doors.size(); i++)
        {
            if (doors.get(i).getBounds().contains(x, y)) retVal = false;
        }

        if (portals.size() > 0)
        {
            for (int i = 0; i < portals.size(); i++)
            {
                if (portals.get(i).getBounds().contains(x, y)) retVal = false;
            }
        }


        if (new RectF(exitX, exitY, exitX + tileWidth, exitY + tileHeight).contains(x, y)) retVal = false;

        // The spot is usable only if none of the four cell corners lies on a black background pixel
        try
        {
            // Corners are one cell from (x, y) each way, pulled in by lineThickness. With x 300,
            // cellWidth 60 and lineThickness 3, the left samples are at x 243 and the right ones
            // at 357.
            int color = backgroundBitmap.getPixel((int) (x - cellWidth) + lineThickness, (int) (y - cellHeight) + lineThickness);
            int color1 = backgroundBitmap.getPixel((int) (cellWidth + x) - lineThickness, (int) (y - cellHeight) + lineThickness);
            int color2 = backgroundBitmap.getPixel((int) (x - cellWidth) + lineThickness, (int) (cellHeight + y) - lineThickness);
            int color3 = backgroundBitmap.getPixel((int) (cellWidth + x) - lineThickness, (int) (cellHeight + y) - lineThickness);

            if (color != 0xFF000000 && color1 != 0xFF000000 && color2 != 0xFF000000 && color3 != 0xFF000000)
            {
                result = retVal;
            }

        } catch (Exception ignored) { }


        // A corner off the bitmap throws and leaves result false, so a tile reaching past the
        // screen edge is not placeable.
        return result;
    }

    /**
     * Only arrows are checked. The result is that arrow's index, or null when none contains
     * the point.
     */
    public Integer findArrowAt(float x, float y)
    {
        // When arrows overlap, the first in list order wins.
        for (int i = 0; i < arrows.size(); i++)
        {
            if (arrows.get(i).getBounds().contains(x, y))
                return i;
        }

        return null;
    }

    /**
     * Animates a reversal as a half-turn of the player sprite. On its first frame it picks a
     * random spin direction and charges 100 points, floored at 0; each frame then adds 675 / fps
     * degrees. At 60 fps the angle reaches 180 after 16 frames, and the next frame reverses the
     * direction, shifts the player half a cell back and clears the turn state.
     */
    public void advanceRotation()
    {
        if (spinDirection == null)
        {
            spinDirection = new Random().nextInt(2);
            shuffleCount++;
            if (score - 100 > 0) score = score - 100; else score = 0;
        }

        if (Math.abs(spinAngle) < 180)
        {
            if (!enabled)
            {
                // On the first frame of a turn the direction is swapped once: 1↔2 moves playerX
                // by halfCellWidth, and 3↔4 moves playerY by halfCellHeight. Setting enabled keeps this from
                // repeating on later frames.
                switch (currentDirection)
                {
                    case 1:
                        currentDirection = 2;
                        playerX = playerX - halfCellWidth;
                        break;

                    case 2:
                        currentDirection = 1;
                        playerX = playerX + halfCellWidth;
                        break;

                    case 3:
                        currentDirection = 4;
                        playerY = playerY - halfCellHeight;
                        break;

                    case 4:
                        currentDirection = 3;
                        playerY = playerY + halfCellHeight;
                        break;
                }

                enabled = true;
            }

            float stepValue = 675f / fps;

            if (spinDirection == 0)
                spinAngle = spinAngle - stepValue;
            else
                spinAngle = spinAngle + stepValue;

            // Clamped to +180 even when spinning to negative angles; the next frame sees an
            // absolute value of 180 and finishes.
            if (Math.abs(spinAngle) > 180) spinAngle = 180;

            displayAngle = spinAngle;
        }
        else
        {
            // The reversal moves the player half a cell back, away from the arrow or door that
            // caused it.
            switch (currentDirection)
            {
                case 1:
                    currentDirection = 2;
                    playerX = playerX - halfCellWidth;
                    break;

                case 2:
                    currentDirection = 1;
                    playerX = playerX + halfCellWidth;
                    break;

                case 3:
                    currentDirection = 4;
                    playerY = playerY - halfCellHeight;
                    break;

                case 4:
                    currentDirection = 3;
                    playerY = playerY + halfCellHeight;
                    break;
            }

            spinAngle = 0;
            turningAround = false;

            displayAngle = 0;

            spinDirection = null;

        }
    }

    /**
     * Ends the current attempt after a wall hit. With lives left, one is spent and saved and the
     * same level reloads; on the last life, progress goes back to level 1 with five lives and the
     * lost picture shows on the menu. On the menu level it only reloads the menu. It runs on the
     * render thread inside update(), and running is true again before the loop checks it.
     */
    public void restartLevel()
    {
        levelRestarted = true;

        playerSprite = blankFrameBitmap;

        playerFrame = 0;
        bumpCount = 0;

        animating = false;
        walkerSpeed = screenWidth / crossingSeconds;
        blocked = false;

        running = false;

        if (currentLevel > 0)
        {
            // A static flag in GameBase, set on every restart inside a level.
            GameBase.gameOver = true;

            // With 2 lives, one is spent and the level reloads; with 1, progress resets instead.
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

                loadLevel(null);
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
                    if (mediaPlayer == null) playMenuMusic(); else mediaPlayer.seekTo(1);
                }

                nextScreenImage = 6;
                loadLevel(0);
                // loadLevel clears animating, so it is set again here to animate the player on the
                // menu.
                animating = true;
            }
        }
        else
        {

            loadLevel(0);
            animating = true;

        }

        running = true;
    }

    /**
     * The frame index advances only after more than frameDelay ms have passed and wraps at
     * spriteColumns.
     */
    public void updateAnimation()
    {

        long time = System.currentTimeMillis();

         // Time to advance the animation?
         if (animating && time > lastPlayerFrameMs + frameDelay)
         {
             lastPlayerFrameMs = time;
             playerFrame += 1;
             if (playerFrame >= spriteColumns) playerFrame = 0;
         }

    // tileWidth is cast to int before multiplying. For example, with tileWidth 64 and playerFrame 3
    // the source column spans 192–256.
    playerSrcRect.left = playerFrame * (int) tileWidth;
    playerSrcRect.right = playerSrcRect.left + (int) tileWidth;

    // Teleports and items step with animFrame from the animation runnable, not with playerFrame.
    teleportSrcRect.left = animFrame * (int) tileWidth;
    teleportSrcRect.right = teleportSrcRect.left + (int) tileWidth;

    itemSrcRect.left = animFrame * (int) tileWidth;
    itemSrcRect.right = itemSrcRect.left + (int) tileWidth;
    }

        /**
         * Draws one frame on the locked canvas, layer by layer: background, input and mute icons,
         * ladder, panel highlights, board items, exit, HUD, rotated player, the pause,
         * level-complete, help and dialog overlays, aim cursor and spinner. Each board layer
         * catches its own exceptions, so a missing sprite skips only that item.
         */
        public void draw() {

            // No frame is drawn while the surface does not exist, for example right after a
            // resume.
            if (holder.getSurface().isValid()) {
                //drawing board state
                canvas = holder.lockCanvas();

                //game background
                try {
                    canvas.drawBitmap(backgroundBitmap, 0, 0, bitmapPaint);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                //level sprites
                if (!touchscreenOnly) {
                    switch (inputMode) {

                        case 0:
                            canvas.drawBitmap(introTouchBitmap, columnBounds[27], rowBounds[1], bitmapPaint);
                            break;
                        case 1:
                            canvas.drawBitmap(introMouseBitmap, columnBounds[27], rowBounds[1], bitmapPaint);
                            break;
                        case 2:
                            canvas.drawBitmap(introPadBitmap, columnBounds[27], rowBounds[1], bitmapPaint);
                            break;
                    }
                }

                //muted icon
                if (muteMusic) {
                    // The mute icon sits one column further right during a level than on the menu.
                    if (currentLevel == 0) {
                        canvas.drawBitmap(introMuteBitmap, columnBounds[30], rowBounds[1], bitmapPaint);
                    } else {
                        canvas.drawBitmap(introMuteBitmap, columnBounds[31], rowBounds[1], bitmapPaint);
                    }
                }

                //key cursor
                if (ladderRect != null) {

                    switch (ladderOrientation) {

                        case 0:

                            try {
                                canvas.drawBitmap(ladderHorizontalSprite, ladderRect.left, ladderRect.top, bitmapPaint);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            break;

                        case 1:

                            try {
                                canvas.drawBitmap(ladderVerticalSprite, ladderRect.left, ladderRect.top, bitmapPaint);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            break;
                    }

                }

                //level
                if (currentLevel > 0) {

                    try {
                        // The level's share of the board, drawn with this view's linePaint like the
                        // HUD numbers below.
                        canvas.drawLine(columnBounds[1], limitLineY, levelOffset, limitLineY, linePaint);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    //bomb selected
                    switch (selectedControl) {
                        // Highlights the chosen tool at its button in the side panel.
                        case 1:
                            canvas.drawBitmap(arrowRightButtonSelectedBitmap, columnBounds[30], rowBounds[3], bitmapPaint);
                            break;
                        case 2:
                            canvas.drawBitmap(arrowLeftButtonSelectedBitmap, columnBounds[27], rowBounds[3], bitmapPaint);
                            break;
                        case 3:
                            canvas.drawBitmap(arrowDownButtonSelectedBitmap, columnBounds[28], rowBounds[5], bitmapPaint);
                            break;
                        case 4:
                            canvas.drawBitmap(arrowUpButtonSelectedBitmap, columnBounds[28], rowBounds[1], bitmapPaint);
                            break;
                        case 5:
                            canvas.drawBitmap(eraseButtonSelectedBitmap, columnBounds[28], rowBounds[8], bitmapPaint);
                            break;
                    }

                    // The ladder icon shows in the panel while the ladder is lifted.
                    if (ladderRect == null) {
                        canvas.drawBitmap(ladderIconBitmap, columnBounds[29], rowBounds[3], bitmapPaint);
                    }

                }

                //drawing arrows

                for (int i = 0; i < arrows.size(); i++) {
                    Arrow arrow = arrows.get(i);
                    try {
                        float tileX = arrow.getX();
                        float tileY = arrow.getY();

                        Bitmap spriteToDraw;

                        // An unknown direction draws the up arrow.
                        switch (arrow.getDirection()) {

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

                            default:
                                spriteToDraw = arrowUpBitmap;
                                break;

                        }

                        canvas.drawBitmap(spriteToDraw, tileX, tileY, bitmapPaint);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                //drawing amulets

                for (int i = 0; i < amulets.size(); i++) {
                    Amulet amulet = amulets.get(i);
                    try {
                        RectF destRect = new RectF(amulet.getX(), amulet.getY(), amulet.getX() + tileWidth, amulet.getY() + tileHeight);
                        // itemSrcRect picks one tile-wide frame from the amulet strip, and
                        // destRect places it on the tile.
                        canvas.drawBitmap(amuletSprite, itemSrcRect, destRect, spritePaint);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }

                //drawing ornaments

                for (int i = 0; i < ornaments.size(); i++) {
                    Ornament ornament = ornaments.get(i);
                    try {
                        RectF destRect = new RectF(ornament.getX(), ornament.getY(), ornament.getX() + tileWidth, ornament.getY() + tileHeight);
                        canvas.drawBitmap(ornamentSprite, itemSrcRect, destRect, spritePaint);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }

                //drawing teleports

                for (int i = 0; i < portals.size(); i++) {
                    Teleport teleport = portals.get(i);
                    try {
                        RectF destRect = new RectF(teleport.getX(), teleport.getY(), teleport.getX() + tileWidth, teleport.getY() + tileHeight);
                        canvas.drawBitmap(teleportSprite, teleportSrcRect, destRect, spritePaint);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }

                //drawing keys

                for (int i = 0; i < keys.size(); i++) {
                    Key key = keys.get(i);
                    try {
                        canvas.drawBitmap(keySprite, key.getX(), key.getY(), spritePaint);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                //drawing doors
                for (int i = 0; i < doors.size(); i++) {
                    Door door = doors.get(i);
                    try {
                        if (door.getOrientation() == 0) {
                            canvas.drawBitmap(doorHorizontalSprite, door.getX(), door.getY(), spritePaint);
                        } else if (door.getOrientation() == 1) {
                            canvas.drawBitmap(doorVerticalSprite, door.getX(), door.getY(), spritePaint);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                //drawing lives

                for (int i = 0; i < extraLives.size(); i++) {
                    Life life = extraLives.get(i);
                    try {
                        canvas.drawBitmap(lifeBitmap, life.getX(), life.getY(), spritePaint);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                //drawing exit

                try {
                    // The exit looks open once every amulet is taken, the same condition update()
                    // uses.
                    if (amulets.size() > 0) {
                        canvas.drawBitmap(exitClosedSprite, exitX, exitY, spritePaint);
                    } else {
                        canvas.drawBitmap(exitOpenSprite, exitX, exitY, spritePaint);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                //draw debug fps

                if (showFps) {
                    canvas.drawText("FPS: " + fps, columnBounds[15], rowBounds[18], fpsPaint);
                }

                //in-game HUD
                if (currentLevel > 0) {

                    //level
                    canvas.drawText(String.valueOf(currentLevel), columnBounds[29], rowBounds[12], linePaint);
                    //score
                    canvas.drawText(String.valueOf(score), columnBounds[29], rowBounds[14], linePaint);
                    //lives
                    canvas.drawText(String.valueOf(lives), columnBounds[29], rowBounds[16], linePaint);
                    // showLevelScore is set by the first menu frame; after that the level score
                    // text replaces the leaderboard icon.
                    if (showLevelScore) {
                        canvas.drawText(String.valueOf(score), columnBounds[27], rowBounds[18] - textOffsetY, textPaint);
                    } else if (isSignedIn()) {
                        //leaderboard
                        canvas.drawBitmap(leaderboardBitmap, columnBounds[31] - iconOffsetX, rowBounds[11], bitmapPaint);
                    }
                } else {
                    canvas.drawText(String.valueOf(menuMaxLevel), columnBounds[29], rowBounds[8], gameView.linePaint);
                    canvas.drawText(String.valueOf(menuLives), columnBounds[29], rowBounds[9], gameView.linePaint);
                    if (hasExtraLives) {
                        canvas.drawBitmap(premiumBitmap, columnBounds[27], rowBounds[16], bitmapPaint);
                    }
                    canvas.drawBitmap(googleBitmap, columnBounds[27], rowBounds[14] + textOffsetY, bitmapPaint);
                    canvas.drawText(signInTitle, columnBounds[28], rowBounds[15], buttonPaint);

                    if (isSignedIn()) {
                        //leaderboard
                        canvas.drawBitmap(leaderboardBitmap, columnBounds[27], rowBounds[13], bitmapPaint);
                        //leaderboard
                        canvas.drawText(getResources().getString(R.string.leaderboard), columnBounds[28], rowBounds[14] - textOffsetY, buttonPaint);
                        //achievements
                        canvas.drawBitmap(achievementSprite, columnBounds[27], rowBounds[11] + textOffsetY, bitmapPaint);
                        //achievements
                        canvas.drawText(getResources().getString(R.string.achievements), columnBounds[28], rowBounds[12], buttonPaint);
                    }
                }

                //drawing player

                playerBounds.set(playerX, playerY, playerX + tileWidth, playerY + tileHeight);
                // playerBounds is set here and read by update() right after this frame;
                // updateAnimation chooses the strip frame.
                updateAnimation();

                float pivotX = playerX + halfTileWidth; // rotate around the sprite's centre
                float pivotY = playerY + halfTileHeight;
                // save and restore keep the rotation to the player sprite only.
                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                canvas.rotate(displayAngle, pivotX, pivotY);
                canvas.drawBitmap(playerSprite, playerSrcRect, playerBounds, spritePaint);
                canvas.restore();
                // Shows how many amulets remain, just above the player, only while
                // amuletCountShown is set.
                if (amuletCountShown) {
                    canvas.drawText(String.valueOf(amulets.size()), playerBounds.left + halfTileWidth, playerBounds.top, GamePlay.this.textPaint);
                }

                if (paused) {
                    //level badge
                    canvas.drawBitmap(levelBadge, columnBounds[7], rowBounds[2], bitmapPaint);

                    String levelText = String.valueOf(currentLevel);
                    // Level numbers are padded to two digits, so 7 shows as '07'.
                    if (levelText.length() == 1) {
                        levelText = "0" + levelText;
                    }
                    float textWidth = orangeTextPaint.measureText(levelText);

                    canvas.drawText(levelText, centerX - textWidth / 2f, rowBounds[10], orangeTextPaint);

                    //level description
                    try {
                        // Shows the stored score of the browsed level; on level 0 the index is -1,
                        // and the catch skips the text.
                        String scoreText = scoreEntries[currentLevel - 1];
                        float scoreTextWidth = textPaint.measureText(scoreText);

                        canvas.drawText(scoreText, centerX - scoreTextWidth / 2f, rowBounds[14] + textOffsetY, textPaint);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                //game score
                if (levelCompleteShown) {
                    canvas.drawBitmap(scoreBitmap, columnBounds[6], rowBounds[5], bitmapPaint);

                    String levelScoreValue = getResources().getString(R.string.score_level);
                    String levelScoreText = String.format(levelScoreValue, score);

                    canvas.drawText(levelScoreText, columnBounds[8], rowBounds[7], textPaint);

                    String totalScoreValue = getResources().getString(R.string.score_total);
                    String totalScoreText = String.format(totalScoreValue, totalScore);

                    canvas.drawText(totalScoreText, columnBounds[8], rowBounds[9], textPaint);

                }

                if (helpOpen) {
                    canvas.drawBitmap(helpPanel, columnBounds[7], rowBounds[2], bitmapPaint);
                }

                // Overlays are drawn in this order, so a later one covers an earlier one when
                // several flags are set.
                if (exitConfirmed) {
                    canvas.drawBitmap(dialogNewBitmap, columnBounds[6], rowBounds[5], bitmapPaint);
                }

                if (newGameConfirmOpen) {
                    canvas.drawBitmap(dialogQuitBitmap, columnBounds[6], rowBounds[5], bitmapPaint);
                }

                if (isOptionsShown) {
                    canvas.drawBitmap(dialogStateBitmap, columnBounds[6], rowBounds[5], bitmapPaint);
                }

                if (savingGame) {
                    canvas.drawBitmap(playSavingBitmap, columnBounds[6], rowBounds[5], bitmapPaint);
                }

                if (loadingGame) {
                    canvas.drawBitmap(playLoadingBitmap, columnBounds[6], rowBounds[5], bitmapPaint);
                }

                // The aim cursor is drawn above the overlays, so it stays visible over dialogs.
                if (inputMode == 2) {
                    canvas.drawBitmap(aimCursor, aimX, aimY, spritePaint);
                }

                //loading
                if (isLoading) {
                    canvas.save(Canvas.MATRIX_SAVE_FLAG);
                    // The spinner turns by loadProgress degrees about the screen centre.
                    canvas.rotate(loadProgress, centerX, centerY);
                    canvas.drawBitmap(loadingBitmap, columnBounds[14], rowBounds[7], bitmapPaint);
                    canvas.restore();
                }

                // Posting releases the canvas; the flag below first takes effect on the next
                // frame.
                holder.unlockCanvasAndPost(canvas);

                // This runs after the frame is posted, so showLevelScore first shows on the next
                // frame. menuDrawn makes this happen only once while on level 0.
                if (currentLevel == 0 && !menuDrawn) {
                    showLevelScore = true;
                    menuDrawn = true;
                }

            }

        }

        /**
         * Clears running and waits for the render loop to leave run(). animationThread has already
         * finished its single pass, since later passes are handler posts, and removing the
         * callbacks drops any post still pending.
         */
        public void stopThread() {
            running = false;
            try {
                // Called from onPause on the UI thread; join blocks it until the current frame
                // ends.
                gameThread.join();
                animationThread.join();

            } catch (InterruptedException ignored) {
            }
            handler.removeCallbacks(animationThread);
        }

        public void startThread() {
            // running must be true before the thread starts, or run() would return at once.
            running = true;
            this.gameThread = new Thread(this);
            gameThread.start();
            // After its first pass on this new thread, each pass re-posts itself through handler
            // 200 ms later while the view runs, so later passes run on the handler's looper, not on
            // animationThread. animFrame moves on only when more than 200 ms have passed, and
            // cycles 0..7. That is eight frames, about 1.6 s per loop.
            animationThread = new Thread() {

                @Override
                public void run() {

                    long now = System.currentTimeMillis();

                    if (now > lastAnimTimeMs + 200L) {
                        lastAnimTimeMs = now;
                        if (animFrame < 7) animFrame++;
                        else animFrame = 0;
                    }
                    if (running) handler.postDelayed(this, 200L);
                }
            };

            animationThread.start();
        }

        /**
         * Three modes, each with its own crossingSeconds: 0 uses 15, 1 uses 20, 2 uses 25. Button 0
         * selects mode 0, button 1 selects mode 2, and button 2 selects mode 1. The button for the
         * current mode does nothing. When two buttons are down, the earlier branch wins.
         */
        public void switchInputMode() {
            switch (inputMode) {
                // From touch, a gamepad is preferred over a mouse; from mouse, touch over gamepad;
                // from gamepad, touch over mouse. With no other class present the mode stays.
                case 0:
                    if (inputDeviceTypes[1]) {
                        inputMode = 2;
                        crossingSeconds = 25f;
                    } else if (inputDeviceTypes[2]) {
                        inputMode = 1;
                        crossingSeconds = 20f;
                    }
                    break;
                case 1:
                    if (inputDeviceTypes[0]) {
                        inputMode = 0;
                        crossingSeconds = 15f;
                    } else if (inputDeviceTypes[1]) {
                        inputMode = 2;
                        crossingSeconds = 25f;
                    }
                    break;
                case 2:
                    if (inputDeviceTypes[0]) {
                        inputMode = 0;
                        crossingSeconds = 15f;
                    } else if (inputDeviceTypes[2]) {
                        inputMode = 1;
                        crossingSeconds = 20f;
                    }
                    break;
            }
            // For example, screenWidth 300 gives walkerSpeed 20, 15 or 12 for modes 0, 1 and 2. If
            // crossingSeconds is still 0f, the float division gives Infinity or NaN rather than
            // throwing.
            walkerSpeed = screenWidth / crossingSeconds;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {

            // Touches are swallowed while a level loads.
            if (isLoading) {
                return true;
            }

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {

                    touchX = event.getX();
                    touchY = event.getY();


                    // In gamepad mode only panel touches act directly; board taps come from the
                    // aim cursor through a shoulder button.
                    if (inputMode != 2) {

                        handleTouch(touchX, touchY);

                    } else {
                        if (isInControlPanel(touchX)) {

                            handleTouch(touchX, touchY);

                        }
                    }

                    break;
                }
                case MotionEvent.ACTION_UP:

                    // Release clears the last cell, then settles the ladder flags as onKeyUp does.
                    touchedCell = null;
                    downX = null;
                    downY = null;

                    // The clear step runs before the set step. If both flags are set,
                    // targetSlot becomes null, so the ladder stays lifted and
                    // setLadderOnRelease stays pending.
                    if (clearLadderOnRelease) {
                        targetSlot = null;
                        ladderRect = null;
                        clearLadderOnRelease = false;
                    }

                    if (setLadderOnRelease) {
                        if (targetSlot != null) {

                            ladderRect = slotList.get(targetSlot).getBounds();

                            setLadderOnRelease = false;
                        }
                    }

                    break;

            }

            // Always true, so the view keeps receiving the rest of each gesture.
            return true;
        }


        @Override
        public void run() {

            // The render loop on gameThread draws and then updates as fast as frames finish,
            // without sleeping.
            while (running) {

                long start = System.currentTimeMillis();

                if (levelLoaded) {

                    draw();
                    // fps is 0 before the first frame is timed and after a frame of over a second
                    if (fps > 0) update();
                }
                // fps is 1000 divided by the last frame's milliseconds in integer division: a 16
                // ms frame gives 62, and a frame under 1 ms keeps the previous value.
                frameTime = System.currentTimeMillis() - start;
                if (frameTime >= 1) {
                    fps = 1000L / frameTime;
                }

            }

        }
    }
}
