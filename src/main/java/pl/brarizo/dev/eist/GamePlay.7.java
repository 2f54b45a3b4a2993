package pl.brarizo.dev.eist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.SurfaceView;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import pl.brarizo.dev.eist.game.listeners.GameEventListener;

public class GamePlay extends GameBase implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, GameEventListener {

    private static final int REQUEST_SAVED_GAMES = 9009;

    GameView gameView;
    private GoogleApiClient apiClient;
    public int currentLevel2 = 0;
    public int difficulty = 1;
    public int combo = 0;
    public int frameCount = 0;
    public boolean running;

    final int ITEM_SIX;
    final int ITEM_SEVEN;
    final int ITEM_EIGHT;
    final int ITEM_NINE_ALT;
    final int ITEM_TEN;
    final int ITEM_ELEVEN;
    final int ITEM_TWELVE;
    final int ITEM_THIRTEEN;
    boolean isReady;
    boolean isDialogOpen;
    // Row bounds of the screen grid (vertical positions), used for touch regions
    public float[] levelScores;
    // Column bounds of the screen grid (horizontal positions), used for touch regions
    public float[] columnBounds;

    class GameView extends SurfaceView implements Runnable {
        boolean blocked = false;
        boolean isPressed = false;
        int bumpCount = 0;
        float touchX;
        float touchY;
        private RectF dirtyRect;
        boolean pathDone = true;
        boolean isRunning = false;
        boolean enabled = true;
        Integer pendingAction = null;
        Float downX;
        private int gridX;
        Float downY;
        Paint backgroundPaint;
        Paint textPaint;
        Paint buttonPaint;
        Paint borderPaint;
        Paint highlightPaint;
        Paint shadowPaint;
        private long lastUpdateTime;
        private int animFrame;

