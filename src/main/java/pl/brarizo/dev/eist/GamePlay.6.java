package pl.brarizo.dev.eist;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import pl.brarizo.dev.eist.util.callbacks.GameEventListener;

public class GamePlay extends GameBase implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, GameEventListener {
    public boolean levelSelectOpen;
    public boolean newGameConfirmOpen;
    public boolean infoDialogOpen;
    public boolean optionsOpen;
    int previousLevel;
    boolean menuButtonDisabled;
    int selectedControl;
    private GoogleApiClient apiClient;
    GamePlay.GameView gameView;
    public boolean active;
    public int currentLevel2 = 0;
    public int difficulty = 1;
    public int selectedLevel = 0;
    public int frameCount = 0;
    final int emptyTile;
    final int wallTile;
    final int sandTile;
    final int rockTile;
    final int gemTile;
    final int exitTile;
    final int playerTile;
    final int enemyTile;
    final int bombTile;
    final int keyTile;
    final int doorTile;
    final int lifeTile;
    final int spareTile;
    boolean featureEnabled;
    public boolean levelDetailsOpen;
    public boolean levelCompleteShown;
    public boolean messageShown;
    public boolean animationRunning;
    boolean optionToggled;
    boolean levelSelectLocked;
    public float[] levelScores;
    public float[] columnBounds;
    boolean premium;

    class GameView extends SurfaceView implements Runnable {
        int bottomMargin;
        int columnCount;
        int cellCount;
        int cellIndexI;
        int cellIndexJ;
        int cellIndexK;
        int pixelOffset;
        private long lastFrameTime;
        volatile boolean running;
        Canvas canvas;
        float touchX;
        float touchY;
        Float downX;
        Float downY;
        boolean blocked = false;
        boolean isPressed = false;
        int bumpCount = 0;
        boolean pathDone = true;
        boolean isRunning = false;
        boolean enabled = true;
        Integer pendingAction = null;
        float alpha = 0.0F;
        final int gridLeft;
        final int gridTop;
        final int backgroundColor;
        float offsetX;
        float offsetY;
        boolean touchHandled;
        private int animFrame;
        private int frameDelay;
        private int gridX;
        SurfaceHolder holder;
        Paint textPaint;
        Paint backgroundPaint;
        Paint borderPaint;
        Paint linePaint;
        Paint shadowPaint;
        Paint highlightPaint;
        Paint orangeTextPaint;
        Paint gridPaint;
        private float cellWidth;

