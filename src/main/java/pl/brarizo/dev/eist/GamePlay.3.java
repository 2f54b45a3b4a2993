package pl.brarizo.dev.eist;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import pl.brarizo.dev.eist.util.GameEvents;

public class GamePlay extends GameBase implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, GameEvents.GameEventListener {

	Bitmap boardSpriteA;


	// =====================================================================
	//  Bitmaps
	// =====================================================================

	Bitmap boardSpriteB;
	Bitmap boardSpriteC;
	Bitmap currentSprite;
	Bitmap boardSpriteD;
	Bitmap boardSpriteE;
	Bitmap boardSpriteF;
	Bitmap boardSpriteG;
	Bitmap boardSpriteH;
	Bitmap boardSpriteI;
	Bitmap boardSpriteJ;
	Bitmap boardSpriteK;
	Bitmap boardSpriteL;
	Bitmap boardSpriteM;
	Bitmap boardSpriteN;
	Bitmap boardSpriteO;
	Bitmap boardSpriteP;
	Bitmap boardSpriteQ;
	Bitmap boardSpriteR;
	Bitmap boardSpriteS;
	Bitmap boardSpriteT;
	Bitmap frameSprite;
	Bitmap exitOpenSprite;
	Bitmap amuletSprite;
	Bitmap ornamentSprite;
	Bitmap coinSprite;
	Bitmap doorHorizontalSprite;
	Bitmap doorVerticalSprite;
	Bitmap activeButton;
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

	float drawScale;

	/** Size the level board and screen images are scaled to */
	private float baseRatio;
	private float boardHeight;

	// -- Player sprites ----------------------------------------------------
	Bitmap activeBitmap;
	Bitmap playerRightAltBitmap;
	Bitmap playerLeftBitmap;
	Bitmap playerSpriteFour;
	Bitmap playerDownBitmap;
	Bitmap fallRightBitmap;
	Bitmap fallLeftBitmap;
	Bitmap fallUpBitmap;
	Bitmap fallDownBitmap;

	Bitmap blankFrameBitmap;
	Bitmap arrowRightButtonSelectedBitmap;
	Bitmap arrowLeftButtonSelectedBitmap;
	Bitmap arrowUpButtonSelectedBitmap;
	Bitmap arrowDownButtonSelectedBitmap;
	Bitmap bombSprite5;
	Bitmap levelBadge;
	Bitmap scoreBitmap;
	Bitmap infoPanel;

