package pl.brarizo.dev.eist;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.example.games.basegameutils.BaseGameUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import pl.brarizo.dev.eist.billing.BillingHelper;
import pl.brarizo.dev.eist.billing.BillingInventory;
import pl.brarizo.dev.eist.billing.BillingInventoryResult;
import pl.brarizo.dev.eist.billing.BillingResult;
import pl.brarizo.dev.eist.billing.Purchase;

public class GamePlay extends GameBase implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        BillingInventory.GameEventListener {

    private static final int RC_SIGN_IN = 9001;

    public boolean paused;
    public boolean backPressHandled;
    public boolean exitConfirmed;
    public boolean isOptionsShown;
    boolean inMenu;
    int savedLevel;
    long lastUpdateTime;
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
    Bitmap amuletSprite;
    Bitmap ornamentSprite;
    Bitmap coinSprite;
    Bitmap doorHorizontalSprite;
    Bitmap doorVerticalSprite;
    float dragOffsetX;
    float dragOffsetY;
    BillingHelper billingHelper;
    BillingInventory billingInventory;
    Bitmap activeBitmap;
    Bitmap playerRightAltBitmap;
    Bitmap playerLeftBitmap;
    Bitmap playerSpriteFour;
    Bitmap playerDownBitmap;
    Bitmap exitOpenSprite;
    Bitmap activeButton;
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
    boolean gamepadOnly;
    Bitmap cursorSprite0;
    Bitmap cursorSprite1;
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
    int bombType;
    private GoogleApiClient apiClient;
    private float baseRatio;
    private float boardHeight;
    private int lineThickness;
    private float maxY;
    private float bottomLimit;
    private float centerX;
    private float centerY;
    GameView gameView;
    public boolean running;
    public int difficulty = 0;
    public int combo = 1;
    public int maxLev = 0;
    public int currentLevel2 = 0;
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
    boolean collisionFlag = false;
    public boolean helpOpen = false;
    public boolean isTouched = false;
    public boolean isMoving = false;
    public boolean isDrawing = false;
    public boolean isPaused = false;
    boolean dragging = false;
    boolean loadDone = false;
    boolean isDialogOpen = false;
    boolean isGameOver = false;
    public float[] levelScores = new float[19];
    public float[] columnBounds = new float[33];
    boolean hasExtraLives = false;
    final int ITEM_NONE = 0;
    final int ITEM_KEY = 1;
    final int ITEM_DOOR = 2;
    int gameState = 0;
    final float lifeBonusLimit = 15.0f;
    final float fastFallLimit = 20.0f;
    final float slowFallLimit = 25.0f;
    float lifeDrop = 15.0f;
    final int ITEM_ONE = 1;
    final int ITEM_TWO = 2;
    final int ITEM_THREE = 3;
    final int ITEM_FOUR = 4;
    final int ITEM_FIVE = 5;
    Integer lastMotionAction = null;
    boolean[] buttonPressed = new boolean[3];

    BillingHelper.QueryInventoryListener inventoryListener = new BillingHelper.QueryInventoryListener() {
        @Override
        public void onQueryFinished(BillingResult result, BillingInventoryResult inventoryResult) {
            if (billingHelper == null) return;
            if (result.isFailure()) {
                showError(getResources().getString(R.string.billing_failed_querying) + ": " + result);
            } else {
                Purchase extraPurchase = inventoryResult.getPurchase("extra_lives");
                hasExtraLives = (extraPurchase != null && isPurchaseValid(extraPurchase));
            }
        }
    };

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

    ConnectionListener connectionListener = new ConnectionListener();

    public GamePlay() {
    }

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

    private void recycleBitmap(Bitmap bm) {
        if (bm != null) bm.recycle();
    }

