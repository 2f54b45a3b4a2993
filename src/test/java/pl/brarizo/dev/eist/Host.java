package pl.brarizo.dev.eist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.RuntimeEnvironment;

import com.android.vending.billing.StoreStandIn;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import pl.brarizo.dev.eist.billing.BillingHelper;

/**
 * The host's part of running GamePlay under Robolectric: a 1280x720 screen that the game view
 * draws into, media for the players, the stand-in store bound for billing, and the main looper.
 * With paused tasks the level loaders run only when settle() is called, for tests that step frames.
 */
final class Host {

    final StoreStandIn store = new StoreStandIn();
    final ActivityController<GamePlay> controller;
    final GamePlay game;
    final Screen screen = new Screen(1280, 720);
    private final PausedExecutorService tasks;
    /** Opened screens not yet shown by the start runner; answerStore puts here those it answers. */
    final java.util.List<ShadowActivity.IntentForResult> screens = new java.util.ArrayList<>();

    Host(boolean pausedTasks) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BillingHelper.SERVICE_ACTION).setPackage(BillingHelper.STORE_PACKAGE),
                new ComponentName(BillingHelper.STORE_PACKAGE, "StoreStandIn"), store);
        tasks = pausedTasks ? new PausedExecutorService() : null;
        if (tasks != null) ShadowPausedAsyncTask.overrideExecutor(tasks);
        controller = Robolectric.buildActivity(GamePlay.class);
        game = controller.get();
    }

    /** Creates the activity and hands its view the screen, as a device's surface would be. */
    Host create() {
        controller.create();
        game.gameView.holder = screen;
        return this;
    }

    /** Runs the queued loaders and the main looper until both are quiet. */
    void settle() {
        do {
            if (tasks != null) tasks.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        } while (tasks != null && tasks.hasQueuedTasks());
    }

    /** Real time passes for the game thread while the main looper keeps up. */
    void waitFor(long millis) throws InterruptedException {
        long end = SystemClock.uptimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            answerStore();
        } while (SystemClock.uptimeMillis() < end);
    }

    /** One frame as the game thread draws it, then its update, at 15 frames a second. */
    void frame() {
        game.fps = 15;
        game.gameView.draw();
        game.gameView.update();
        if (game.isLoading) settle();
    }

    /** Frames until the condition holds; false when it does not within the limit. */
    boolean frames(int limit, java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < limit; i++) {
            if (condition.getAsBoolean()) return true;
            frame();
        }
        return condition.getAsBoolean();
    }

    /** A started game whose player has already answered the sign-in question as given. */
    static Host started(int signIn) {
        Host host = new Host(true);
        RuntimeEnvironment.getApplication().getSharedPreferences("Eist", 0).edit().putInt("sign_int", signIn).commit();
        host.create();
        host.controller.start();
        host.settle();
        return host;
    }

    /** New game from the menu: level 1, loaded. */
    Host newGame() {
        tap(28, 5);
        return this;
    }

    /** A tap at the middle of grid cell (col, row) of the 32x18 grid. */
    void tap(int col, int row) {
        float x = game.columnBounds[col] + game.columnBounds[1] / 2;
        float y = game.rowBounds[row] + game.rowBounds[1] / 2;
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        game.gameView.dispatchTouchEvent(down);
        game.gameView.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        settle();
    }

    void key(int keyCode) {
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        settle();
    }

    /** Clicks a button of the open dialog; false when none is open. */
    boolean answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) return false;
        dialog.getButton(button).performClick();
        settle();
        return true;
    }

    /** The store's purchase screen, when the game opened it, hands back the store's answer. */
    void answerStore() {
        ShadowActivity activity = shadowOf((Activity) game);
        ShadowActivity.IntentForResult opened = activity.peekNextStartedActivityForResult();
        if (opened != null && StoreStandIn.PURCHASE_SCREEN.equals(opened.intent.getAction())) {
            screens.add(activity.getNextStartedActivityForResult());
            activity.receiveResult(opened.intent, store.purchaseResultCode(), store.purchaseResult());
            settle();
        }
    }

    /** Whether the bitmap shows the full-screen drawable, compared at the middle of each grid cell. */
    boolean shows(Bitmap shown, int id) {
        Bitmap drawable = android.graphics.BitmapFactory.decodeResource(game.getResources(), id);
        for (int col = 0; col < 32; col++) {
            for (int row = 0; row < 18; row++) {
                int x = col * 40 + 20, y = row * 40 + 20;
                if (shown.getPixel(x, y) != drawable.getPixel(x, y)) return false;
            }
        }
        return true;
    }

    void shot(String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            screen.copy().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * A surface backed by a bitmap: each posted frame is kept for screenshots. Like a display, it
     * hands out at most 60 canvases a second.
     */
    static final class Screen implements SurfaceHolder {
        private final Bitmap back;
        private final Bitmap shown;
        private final Canvas backCanvas;
        private final Canvas shownCanvas;
        private long nextFrame;
        private final Surface surface = new Surface() {
            @Override
            public boolean isValid() {
                return true;
            }
        };

        Screen(int width, int height) {
            back = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            shown = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            backCanvas = new Canvas(back);
            shownCanvas = new Canvas(shown);
        }

        synchronized Bitmap copy() {
            return shown.copy(Bitmap.Config.ARGB_8888, false);
        }

        /** The colour of a pixel of the last posted frame. */
        synchronized int pixel(int x, int y) {
            return shown.getPixel(x, y);
        }

        @Override
        public Canvas lockCanvas() {
            long wait = nextFrame - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            nextFrame = System.nanoTime() + 16_000_000;
            return backCanvas;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            shownCanvas.drawBitmap(back, 0, 0, null);
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, back.getWidth(), back.getHeight());
        }

        @Override
        public void addCallback(Callback callback) {
        }

        @Override
        public void removeCallback(Callback callback) {
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }
    }
}