        /**
         * Routes one touch. While a message or an animation is on screen, every touch is dropped.
         * The level-complete screen comes next and is checked before inputLocked, so its buttons
         * still work while input is locked. Otherwise a currentLevel above 0 means a level is in
         * play, and 0 means the main menu.
         */
        private void handleTouch(float f1, float f2) {
            if (!GamePlay.this.messageShown && !GamePlay.this.animationRunning) {
                if (GamePlay.this.levelCompleteShown) {
                    if (isInNextLevelButton(f1, f2) || isInShowLeaderboardButton(f1, f2)) {
                        // currentLevel is 1-based here, so this branch needs currentLevel of at
                        // least 1. Level 1 stores its score in index 0.
                        GamePlay.this.levelScoreTexts[GamePlay.this.currentLevel - 1] = String.valueOf(GamePlay.this.score);
                        String[] levelScoreTexts = GamePlay.this.levelScoreTexts;
                        int length = levelScoreTexts.length;
                        // Every entry is followed by a colon, including the last one. For example,
                        // scores "120" and "80" are stored as "120:80:". Whatever reads the
                        // "scores" key has to split on this format.
                        String s = "";
                        for (int i = 0; i < length; i++) {
                            s = s + levelScoreTexts[i] + ":";
                        }
                        SharedPreferences.Editor editor = GamePlay.this.prefs.edit();
                        editor.putString("scores", s);
                        // apply() writes in the background, so the touch handler does not block on
                        // disk. The scores are saved locally whether or not the player is signed
                        // in.
                        editor.apply();
                        // Leaderboard submission happens only when signed in. The total score is
                        // sent before the per-level score.
                        if (GamePlay.this.isSignedIn()) {
                            Games.Leaderboards.submitScore(GamePlay.this.apiClient,
                                    GamePlay.this.getString(R.string.leaderboard_total_score),
                                    GamePlay.this.totalScore);
                            String string;
                            // Maps levels 1 to 40 to their leaderboard ids. Any other level falls
                            // to the default. The same table is repeated for the in-game level
                            // leaderboard button below, so both must be kept in step.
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
                            // The leaderboard screen opens only for the show-leaderboard button,
                            // and only after both scores were submitted. It uses request code 100,
                            // the same as the in-game level leaderboard.
                            if (isInShowLeaderboardButton(f1, f2)) {
                                GamePlay.this.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(GamePlay.this.apiClient,
                                        string), 100);
                            }
                        }
                        // Cleared before loading, so the next touch no longer goes to the
                        // level-complete branch.
                        GamePlay.this.levelCompleteShown = false;
                        // Moves on to the next level while one remains. After the last level, the
                        // music is rewound, difficulty is set to 5, and the game goes back to
                        // level 0, the main-menu state in handleTouch.
                        if (GamePlay.this.currentLevel < GamePlay.this.totalLevels) {
                            loadLevel(null);
                        } else {
                            // last level finished
                            if (GamePlay.this.mediaPlayer != null) {
                                GamePlay.this.mediaPlayer.seekTo(1);
                            }
                            GamePlay.this.difficulty = 5;
                            loadLevel(Integer.valueOf(0));
                        }
                    }
                } else if (!GamePlay.this.inputLocked) {
                    if (GamePlay.this.currentLevel > 0) {
                        // Checked before the overlay test below. The menu button therefore
                        // responds even while level select, a dialog or options are open.
                        if (!GamePlay.this.menuButtonDisabled && isInMenuButton(f1, f2)) {
                            openMenu();
                        }
                        if (!GamePlay.this.levelSelectOpen && !GamePlay.this.newGameConfirmOpen && !GamePlay.this.optionsOpen && !GamePlay.this.levelDetailsOpen) {
                            // Any touch outside the corner, menu, help and level-leaderboard
                            // buttons locks level select. After that, the corner button no longer
                            // opens the level browser.
                            if (!GamePlay.this.levelSelectLocked && !isInCornerButton(f1, f2) && !isInMenuButton(f1, f2) && !isInHelpButton(f1, f2) && !isInLevelLeaderboardButton(f1, f2)) {
                                GamePlay.this.levelSelectLocked = true;
                            }
                            // Only the x coordinate decides between the control panel and the
                            // board.
                            if (isInControlPanel(f1)) {
                                // Direction codes are left 2, right 1, lower 3, upper 4 and center
                                // 5. Bounds are inclusive and later checks overwrite earlier ones.
                                // For example, a touch exactly on the levelScores[3] line with x
                                // between columnBounds[28] and [29] matches both left and upper,
                                // and upper wins.
                                if (isLeftButtonTouched(f1, f2)) {
                                    GamePlay.this.selectedControl = 2;
                                }
                                if (isRightButtonTouched(f1, f2)) {
                                    GamePlay.this.selectedControl = 1;
                                }
                                if (isLowerButtonTouched(f1, f2)) {
                                    GamePlay.this.selectedControl = 3;
                                }
                                if (isUpperButtonTouched(f1, f2)) {
                                    GamePlay.this.selectedControl = 4;
                                }
                                if (isCenterButtonTouched(f1, f2)) {
                                    GamePlay.this.selectedControl = 5;
                                }
                                // Sign-in is checked first, so the button does nothing for a
                                // signed-out player.
                                if (GamePlay.this.isSignedIn() && isInLevelLeaderboardButton(f1, f2)) {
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
                                // Opens the level browser only while level select is unlocked.
                                if (isInCornerButton(f1, f2) && !GamePlay.this.levelSelectLocked) {
                                    // open the level browser, remembering the level being played
                                    GamePlay.this.previousLevel = GamePlay.this.currentLevel;
                                    GamePlay.this.levelSelectLocked = false;
                                    // The browser starts at the saved progress level, which
                                    // defaults to 1 when nothing is saved.
                                    GamePlay.this.currentLevel = GamePlay.this.prefs.getInt("level", 1);
                                    GamePlay.this.selectedLevel = GamePlay.this.currentLevel;
                                    GamePlay.this.levelSelectOpen = true;
                                }
                                if (isInHelpButton(f1, f2)) {
                                    showHelp();
                                }
                            } else {
                                GamePlay.this.handleBoardTouch(f1, f2);
                            }
                            // These two run for every in-play touch, whether it landed on the
                            // control panel or on the board.
                            GamePlay.this.handleControlTouch(f1, f2);
                            GamePlay.this.handleExtraTouch(f1, f2);
                        } else if (GamePlay.this.levelSelectOpen) {
                            // The browser handles the touch before the corner check. A corner
                            // touch is passed to it first and then closes the browser, restoring
                            // previousLevel.
                            handleLevelSelectTouch(f1, f2);
                            if (isInCornerButton(f1, f2)) {
                                GamePlay.this.currentLevel = GamePlay.this.previousLevel;
                                GamePlay.this.levelSelectOpen = false;
                            }
                        } else if (GamePlay.this.levelDetailsOpen) {
                            // Back returns from level details to the level browser rather than to
                            // the game.
                            if (isInBackButton(f1, f2)) {
                                GamePlay.this.levelDetailsOpen = false;
                                GamePlay.this.levelSelectOpen = true;
                            }
                            if (isInPlayButton(f1, f2)) {
                                GamePlay.this.playSelectedLevel();
                            }
                            if (isInToggleButton(f1, f2)) {
                                GamePlay.this.optionToggled = !GamePlay.this.optionToggled;
                            }
                        }
                    } else {
                        // main menu
                        if (GamePlay.this.infoDialogOpen) {
                            // There is no else or return after this block. The same touch still
                            // reaches the menu buttons below, so a tap on a spot shared with a
                            // menu button acts on both.
                            if (isInNoButton(f1, f2)) {
                                GamePlay.this.infoDialogOpen = false;
                            } else if (isInYesButton(f1, f2)) {
                                GamePlay.this.performDialogAction();
                            }
                        }
                        if (!GamePlay.this.newGameConfirmOpen && !GamePlay.this.optionsOpen) {
                            if (isInContinueGameButton(f1, f2)) {
                                // Restores progress from preferences. Missing keys give level 1, 5
                                // lives and max level 1. These key names must match the ones used
                                // when saving.
                                GamePlay.this.currentLevel = GamePlay.this.prefs.getInt("level", 1);
                                GamePlay.this.lives = GamePlay.this.prefs.getInt("lifes", 5);
                                GamePlay.this.maxUnlockedLevel = GamePlay.this.prefs.getInt("maxlevel", 1);
                                loadLevel(Integer.valueOf(GamePlay.this.currentLevel));
                            }
                            if (isInNewGameButton(f1, f2)) {
                                // Confirmation is asked only when saved progress is past level 1.
                                // Otherwise the game starts right away, with the same -1 used by
                                // the confirmed path.
                                if (GamePlay.this.prefs.getInt("level", 1) > 1) {
                                    GamePlay.this.newGameConfirmOpen = true;
                                } else {
                                    loadLevel(Integer.valueOf(-1));
                                }
                            }
                            if (isInInfoButton(f1, f2)) {
                                // When the dialog is already open, the info button runs the dialog
                                // action instead of reopening it.
                                if (!GamePlay.this.infoDialogOpen) {
                                    GamePlay.this.showInfoDialog();
                                } else {
                                    GamePlay.this.performDialogAction();
                                }
                            }
                            // The purchase flow starts only for players who are not premium.
                            if (isInPremiumButton(f1, f2) && !GamePlay.this.premium) {
                                GamePlay.this.purchasePremium();
                            }
                            if (isInSignInButton(f1, f2)) {
                                if (GamePlay.this.isSignedIn()) {
                                    GamePlay.this.signOut();
                                } else {
                                    GamePlay.this.signIn();
                                }
                            }
                            if (isInAchievementsButton(f1, f2) && GamePlay.this.isSignedIn()) {
                                GamePlay.this.showAchievements();
                            }
                            if (GamePlay.this.isSignedIn() && isInLeaderboardsButton(f1, f2)) {
                                // Request code 1 is used for the all-leaderboards screen, unlike
                                // 100 for single leaderboards.
                                GamePlay.this.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(GamePlay.this.apiClient),
                                        1);
                            }
                            if (isInMainHelpButton(f1, f2)) {
                                showHelp();
                            }
                            if (isInMenuButton(f1, f2)) {
                                openMenu();
                            }
                            if (isInPremiumFeatureButton(f1, f2)) {
                                if (GamePlay.this.premium) {
                                    openPremiumFeature();
                                } else {
                                    GamePlay.this.showMessage(getResources().getString(R.string.premium_required));
                                }
                            }
                        } else if (GamePlay.this.newGameConfirmOpen) {
                            if (isInYesButton(f1, f2)) {
                                GamePlay.this.newGameConfirmOpen = false;
                                loadLevel(Integer.valueOf(-1));
                            }
                            if (isInNoButton(f1, f2)) {
                                GamePlay.this.newGameConfirmOpen = false;
                            }
                        } else {
                            if (isInCloseOptionsButton(f1, f2)) {
                                GamePlay.this.optionsOpen = false;
                            }
                            if (isInOptionOnButton(f1, f2)) {
                                setOption(true);
                            }
                            if (isInOptionOffButton(f1, f2)) {
                                setOption(false);
                            }
                        }
                        // Checked in every main-menu state, including while the confirm dialog or
                        // options are open.
                        if (isInWebsiteButton(f1, f2)) {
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
         * grid lines and levelScores as a table of y grid lines. The hit tests read up to index 32
         * and index 16, so the arrays need at least 33 and 17 entries.
         */
        private boolean isInCornerButton(float f1, float f2) {
            return f1 >= GamePlay.this.columnBounds[30] && f2 >= GamePlay.this.levelScores[16];
        }

        /**
         * Left arrow spans columns 27 to 29 and rows 3 to 5. It shares its row band with the right
         * arrow.
         */
        private boolean isLeftButtonTouched(float f1, float f2) {
            return f1 >= GamePlay.this.columnBounds[27] && f1 <= GamePlay.this.columnBounds[29] && f2 >= GamePlay.this.levelScores[3]
                    && f2 <= GamePlay.this.levelScores[5];
        }

        /**
         * Right arrow spans columns 30 to 32 and the same rows as the left arrow.
         */
        private boolean isRightButtonTouched(float f1, float f2) {
            return f1 >= GamePlay.this.columnBounds[30] && f1 <= GamePlay.this.columnBounds[32] && f2 >= GamePlay.this.levelScores[3]
                    && f2 <= GamePlay.this.levelScores[5];
        }

        /**
         * Lower arrow spans columns 28 to 31 and the row band just under the left and right
         * arrows, rows 5 to 7.
         */
        private boolean isLowerButtonTouched(float f1, float f2) {
            return f1 >= GamePlay.this.columnBounds[28] && f1 <= GamePlay.this.columnBounds[31] && f2 >= GamePlay.this.levelScores[5]
                    && f2 <= GamePlay.this.levelScores[7];
        }

        /**
         * Stops all audio and returns to the main menu at difficulty 1. Afterward, level select
         * stays locked until the corner button path clears it.
         */
        private void stopAndReset() {
            GamePlay.this.levelSelectOpen = false;
            // The field is set to null after release, so the null checks elsewhere skip the
            // released player.
            if (GamePlay.this.mediaPlayer != null) {
                GamePlay.this.mediaPlayer.release();
                GamePlay.this.mediaPlayer = null;
            }
            // The pause, reset and release calls throw IllegalStateException when the player is in
            // a state that does not allow them. That exception is caught here, so the reset still
            // continues.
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
            GamePlay.this.difficulty = 1;
            loadLevel(Integer.valueOf(0));
            // Set after loadLevel, so the lock holds regardless of what loading changed.
            GamePlay.this.levelSelectLocked = true;
            if (GamePlay.this.effectPlayer != null) {
                GamePlay.this.effectPlayer.release();
            }
        }

        /**
         * Upper arrow spans columns 28 to 31 and rows 1 to 3. It touches the left and right band
         * at row 3.
         */
        private boolean isUpperButtonTouched(float f1, float f2) {
            return f1 >= GamePlay.this.columnBounds[28] && f1 <= GamePlay.this.columnBounds[31] && f2 >= GamePlay.this.levelScores[1]
                    && f2 <= GamePlay.this.levelScores[3];
        }
    }
}
