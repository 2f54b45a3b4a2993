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
import android.graphics.Paint;
import android.hardware.input.InputManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.example.games.basegameutils.BaseGameUtils;
import java.math.BigInteger;
import java.util.Random;
import pl.brarizo.dev.eist.billing.BillingHelper;
import pl.brarizo.dev.eist.billing.BillingInventory;
import pl.brarizo.dev.eist.billing.BillingResult;

// Main game activity: achievements, billing, sign-in and sign-out, music,
// input device detection, key and motion handling and the activity lifecycle.
public class GamePlay extends GameBase implements 
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		BillingInventory.BroadcastListener {


	public boolean paused;
	public boolean backPressHandled;
	public boolean exitConfirmed;
	int savedLevel;
	float aimX;
	float aimY;
	GameView gameView;
	BillingHelper billingHelper;
	BillingInventory billingInventory;
	BillingHelper.QueryInventoryListener inventoryListener;
	BillingHelper.PurchaseFinishedListener purchaseFinishedListener;
	GameEventListener connectionListener;
	boolean gamepadOnly;
	Paint textPaint;
	Bitmap boardSpriteM;
	Bitmap boardSpriteN;
	Bitmap boardSpriteO;
	Bitmap boardSpriteP;
	Bitmap boardSpriteQ;
	Bitmap boardSpriteS;
	Bitmap boardSpriteT;
	Bitmap currentSprite;
	int bombType;

	private GoogleApiClient apiClient;
	private float baseRatio;

	public boolean running;

	public int currentLevel2 = 0;
	public int difficulty = 1;
	public int combo = 0;
	public int frameCount = 0;

	final int ITEM_SIX;
	final int ITEM_SEVEN;
	final int ITEM_EIGHT;
	final int ITEM_TEN;
	final int ITEM_TWELVE;
	final int ITEM_THIRTEEN;
	final int ITEM_NINE;

	public boolean helpOpen;
	boolean dragging;
	boolean confirmRestart;
	boolean isDialogOpen;
	int gameState; // 0 touchscreen, 1 other input, 2 gamepad

	float densityScale;

	Integer lastMotionAction;

	boolean[] buttonPressed;


	protected void unlockLevelAchievement(int toLevel) {

		// Only levels 3, 10, 20, 30 and 40 do anything. The rating flag is set whether or not the
		// player is signed in.
		switch(toLevel) {

		case 3:
			if(isSignedIn()) { // beginner
				Games.g.a(apiClient,getString(R.string.achievement_beginner));
			}
			// The prompt is raised only while "rating" is 0 or 2. Choosing to rate stores 1, which
			// ends it.
			showRating = preferences.getInt("rating", 0) == 0 
			|| preferences.getInt("rating", 0) == 2 ? true : false;
			break;

		case 10:
			if(isSignedIn()) { // player
				Games.g.a(apiClient,getString(R.string.achievement_player)); 
			}
			showRating = preferences.getInt("rating", 0) == 0
			|| preferences.getInt("rating", 0) == 2 ? true : false;
			break;

		case 20:
			if(isSignedIn()) { // advanced
				Games.g.a(apiClient,getString(R.string.achievement_advanced));
			}
			showRating = preferences.getInt("rating", 0) == 0 
			|| preferences.getInt("rating", 0) == 2 ? true : false;
			break;

		case 30:
			if(isSignedIn()) { // expert
				Games.g.a(apiClient,getString(R.string.achievement_expert));
			}
			showRating = preferences.getInt("rating", 0) == 0 
			|| preferences.getInt("rating", 0) == 2 ? true : false;
			break;

		case 40:
			if(isSignedIn()) { // master
				Games.g.a(apiClient,getString(R.string.achievement_master));
			}
			showRating = preferences.getInt("rating", 0) == 0 
			|| preferences.getInt("rating", 0) == 2 ? true : false;
			break;
	
		}
		
	}

	@Override
	public void queryPurchases() {

		// If another async billing operation is running, the player sees an error and nothing is
		// queued.
		try {
			billingHelper.queryInventoryAsync(inventoryListener);
		} catch (BillingHelper.QueryInventoryException e) {

			showError(getResources().getString(R.string.billing_another_async));
		}

	}

	public void buyExtraLives() {
		try {
			// Request code 10001 must stay distinct from the sign-in code 9001, since both results
			// arrive in onActivityResult.
			billingHelper.launchPurchaseFlow(GamePlay.this, "extra_lives", 10001, 
					purchaseFinishedListener, "");
		} catch (BillingHelper.QueryInventoryException e) {

			showError(getResources().getString(R.string.billing_error_launching));
		}

	}


	public void updateMaxLevel() {

		maxUnlockedLevel = preferences.getInt("maxlevel", 1);
		// This steps one level forward, never past the last unlocked level.
		if(currentLevel < maxUnlockedLevel)	currentLevel++;

	}

	public void detectInputDevices() {

		buttonPressed = getInputDeviceTypes();
		// This is true only when a touchscreen is present and no gamepad, joystick, mouse or
		// touchpad is attached.
		gamepadOnly = buttonPressed[0] &&	!buttonPressed[1] && !buttonPressed[2];

		// A gamepad wins over a touchscreen, so a phone with a paired controller gets gameState 2
		// and the controls below.
		if(buttonPressed[1]) {
			gameState = 2;
			densityScale = 25f;
		} else if(buttonPressed[0]) {
			gameState = 0;
			densityScale = 15f;
		} else {
			gameState = 1;
			densityScale = 20f;
		}

		// detectInputDevices writes into gameView, so it must run only after gameView exists;
		// onCreate creates the view first for this reason. For example, a baseRatio of 30 gives an
		// alphaScale of 1.2 with a gamepad, 1.5 with other input and 2 with touchscreen only.
		gameView.alphaScale = baseRatio / densityScale;
	}

	public boolean[] getInputDeviceTypes() {

		// Index 0 is touchscreen, 1 is gamepad or joystick, 2 is mouse or touchpad.
		boolean[] deviceTypes = { false, false, false };
		int[] deviceIds = InputDevice.getDeviceIds();
		for(int id : deviceIds) {

			InputDevice device = InputDevice.getDevice(id);
			int sources = device.getSources();

			// The source constants include their class bits, so comparing against the whole mask
			// needs both the class and the specific source bits.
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

	public void playMenuMusic() {

		if(mediaPlayer == null) {
			mediaPlayer = MediaPlayer.create(this, R.raw.eist);
			mediaPlayer.setLooping(true);
		}

		// This re-check lets an existing player resume from where it paused instead of being
		// recreated.
		if(mediaPlayer != null) {
			mediaPlayer.start();
			mediaPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer player) {
				}

			});
		}

	}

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


	public void saveAndExit() {


		// canSave starts false in onCreate. Until something sets it, exiting writes nothing and
		// releases nothing.
		if(canSave) {

			SharedPreferences.Editor editor = preferences.edit();

			// save only if a level is in progress

			if(currentLevel != 0) {

				editor.putInt("level", currentLevel);
				editor.putInt("lifes", lives);

				// A level left in progress unlocks the next one, clamped to totalLevels. For
				// example, currentLevel 7 with maxUnlockedLevel 5 stores 8, and currentLevel 40
				// with totalLevels 40 stores 40.
				if(currentLevel + 1 > maxUnlockedLevel) {

					if(currentLevel + 1 <= totalLevels)
						editor.putInt("maxlevel", currentLevel + 1);
					else
						editor.putInt("maxlevel", totalLevels);

				} else {

					editor.putInt("maxlevel", maxUnlockedLevel);

				}              

			}

			editor.putBoolean("mute_music", isDialogOpen);

			editor.apply();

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

		super.onActivityResult(requestCode, resultCode, intent);

		// Sign-in and snapshot results are processed only while billingHelper is set.
		if(billingHelper != null) {


			if (!billingHelper.handleActivityResult(requestCode, resultCode, intent)) {
				// not handled by the billing helper
				super.onActivityResult(requestCode, resultCode, intent);
			}
			else {
				Log.d("GamePlay", "onActivityResult handled by IABUtil.");
			}


			// sign-in request
			if (requestCode == 9001) {

				// This is cleared whether or not sign-in succeeded.
				signInPending = false;

				if (resultCode == RESULT_OK) {

					apiClient.b();

				} else {

					BaseGameUtils.showActivityResultError(this, requestCode, resultCode, R.string.signin_other_error);

				}

			}


			// Snapshot results are recognised by their extras rather than by request code 1002. An
			// existing snapshot is loaded by its name, and a new one is saved under a fresh name.
			if (intent != null) {

				if (intent.hasExtra("com.google.android.gms.games.SNAPSHOT_METADATA")) {

					SnapshotMetadata metadata = intent.getParcelableExtra("com.google.android.gms.games.SNAPSHOT_METADATA");

					snapshotName = metadata.g();
					loadGameSnapshot(snapshotName);
				} else if (intent.hasExtra("com.google.android.gms.games.SNAPSHOT_NEW")) {

					// 281 random bits written in base 13 give at most 76 digits after the prefix.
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
		
		// Leftover players are released first so a recreated activity does not play two tracks.
		releaseMediaPlayers();

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		preferences = getSharedPreferences("Eist",Context.MODE_PRIVATE);


		signInTitle =
				getResources().getString(R.string.sign_in_title);

		canSave = false;


		textPaint  = new Paint(); 
		textPaint.setARGB(255,255,255,255);

		try {
			versionName = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {

			// The about dialog shows "?" when the package lookup fails.
			versionName = "?";
			e.printStackTrace();
		}

		apiClient = new GoogleApiClient.Builder(this)
				.a((GoogleApiClient.ConnectionCallbacks) this)
				.a((GoogleApiClient.OnConnectionFailedListener) this)
				.a(Games.c)
				.a(Games.b)
				.a(Drive.f)
				.a(Drive.c)
				.b();


		gameView = new GameView(this);
		setContentView(gameView);

		detectInputDevices();

		InputManager inputManager = (InputManager)
				getSystemService(Context.INPUT_SERVICE);
		// With a null handler the callbacks run on this thread's looper. Each one rescans every
		// device, so gameState can change mid-game.
		inputManager.registerInputDeviceListener(
				new InputManager.InputDeviceListener() {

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

		billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {

			@Override
			public void onSetupFinished(BillingResult result) {

				if (!result.isSuccess()) {

					showError(getResources().getString(R.string.billing_problem_setting)
							+ ": " + result);

				} else {

					// This is checked again because onDestroy may have disposed of and nulled the
					// helper before setup finished.
					if(billingHelper != null) {

						billingInventory = new BillingInventory(GamePlay.this);

						IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");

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

		// billingInventory is non-null only if billing setup succeeded and registered it as a
		// receiver.
		if(billingInventory != null)
			unregisterReceiver(billingInventory);

		if(billingHelper != null) {
			billingHelper.dispose();
			billingHelper = null;
		}		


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

		boolean handled = false;

		int crtButtonIndex;

		// Only joystick events in gamepad mode come here. Unhandled ones return false without
		// reaching super. lastMotionAction records the index even when nothing happens.
		if(GameEventListener.isJoystickEvent(event) && gameState == 2) {

			crtButtonIndex = connectionListener.getButtonIndex(event);
			lastMotionAction = crtButtonIndex;

			switch(crtButtonIndex) {
			case 0:

				if(!paused) {

					if(currentLevel > 0) {
						bombType = 4;
						currentSprite = boardSpriteP;
						handled = true;
					} else {
						break;
					}
				} else {
					updateMaxLevel();             
					handled = true;
				}

				break;
			case 1:

				if(!paused) {

					if(currentLevel > 0) {
						bombType = 2;
						currentSprite = boardSpriteN;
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
						bombType = 1;
						currentSprite = boardSpriteO;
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
						bombType = 3;
						currentSprite = boardSpriteQ;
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

		// While input is blocked, every key goes straight to the default handling.
		if(inputBlocked) return super.onKeyDown(keyCode, event);

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_BUTTON_Y:
			// The first back press asks for confirmation. A second one, once exitConfirmed is set,
			// saves and exits.
			if(!exitConfirmed) {
				handleBackPress();
			} else {
				saveAndExit();
			}

			// Every listed key is consumed even when it changes nothing, so super never sees these
			// keys.
			handled = true;
			break;			
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_BUTTON_X:
			gameView.updateShipMode();
			handled = true;
			break;
		case KeyEvent.KEYCODE_F:
			dragging = dragging ? false : true;
			handled = true;
			break;
		// Messages close in this order: exit confirmation, back prompt, help, pause. One message
		// closes per press.
		case KeyEvent.KEYCODE_BUTTON_A:
			// Closes the topmost open message.
			if(exitConfirmed) {
				exitConfirmed = false;
			} else if(backPressHandled) {
				backPressHandled = false;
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
			if(gameState == 2) {
				// The tap lands at the aim point shifted by the screen offset, as if the screen
				// had been touched there.
				gameView.handleTouch(aimX + offsetX, aimY+offsetY);
			}

			handled = true;
			break;
		case KeyEvent.KEYCODE_BUTTON_R1:
		case KeyEvent.KEYCODE_BUTTON_R2:
		case KeyEvent.KEYCODE_BUTTON_THUMBR:
			if(!paused && currentLevel > 0 && gameState==2) {

				bombType = 5;
				currentSprite = boardSpriteT;

			}

			handled = true;
			break;
		case KeyEvent.KEYCODE_BUTTON_START:
			if(gameState == 2) {
				if(!backPressHandled && !helpOpen) {
					if(paused) {
						SharedPreferences.Editor editor = preferences.edit();
						editor.putInt("level", currentLevel);
						editor.apply();
						gameView.resetLevel(null);

						paused = false;
					} else {
						if(currentLevel > 0) {              
							confirmRestart = true;                
						} else {
							// On the menu, a saved level above 1 first opens the back prompt.
							// Otherwise a new game starts with -1.
							if(preferences.getInt("level", 1) > 1)
								backPressHandled = true;
							else
								gameView.resetLevel(Integer.valueOf(-1));
						}
					}
				} else {
					// START answers an open back prompt by starting fresh with -1.
					if(backPressHandled) {
						backPressHandled = false;
						gameView.resetLevel(Integer.valueOf(-1));
					} else {
						helpOpen = false;
					}
				}
			}
			handled = true;
			break;
		case KeyEvent.KEYCODE_BUTTON_SELECT:
			if(gameState == 2) {
				if(!backPressHandled && !helpOpen) {
					if(currentLevel > 0) {
						if(!confirmRestart) {
							if(paused) {
								// While paused, gamepad buttons 0 and 3 step currentLevel between
								// 1 and maxUnlockedLevel. SELECT throws that choice away by
								// restoring savedLevel. START keeps it by storing it as "level"
								// and resetting.
								currentLevel = savedLevel;
								paused = false;
							} else {
								savedLevel = currentLevel;                
								paused = true;
							}
						} 
					} else {
						// On the menu, SELECT reloads the saved progress, defaulting to level 1, 5
						// lives and maxlevel 1.
						currentLevel = preferences.getInt("level", 1);
						lives = preferences.getInt("lifes", 5);
						maxUnlockedLevel = preferences.getInt(
								"maxlevel", 1);
						gameView.resetLevel(Integer.valueOf(currentLevel));
					}

				} else {
					backPressHandled = false;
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

		// The reset runs first. If both flags are set, pendingKey is already null and
		// releasePending stays set for a later key-up.
		if(resetPending) {
			pendingKey = null;
			selectedItem = null;
			resetPending = false;
		}

		if(releasePending && pendingKey != null) {

			selectedItem = itemMap.get(pendingKey).getItem();
			releasePending = false;
			if(currentSprite == boardSpriteS)
				currentSprite = boardSpriteM;

		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause() {
	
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
		
		// The game thread stops after the music is paused. onResume starts it again before the
		// music.
		gameView.stopThread();

	}

	@Override
	protected void onResume() {

		super.onResume();



		gameView.startThread();

		// Only the player for the current screen resumes: menu music at level 0, game music
		// otherwise. Neither resumes while a dialog is open.
		if(currentLevel==0 && mediaPlayer != null && !isDialogOpen) {
			
			int currentPosition = mediaPlayer.getCurrentPosition();
			mediaPlayer.seekTo(currentPosition);
			mediaPlayer.start();
			
		}

		if(currentLevel > 0 && musicPlayer != null && !isDialogOpen) {
			
			int currentPosition = musicPlayer.getCurrentPosition();
			musicPlayer.seekTo(currentPosition);
			musicPlayer.start();
		
		}

	}


	@Override
	protected void onStart() {
		super.onStart();

		// 0 means no choice has been made yet and shows the dialog. 1 is stored by the sign-in
		// button. 2 is stored by declining or signing out and does nothing at start.
		if(preferences.getInt("sign_int",0) == 0)	{
			showSignInDialog();
		} else if (preferences.getInt("sign_int",0) == 1)	{
			apiClient.b();
		}

	} 

	@Override
	protected void onStop() {
		super.onStop();

		if (apiClient.d()) {
			apiClient.c();
		}

	}


	protected void showSignInDialog() {

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		dialogBuilder.setIcon(R.drawable.google_signin);
		dialogBuilder.setTitle(getResources().getString(R.string.sign_in_title));

		// The dialog cannot be dismissed without choosing, so "sign_int" always leaves 0 once it
		// is shown.
		dialogBuilder.setCancelable(false);
		dialogBuilder.setMessage(getResources().getString(R.string.sign_in_message));

		dialogBuilder.setPositiveButton(getResources().getString(
				R.string.sign_in), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						SharedPreferences.Editor editor = preferences.edit();

						editor.putInt("sign_int", 1);
						editor.apply();
						apiClient.b();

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

						// 2 is stored even when not signed in, so later starts make no sign-in
						// attempt.
						editor.putInt("sign_int", 2);
						editor.apply();

						if(isSignedIn()) {
							Games.b(apiClient);
							apiClient.c();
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


	protected void showSavedGames() {

		startActivityForResult(Games.g.a(apiClient), 1002);

	}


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

}