        /**
         * Toggles music muting, stores the setting and stops or resumes the matching player.
         */
        private void toggleMusic() {

            // With a level in progress only the game track is touched; from the menu both players
            // are handled.
            if (currentLevel > 0) {
                // isDialogOpen acts as the mute flag here: true means muted. It is saved under
                // "mute_music" right after each flip.
                isDialogOpen = !isDialogOpen;
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("mute_music", isDialogOpen);
                editor.apply();
                if (isDialogOpen) {
                    try {
                        // The game player is released and nulled rather than paused, so unmuting
                        // always builds a fresh one through playGameMusic.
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
                isDialogOpen = !isDialogOpen;
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("mute_music", isDialogOpen);
                editor.apply();
                if (!isDialogOpen) {
                    // The menu player is only paused on mute, so it is created here only when none
                    // exists. If creation still leaves it null, nothing is started.
                    if (mediaPlayer == null) {
                        playMenuMusic();
                    }
                    if (mediaPlayer != null) {
                        int mediaPlayerCurrentPosition = mediaPlayer.getCurrentPosition();
                        // Seeking to the current position resumes playback from where the pause
                        // left off.
                        mediaPlayer.seekTo(mediaPlayerCurrentPosition);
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

                    // The game player is also released from the menu branch, so no game track
                    // keeps playing while the menu is muted.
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

        private boolean isInMusicButton(float x, float y) {

            // These region tests need columnBounds with at least 33 entries and levelScores with
            // at least 16; shorter arrays throw ArrayIndexOutOfBoundsException. Bounds are
            // inclusive and assume each array ascends. A lower bound above its upper one gives an
            // empty region.
            return x >= columnBounds[28] && x <= columnBounds[31] && y >= levelScores[8] && y <= levelScores[10];
        }

        private void showSavedGames() {
            try {
                int MAX_SNAPSHOTS = 5;
                boolean mEnableCreate = true;
                boolean mEnableDelete = true;

                String SAVE_GAME_TITLE = getResources().getString(R.string.see_my_saves);
                // The picker allows creating and deleting saves and shows at most 5 snapshots.
                Intent savedGamesIntent = Games.Snapshots.getSelectSnapshotIntent(apiClient, SAVE_GAME_TITLE,
                        mEnableCreate, mEnableDelete, MAX_SNAPSHOTS);
                // This request code is what lets the activity result be matched to the picker.
                startActivityForResult(savedGamesIntent, REQUEST_SAVED_GAMES);
            } catch (Exception e) {
                // Any failure is shown to the player as a long toast with the exception text, and
                // the method returns without opening the picker.
                e.printStackTrace();
                Context context = getApplicationContext();
                CharSequence text = getResources().getString(R.string.error_connecting_games) + ": " + e;
                int duration = Toast.LENGTH_LONG;

                Toast.makeText(context, text, duration).show();
            }
        }

        private boolean isInSavesButton(float x, float y) {

            // Shares columns 20–24 with isInLowerRightButton; only the row spans 6–10 and 11–14
            // keep the two apart.
            return x >= columnBounds[20] && x <= columnBounds[24] && y >= levelScores[6] && y <= levelScores[10];
        }

        /**
         * Those methods check whether a touch lies in a particular region of the screen,
         * given by the grid of column and row bounds.
         */
        private boolean isInLeftButton(float x, float y) {

            return x >= columnBounds[8] && x <= columnBounds[12] && y >= levelScores[6] && y <= levelScores[10];
        }

        private boolean isInLowerRightButton(float x, float y) {

            return x >= columnBounds[20] && x <= columnBounds[24] && y >= levelScores[11] && y <= levelScores[14];
        }

        private boolean isInLowerLeftButton(float x, float y) {

            return x >= columnBounds[8] && x <= columnBounds[12] && y >= levelScores[11] && y <= levelScores[14];
        }

        private boolean isInCenterDownButton(float x, float y) {
            return x >= columnBounds[27] && x <= columnBounds[32] && y >= levelScores[15] - touchTolerance && y <= levelScores[15] + touchTolerance;
        }

        private boolean isInCenterUpButton(float x, float y) {
            // This band around row 12 overlaps isInBottomStripe, which ends at row 12. The order
            // in which a caller tests them decides which one wins.
            return x >= columnBounds[27] && x <= columnBounds[32] && y >= levelScores[12] - touchTolerance && y <= levelScores[12] + touchTolerance;
        }

        private boolean isInCenterBottomZone(float x, float y) {

            // The upper edge is exclusive, so a touch exactly on row 14 is not in this zone.
            return x >= columnBounds[27] && x <= columnBounds[32] && y >= levelScores[13] && y < levelScores[14];
        }

        private boolean isInRightTopButton(float x, float y) {

            return x >= columnBounds[14] && x <= columnBounds[18] && y >= levelScores[11] && y <= levelScores[13];
        }

        private boolean isInRightMiddleButton(float x, float y) {

            // Overlaps isInMiddleStripe on row 12 for columns 11–13, because both regions include
            // their edges.
            return x >= columnBounds[11] && x <= columnBounds[15] && y >= levelScores[12] && y <= levelScores[14];
        }

        private boolean isInRightLowerButton(float x, float y) {

            return x >= columnBounds[17] && x <= columnBounds[21] && y >= levelScores[12] && y <= levelScores[14];
        }

        private boolean isInLeftMiddleButton(float x, float y) {

            return x >= columnBounds[10] && x <= columnBounds[14] && y >= levelScores[5] && y <= levelScores[9];
        }

        private boolean isInTopRightButton(float x, float y) {

            return x >= columnBounds[18] && x <= columnBounds[24] && y >= levelScores[3] && y <= levelScores[5];
        }

        private boolean isInTopStripe(float x, float y) {

            // This stripe is only one column wide, from column 31 to 32.
            return y >= levelScores[1] && y <= levelScores[2] && x >= columnBounds[31] && x <= columnBounds[32];
        }

        private boolean isInMiddleStripe(float x, float y) {

            return y >= levelScores[10] && y <= levelScores[12] && x >= columnBounds[10] && x <= columnBounds[13];
        }

        private boolean isInMiddleStripeRight(float x, float y) {

            return y >= levelScores[10] && y <= levelScores[12] && x >= columnBounds[14] && x <= columnBounds[17];
        }

        private boolean isInBottomStripe(float x, float y) {

            return y >= levelScores[11] && y <= levelScores[12] && x >= columnBounds[27] && x <= columnBounds[32];
        }
    }
}