	/**
	 * Releases every bitmap field, including backgroundBitmap. The fields still point to the
	 * recycled bitmaps, so each one has to be reloaded before it is drawn again.
	 */
	public void recycleBitmaps() {
		recycleBitmap(activeBitmap);
		recycleBitmap(playerRightAltBitmap);
		recycleBitmap(playerLeftBitmap);
		recycleBitmap(playerSpriteFour);
		recycleBitmap(playerDownBitmap);
		recycleBitmap(exitOpenSprite);
		recycleBitmap(activeButton);
		recycleBitmap(fallRightBitmap);
		recycleBitmap(fallLeftBitmap);
		recycleBitmap(fallUpBitmap);
		recycleBitmap(fallDownBitmap);
		recycleBitmap(blankFrameBitmap);
		recycleBitmap(arrowRightButtonSelectedBitmap);
		recycleBitmap(arrowLeftButtonSelectedBitmap);
		recycleBitmap(arrowUpButtonSelectedBitmap);
		recycleBitmap(arrowDownButtonSelectedBitmap);
		recycleBitmap(bombSprite5);
		recycleBitmap(backgroundBitmap);
		recycleBitmap(levelBadge);
		recycleBitmap(scoreBitmap);
		recycleBitmap(infoPanel);
		recycleBitmap(boardSpriteA);
		recycleBitmap(boardSpriteB);
		recycleBitmap(boardSpriteC);
		recycleBitmap(currentSprite);
		recycleBitmap(boardSpriteD);
		recycleBitmap(boardSpriteE);
		recycleBitmap(boardSpriteF);
		recycleBitmap(boardSpriteG);
		recycleBitmap(boardSpriteH);
		recycleBitmap(boardSpriteI);
		recycleBitmap(boardSpriteJ);
		recycleBitmap(boardSpriteK);
		recycleBitmap(boardSpriteL);
		recycleBitmap(boardSpriteM);
		recycleBitmap(boardSpriteN);
		recycleBitmap(boardSpriteO);
		recycleBitmap(boardSpriteP);
		recycleBitmap(boardSpriteQ);
		recycleBitmap(boardSpriteR);
		recycleBitmap(boardSpriteS);
		recycleBitmap(boardSpriteT);
		recycleBitmap(amuletSprite);
		recycleBitmap(ornamentSprite);
		recycleBitmap(frameSprite);
		recycleBitmap(coinSprite);
		recycleBitmap(doorHorizontalSprite);
		recycleBitmap(doorVerticalSprite);
		recycleBitmap(cursorSprite0);
		recycleBitmap(cursorSprite1);
		recycleBitmap(ammoSprite);
		recycleBitmap(introMuteBitmap);
		recycleBitmap(loadingBitmap);
		recycleBitmap(lifeBitmap);
		recycleBitmap(lifeInactiveBitmap);
		recycleBitmap(hintSprite);
		recycleBitmap(googleBitmap);
		recycleBitmap(leaderboardBitmap);
		recycleBitmap(achievementSprite);
		recycleBitmap(snapshotContinueBitmap);
		recycleBitmap(snapshotFloppyBitmap);
		recycleBitmap(googleSigninBitmap);
	}

	// =====================================================================
	//  Runtime / loading state
	// =====================================================================

	/** Which intro / end screen the screen image loader shows next */
	public int difficulty = 1;

	/**
	 * Both constants are final instance fields, so every constructor has to assign them.
	 */
	final int ITEM_SIX;

	final int ITEM_SEVEN;

	public boolean running;


	// =====================================================================
	//  GameView
	// =====================================================================

	class GameView extends SurfaceView implements Runnable {
		Thread gameThread = null;
		SurfaceHolder holder;
		volatile boolean running;

		Canvas canvas;

		int columnCount;
		int pixelA;

		float touchX;
		float touchY;
		Float downX;
		Float downY;
		int cellCount;
		int bottomMargin;
		int cellIndexI;
		int cellIndexJ;
		int cellIndexK;
		private long frameStartTimeMs;