    private void saveGameSnapshot(final String cName) {

        new AsyncTask<Void, Void, Boolean>() {

            String description = "description";

            @Override
            protected void onPreExecute() {
                loadDone = false;
                exitConfirmed = false;
                isMoving = true;
                Date now = new Date(System.currentTimeMillis());
                DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG);
                description = getResources().getString(R.string.saved_game) + " " + df.format(now);
            }

            // Save the snapshot data in a background thread
            @Override
            protected Boolean doInBackground(Void... params) {
                byte[] data = buildSaveData().getBytes();

                // Open the snapshot, creating if necessary
                Snapshots.OpenSnapshotResult snapshotResult =
                        Games.Snapshots.open(apiClient, cName, true).await();

                boolean ret = false;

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

                    if (snapshotCommitResult.getStatus().isSuccess()) ret = true;
                }

                return ret;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                isMoving = false;
                loadDone = true;
            }

        }.execute();

    }

    private void loadGameSnapshot(final String cName) {

        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected void onPreExecute() {
                loadDone = false;
                isPaused = true;
            }

            @Override
            protected Integer doInBackground(Void... params) {

                Snapshots.OpenSnapshotResult snapshotResult =
                        Games.Snapshots.open(apiClient, cName, true).await();

                if (snapshotResult.getStatus().isSuccess()) {
                    Snapshot snapshot = snapshotResult.getSnapshot();
                    try {
                        snapshotData = snapshot.getSnapshotContents().readFully();
                    } catch (IOException e) {
                        Log.e("GamePlay", "Error while reading Snapshot.", e);
                    }
                } else {
                    Snapshot snapshot = resolveSnapshotConflicts(snapshotResult, 0);

                    if (snapshot != null) {
                        try {
                            snapshotData = snapshot.getSnapshotContents().readFully();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.e("GamePlay", "processSnapshotOpenResult() returned null");
                    }
                }
                return snapshotResult.getStatus().getStatusCode();
            }

            @Override
            protected void onPostExecute(Integer status) {

                try {
                    String[] segments = new String(snapshotData).split("#");
                    for (String s : segments)
                        System.out.println(">>> Retrived line: " + s);

                    SharedPreferences.Editor prefsEditor = preferences.edit();

                    // restore current level progress
                    String[] tokens = segments[0].split(":");
                    prefsEditor.putInt("level", Integer.valueOf(tokens[0]));
                    prefsEditor.putInt("lifes", Integer.valueOf(tokens[1]));
                    prefsEditor.putInt("maxlevel", Integer.valueOf(tokens[2]));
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

                    maxLev = preferences.getInt("maxlevel", 1);
                    currentLevel2 = preferences.getInt("lifes", 0x05);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.error_loading_latest), Toast.LENGTH_SHORT).show();
                }

                loadDone = true;
                isPaused = false;
                hasLoadedSave = true;
            }

        }.execute();
    }

    /* ======================================================================== */
    /* String snapshoot */
    /* ======================================================================== */
    private String buildSaveData() {
        String totalInfo = String.valueOf(preferences.getInt("level", 1)) + ":";
        totalInfo = totalInfo + String.valueOf(preferences.getInt("lifes", 5)) + ":";
        totalInfo = totalInfo + String.valueOf(preferences.getInt("maxlevel", 1)) + ":";
        totalInfo = totalInfo + String.valueOf(preferences.getInt("rating", 0)) + "#";

        for (String score : scoreEntries) totalInfo += score + ":";
        totalInfo += "#";
        for (String consumed : consumedEntries) totalInfo += consumed + ":";
        return totalInfo;
    }

    private void saveGameAndExit() {

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                loadDone = false;
                exitConfirmed = false;
                isMoving = true;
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
                isMoving = false;
                finish();
            }

        }.execute();
    }

    private void saveLastGame() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                isDrawing = true;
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
                isDrawing = false;
            }
        }.execute();
    }

    private void handleBackPress() {
        if (currentLevel > 0) {
            if (!loadDone) {
                if (!paused) {
                    gameView.pauseGame();
                } else {
                    currentLevel = savedLevel;
                    paused = false;
                }
            }
        } else if (backPressHandled) {
            backPressHandled = false;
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
    public void handleTouchDown(float t0, float t1) {
        Integer k;
        k = gameView.findTouchedIndex(t0, t1);

        gameView.columnCount = backgroundBitmap.getPixel((int) t0, (int) t1);
        gameView.dirtyRect = (gameView.columnCount == 0xff000000) ? null : gameView.getCellRectAt(t0, t1);
        inMenu = (gameView.dirtyRect != null && gameView.isPlaceable(gameView.dirtyRect.centerX(), gameView.dirtyRect.centerY()));
        if (bombType != 0 && gameView.dirtyRect != null && inMenu == true && bombType != 5) {
            float xRe = gameView.dirtyRect.left;
            float yRe = gameView.dirtyRect.top;
            Arrow temp = new Arrow();
            temp.setX(xRe);
            temp.setY(yRe);
            temp.setRect(new RectF(xRe + arrowOffsetX, yRe + arrowOffsetY, xRe + arrowWidth - arrowOffsetX,
                    yRe + arrowHeight - arrowOffsetY));
            temp.setType(bombType);
            arrows.add(temp);
        }
        if (k != null && bombType == 5) {
            arrows.remove(k.intValue());
        }
    }

    @Override
    public void onConnected(Bundle b) {
        Player p = Games.Players.getCurrentPlayer(apiClient);
        if (p == null) {
            Log.w("GamePlay", "mGamesClient.getCurrentPlayer() is NULL!");
            playerName = "???";
        } else playerName = p.getDisplayName();
        if (isSignedIn() && !hasLoadedSave) {
            loadGameSnapshot("lastGame");
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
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
        if (preferences.getInt("sign_int", 0) == 1) apiClient.connect();
    }

    public void handleTouchUp(float t0, float t1) {
        if (selectedRect != null && selectedRect.contains(t0, t1)) {
            bombType = 0;
            currentSprite = boardSpriteS;
            selectedArrowIndex = null;
            selectedRect = null;
            isDraggingArrow = true;
        }
    }

    public void playSound(final int effectID) {
        if (currentLevel > 0) {
            collisionFlag = true;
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
                        mp.reset();
                        mp.release();
                        collisionFlag = false;
                        if ((effectID == 7 || effectID == 12) && !isDialogOpen) {
                            playGameMusic();
                        }
                    }
                });
            }
        }
    }

    public void handleTouchMove(float t0, float t1) {
        if (selectedRect == null) {
            playSound(5);
            for (int i = 0; i < arrowSlots.size(); i++) {
                if (arrowSlots.get(i).getRect().contains(t0, t1)) {
                    selectedArrowIndex = i;
                    isArrowSelected = true;
                    selectedRect = arrowSlots.get(i).getRect();
                    selectedArrowType = arrowSlots.get(i).getType();
                }
            }
        }
    }
}