		Paint orangeTextPaint;
		Paint linePaint;
		Paint gridPaint;
		Paint backgroundPaint;
		Paint textPaint;
		Paint buttonPaint;
		float alphaScale;
		Paint borderPaint;
		Paint highlightPaint;
		Paint shadowPaint;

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
				// Reposts itself on the handler's looper, so this body runs over and over without
				// ever being started as a thread. The frame only advances once more than 100 ms
				// have passed since the last step, wrapping from 7 back to 0.
				handler.post(this);
			}
		};

		private float cellWidth;
		private float cellHeight;
		private RectF dirtyRect;
		private Rect srcRect;
		private Rect dstRect;
		private int gridX;
		private int animFrame;
		private long fastStep;
		private long lastAnimTimeMs;
		private Rect bounds;
		private int frameDelay;
		float offsetX;
		float offsetY;
		boolean blocked = false;
		boolean isPressed = false;
		int bumpCount = 0;
		boolean pathDone = true;
		boolean isRunning = false;
		boolean enabled = true;
		Integer pendingAction = null;
		boolean flagN;
		boolean flagO;
		float alpha = 0;

		final int gridLeft;
		final int gridTop;

		final int backgroundColor;

	}

	boolean imageReady;
	/** Y coordinate of each board row */
	public float[] levelScores;
	/** X coordinate of each board column */
	public float[] columnBounds;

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

		String levelPrefix;
		int tileWidth;
		int tileHeight;

		/**
		 * Tile sizes are truncated to int once, when the task is created, so later changes to the
		 * cell size do not affect this load.
		 */
		private LevelLoadTask() {
			// Zero-pads levels below 10, so level 7 reads assets starting "07" and level 12 reads
			// "12".
			levelPrefix = currentLevel < 10 ? ("0" + currentLevel) : ("" + currentLevel);
			tileWidth = (int) cellPixelWidth;
			tileHeight = (int) cellPixelHeight;
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Gives the board decode the highest thread priority (10), while the screen image
			// loader below runs at the lowest (1).
			Thread.currentThread().setPriority(10);

			// 1. Level board
			if (currentLevel > 0) {
				try {
					InputStream boardStream = getAssets().open(levelPrefix + "board.png");
					Bitmap scaledBoard = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(boardStream),
							(int) baseRatio, (int) boardHeight, true);
					backgroundBitmap = scaledBoard;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// Level 0 takes its board from a bundled drawable rather than from assets.
				Bitmap defaultBoard = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.level00board),
						(int) baseRatio, (int) boardHeight, true);
				backgroundBitmap = defaultBoard;
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			isLoading = true;
			loadProgress = 0;
		}

		/** Loads level sprites and configuration files from assets once the board is ready. */
		@Override
		protected void onPostExecute(Void result) {

			loadProgress = 30;

			// 2a. Amulet sprite
			try {
				InputStream s = getAssets().open(levelPrefix + "amulet.png");
				amuletSprite = BitmapFactory.decodeStream(s);
				// Amulet and ornament bitmaps are tileScale tiles wide and one tile high; the
				// other sprites are scaled to a single tile.
				amuletSprite = Bitmap.createScaledBitmap(amuletSprite, tileWidth * tileScale, tileHeight, true);
				loadProgress = 60;
			} catch (IOException e) {
				e.printStackTrace();
			}

			// 2b. Ornament sprite
			try {
				InputStream s = getAssets().open(levelPrefix + "ornament.png");
				ornamentSprite = BitmapFactory.decodeStream(s);
				ornamentSprite = Bitmap.createScaledBitmap(ornamentSprite, tileWidth * tileScale, tileHeight, true);
				loadProgress = 75;
			} catch (IOException e) {
				e.printStackTrace();
			}

			// 2c. Key sprite
			try {
				InputStream s = getAssets().open(levelPrefix + "key.png");
				coinSprite = BitmapFactory.decodeStream(s);
				coinSprite = Bitmap.createScaledBitmap(coinSprite, tileWidth, tileHeight, true);
				loadProgress = 90;
			} catch (IOException e) {
				e.printStackTrace();
			}

			// 2d. Horizontal door sprite
			try {
				InputStream s = getAssets().open(levelPrefix + "door_h.png");
				doorHorizontalSprite = BitmapFactory.decodeStream(s);
				doorHorizontalSprite = Bitmap.createScaledBitmap(doorHorizontalSprite, tileWidth, tileHeight, true);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// 2e. Vertical door sprite
			try {
				InputStream s = getAssets().open(levelPrefix + "door_v.png");
				doorVerticalSprite = BitmapFactory.decodeStream(s);
				doorVerticalSprite = Bitmap.createScaledBitmap(doorVerticalSprite, tileWidth, tileHeight, true);
				loadProgress = 120;
			} catch (IOException e) {
				e.printStackTrace();
			}

			// 2f. Exit – closed sprite
			try {
				InputStream s = getAssets().open(levelPrefix + "exit_closed.png");
				activeButton = BitmapFactory.decodeStream(s);
				activeButton = Bitmap.createScaledBitmap(activeButton, tileWidth, tileHeight, true);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// 2g. Exit – open sprite
			try {
				InputStream s = getAssets().open(levelPrefix + "exit_open.png");
				exitOpenSprite = BitmapFactory.decodeStream(s);
				exitOpenSprite = Bitmap.createScaledBitmap(exitOpenSprite, tileWidth, tileHeight, true);
				loadProgress = 150;
			} catch (IOException e) {
				e.printStackTrace();
			}

			// 2h. Horizontal ladder sprite
			try {
				InputStream s = getAssets().open(levelPrefix + "ladder_h.png");
				cursorSprite0 = BitmapFactory.decodeStream(s);
				// The cast binds before the multiply, so the cell size is truncated first and then
				// doubled. For example, 10.6 becomes 10 and then 20.
				cursorSprite0 = Bitmap.createScaledBitmap(cursorSprite0, (int) gridCellWidth, (int) gridCellHeight * 2, true);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// 2i. Vertical ladder sprite
			try {
				InputStream s = getAssets().open(levelPrefix + "ladder_v.png");
				cursorSprite1 = BitmapFactory.decodeStream(s);
				// Width and height are swapped relative to the horizontal ladder, so this sprite
				// is two grid cells wide and one tall.
				cursorSprite1 = Bitmap.createScaledBitmap(cursorSprite1, (int) gridCellHeight * 2, (int) gridCellWidth, true);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// -- Level configuration data files ---------------------------

			// 3a. level.dat — player / level entry data
			String levelData = readTextFile(levelPrefix + "level.dat");
			// When level.dat is absent, levelX, levelY, startX, startY, startDirection and
			// selectedSlotIndex keep whatever values they already had.
			if (levelData != null) {

				String[] fields = levelData.split(",");
				// level.dat is one line of six comma-separated integers: entry column, entry row,
				// start direction, start column, start row, selected slot index. Columns and rows
				// are indices into columnBounds and levelScores, not pixels.
				levelX = columnBounds[Integer.valueOf(fields[0])];
				levelY = levelScores[Integer.valueOf(fields[1])];

				startDirection = Integer.valueOf(fields[2]);

				startX = columnBounds[Integer.valueOf(fields[3])];
				startY = levelScores[Integer.valueOf(fields[4])];
				selectedSlotIndex = Integer.valueOf(fields[5]);
			}

			// Entry tile rect
			boardRect = new RectF(levelX, 0, levelX + cellPixelWidth, cellPixelHeight);

			// Rect at start position
			float startRectCenterX = startX + gridCellWidth;
			float startRectCenterY = startY + gridCellHeight;
			// A 20 by 20 square centred one grid cell right of and below the start position. For
			// example, startX 100 with gridCellWidth 30 puts the centre at 130 and the rect from
			// 120 to 140.
			startRect = new RectF(startRectCenterX - 10, startRectCenterY - 10, startRectCenterX + 10, startRectCenterY + 10);

			// Set initial player sprite based on start direction
			switch (startDirection) {
				// Direction 1 and any unknown value both use playerRightAltBitmap.
				case 1: {
					activeBitmap = playerRightAltBitmap;
					break;
				}
				case 2: {
					activeBitmap = playerLeftBitmap;
					break;
				}
				case 3: {
					activeBitmap = playerDownBitmap;
					break;
				}
				case 4: {
					activeBitmap = playerSpriteFour;
					break;
				}
				default: {
					activeBitmap = playerRightAltBitmap;
					break;
				}
			}

			// 3b. arrows.dat — directional arrow tiles
			String arrowData = readTextFile(levelPrefix + "arrows.dat");
			arrowList = new ArrayList<>();

			// Each ':'-separated entry is "column,row,direction". A missing or empty arrows.dat
			// leaves arrowList empty.
			if (arrowData != null && !arrowData.equals("")) {
				for (String entry : arrowData.split(":")) {
					String[] fields = entry.split(",");
					float col = columnBounds[Integer.valueOf(fields[0])];
					float row = levelScores[Integer.valueOf(fields[1])];

					final Arrow arrow = new GameBase.Arrow();
					arrow.setX(col);
					arrow.setY(row);
					// Hit rect is the cell shrunk by insetX and insetY on each side. For example,
					// col 100, cellPixelWidth 40 and insetX 5 give left 105 and right 135.
					arrow.setRect(new RectF(insetX + col, insetY + row, ((col + cellPixelWidth) - insetX), ((row + cellPixelHeight) - insetY)));
					arrow.setDirection(Integer.valueOf(fields[2]).intValue());
					arrowList.add(arrow);
				}
			}

			// 3c. amulets.dat
			String amuletData = readTextFile(levelPrefix + "amulets.dat");
			amuletList = new ArrayList<>();

			if (amuletData != null) {
				for (String entry : amuletData.split(":")) {
					String[] fields = entry.split(",");
					float col = columnBounds[Integer.valueOf(fields[0])];
					float row = levelScores[Integer.valueOf(fields[1])];

					final Amulet amulet = new GameBase.Amulet();
					amulet.setX(col);
					amulet.setY(row);
					amulet.setRect(new RectF(insetX + col, insetY + row, (col + cellPixelWidth) - insetX, (row + cellPixelHeight) - insetY));
					amuletList.add(amulet);
				}
			}

			loadProgress = 180;

			// 3d. ornaments.dat
			String ornamentData = readTextFile(levelPrefix + "ornaments.dat");
			ornamentList = new ArrayList<>();

			if (ornamentData != null) {
				for (String entry : ornamentData.split(":")) {
					String[] fields = entry.split(",");
					float col = columnBounds[Integer.valueOf(fields[0])];
					float row = levelScores[Integer.valueOf(fields[1])];

					final Ornament ornament = new GameBase.Ornament();
					ornament.setX(col);
					ornament.setY(row);
					new RectF(insetX + col, insetY + row, (col + cellPixelWidth) - insetX, (row + cellPixelHeight) - insetY);
					ornamentList.add(ornament);
				}
			}

			loadProgress = 195;

			// 3e. teleports.dat
			String teleportData = readTextFile(levelPrefix + "teleports.dat");
			teleportList = new ArrayList<>();

			if (teleportData != null) {
				for (String entry : teleportData.split(":")) {
					String[] fields = entry.split(",");
					float col = columnBounds[Integer.valueOf(fields[0])];
					float row = levelScores[Integer.valueOf(fields[1])];

					final Teleport teleport = new GameBase.Teleport();
					teleport.setX(col);
					teleport.setY(row);
					teleport.setRect(new RectF(insetX + col, insetY + row, (col + cellPixelWidth) - insetX, (row + cellPixelHeight) - insetY));
					teleportList.add(teleport);
				}
			}

			loadProgress = 210;

			// 3f. keys.dat
			String keyData = readTextFile(levelPrefix + "keys.dat");
			keyList = new ArrayList<>();

			if (keyData != null) {
				for (String entry : keyData.split(":")) {
					String[] fields = entry.split(",");
					float col = columnBounds[Integer.valueOf(fields[0])];
					float row = levelScores[Integer.valueOf(fields[1])];

					final Key key = new GameBase.Key();
					key.setX(col);
					key.setY(row);
					key.setRect(new RectF(insetX + col, insetY + row, (col + cellPixelWidth) - insetX, (row + cellPixelHeight) - insetY));
					keyList.add(key);
				}
			}

			loadProgress = 240;

			// 3g. doors.dat
			String doorData = readTextFile(levelPrefix + "doors.dat");
			doorList = new ArrayList<>();

			if (doorData != null) {
				for (String entry : doorData.split(":")) {
					String[] fields = entry.split(",");
					float col = columnBounds[Integer.valueOf(fields[0])];
					float row = levelScores[Integer.valueOf(fields[1])];

					final Door door = new GameBase.Door();
					door.setX(col);
					door.setY(row);
					// Field 2 is the orientation. With 0 the rect is inset only horizontally and
					// spans the full cell height; any other value insets it only vertically.
					door.setRect((Integer.valueOf(fields[2]).intValue() == 0) ? new RectF(insetX + col, row, (col + cellPixelWidth) - insetX, cellPixelHeight + row) : new RectF(col, insetY + row, cellPixelWidth + col, (row + cellPixelWidth) - insetY));
					door.setOrientation(Integer.valueOf(fields[2]).intValue());
					doorList.add(door);
				}
			}

			loadProgress = 270;

			// 3h. slots.dat
			String slotData = readTextFile(levelPrefix + "slots.dat");
			slotList = new ArrayList<>();

			if (slotData != null) {
				for (String entry : slotData.split(":")) {
					String[] fields = entry.split(",");
					float col = columnBounds[Integer.valueOf(fields[0])];
					float row = levelScores[Integer.valueOf(fields[1])];

					final Slot slot = new GameBase.Slot();
					slot.setX(col);
					slot.setY(row);
					// Orientation 0 gives a slot one grid cell wide and two tall; otherwise it is
					// two wide and one tall, matching the ladder_h and ladder_v sprite sizes.
					slot.setRect((Integer.valueOf(fields[2]).intValue() == 0) ? new RectF(col, row, col + gridCellWidth, row + (gridCellHeight * 2)) : new RectF(col, row, col + (gridCellWidth * 2), row + gridCellHeight));
					slot.setOrientation(Integer.valueOf(fields[2]).intValue());
					slotList.add(slot);
				}
			}


			// selectedSlotIndex comes from field 5 of level.dat and must be a valid index into
			// slotList, so slots.dat has to list at least selectedSlotIndex + 1 entries or this
			// throws IndexOutOfBoundsException.
			activeSlotRect = slotList.get(selectedSlotIndex).getRect();
			activeSlotOrigin = slotList.get(selectedSlotIndex).getOrigin();

			loadProgress = 300;

			// 3i. lifes.dat
			String lifeData = readTextFile(levelPrefix + "lifes.dat");
			lifeList = new ArrayList<>();

			// When lives are disabled, lifes.dat is not parsed and lifeList stays empty.
			if (lifeData != null && !livesDisabled) {
				for (String entry : lifeData.split(":")) {
					String[] fields = entry.split(",");
					float col = columnBounds[Integer.valueOf(fields[0])];
					float row = levelScores[Integer.valueOf(fields[1])];

					final Life life = new GameBase.Life();
					life.setX(col);
					life.setY(row);
					life.setRect(new RectF(insetX + col, insetY + row, (col + cellPixelWidth) - insetX, (row + cellPixelHeight) - insetY));
					lifeList.add(life);
				}
			}

			loadProgress = 330;


			// Set before isLoading is cleared, so the level data is marked ready by the time
			// loading ends.
			dataReady = true;

			// Level 0 also loads a screen image
			if (currentLevel == 0) {
				(new ScreenImageLoader()).execute();
			}

			isLoading = false;
			loadProgress = 0;
		}
	}

	private class ScreenImageLoader extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			Thread.currentThread().setPriority(1);

			// Cycle through the intro images; 5 and 6 show the won / lost screens
			switch (difficulty) {
				case 1: {

					loadedBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.intro01);
					difficulty = 2;
					break;
				}
				case 2: {
					loadedBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.intro02);
					difficulty = 3;
					break;
				}
				case 3: {
					loadedBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.intro03);
					difficulty = 4;
					break;
				}
				case 4: {
					loadedBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.intro04);
					difficulty = 1;
					break;
				}
				case 5:
					loadedBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.you_won);
					difficulty = 1;
					break;
				case 6:
					loadedBitmap = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.you_lost);
					difficulty = 1;
					break;
			}

			// Scaled to the same size as the level board, so it can replace backgroundBitmap
			// directly.
			loadedBitmap = Bitmap.createScaledBitmap(loadedBitmap, (int) baseRatio, (int) boardHeight, true);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Swapped in on the UI thread once decoding has finished; imageReady marks that the
			// new image is in place.
			backgroundBitmap = loadedBitmap;
			imageReady = true;
		}
	}
}
