package com.calletor.camera.jkpmirrorcamera.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calletor.camera.jkpmirrorcamera.Config;
import com.calletor.camera.jkpmirrorcamera.R;
import com.calletor.camera.jkpmirrorcamera.camera.CameraSetting;
import com.calletor.camera.jkpmirrorcamera.camera.MySurfaceView;
import com.calletor.camera.jkpmirrorcamera.e.ColorStyleAdapter;
import com.calletor.camera.jkpmirrorcamera.controller.AdController;
import com.calletor.camera.jkpmirrorcamera.controller.BillingController;
import com.calletor.camera.jkpmirrorcamera.binder.ActivityBinder;
import com.calletor.camera.jkpmirrorcamera.util.BitmapSampler;
import com.calletor.camera.jkpmirrorcamera.util.DialogUtil;
import com.calletor.camera.jkpmirrorcamera.util.FileUtil;
import com.calletor.camera.jkpmirrorcamera.util.HueMatrix;
import com.calletor.camera.jkpmirrorcamera.util.MarketChecker;
import com.calletor.camera.jkpmirrorcamera.util.MemoryUsage;
import com.calletor.camera.jkpmirrorcamera.util.NetworkUtils;
import com.calletor.camera.jkpmirrorcamera.constants.Constants;
import com.calletor.camera.jkpmirrorcamera.orientation.OrientationHandler;
import com.calletor.camera.jkpmirrorcamera.helper.AppPreferences;
import com.calletor.camera.jkpmirrorcamera.helper.SaveFolderResolver;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The class uses APIs the platform marks deprecated, such as android.hardware.Camera,
 * BitmapDrawable(Bitmap), setBackgroundDrawable and Resources.getDrawable(int), so those warnings
 * are suppressed for the whole class.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity 
{	
	//----------------------------------------------------------------------------------------------------
	// Constants
	//----------------------------------------------------------------------------------------------------
	final static int MSG_SHOW_BARS = 769 ;
	/**
	 * Message codes for MessageHandler. handleMessage tests each code in its own if rather than an
	 * else chain, so the values must stay distinct. MSG_SHOW_BARS is posted once from onResume,
	 * MSG_ENABLE_CONTROLS is posted 1000 ms after MSG_LOAD_LAST_PHOTO is handled, and
	 * MSG_TOGGLE_BUTTONS fades the paused-screen button bar in or out.
	 */
	public final static int MSG_LOAD_LAST_PHOTO = 770 ;
	final static int MSG_ENABLE_CONTROLS = 771 ;
	public final static int MSG_SHOW_PAUSED_SCREEN = 773 ;
	final static int MSG_TOGGLE_BUTTONS = 774 ;
	
	//----------------------------------------------------------------------------------------------------
	// Layout elements
	//----------------------------------------------------------------------------------------------------
	public LinearLayout adLayout ;
	FrameLayout mainLayout ;
	LinearLayout backgroundLayout ;
	MySurfaceView cameraView ;
	public RelativeLayout pausedScreenLayout ;
	public TouchImageView pausedImageView ;
	LinearLayout pauseBottomBar ;
	Button pausePreviewButton ;
	Button resumePreviewButton ;
	Button savePreviewButton ;
	LinearLayout bottomBar ;
	public SeekBar panelSeekBar ;
	public SeekBar exposureSeekBar ;
	public SeekBar zoomSeekBar ;
	Button bulbButton ;
	FrameLayout photoCaptureLayout ;
	ImageView lastPhotoView ;
	Button captureButton ;
	Button mirrorButton ;
	Button optionButton ;
	LinearLayout exposureLayout ;
	LinearLayout zoomLayout ;
	ImageView panelIcon ;
	ImageView exposureIcon ;
	ImageView zoomIcon ;
	FrameLayout progressCircleLayout ;
	ImageView progressCircleView ;
	ImageView countdownNumView ;
	
	//----------------------------------------------------------------------------------------------------
	// Display metrics and device information
	//----------------------------------------------------------------------------------------------------
	public DisplayMetrics displayMetrics ;		// The DisplayMetrics object for this device
	final int sdkVersion = Build.VERSION.SDK_INT ; // The android SDK version of this device
	
	//----------------------------------------------------------------------------------------------------
	// Rotation variables
	//----------------------------------------------------------------------------------------------------
	public int cameraStatus ;
	/**
	 * Replaced once by the bottom bar height in the pre-draw listener from setupViews.
	 * loadLastPhoto passes it to BitmapSampler as the requested width and height, so a thumbnail
	 * decoded before the first layout pass, as in the first onResume, is sampled for 64 pixels.
	 */
	public int thumbnailSize = 64 ;				// The size with which the thumbnail image will be drawn
	/**
	 * Display rotation in degrees (0, 90, 180 or 270), read once in initMemoryAndDisplay from
	 * Display.getRotation. computeRotation combines it with an orientation code, and nothing in
	 * this class updates it afterwards.
	 */
	int deviceRotation ;						// Detected rotation of the device
	/**
	 * Set in onCreate: 0 only in the modeAutoOrientation app mode, which creates
	 * orientationListener; 1 otherwise, which makes the save-preview handler rewrite the EXIF
	 * orientation of the saved file. onResume and onPause touch orientationListener only in mode
	 * 0, the one mode where it exists.
	 */
	public int orientationMode = 1 ;			// The orientation mode in use (0: follows the sensor)
	/**
	 * Holds one of the codes 1, 3, 6 or 8. rotateControls and the countdown digits turn 1, 8, 3
	 * and 6 into 90, 180, 270 and 0 degrees, so the default 6 leaves the controls upright. The
	 * code is also passed to takePhoto, requestPreviewFrame and applyTransform.
	 */
	public int cameraRotation = 6 ;				// The combined rotation of the camera and device
	/**
	 * applyRotation compares cameraRotation with this value, so the controls and the view
	 * transform are only redone when the code actually changes.
	 */
	int lastRotation = 6 ;						// The last rotation of the camera
	OrientationEventListener orientationListener ; 	// The orientation listener

	//----------------------------------------------------------------------------------------------------
	// Session variables
	//----------------------------------------------------------------------------------------------------
	boolean ratingPromptPending = false ;		// false, true:pending to show the ratingPrompt
	boolean sharePromptPending = false ;		// false, true:pending to show the sharePrompt
		
	//----------------------------------------------------------------------------------------------------
	// Independent Classes
	//----------------------------------------------------------------------------------------------------
	public AdController adController = new AdController() ;
	public BillingController purchaseManager = new BillingController() ;
	public ActivityBinder activityBinder = new ActivityBinder() ;
	public OrientationHandler orientationHandler = new OrientationHandler() ;
	public AppPreferences appSettings = new AppPreferences() ;
	public SaveFolderResolver storagePaths = new SaveFolderResolver() ;
	/**
	 * True when MarketChecker finds a market app. It gates both back-button prompts and the
	 * visibility of the my-app-category menu item.
	 */
	boolean adEnabled = false ;
	
	//----------------------------------------------------------------------------------------------------
	// Memory variables
	//----------------------------------------------------------------------------------------------------
	long maxMemory = 8*1024*1024 ;				// The maximum heap size in bytes
	/**
	 * Both start with small defaults; initMemoryAndDisplay overwrites them in onCreate from
	 * Runtime.maxMemory().
	 */
	public long maxPictureArea = 1024*1024 ;	// The largest picture area in pixels

	//----------------------------------------------------------------------------------------------------
	// Resume preview variables
	//----------------------------------------------------------------------------------------------------
	public String photoPath ;					// The photo path for pending save operations

	//----------------------------------------------------------------------------------------------------
	// Sound variables
	//----------------------------------------------------------------------------------------------------
	private SoundPool soundPool ;							// The SoundPool object
	/**
	 * Maps the keys take_picture, pause_preview and beat_sound to the IDs SoundPool.load returned.
	 * loadSounds fills all three in the same step that creates soundPool, so every play call,
	 * which first checks soundPool for null, finds its key.
	 */
	private HashMap<String, Integer> soundIds = new HashMap<String, Integer>() ;	// Local cache of loaded sounds
	
	//====================================================================================================
	// Activity lifecycle methods
	//====================================================================================================
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
		
		// Kept for the save-folder FileObserver, whose events arrive on the observer's own thread
		// and are posted back through hostActivity.runOnUiThread.
		hostActivity = this ;

		// Is market app?
		adEnabled = MarketChecker.hasMarketApp(this);
		
		// Attach to ad class
		adController.attach(this);
		
		// Attach to purchase manager class
		purchaseManager.attach(this);
		
		// Bind to the activity binder
		activityBinder.bind(this) ;

		// Attach to statistics manager class
		orientationHandler.setActivity(this) ;
		
		// Prepare helper classes
		appSettings.setActivity(this);
		storagePaths.setActivity(this) ;
		
		// Ensure external storage is available
		final boolean externalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		// When storage is not mounted, the activity only shows a toast and finishes. A finish()
		// inside onCreate makes Android skip onStart, onResume and onPause and go straight to
		// onDestroy, so those methods never touch the views left unset here.
		if(externalStorageAvailable)
		{
			// Load settings
			appSettings.loadAdInfo();
			appSettings.loadPhotoEditorTime();
			appSettings.loadSaveFolder() ;
			
			// Setup the storage locations
			storagePaths.ensureFolders() ;
			
			// Initialize variables based on the available memory
			initMemoryAndDisplay() ;
			
			displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics) ;
			
			//Hide the title bar of this activity
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN); 
			
			// Load the interface
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) 
				actionBar.hide() ;
			// requestWindowFeature above must run before setContentView, or the platform throws.
			// The support action bar is also hidden, so no title shows.
			setContentView(R.layout.activity_main);
			// The screen stays on for the whole session; the idle runnable started in onResume is
			// what ends an unattended session by finishing the activity.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			// Setup the layouts
			backgroundLayout = (LinearLayout)findViewById(R.id.layout_background);
			// Setup the camera view
			cameraView = (MySurfaceView)findViewById(R.id.surface_camera) ;
			// The surface view receives this activity before the orientation handler is created
			// and before any onResume reaches it.
			cameraView.setMainActivity(this) ;
			
			// Setup the orientation handler
			orientationHandler.createListener() ;

			// Only this app mode follows the orientation sensor
			if(Config.appMode == Constants.modeAutoOrientation)
				orientationMode = 0 ;
			else
				orientationMode = 1 ;
			
			// The OrientationEventListener exists only in mode 0. In mode 1 orientationListener
			// stays null, which is why onResume and onPause check orientationMode before using it.
			if(orientationMode == 0)
			{
				// Setup the orientation listener
				orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) 
				{
					@Override
					public void onOrientationChanged(int orientation) 
					{
						// ORIENTATION_UNKNOWN is reported when the device lies close to flat; the
						// last rotation then stays as it was.
						if (orientation == ORIENTATION_UNKNOWN)
						{
							return;
						}
						
						if (cameraView.camera != null) 
						{
							android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
					        android.hardware.Camera.getCameraInfo(cameraView.cameraId, info);
					        // Rounds the sensor angle to the nearest multiple of 90 by integer
					        // division: 44 gives 89 / 90 * 90 = 0, 100 gives 90, and 330 gives 375
					        // / 90 * 90 = 360, which the modulo below folds back to the same
					        // result as 0.
					        orientation = (orientation + 45) / 90 * 90;
					        int rotation = 0 ;
					        if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) 
					        {
					            // For a front camera the device angle is subtracted and for a back
					            // camera it is added. Example: front sensor orientation 270 with
					            // the device at 90 gives (270 - 90 + 360) % 360 = 180; a back
					            // sensor at 90 with the device at 90 gives (90 + 90) % 360 = 180.
					            rotation = (info.orientation - orientation + 360) % 360;
					        } 
					        else
					        {  
					            // back-facing camera
					            rotation = (info.orientation + orientation) % 360;
					        } 
							// Each result goes to cameraView.setRotation, and only while
							// cameraView.camera is non-null, because getCameraInfo is called with
							// cameraView.cameraId.
							cameraView.setRotation(rotation);
						}
					}
				} ;
			}
		
			// Load preferences
			loadSounds();
			// The settings are loaded before setupViews, which reads appSettings.mirrorMode and
			// colorStyle to give the buttons their initial look.
			appSettings.loadSettings() ;
			appSettings.loadPhotoPreference() ;
			appSettings.loadPlayRating();
			appSettings.loadNotCameraSettings() ;
			
			// Check to show ratingPrompt
			boolean networkUp = NetworkUtils.isNetworkAvailable(this);
			if(adEnabled && networkUp)
			{
				// Example: with the market app present and a network, appUsedCount 20 gives 20 %
				// 10 == 0, so the rating prompt is armed if playRatingFlag is still 0. A count of
				// 190 arms both prompts, and onBackPressed checks the rating one first.
				if(appSettings.appUsedCount % 10 == 0 && appSettings.playRatingFlag == 0)
					ratingPromptPending = true ;
			}
			
			// Check to show sharePrompt
			if(adEnabled && networkUp)
			{
				if(appSettings.appUsedCount % 95 == 0 && appSettings.shareAppFlag == 0)
					sharePromptPending = true ;
			}
			
			// Get the layout views
			setupViews() ;
			
			// Get the screen brightness
			originalBrightness = getWindow().getAttributes().screenBrightness;
		}
		else
		{
			// Show error and finish
			Toast.makeText(this, getString(R.string.AlertMessageNoSD_ForCapture), Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	/* (non-Javadoc)
	 * @see android.support.v7.app.AppCompatActivity#onStart()
	 */
	@Override
	protected void onStart() 
	{
		super.onStart() ;
		adController.onStop() ;
	}

	/* (non-Javadoc)
	 * @see android.support.v7.app.AppCompatActivity#onStop()
	 */
	@Override
	protected void onStop() 
	{
		super.onStop() ;
		adController.onRestart() ;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume()
	{
		// Runs every time the screen returns, including after each permission dialog closes, so
		// each step checks the current permission and asks again only when needed.
		super.onResume() ;
		
		// Request the necessary permissions
		requestReadStorage();

		// Camera access
		boolean hasCameraPermission = false ;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
		{
			hasCameraPermission = true ;
		}
		else
		{
			// Without the camera permission, nothing camera-related is set up in this pass. A
			// granted request leads to another onResume, which then opens the camera.
			requestCameraPermission() ;
		}
		
		if(hasCameraPermission)
		{
			cameraView.detectCameras() ;
			
			// Setup the new camera
			appSettings.loadCameraChoice();
			appSettings.saveCameraChoice();
			cameraView.openCamera(false);
			// isCameraReleased() true right after openCamera is reported as another app holding
			// the camera; the activity finishes and the rest of onResume is skipped.
			if (cameraView.isCameraReleased() == true) 
			{
				// Camera used by other application
				Toast.makeText(this,	getString(R.string.camera_used_by_other_app), Toast.LENGTH_LONG).show();
				finish();
				return ;
			}
			
			// The exposure and zoom values read below are public fields this class only reads, so
			// they must be up to date once loadCameraParameters returns.
			cameraView.loadCameraParameters() ;
			// listenForSurface is called in both branches, so the surface is watched whether or
			// not the preview could start right now.
			if(cameraView.isAvailable() == true)
			{
				cameraView.startPreviewOnSurface();
				cameraView.listenForSurface() ;
			}
			else
			{
				// Ensure that the surface is available
				cameraView.listenForSurface() ;
			}
			
			// Setup the exposure bar
			if(exposureMin==0 && exposureMax==0)
			{
				// Both limits at zero is taken to mean no exposure compensation, and the whole
				// exposure row is hidden.
				exposureLayout.setVisibility(View.GONE) ;
			}
			else
			{
				// The bar works on an offset from exposureMin. With exposureMin -3 and exposureMax
				// 2 the bar runs 0..5 and starts at 5 / 2 = 2. Whenever setProgress changes the
				// value, the listener from setupViews applies -3 + 2 = -1. A symmetric range such
				// as -12..12 starts at 12, which is compensation 0.
				exposureSeekBar.setMax(exposureMax - exposureMin) ;
				exposureValue = (exposureMax - exposureMin ) / 2 ;
				exposureSeekBar.setProgress(exposureValue);
			}

			// Setup the zoom bar
			if(zoomSupported)
			{
				// Zoom progress is an index into zoomLevels: 31 levels give a bar of 0..30, and
				// each onResume restarts at level 0.
				zoomSeekBar.setMax(zoomLevels.size()-1) ;
				zoomSeekBar.setProgress(0);
				zoomValue = 0 ;
			}
			else
			{
				zoomLayout.setVisibility(View.GONE) ;
			}
		}
		
		// Storage access
		boolean hasStoragePermission = false ;
		// Storage is only requested once the camera is granted, so the user sees one permission
		// dialog at a time.
		if(hasCameraPermission)
		{
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) 
			{
				hasStoragePermission = true ;
			}
			else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{	
				// When Android wants a rationale for storage, nothing is requested here; the
				// rationale only appears when a later save, capture or folder action runs
				// requestWriteStorage.
				ActivityCompat.requestPermissions(this,	new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionRequest);
			}
		}
		if(hasStoragePermission)
		{
			// Ensure the app folders exists
			storagePaths.ensureFolders() ;
			ensureSaveFolder() ;
			// The observer is rebuilt on each resume for the folder now in effect, and onPause
			// stops it again.
			folderObserver = createFolderObserver(storagePaths.getFolderPath());
			if(folderObserver!=null)folderObserver.startWatching();
		}
		
		adController.onStart() ;

		// photoTaken is set in onActivityResult after the photo viewer or request 102 returns, so
		// the timed interstitial runs once, on the first resume after that.
		if (photoTaken == true)
		{
			photoTaken = false ;
			adController.showInterstitialOnTimer();
		}
		
		// Reenable the button controls
		capturing = false ;
		
		// capturing is cleared and the controls are re-enabled without condition, because onPause
		// cancels the countdown; a capture or countdown cut off there would otherwise leave the
		// controls disabled. The countdown digit is hidden for the same reason.
		enableControls() ;
		
		countdownNumView.setVisibility(View.GONE) ;
		
		if(previewPaused == true)
		{
			// A pause that was requested but never completed, with pauseReady still false, is
			// rolled back to the live state. resumeReady is set so that the pause button and the
			// volume key accept the next pause.
			if(pauseReady == false)
			{
				previewPaused = false ;
				pauseReady = false ;
				resumeReady = true ;
			}
		}
		
		// computeRotation(6) rebuilds cameraRotation from deviceRotation alone: a display at 90
		// degrees gives code 3, and a display at 0 degrees gives code 6.
		computeRotation(6);
		computeRotation(6);
		// The thumbnail is refreshed because the save folder may have changed while the activity
		// was away.
		loadLastPhoto() ;
		updateLastPhotoPreview() ;
		
		// The countdown restarts at idleTimeoutSeconds and the runnable ticks once a second, so
		// 600 ticks with no resetIdleTimer call finish the activity.
		idleCountdown = idleTimeoutSeconds ;
  	  	idleHandler.postDelayed(idleRunnable, 1000) ;
  	  	
		// Start the orientation handler's listener
		orientationHandler.startListening() ;
		
		// Start the listener for orientation change
		if(orientationMode == 0)
		{
			if (orientationListener.canDetectOrientation()) 
			{
				orientationListener.enable();
			}
		}
		
		// Only the first resume after creation auto-hides the bottom bar: MSG_SHOW_BARS arrives
		// 500 ms later and slides the bar down, and the end of that slide re-enables the controls
		// disabled just below.
		if(firstResume == true)
		{
			firstResume = false ;
			
			//Hide the bars after some seconds
  	      	Message msgShowBarTime = messageHandler.obtainMessage() ;
  	      	msgShowBarTime.what = MSG_SHOW_BARS ;
  	      	msgShowBarTime.arg1 = 0 ;
  	      	msgShowBarTime.arg2 = 0 ;
  	      	messageHandler.sendMessageDelayed(msgShowBarTime,500) ;
  			
  	      	disableControls() ;
		}
		
    	// Update the brightness
        panelSeekBar.setProgress(brightnessLevel) ;
        // brightnessLevel runs 0..8 and maps to (level + 2) / 10, so 0 gives 0.2, the default 4
        // gives 0.6 and 8 gives 1.0; the lowest setting never blanks the screen.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = (float)(brightnessLevel+2) / (float)10 ;
		getWindow().setAttributes(lp) ;
		
		// The bulb layout is reapplied from bulbMode on each resume, so the preview size and
		// background match the flag.
		setBulbLayout(bulbMode) ;
	}
	
	/**
	 * Request codes: 104 is folder selection, 106 the photo viewer, 103 the purchase screen, 1024
	 * camera settings and 1025 photo settings, all started from this class. Request 102 is counted
	 * like a successful 106 whatever its result code. Each code has its own if, so the codes must
	 * stay distinct.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Call parent
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == 104)
		{
			if(resultCode ==  RESULT_CANCELED)
			{
				// No data returned
				if(data!=null)
				{
					// A cancelled folder screen that carries the WriteStoragePermissionDeny extra
					// makes this activity ask for storage again.
					Bundle bundle = data.getExtras() ;
					if(bundle != null)
					{
						// A permission request was denied
						if(bundle.getBoolean("WriteStoragePermissionDeny"))
						{
							// Request the permission
							requestWriteStorage() ;
						}
					}
				}
			}
			if (resultCode == RESULT_OK)
			{
				if(data != null)
				{
					Bundle bundle = data.getExtras() ;
					if(bundle != null)
					{
						// The chosen path is stored and saved at once, then checked by
						// ensureSaveFolder before the observer restarts.
						appSettings.saveFolderPath = bundle.getString("folder_path");
						appSettings.saveSaveFolder() ;
						
						// ensureSaveFolder() returns true only when it has just reset a missing
						// custom folder to the default, so folderReset means a fallback happened,
						// not that the chosen folder is fine. Both branches then restart the observer
						// on whichever folder is now in effect.
						boolean folderReset = ensureSaveFolder() ;
						if(folderReset)
						{
							folderObserver = createFolderObserver(storagePaths.getFolderPath());
							if(folderObserver!=null)folderObserver.startWatching();
						}
						else
						{
							// Shown only when the chosen folder passed the check, confirming the
							// path now used for saving.
							String message = getString(R.string.save_folder_path_equal) + appSettings.saveFolderPath ;
							DialogUtil.showMessage(this, message);							
							
							folderObserver = createFolderObserver(storagePaths.getFolderPath());
							if(folderObserver!=null)folderObserver.startWatching();
						}
					}
				}
			}
		}
		if (requestCode == 106)
		{
			if(resultCode ==  RESULT_CANCELED)
			{
				// No data returned
				if(data!=null)
				{
					Bundle bundle = data.getExtras() ;
					if(bundle != null)
					{
						// A permission request was denied
						if(bundle.getBoolean("WriteStoragePermissionDeny"))
						{
							// Request the permission
							requestWriteStorage() ;
						}
					}
				}
			}
			
			// Only a successful return from the photo viewer counts: it arms the ad for the next
			// onResume and increments adButtonClickCount and adButtonClickTotalCount.
			if(resultCode ==  RESULT_OK)
			{
				photoTaken = true ;
				appSettings.adButtonClickCount ++ ;
				appSettings.adButtonClickTotalCount ++ ;
			}
		}

		if (requestCode == 102)
		{
			photoTaken = true ;
			appSettings.adButtonClickCount ++ ;
			appSettings.adButtonClickTotalCount ++ ;
		}
		
		if(requestCode == 103)
		{
			// gotProfessionalFlag is copied to gotPurchaseFlag before queryPurchases refreshes the
			// billing state, whatever the purchase screen returned.
			if(purchaseManager.gotProfessionalFlag == true)
			{
				purchaseManager.gotPurchaseFlag = true ;
			}
			// Refresh the purchases
			purchaseManager.queryPurchases() ;
		}
		
		// Both settings screens lead to their settings being read again, whatever the result code.
		if (requestCode == 1024)
		{
			appSettings.loadSettings();
		}
		if (requestCode == 1025)
		{
			appSettings.loadPhotoPreference() ;
		}
	}
	
	/**
	 * The camera branch only records a denial; the onResume that follows the permission dialog
	 * reads cameraPermissionDenied. An empty grantResults, which Android delivers when a request
	 * is interrupted, is ignored.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		if(requestCode==cameraPermissionRequest && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED)
			cameraPermissionDenied = true ;
		if(requestCode==storagePermissionRequest)
		{
			// Search for a denied permission
			for(int index=0; index<permissions.length; index++)
			{
				String permission = permissions[index] ;
				// Each denied entry shows the write rationale, unless it is READ_EXTERNAL_STORAGE
				// and Android still offers a rationale for it. Several qualifying entries in one
				// result show one dialog each.
				if(grantResults[index] == PackageManager.PERMISSION_DENIED)
				{
					if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) 
					{
						showWriteRationale();
					}
					else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) 
					{
						showWriteRationale();
					}
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() 
    {
		// Release the camera
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
		{
			// The surface is only released when the camera permission is held, because without it
			// onResume never opened the camera.
			cameraView.releaseSurface() ;
		}

		// On pause for ad class
		adController.onResume();
		
		// Reset the screen brightness
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Window brightness is handed back at no less than 0.2. A window that never overrode
		// brightness reports -1 (BRIGHTNESS_OVERRIDE_NONE) as originalBrightness, and this clamp
		// turns that into 0.2.
		if (originalBrightness < 0.2f) 
		{
			lp.screenBrightness = 0.2f;
		}
		else
		{
			lp.screenBrightness = originalBrightness;
		}
		getWindow().setAttributes(lp) ;
		
		// The watcher stops while the activity is in the background; onResume builds a new one.
		if(folderObserver!=null)folderObserver.stopWatching();

		//Stop the listener for orientation changes
		if(orientationMode == 0)
		{
			// Stop the listener for orientation change
			if (orientationListener.canDetectOrientation()) 
			{
				orientationListener.disable();
			}
		}

		// Stop the orientation handler's listener
		orientationHandler.stopListening() ;
		
		// A running countdown is cancelled so no capture or pause fires in the background;
		// onResume then clears capturing, hides the digit and re-enables the controls. The idle
		// runnable is removed so a background activity does not count down, and onResume starts it
		// again from the full timeout.
		countdownHandler.removeCallbacks(countdownRunnable) ;
		idleHandler.removeCallbacks(idleRunnable);
		
		super.onPause();
    }
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The hardware camera key captures only with an open camera and enabled controls. It is
		// consumed whenever the camera is open, even when the controls are disabled mid-capture.
		if((event.getKeyCode() == KeyEvent.KEYCODE_CAMERA))
		{
			resetIdleTimer() ;
			
			// Check for an active camera
			boolean validCamera = false ;
			if(cameraView!=null)
			{
				if(cameraView.camera!=null)
				{
					validCamera = true ;
				}
			}
			
			if(validCamera == true)
			{
				if(controlsEnabled == true)
				{
					resetIdleTimer() ;
					startCapture() ;
				}
				return true ;
			}
		}

		return super.onKeyDown(keyCode, event) ;
	}
	
	/**
	 * appSettings.volumeKey selects the volume-key mode: 0 passes keys through, 1 captures, 2
	 * zooms, 3 sets panel brightness, 4 sets exposure, 5 pauses or resumes the preview, and 6
	 * splits the two keys between modes 1 and 5. Within a mode only ACTION_DOWN acts, but when a
	 * mode handles a key, its up events are consumed too, so the system volume does not change.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
		int handleVolume = Integer.valueOf(appSettings.volumeKey) ;
		
		// Split mode: volume up captures, volume down pauses the preview
		if (handleVolume == 6)
		{
			 // Any key other than the two volume keys keeps the value 6, matches no branch below
			 // and reaches the final super call.
			 int keyCode = event.getKeyCode();
			 if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
				 handleVolume = 1 ;
			 else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				 handleVolume = 5 ;
		}
		
		if (handleVolume == 0) 
		{
			return super.dispatchKeyEvent(event);
		}
		else if (handleVolume == 1) 
		{
			int action = event.getAction() ;
			
			int keyCode = event.getKeyCode() ;
			switch(keyCode)
			{
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				// These are the ones we want to handle here
				resetIdleTimer() ;
				break ;
			default:
				// Other keys are passed on
				return super.dispatchKeyEvent(event);
			}
			
			// Check for an active camera
			boolean validCamera = false ;
			if(cameraView!=null)
			{
				if(cameraView.camera!=null)
				{
					if(previewPaused==false)
					{
						validCamera = true ;
					}
				}
			}
			
			if(validCamera == true)
			{
				// Only ACTION_DOWN triggers a capture. A held key repeats ACTION_DOWN, but
				// startCapture ignores calls while capturing is true.
				if(action == KeyEvent.ACTION_DOWN)
				{
					switch(keyCode)
					{
					case KeyEvent.KEYCODE_VOLUME_DOWN:
						{
							if(controlsEnabled==true)
							{
								resetIdleTimer() ;
								startCapture();
							}
						}
						break ;
					case KeyEvent.KEYCODE_VOLUME_UP:
						{
							if(controlsEnabled==true)
							{
								resetIdleTimer() ;
								startCapture() ;
							}
						}
						break ;
					}
				}
			}
			// Capture mode consumes both volume keys, down and up events alike, even with the
			// camera closed or the preview paused.
			return true ;
		}
		else if (handleVolume == 2) 
		{
			int action = event.getAction() ;
			
			int keyCode = event.getKeyCode() ;
			switch(keyCode)
			{
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				// These are the ones we want to handle here
				resetIdleTimer() ;
				break ;
			default:
				// Other keys are passed on
				return super.dispatchKeyEvent(event);
			}
			
			// Check for an active camera
			boolean validCamera = false ;
			// Zoom mode needs zoom support and an open camera; otherwise the keys go to super and
			// change the volume as usual.
			if(zoomSupported == true)
				if(cameraView!=null)
					if(cameraView.camera!=null)
					{
						validCamera = true ;
					}
			if(validCamera == true)
			{
				if(action == KeyEvent.ACTION_DOWN)
				{
					switch(keyCode)
					{
					case KeyEvent.KEYCODE_VOLUME_DOWN:
						{
							if(controlsEnabled==true)
							{
								zoomValue-- ;
								// Each press moves one level, clamped to the bar range: at 0 a
								// volume-down press gives -1, which is reset to 0. setProgress
								// also fires the zoom listener, which applies the same index.
								if(zoomValue < 0)
									zoomValue = 0 ;
								zoomSeekBar.setProgress(zoomValue) ;
								cameraView.setZoom(zoomValue);
							}
						}
						break ;
					case KeyEvent.KEYCODE_VOLUME_UP:
						{
							if(controlsEnabled==true)
							{
								zoomValue++ ;
								if(zoomValue > zoomSeekBar.getMax())
									zoomValue = zoomSeekBar.getMax() ;
								zoomSeekBar.setProgress(zoomValue) ;
								cameraView.setZoom(zoomValue);
							}
						}
						break ;
					}
				}
				return true ;
			}
			return super.dispatchKeyEvent(event);
		}
		else if (handleVolume == 3) 
		{
			int action = event.getAction() ;
			
			int keyCode = event.getKeyCode() ;
			switch(keyCode)
			{
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				// These are the ones we want to handle here
				resetIdleTimer() ;
				break ;
			default:
				// Other keys are passed on
				return super.dispatchKeyEvent(event);
			}
			
			// Check for an active camera
			boolean validCamera = false ;
			if(cameraView!=null)
				if(cameraView.camera!=null)
					validCamera = true ;
			if(validCamera == true)
			{
				if(action == KeyEvent.ACTION_DOWN)
				{
					switch(keyCode)
					{
					case KeyEvent.KEYCODE_VOLUME_DOWN:
						{
							if(controlsEnabled==true)
							{
								brightnessLevel-- ;
								if(brightnessLevel < 0)
									brightnessLevel = 0 ;
								panelSeekBar.setProgress(brightnessLevel);
								WindowManager.LayoutParams lp = getWindow().getAttributes();
								lp.screenBrightness = (float)(brightnessLevel+2) / (float)10 ;
								getWindow().setAttributes(lp) ;
							}
						}
						break ;
					case KeyEvent.KEYCODE_VOLUME_UP:
						{
							if(controlsEnabled==true)
							{
								brightnessLevel++ ;
								// Brightness steps stay within 0..8, and the window brightness
								// follows the same (level + 2) / 10 formula as the panel bar.
								if(brightnessLevel > 8)
									brightnessLevel = 8 ;
								panelSeekBar.setProgress(brightnessLevel);
								WindowManager.LayoutParams lp = getWindow().getAttributes();
								lp.screenBrightness = (float)(brightnessLevel+2) / (float)10 ;
								getWindow().setAttributes(lp) ;
							}
						}
						break ;
					}
				}
				return true ;
			}
			return super.dispatchKeyEvent(event);
		}
		else if (handleVolume == 4) 
		{
			int action = event.getAction() ;
			
			int keyCode = event.getKeyCode() ;
			switch(keyCode)
			{
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				// These are the ones we want to handle here
				resetIdleTimer() ;
				break ;
			default:
				// Other keys are passed on
				return super.dispatchKeyEvent(event);
			}
			
			// Check for an active camera
			boolean validCamera = false ;
			// Exposure mode only works when a compensation range exists, the same test onResume
			// uses to hide the exposure row.
			if((exposureMin != 0 || exposureMax != 0))
				if(cameraView!=null)
					if(cameraView.camera!=null)
					{
						validCamera = true ;
					}
			if(validCamera == true)
			{
				if(action == KeyEvent.ACTION_DOWN)
				{
					switch(keyCode)
					{
					case KeyEvent.KEYCODE_VOLUME_DOWN:
						{
							if(controlsEnabled==true)
							{
								exposureValue-- ;
								if(exposureValue < 0)
									exposureValue = 0 ;
								exposureSeekBar.setProgress(exposureValue) ;
								cameraView.setExposure(exposureMin+exposureValue);
							}
						}
						break ;
					case KeyEvent.KEYCODE_VOLUME_UP:
						{
							if(controlsEnabled==true)
							{
								exposureValue++ ;
								// The offset is clamped to 0..exposureMax-exposureMin and the
								// camera gets exposureMin plus the offset; for a range of -3..2,
								// offset 5 gives +2.
								if(exposureValue > (exposureMax-exposureMin))
									exposureValue = (exposureMax-exposureMin) ;
								exposureSeekBar.setProgress(exposureValue) ;
								cameraView.setExposure(exposureMin+exposureValue);
							}
						}
						break ;
					}
				}
				return true ;
			}
			return super.dispatchKeyEvent(event);
		}
		if (handleVolume == 5) 
		{
			int action = event.getAction() ;
			
			int keyCode = event.getKeyCode() ;
			switch(keyCode)
			{
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				// These are the ones we want to handle here
				resetIdleTimer() ;
				break ;
			default:
				// Other keys are passed on
				return super.dispatchKeyEvent(event);
			}
			
			// Check for an active camera
			boolean validCamera = false ;
			// Pause mode ignores the keys while a capture is running but still consumes them.
			if(cameraView!=null)
				if(cameraView.camera!=null)
					if(capturing == false)
					{
						validCamera = true ;
					}
			if(validCamera == true)
			{
				if(action == KeyEvent.ACTION_DOWN)
				{
					switch(keyCode)
					{
					case KeyEvent.KEYCODE_VOLUME_DOWN:
						{
							// A toggle is accepted only after the previous transition has
							// finished: from live when resumeReady is true (the paused image has
							// faded out), from paused when pauseReady is true (the paused screen
							// is shown).
							if((previewPaused==false && resumeReady==true) || (previewPaused==true && pauseReady==true) )
							{
								resetIdleTimer() ;
								togglePause() ;
							}
						}
						break ;
					case KeyEvent.KEYCODE_VOLUME_UP:
						{
							if((previewPaused==false && resumeReady==true) || (previewPaused==true && pauseReady==true) )
							{
								resetIdleTimer() ;
								togglePause() ;
							}
						}
						break ;
					}
				}
			}
			// Once pause mode is selected, both volume keys are always consumed, whether or not a
			// toggle happened.
			return true ;
		}
		
		return super.dispatchKeyEvent(event);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() 
	{
		// Shutdown purchase manager
		if(purchaseManager.billingClient != null)
		{
			// The billing client is released and dropped before the settings are saved for the
			// next launch.
			purchaseManager.billingClient.release() ;
			purchaseManager.billingClient = null ;
		}
		
		appSettings.saveNotCameraSettings() ;
		appSettings.saveSaveFolder() ;
		appSettings.saveAdInfo() ;
		
		// Clean up the ads
		adController.onPause() ;

		super.onDestroy() ;
	}

	/* (non-Javadoc)
	 * @see android.support.v7.app.AppCompatActivity#onBackPressed()
	 */
	@Override
	public void onBackPressed() 
	{
		// With the paused screen fully shown, back returns to the live preview instead of leaving.
		if(previewPaused == true && pauseReady == true)
		{
			// Back to preview
			togglePause() ;
		}
		else if(ratingPromptPending == true && Config.appMode == Constants.modePlayStore)
		{
			// In modePlayStore a pending prompt replaces this activity on back: the prompt screen
			// starts and this one finishes.
			Intent ratingIntent = new Intent(this, PlayRatingActivity.class);
			this.startActivity(ratingIntent);
			
			finish();
		}
		else if(sharePromptPending == true && Config.appMode == Constants.modePlayStore)
		{
			Intent shareIntent = new Intent(this, ShareAppActivity.class);
			this.startActivity(shareIntent);
			
			finish();
		}
		else
		{
			// Let the ads deal with this
			exitAllowed = false ;
			// exitAllowed is cleared first, and back proceeds only if it is true when
			// onExitRequested returns; otherwise the press ends here.
			adController.onExitRequested();
			if(exitAllowed)
				super.onBackPressed();
		}
	}

	//====================================================================================================
	// Non-override methods
	//====================================================================================================
	
	private void setupViews()
	{
		// Layout views
		adLayout = (LinearLayout)findViewById(R.id.layout_ad);
		// The app mode chooses the startup path: modeBilling and modePlayStore check the billing
		// service, while modeNoPromotion and modeAutoOrientation call adController.onPause and
		// then init.
		if((Config.appMode==Constants.modeBilling) || (Config.appMode==Constants.modePlayStore))
			purchaseManager.checkBillingService() ;
		else if(Config.appMode==Constants.modeNoPromotion)
		{
			adController.onPause() ;
			adController.init() ;
		}
		else if(Config.appMode==Constants.modeAutoOrientation)
		{
			adController.onPause() ;
			adController.init() ;
		}
		mainLayout = (FrameLayout)findViewById(R.id.layout_main);
		pausedScreenLayout = (RelativeLayout)findViewById(R.id.layout_paused_screen) ;
		pausedImageView = (TouchImageView)findViewById(R.id.tiv_paused_screen) ;
		pausedImageView.setMainActivity(this) ;
		pauseBottomBar = (LinearLayout)findViewById(R.id.layout_bot_bar_pause_screen) ;
		pausePreviewButton = (Button)findViewById(R.id.btn_bot_bar_pause_preview) ;
		resumePreviewButton = (Button)findViewById(R.id.btn_bot_bar_resume_preview) ;
		savePreviewButton = (Button)findViewById(R.id.btn_bot_bar_save_preview) ;
		bottomBar = (LinearLayout)findViewById(R.id.layout_bot_bar);
		panelSeekBar = (SeekBar)findViewById(R.id.sb_panel) ;
		exposureSeekBar = (SeekBar)findViewById(R.id.sb_exposure) ;
		zoomSeekBar = (SeekBar)findViewById(R.id.sb_zoom) ;
		bulbButton = (Button)findViewById(R.id.btn_bot_bar_bulb);
		photoCaptureLayout = (FrameLayout)findViewById(R.id.layout_botbar_camera_photo);
		lastPhotoView = (ImageView)findViewById(R.id.iv_bot_bar_camera_photo);
		captureButton = (Button)findViewById(R.id.btn_bot_bar_photocapture);
		mirrorButton = (Button)findViewById(R.id.btn_bot_bar_mirror);
		optionButton = (Button)findViewById(R.id.btn_option);
		exposureLayout = (LinearLayout)findViewById(R.id.ll_exposure);
		zoomLayout = (LinearLayout)findViewById(R.id.ll_zoom);
		panelIcon = (ImageView)findViewById(R.id.iv_panel);
		exposureIcon = (ImageView)findViewById(R.id.iv_exposure);
		zoomIcon = (ImageView)findViewById(R.id.iv_zoom);
		progressCircleLayout = (FrameLayout)findViewById(R.id.layout_progress_circle) ;
		progressCircleView = (ImageView)findViewById(R.id.iv_progress_circle) ;
		countdownNumView = (ImageView)findViewById(R.id.iv_time_num) ;
		
		// Colors
		applyColorFilters() ;
		// The tint runs once every view has been found, since applyColorFilters touches most of
		// them; the mirror button then gets its state drawable with the same tint.
		setMirrorButtonState(appSettings.mirrorMode);
		
		// Panel brightness
		brightnessLevel = 4 ;
        // The panel listener is not installed yet, so this only moves the bar; onResume applies
        // the 0.6 brightness that level 4 stands for.
        panelSeekBar.setProgress(brightnessLevel) ;
		
		//----------------------------------------------------------------------------------------------------------------
		// User interaction handlers
		//----------------------------------------------------------------------------------------------------------------
		// Background touched: Hide/Show bars
		backgroundLayout.setOnClickListener(new LinearLayout.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				resetIdleTimer() ;
				
				toggleBars() ;
			}
		});
		// Camera surface touched: Hide/Show bars
		cameraView.setOnClickListener(new MySurfaceView.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				resetIdleTimer() ;
				
				toggleBars() ;
			}
		});
		// Option menu button touched
		optionButton.setOnClickListener(new Button.OnClickListener() 
		{
			@Override
			public void onClick(final View v) 
			{
				resetIdleTimer() ;

		        // Reflection reaches the PopupMenu's private mPopup helper and calls
		        // setForceShowIcon(true) so the menu icons are drawn. If the field or method is
		        // missing, the exception is logged and the menu shows without icons.
		        PopupMenu popup = new PopupMenu(MainActivity.this, v);
		        Menu popupMenu = popup.getMenu();
				popup.getMenuInflater().inflate(R.menu.option_main_menu, popupMenu);
		        try {
		            Field[] fields = popup.getClass().getDeclaredFields();
		            for (Field field : fields) {
		                if ("mPopup".equals(field.getName())) {
		                    field.setAccessible(true);
		                    Object menuPopupHelper = field.get(popup);
		                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
		                            .getClass().getName());
		                    Method setForceIcons = classPopupHelper.getMethod(
		                            "setForceShowIcon", boolean.class);
		                    setForceIcons.invoke(menuPopupHelper, true);
		                    break;
		                }
		            }
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
		        
				// The purchase item appears only in modeBilling and modePlayStore, and only while
				// the state is not STATE_PROFESSIONAL_OWNED.
				if((Config.appMode==Constants.modeBilling) || (Config.appMode==Constants.modePlayStore))
				{
			        if(purchaseManager.state == BillingController.STATE_PROFESSIONAL_OWNED)
			        	popupMenu.findItem(R.id.menu_purchase).setVisible(false);
			        else
			        	popupMenu.findItem(R.id.menu_purchase).setVisible(true);
				}
				else if(Config.appMode==Constants.modeNoPromotion)
				{
		        	popupMenu.findItem(R.id.menu_purchase).setVisible(false) ;
				}
				else if(Config.appMode==Constants.modeAutoOrientation)
				{
		        	popupMenu.findItem(R.id.menu_purchase).setVisible(false) ;
				}
		        
				// The my-app-category item appears only outside modeNoPromotion and only when
				// adEnabled is true. The photo settings item is always hidden.
				if(Config.appMode==Constants.modeNoPromotion)
				{
		        	popupMenu.findItem(R.id.menu_my_app_category).setVisible(false) ;
				}
				else
				{
			        if(adEnabled == false)
			        	popupMenu.findItem(R.id.menu_my_app_category).setVisible(false);
			        else
			        	popupMenu.findItem(R.id.menu_my_app_category).setVisible(true);
				}
				
				popupMenu.findItem(R.id.menu_settings_photo).setVisible(false) ;
		        
				// Styling of menu items
		        String s = getString(R.string.option_folder_path) ;
		        SpannableString ss = new SpannableString(s);
		        // Each highlighted item gets its own ARGB color span over its whole title.
		        ss.setSpan(new ForegroundColorSpan(0xFFEEC555), 0, ss.length(), 0);
		        popupMenu.findItem(R.id.menu_folder_path).setTitle(ss) ;
		        s = getString(R.string.option_color_style) ;
		        ss = new SpannableString(s);
		        ss.setSpan(new ForegroundColorSpan(0xFF00FFFF), 0, ss.length(), 0);
		        popupMenu.findItem(R.id.menu_color_style).setTitle(ss) ;
		        s = getString(R.string.option_menu_purchase) ;
		        ss = new SpannableString(s);
		        ss.setSpan(new ForegroundColorSpan(0xFFFF00FF), 0, ss.length(), 0);
		        popupMenu.findItem(R.id.menu_purchase).setTitle(ss) ;
		        
		        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() 
				{
					@Override
					public boolean onMenuItemClick(MenuItem item) 
					{
						switch(item.getItemId())
						{
							case R.id.menu_about:
							{
								final Dialog dialog = new Dialog(MainActivity.this);
								dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								dialog.setContentView(R.layout.about_dialog);
								dialog.setCancelable(true);
								dialog.show();
							}
							break ;
							case R.id.menu_folder_path:
							{
								boolean hasWritePermission=true ;
								// Attempt to acquire the write permission which enables read by default
								if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) 
								{
									// Without write permission, the request is made and the folder
									// screen does not open; the user taps the item again after
									// granting. The folder screen receives the current path and
									// reports back under request code 104.
									requestWriteStorage() ;
									hasWritePermission=false;
								}
								if(hasWritePermission)
								{
									Intent intent = new Intent();
									intent.setClass(MainActivity.this, FolderSelectActivity.class);
									Bundle bundle = new Bundle();
									bundle.putString("folder_path", storagePaths.getFolderPath());
									intent.putExtras(bundle);
									startActivityForResult(intent,104);
								}
							}
							break ;
							case R.id.menu_color_style:
							{
								final Dialog dialog = new Dialog(MainActivity.this);
								dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								dialog.setContentView(R.layout.dialog_color_16styles);
								dialog.setCancelable(true);
								// A tap in the style grid stores its position as colorStyle and
								// re-tints the controls through HueMatrix.rotateHue with
								// colorStyle * 22.5, which is 180 for position 8.
								final GridView grid = (GridView)dialog.findViewById(R.id.gv_color_style) ;
								final ColorStyleAdapter adapter = new ColorStyleAdapter(MainActivity.this) ;
								grid.setAdapter(adapter) ;
								grid.setOnItemClickListener
								(
									new GridView.OnItemClickListener()
									{
										@Override
										public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
										{
											appSettings.colorStyle = position ;
											applyColorFilters() ;
											adapter.notifyDataSetChanged();
										}
									}
								) ;
								dialog.setOnShowListener(new DialogInterface.OnShowListener()
								{
									@Override
									public void onShow(DialogInterface dialogInterface) 
									{
										// Once the dialog shows, the grid takes touch focus and
										// selects the current style.
										grid.requestFocusFromTouch();
										grid.setSelection(appSettings.colorStyle) ;
									}
								}) ;
								dialog.show();
							}
							break ;
							case R.id.menu_purchase:
							{
								// The purchase screen opens only with a network, and its return
								// under request 103 refreshes the purchase state.
								if (NetworkUtils.isNetworkAvailable(MainActivity.this) == true) 
								{
									Intent intent = new Intent();
									intent.setClass(MainActivity.this, PurchaseActivity.class);
									startActivityForResult(intent,103);
								}
								else
								{
									showMessageDialog(getString(R.string.purchase_networkNeedEnable)) ;
								}
							}
							break ;
							case R.id.menu_my_app_category:
							{
								Intent intent = new Intent();
								intent.setClass(MainActivity.this, PromoteActivity.class);
								startActivity(intent);
							}
							break ;
							case R.id.menu_settings_camera:
							{
								Intent intent = new Intent();
								intent.setClass(MainActivity.this, SettingCameraPreferenceActivity.class);
								// Returning from camera settings under 1024 makes onActivityResult
								// reload the settings.
								startActivityForResult(intent, 1024);
							}
							break;
							case R.id.menu_settings_photo:
							{
								Intent intent = new Intent();
								intent.setClass(MainActivity.this, SettingPhotoPreferenceActivity.class);
								startActivityForResult(intent, 1025);
							}
							break;
							default:
								break ;
						}
						return true;
					}
				});
		        popup.show();
			}
		});
		// Bulb button touched: Toggle Bulb mode
		bulbButton.setOnClickListener(new Button.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				resetIdleTimer() ;

				// bulbMode flips, the layout is resized for the new state, and the view transform
				// is reapplied with the current mirror mode and rotation.
				bulbMode = !bulbMode ;

				if(bulbMode)
				{
					setBulbLayout(true) ;
					cameraView.applyTransform(appSettings.mirrorMode, cameraRotation, bulbMode);
				}
				else
				{
					setBulbLayout(false) ;
					cameraView.applyTransform(appSettings.mirrorMode, cameraRotation, bulbMode);
				}
				
				return ;
			}
		});
		// User touches the Photo button
		photoCaptureLayout.setOnClickListener(new FrameLayout.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				resetIdleTimer() ;

				// Check for read permission
				boolean canRead = false ;
				// The thumbnail opens the photo viewer only with write permission, a non-empty
				// lastPhotoPath and a file that still exists. A missing permission triggers the
				// request, and the tap ends there.
				if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) 
				{
					canRead = true ;
				}
				else
				{
					requestWriteStorage() ;
				}
				if(canRead==false)
				{
					return ;
				}
				
				if (lastPhotoPath == "") 
				{
					// Do nothing, no last photo path 
				}
				else 
				{
					// Check that the file still exists
					boolean fileExists = new File(lastPhotoPath).exists() ;
					if(fileExists == true)
					{
						// Show the last photo taken in the PhotoViewerActivity
						openPhotoViewer();
					}
				}
			}
		});
		// User touches the capture button
		captureButton.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				resetIdleTimer() ;

				// Permission: Write permission, also gives read
				boolean canWrite = false ;
				// A capture needs write permission; without it, the request is made and no capture
				// starts.
				if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) 
				{
					canWrite = true ;
				}
				else
				{
					requestWriteStorage() ;
				}
				
				if(canWrite)
					startCapture() ;
			}
		});
		pausePreviewButton.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				resetIdleTimer() ;

				// Pausing is only accepted from the live preview after the previous resume has
				// finished its fade-out.
				if(previewPaused == false)
				{
					if(resumeReady == true)
					{
						togglePause();
					}
				}
			}
		});
		resumePreviewButton.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				resetIdleTimer() ;

				// Resuming is only accepted once the paused screen is fully shown.
				if(previewPaused == true)
				{
					if(pauseReady == true)
					{
						togglePause();
					}
				}
			}
		});
		savePreviewButton.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				resetIdleTimer() ;

				// Enforce write permission
				boolean canWrite = false ;
				if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) 
				{
					canWrite = true ;
				}
				else
				{
					requestWriteStorage() ;
				}
				if(canWrite == false)
				{
					return ;
				}

				// The frame comes from what pausedImageView draws, so the saved photo keeps the
				// image view's current zoom and pan. The drawing cache is copied before caching is
				// turned off, because turning it off discards the cache bitmap.
				pausedImageView.setDrawingCacheEnabled(true);
				pausedImageView.buildDrawingCache();
				Bitmap pausedFrame = Bitmap.createBitmap(pausedImageView.getDrawingCache(true));
				pausedImageView.setDrawingCacheEnabled(false);
				if (pausedFrame == null) 
				{
					return;
				}
				
				// generateFileName sets photoPath to a free name in the current folder, and the
				// JPEG is written there at quality 100.
				generateFileName();
				File newFile = new File(photoPath);
				try
				{
					// Write out the photo; the stream is closed even when the write fails
					try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(newFile)))
					{
				        pausedFrame.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				        bos.flush();
					}
			        
			        // Compute the correct orientation value
			        if(orientationMode == 1)
			        {
			        	try 
			        	{
			        		ExifInterface exif = new ExifInterface(photoPath);
			        		
			        		int orientationValue = cameraView.orientation;
				        	// In mode 1 the EXIF orientation is derived from
				        	// cameraView.orientation by one step: 1 becomes 8, 8 becomes 3, 3
				        	// becomes 6 and 6 becomes 1, that is normal, 270, 180 and 90 degrees.
				        	// Any other value is written unchanged. An EXIF failure is logged and
				        	// the JPEG stays saved without the tag.
				        	if(orientationValue==ExifInterface.ORIENTATION_NORMAL)
				        		orientationValue=ExifInterface.ORIENTATION_ROTATE_270 ;
				        	else if(orientationValue==ExifInterface.ORIENTATION_ROTATE_270)
				        		orientationValue=ExifInterface.ORIENTATION_ROTATE_180 ;
				        	else if(orientationValue==ExifInterface.ORIENTATION_ROTATE_180)
				        		orientationValue=ExifInterface.ORIENTATION_ROTATE_90 ;
				        	else if(orientationValue==ExifInterface.ORIENTATION_ROTATE_90)
				        		orientationValue=ExifInterface.ORIENTATION_NORMAL ;
			            	// Save the value
			            	exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientationValue));
			    			exif.saveAttributes();
						} 
			        	catch (IOException e) 
						{
							e.printStackTrace();
						}
			        }

			        // Refresh the file data in the media database
					if(photoPath!=null)
					{
						String[] paths = new String[1] ;
						paths[0] = photoPath ;
						cameraView.scanMediaFiles(paths) ;
					}

					// The thumbnail is rebuilt from the save folder after the new frame was
					// written there.
					loadLastPhoto() ;
					updateLastPhotoPreview() ;

					// The toast only appears when every step above succeeded; an exception from
					// writing or scanning skips it without any message.
					Toast toast = Toast.makeText(MainActivity.this, getString(R.string.Saved),
							Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
			    }
				catch(Exception e)
				{
					// Nothing to do
				}
			}
		});
		// User touches the mirror button
		mirrorButton.setOnClickListener(new Button.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				resetIdleTimer() ;

				// mirrorMode alternates between 0 and 1, and the transform, toast and button
				// drawable all follow the new value.
				if(appSettings.mirrorMode == 0)
					appSettings.mirrorMode = 1 ;
				else
					appSettings.mirrorMode = 0 ;

				cameraView.applyTransform(appSettings.mirrorMode, cameraRotation, bulbMode);
				if(appSettings.mirrorMode == 0)
					Toast.makeText(MainActivity.this, getString(R.string.mirror_mode_off), Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(MainActivity.this, getString(R.string.mirror_mode_on), Toast.LENGTH_SHORT).show();
				
				setMirrorButtonState(appSettings.mirrorMode) ;
			}
		});

		// Indicate when the panel brightness has changed
        panelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
        {
    		@Override
    		public void onStopTrackingTouch(SeekBar seekBar) 
    		{
    		}
    		
    		@Override
    		public void onStartTrackingTouch(SeekBar seekBar) 
    		{
    		}
    		
    		@Override
    		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
    		{
    			resetIdleTimer() ;
    			
    			// The range check keeps brightnessLevel within 0..8 before the (level + 2) / 10
    			// brightness is applied. The listener also fires for setProgress calls in code
    			// that change the value.
    			if(progress >=0 && progress <= 8)
    			{
    				brightnessLevel = progress ;
    				
    				// Update the brightness
    		        WindowManager.LayoutParams lp = getWindow().getAttributes();
    		        lp.screenBrightness = (float)(brightnessLevel+2) / (float)10 ;
    		        getWindow().setAttributes(lp) ;
    		        
    			}
    		}
        });
        // Indicate when the exposure preference has changed
        exposureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
        {
    		@Override
    		public void onStopTrackingTouch(SeekBar seekBar) 
    		{
    		}
    		
    		@Override
    		public void onStartTrackingTouch(SeekBar seekBar) 
    		{
    		}
    		
    		@Override
    		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
    		{
    			resetIdleTimer() ;
    			
    			// Progress is an offset from exposureMin, so the camera gets exposureMin +
    			// progress; values beyond the current range are ignored.
    			if(progress >=0 && progress <= exposureMax-exposureMin)
    			{
    				exposureValue = progress ;
    				cameraView.setExposure(exposureMin+exposureValue);
    			}
    		}
        });
        // Indicate when the zoom preference has changed
        zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
        {
    		@Override
    		public void onStopTrackingTouch(SeekBar seekBar) 
    		{
    		}
    		
    		@Override
    		public void onStartTrackingTouch(SeekBar seekBar) 
    		{
    		}
    		
    		@Override
    		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
    		{
    			resetIdleTimer() ;
    			
    			// Progress is a zoom index passed straight to setZoom; values above zoomMax are
    			// ignored.
    			if(progress >=0 && progress <= zoomMax)
    			{
    				zoomValue = progress ;
    				cameraView.setZoom(zoomValue);
    			}
    		}
        });
        
        // Use the pre-draw listener to measure the bottom bar for the thumbnail size
        ViewTreeObserver vto = mainLayout.getViewTreeObserver(); 
        // The pre-draw listener stays registered for every frame, but layoutMeasured limits the
        // work to the first pass, when the bottom bar already has its real height.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() 
        {
        	@SuppressLint("NewApi")
			@Override
            public boolean onPreDraw() 
        	{
            	if(layoutMeasured == false)
            	{
            		thumbnailSize = bottomBar.getHeight() ;
            		layoutMeasured = true ;
            	}
            	
            	// Return true to proceed with drawing
                return true;
            }
        }); 
	}

	/**
	 * Capture entry point for the capture button, the camera key and the volume keys. The
	 * capturing flag makes repeated triggers do nothing until MSG_ENABLE_CONTROLS or the next
	 * onResume clears it, and the controls stay disabled for the whole capture.
	 */
	void startCapture()
	{
		if(capturing == false)
		{
			// Indicate capturing
			capturing = true ;
			
			// Disable all controls
			disableControls();

			// Check for timer support
			if(appSettings.timerEnabled == true)
			{
				// Start the capture timer
				startCountdown() ;
			}
			else
			{
				// Capture the photo
				capturePhoto() ;
			}
		}
	}
	
	void startCountdown()
	{
		// countDownTime is a string setting parsed as seconds. The first tick runs with no delay;
		// with 3, the digits 3, 2 and 1 appear one second apart, and the capture fires on the tick
		// about three seconds after the start.
		countdownValue = Integer.valueOf(appSettings.countDownTime) ;
		countdownHandler.postDelayed(countdownRunnable, 0);
	}
	
	/**
	 * The spinner shows frame 0 at once and then advances every 200 ms while capturing stays true.
	 * The save folder is checked before the file name is generated, so the name is chosen in the
	 * folder actually in effect, and a reset folder gets a new observer. takePhoto receives the
	 * current rotation code.
	 */
	void capturePhoto()
	{
		// Start the spinning icon
		uiHandler.postDelayed(spinRunnable, 200) ;

		resetSpinner();
		progressCircleLayout.setVisibility(View.VISIBLE) ;
		
		if(appSettings.captureSoundEnabled == true)
		{
			loadSounds() ;
			if(soundPool!=null)
				soundPool.play(soundIds.get("take_picture"), 1, 1, 0, 0, 1);
		}
		
		boolean folderReset = ensureSaveFolder() ;
		if(folderReset)
		{
			// Attach a listener to pick up new files
			folderObserver = createFolderObserver(storagePaths.getFolderPath());
			if(folderObserver!=null)folderObserver.startWatching();
		}
		
		generateFileName();
		cameraView.takePhoto(cameraRotation);
	}

	/**
	 * The controls are disabled while the bar slides. Hiding re-enables them when the slide-down
	 * ends, and showing re-enables them when the slide-up starts. barsVisible flips at once,
	 * before either animation finishes.
	 */
	void toggleBars()
	{
		disableControls();
		
		if(barsVisible == true)
		{
			Animation animationDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
			animationDown.setAnimationListener(new AnimationListener() 
			{
		        @Override
		        public void onAnimationEnd(Animation animation) 
		        {
					bottomBar.setVisibility(View.GONE);
					enableControls();
		        }
				@Override
				public void onAnimationRepeat(Animation arg0) 
				{
				}
				@Override
				public void onAnimationStart(Animation arg0) 
				{
				}
		    });
			bottomBar.startAnimation(animationDown);
		}
		else
		{
			Animation animationUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
			animationUp.setAnimationListener(new AnimationListener() 
			{
		        @Override
		        public void onAnimationEnd(Animation animation) 
		        {
		        }
				@Override
				public void onAnimationRepeat(Animation arg0) 
				{
				}
				@Override
				public void onAnimationStart(Animation arg0) 
				{
					bottomBar.setVisibility(View.VISIBLE);
					enableControls();
				}
		    });
			bottomBar.startAnimation(animationUp);
		}
		
		// Toggle the state
		barsVisible = !barsVisible ;
	}
	
	/**
	 * On Android 6 and later, READ_EXTERNAL_STORAGE is requested only when WRITE is already
	 * granted and READ is not. The storage request code routes the answer to the storage branch of
	 * onRequestPermissionsResult.
	 */
	void requestReadStorage()
	{	
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
		{
			// Permission: Write permission, also gives read
			boolean hasWrite = false ;
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) 
			{
				hasWrite = true ;
			}
			
			if(hasWrite == true)
			{
				// Read permission
				boolean hasRead = false ;
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) 
				{
					hasRead = true ;
				}

				if(hasRead == false)
				{
			    	// Just request the permission
					ActivityCompat.requestPermissions(this,	new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, storagePermissionRequest);
				}
			}
		}
	}
	
	void requestCameraPermission()
	{
		// When a rationale is due, or the last request was denied, the dialog sends the user to app
		// settings instead of requesting again.
		if (cameraPermissionDenied || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
		{
			// Show an alert
			showCameraRationale();
		} 
		else
		{
	        // Request the permission immediately
			ActivityCompat.requestPermissions(this,	new String[]{Manifest.permission.CAMERA}, cameraPermissionRequest);
		}
	}

	/**
	 * A denied camera request is only noted in onRequestPermissionsResult; the onResume() that
	 * follows shows the rationale instead of asking again, which a permanent denial would answer
	 * at once, resuming again without end.
	 */
	boolean cameraPermissionDenied = false ;
	/**
	 * Request codes for ActivityCompat.requestPermissions; onRequestPermissionsResult tells camera
	 * answers from storage answers by these codes, so they must differ.
	 */
	protected int cameraPermissionRequest = 20 ;
	protected int storagePermissionRequest = 21 ;
	
	void requestWriteStorage()
	{
		// Explain the permission when the user has denied it before
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			showWriteRationale(); 
		}
		else 
		{
			int sdkLevel = Build.VERSION.SDK_INT ;
			// From Android 8 (O) onward, WRITE and READ are requested together, both before Q and
			// from Q on; below O only WRITE is requested. A pending rationale shows the
			// explanation dialog instead of any request.
			if (sdkLevel >= Build.VERSION_CODES.Q)
			{
				ActivityCompat.requestPermissions(this,	new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, storagePermissionRequest);
			}
			else if (sdkLevel >= Build.VERSION_CODES.O)
			{
				// Request the permission immediately
				ActivityCompat.requestPermissions(this,	new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, storagePermissionRequest);
			}
			else
			{
				ActivityCompat.requestPermissions(this,	new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionRequest);
			}
			
		}
	}

	/**
	 * Every user-facing handler calls this, so any touch or key refills the idle countdown to the
	 * full timeout.
	 */
	void resetIdleTimer()
 	{
 		idleCountdown = idleTimeoutSeconds ;
 	}
	
	/**
	 * Leaves the paused screen: the button bar hides at once and the frozen image fades out with
	 * alpha_down_300. resumeReady becomes true only when the fade ends, so pause requests during
	 * the fade are refused. At that point the image zoom and the bitmaps are dropped, and the
	 * bottom bar returns to the state barsVisible records.
	 */
	void hidePausedScreen()
	{
		cameraView.onPause() ;

		pauseBottomBar.setVisibility(View.GONE);

        Animation animationDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha_down_300);
        animationDown.setAnimationListener(new AnimationListener() 
        {
            @Override
            public void onAnimationEnd(Animation animation) 
            {
    			resumeReady = true ;
    			
    			pausedScreenLayout.setVisibility(View.GONE) ;
    			
    			pausedImageView.resetZoom() ;
    			pausedImageView.setImageBitmap(null);
    			
    			cameraView.latestBitmap = null ;
    			
    			if(barsVisible == true)
    				bottomBar.setVisibility(View.VISIBLE);
    			else
    				bottomBar.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation arg0) {}
            @Override
            public void onAnimationStart(Animation arg0) {}
        });
        pausedImageView.startAnimation(animationDown);
	}

	int spinFrameCount = 12 ;
	int spinFrame = 0 ;
	Runnable spinRunnable = new Runnable()
	{
		public void run() 
		{
			if(capturing == true)
			{
				spinBitmap() ;
				uiHandler.postDelayed(spinRunnable, 200) ;
			}
		}
	};
	/**
	 * Created with no looper argument while the activity is built on the main thread, so
	 * spinRunnable runs on the UI thread; the countdown and idle handlers are created the same
	 * way.
	 */
	Handler uiHandler = new Handler() ;
	Bitmap waitBitmap = null ;
	/**
	 * Advances the busy icon by one of spinFrameCount steps of 360 / 12 = 30 degrees: frame 3
	 * draws it turned 90 degrees and frame 12 a full turn, after which spinFrame returns to 0.
	 * Each step builds a rotated copy of waitBitmap and tints it with the color-style hue.
	 */
	void spinBitmap()
	{
		spinFrame ++ ;

		// Rotate 12 different ways
		Matrix matrix = new Matrix();
		matrix.postRotate(spinFrame*360/spinFrameCount);
		Bitmap rotated = Bitmap.createBitmap(waitBitmap, 0, 0, waitBitmap.getWidth(), waitBitmap.getHeight(), matrix, true);

		BitmapDrawable backgroundDrawable = new BitmapDrawable(rotated);
		// Tint by the selected color style
		ColorMatrix matrixColor = new ColorMatrix();
		HueMatrix.rotateHue(matrixColor, appSettings.colorStyle * 22.5F);
		backgroundDrawable.setColorFilter(new ColorMatrixColorFilter(matrixColor));

		progressCircleView.setBackgroundDrawable(backgroundDrawable) ;

		if(spinFrame >= spinFrameCount)spinFrame = 0 ;
	}
	
	/**
	 * Static, with a WeakReference, so queued or delayed messages do not keep a finished activity
	 * in memory; once the activity has been collected, messages are dropped.
	 */
	public static class MessageHandler extends Handler 
	{
		private WeakReference<MainActivity> activityRef;
		
		private MessageHandler(MainActivity activity) 
		{
			activityRef = new WeakReference<MainActivity>(activity);
		}
	
		@Override
		public void handleMessage(Message msg) 
		{
			final MainActivity activity = activityRef.get();
			if (activity == null) 
			{
				return;
			}
	
			// Slides the bottom bar down only if it is visible, re-enabling the controls when that
			// slide ends. barsVisible is flipped whether or not an animation ran.
			if(msg.what == MSG_SHOW_BARS)
			{
				if(activity.barsVisible == true)
				{
					Animation animationDown = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.slide_down);
					animationDown.setAnimationListener(new AnimationListener() 
					{
				        @Override
				        public void onAnimationEnd(Animation animation) 
				        {
							activity.bottomBar.setVisibility(View.GONE);
							activity.enableControls();
				        }
						@Override
						public void onAnimationRepeat(Animation animation){}
						@Override
						public void onAnimationStart(Animation animation) {}
				    });
					activity.bottomBar.startAnimation(animationDown);
				}
				// Toggle the state
				activity.barsVisible = !activity.barsVisible ;
			}
			
			// Closes a capture: the thumbnail is rebuilt, the live preview resumes, and
			// MSG_ENABLE_CONTROLS follows 1000 ms later to end the capture state.
			if(msg.what == MSG_LOAD_LAST_PHOTO)
			{
				// Update the last photo thumbnail
		    	activity.loadLastPhoto() ;
		    	activity.updateLastPhotoPreview() ;
				
				// Restart the preview
				activity.cameraView.resumePreview();
				
				Message msgEnableControls = activity.messageHandler.obtainMessage() ;
		     	msgEnableControls.what = MSG_ENABLE_CONTROLS ;
		     	msgEnableControls.arg1 = 0 ;
		     	msgEnableControls.arg2 = 0 ;
		     	activity.messageHandler.sendMessageDelayed(msgEnableControls,1000) ;
			}

			// Clearing capturing also stops spinRunnable, which only reposts itself while
			// capturing is true; the spinner is then hidden.
			if(msg.what == MSG_ENABLE_CONTROLS)
			{
				// Enable all controls
				activity.enableControls();
				activity.capturing = false ;
				
				activity.progressCircleLayout.setVisibility(View.GONE) ;
			}
			
			// Closes a pause: the live bottom bar hides, the pause bar shows with active buttons
			// only when pausePreviewButtonEnabled is set, the image view accepts touch again, and
			// pauseReady finally allows a resume.
			if(msg.what == MSG_SHOW_PAUSED_SCREEN)
			{
				activity.bottomBar.setVisibility(View.GONE);
				
				if(activity.appSettings.pausePreviewButtonEnabled == true)
				{
					activity.pauseBottomBar.setVisibility(View.VISIBLE);
					activity.enableResumeButtons() ;
				}
				else
				{
					activity.pauseBottomBar.setVisibility(View.GONE);
					activity.disableResumeButtons() ;
				}
				activity.pausedImageView.setEnabled(true) ;
				
				// View.setRotation exists from Honeycomb on, hence the check. Codes 1, 8, 3 and 6
				// map to 90, 180, 270 and 0 degrees, as in rotateControls.
				if (activity.sdkVersion >= Build.VERSION_CODES.HONEYCOMB) 
	 			{
				    if(activity.cameraView.orientation == 1)
				    {
				    	activity.resumePreviewButton.setRotation(90);
				    	activity.savePreviewButton.setRotation(90);
				    }
				    else if(activity.cameraView.orientation == 8)
				    {
				    	activity.resumePreviewButton.setRotation(180);
				    	activity.savePreviewButton.setRotation(180);
				    }
				    else if(activity.cameraView.orientation == 3)
				    {
				    	activity.resumePreviewButton.setRotation(270);
				    	activity.savePreviewButton.setRotation(270);
				    }
				    else if(activity.cameraView.orientation == 6)
				    {
				    	activity.resumePreviewButton.setRotation(0);
				    	activity.savePreviewButton.setRotation(0);
				    }
	 			}

				activity.pauseReady = true ;
			}
			
			// Fades the pause bar. On the way out the buttons are disabled before the fade starts;
			// on the way in they are enabled only when the fade ends, so taps are refused while
			// the bar fades.
			if(msg.what == MSG_TOGGLE_BUTTONS)
			{
				if(activity.pauseBottomBar.getVisibility() == View.VISIBLE)
				{
					activity.disableResumeButtons() ;
					
					Animation animationDown = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.alpha_down_300);
					animationDown.setAnimationListener(new AnimationListener() 
					{
				        @Override
				        public void onAnimationEnd(Animation animation) 
				        {
							activity.pauseBottomBar.setVisibility(View.GONE);
				        }
						@Override
						public void onAnimationRepeat(Animation animation){}
						@Override
						public void onAnimationStart(Animation animation) {}
				    });
					activity.pauseBottomBar.startAnimation(animationDown);
				}
				else
				{
					Animation animationUp = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.alpha_up_300);
					animationUp.setAnimationListener(new AnimationListener() 
					{
				        @Override
				        public void onAnimationEnd(Animation animation) 
				        {
				        	activity.pauseBottomBar.setVisibility(View.VISIBLE);
							activity.enableResumeButtons() ;
				        }
						@Override
						public void onAnimationRepeat(Animation animation){}
						@Override
						public void onAnimationStart(Animation animation) {}
				    });
					activity.pauseBottomBar.startAnimation(animationUp);
				}
			}
			
			super.handleMessage(msg) ;
		}
	}
	
	/**
	 * A null bitmap clears the thumbnail and its background; a real bitmap gets a gray backing.
	 */
	public void updateLastPhotoPreview()
	{
		if (lastPhotoBitmap == null)
		{
			lastPhotoView.setImageBitmap(null);
			lastPhotoView.setBackgroundColor(Color.TRANSPARENT) ;
		}
		else
		{
			lastPhotoView.setImageBitmap(lastPhotoBitmap);
			lastPhotoView.setBackgroundColor(Color.GRAY) ;
		}
	}
	
	/**
	 * The camera rationale cannot be dismissed by touching outside. Yes opens this app's system
	 * settings page, and no finishes the activity.
	 */
	void showCameraRationale()
	{
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_request_permission_rationale);
		dialog.setCancelable(false);
		
		TextView message0TextView = (TextView)dialog.findViewById(R.id.tv_alert_message0) ;
		TextView message1TextView = (TextView)dialog.findViewById(R.id.tv_alert_message1) ;
		Button yesButton = (Button)dialog.findViewById(R.id.bt_alert_yes) ;
		Button noButton = (Button)dialog.findViewById(R.id.bt_alert_no) ;

		message0TextView.setText(getString(R.string.RequestPermission_Camera_Msg0));
		message1TextView.setText(getString(R.string.RequestPermission_Camera_Msg1));

        yesButton.setOnClickListener
        (
	        new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0) 
				{
					dialog.dismiss() ;
			        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			        intent.setData(Uri.fromParts("package", getPackageName(), null));
			        startActivity(intent);
				}
			}
        ) ;
        noButton.setOnClickListener
        (
	        new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0) 
				{
					dialog.dismiss() ;
					finish() ;
				}
			}
        ) ;
		
		dialog.setCancelable(false) ;
		dialog.show();
	}
	
	/**
	 * Same dialog as the camera rationale but with storage texts, except that no only closes the
	 * dialog and the activity stays open.
	 */
	void showWriteRationale()
	{
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_request_permission_rationale);
		dialog.setCancelable(false);
		
		TextView message0TextView = (TextView)dialog.findViewById(R.id.tv_alert_message0) ;
		TextView message1TextView = (TextView)dialog.findViewById(R.id.tv_alert_message1) ;
		Button yesButton = (Button)dialog.findViewById(R.id.bt_alert_yes) ;
		Button noButton = (Button)dialog.findViewById(R.id.bt_alert_no) ;

		message0TextView.setText(getString(R.string.RequestPermission_WritePermission_Msg0));
		message1TextView.setText(getString(R.string.RequestPermission_WritePermission_Msg1));

        yesButton.setOnClickListener
        (
	        new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0) 
				{
					dialog.dismiss() ;
			        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			        intent.setData(Uri.fromParts("package", getPackageName(), null));
			        startActivity(intent);
				}
			}
        ) ;
        noButton.setOnClickListener
        (
	        new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0) 
				{
					dialog.dismiss() ;
				}
			}
        ) ;
		
		dialog.setCancelable(false) ;
		dialog.show();
	}
	
	/**
	 * The builder is wrapped in the platform dialog theme. The OK button has no listener, so it
	 * only dismisses the dialog.
	 */
	void showMessageDialog(String message)
	{
		// Define the dialog builder
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Dialog));
		// Apply the options
    	builder.setMessage(message);
		builder.setNeutralButton("OK", null);
		// Show the dialog
		builder.create().show() ;
	}

	/**
	 * Bulb mode shrinks the preview and the paused layout to three quarters on a white background,
	 * with the width taken from viewHeight and the height from viewWidth. Example: viewWidth 1080
	 * and viewHeight 1440 give width 1440 * 3 / 4 = 1080 and height 1080 * 3 / 4 = 810, and
	 * integer division truncates. Turning it off restores the full swapped size on black. Both
	 * views need RelativeLayout.LayoutParams for the casts to hold.
	 */
	@SuppressLint("NewApi")
	void setBulbLayout(boolean enable)
	{
		if(enable)
		{
			int newX = cameraView.viewHeight*3/4 ;
			int newY = cameraView.viewWidth*3/4 ;
			RelativeLayout.LayoutParams lp ;
			lp = (RelativeLayout.LayoutParams)cameraView.getLayoutParams() ;
			lp.width = newX ;
			lp.height = newY ;
			cameraView.setLayoutParams(lp);
			lp = (RelativeLayout.LayoutParams)pausedScreenLayout.getLayoutParams() ;
			lp.width = newX ;
			lp.height = newY ;
			pausedScreenLayout.setLayoutParams(lp);
			backgroundLayout.setBackgroundColor(Color.WHITE);

			if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN)
				bulbButton.setBackground(getResources().getDrawable(R.drawable.selector_btn_bulb_on));
			else
				bulbButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_btn_bulb_on));
			
			// Update the bulb button
			ColorMatrix matrix = new ColorMatrix();
			HueMatrix.rotateHue(matrix, appSettings.colorStyle * 22.5F);
			// A newly set background drawable has no tint, so the color-style hue is applied again
			// after each swap.
			bulbButton.getBackground().setColorFilter(new ColorMatrixColorFilter(matrix));
		}
		else
		{
			RelativeLayout.LayoutParams lp ;
			lp = (RelativeLayout.LayoutParams)cameraView.getLayoutParams() ;
			lp.width = cameraView.viewHeight ;
			lp.height = cameraView.viewWidth ;
			cameraView.setLayoutParams(lp);
			lp = (RelativeLayout.LayoutParams)pausedScreenLayout.getLayoutParams() ;
			lp.width = cameraView.viewHeight ;
			lp.height = cameraView.viewWidth;
			pausedScreenLayout.setLayoutParams(lp);
			backgroundLayout.setBackgroundColor(Color.BLACK);
			
			if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN)
				bulbButton.setBackground(getResources().getDrawable(R.drawable.selector_btn_bulb_off));
			else
				bulbButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_btn_bulb_off));
			
			ColorMatrix matrix = new ColorMatrix();
			HueMatrix.rotateHue(matrix, appSettings.colorStyle * 22.5F);
			bulbButton.getBackground().setColorFilter(new ColorMatrixColorFilter(matrix));
		}
	}
	
	/**
	 * Takes a bare file name and tests whether it exists inside the current save folder.
	 */
	public boolean photoExists(String pathAndFilename) 
	{
		pathAndFilename = storagePaths.getFolderPath() + "/" + pathAndFilename ;
		return new File(pathAndFilename).exists() ;
	}
	
	/**
	 * 0 selects the off drawable and any other value the on drawable; either one is tinted with
	 * the color-style hue after it is set.
	 */
	@SuppressLint("NewApi")
	void setMirrorButtonState(int newState)
	{
		if(newState == 0)
		{
			if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN)
				mirrorButton.setBackground(getResources().getDrawable(R.drawable.selector_btn_mirror_off));
			else
				mirrorButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_btn_mirror_off));
			// Update the camera mirror button
			ColorMatrix matrix = new ColorMatrix();
			HueMatrix.rotateHue(matrix, appSettings.colorStyle * 22.5F);
			mirrorButton.getBackground().setColorFilter(new ColorMatrixColorFilter(matrix));
		}
		else
		{
			if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN)
				mirrorButton.setBackground(getResources().getDrawable(R.drawable.selector_btn_mirror_on));
			else
				mirrorButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_btn_mirror_on));
			// Update the camera mirror button
			ColorMatrix matrix = new ColorMatrix();
			HueMatrix.rotateHue(matrix, appSettings.colorStyle * 22.5F);
			mirrorButton.getBackground().setColorFilter(new ColorMatrixColorFilter(matrix));
		}
	}
	
	/**
	 * Turns the capture controls by rotation code: 1, 8, 3 and 6 give 90, 180, 270 and 0 degrees,
	 * and other codes leave them as they are. Below Honeycomb, View.setRotation does not exist and
	 * nothing turns.
	 */
	@SuppressLint("NewApi")
	public void rotateControls(int rotation)
	{
		if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB)
		{
			if(rotation == 1)
			{
			    photoCaptureLayout.setRotation(90);
			    captureButton.setRotation(90);
			    pausePreviewButton.setRotation(90);
			}
			else if(rotation == 8)
			{
		    	photoCaptureLayout.setRotation(180);
		    	captureButton.setRotation(180);
		    	pausePreviewButton.setRotation(180);
			}
			else if(rotation == 3)
			{
		    	photoCaptureLayout.setRotation(270);
		    	captureButton.setRotation(270);
		    	pausePreviewButton.setRotation(270);
			}
			else if(rotation == 6)
			{
				photoCaptureLayout.setRotation(0);
		    	captureButton.setRotation(0);
		    	pausePreviewButton.setRotation(0);
			}
		}
	}
	
	// Combines an EXIF orientation value with the display rotation
	public void computeRotation(int newRotationValue)
	{
		// Each 90-degree step of deviceRotation moves the code one place along the cycle 1, 6, 3,
		// 8: code 1 at 90 degrees gives 6, code 8 at 90 gives 1, and code 6 at 270 gives 1. A code
		// or rotation outside the table leaves cameraRotation unchanged.
		if(newRotationValue == 1)
		{
			if(deviceRotation == 0)
				cameraRotation = 1;
			else if(deviceRotation == 90)
				cameraRotation = 6;
			else if(deviceRotation == 180)
				cameraRotation = 3;
			else if(deviceRotation == 270)
				cameraRotation = 8;
		}
		else if(newRotationValue == 8)
		{
			if(deviceRotation == 0)
				cameraRotation = 8;
			else if(deviceRotation == 90)
				cameraRotation = 1;
			else if(deviceRotation == 180)
				cameraRotation = 6;
			else if(deviceRotation == 270)
				cameraRotation = 3;
		}
		else if(newRotationValue == 3)
		{
			if(deviceRotation == 0)
				cameraRotation = 3;
			else if(deviceRotation == 90)
				cameraRotation = 8;
			else if(deviceRotation == 180)
				cameraRotation = 1;
			else if(deviceRotation == 270)
				cameraRotation = 6;
		}
		else if(newRotationValue == 6)
		{
			if(deviceRotation == 0)
				cameraRotation = 6;
			else if(deviceRotation == 90)
				cameraRotation = 3;
			else if(deviceRotation == 180)
				cameraRotation = 8;
			else if(deviceRotation == 270)
				cameraRotation = 1;
		}
	}

	/**
	 * Public entry for a new orientation code. The combined code is computed, and only when it
	 * differs from lastRotation are the controls turned and the view transform reapplied with the
	 * current mirror and bulb state.
	 */
	public void applyRotation(int orientation)
	{
		computeRotation(orientation);
		
		if(cameraRotation != lastRotation)
		{
			// Update controls
			rotateControls(cameraRotation);

			// Update view
			cameraView.applyTransform(appSettings.mirrorMode, cameraRotation, bulbMode);
		}
		
		lastRotation = cameraRotation ;
	}

	/**
	 * Called from onCreate before the views exist. Besides setting the picture limit, it decodes
	 * waitBitmap, which resetSpinner and spinBitmap need, stores a new CameraSetting as
	 * appSettings.cameraChoice, and records the display rotation.
	 */
	void initMemoryAndDisplay()
	{
		// Memory
		maxMemory = Runtime.getRuntime().maxMemory();
		// The picture area limit is tiered by heap size: at least 64 MB gives 9 M pixels, at least
		// 32 MB gives 6 M, and anything smaller gives 3 M. A 48 MB heap gets 6 M.
		if (maxMemory >= 64*1024*1024) 
		{
			maxPictureArea = 9*1024*1024 ;
		} 
		else if (maxMemory >= 32*1024*1024) 
		{
			maxPictureArea = 6*1024*1024 ;
		} 
		else if (maxMemory >= 16*1024*1024) 
		{
			maxPictureArea = 3*1024*1024 ;
		} 
		else 
		{
			maxPictureArea = 3*1024*1024 ;
		}
		
		// Load the busy bitmap
		waitBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.wait);
		
		appSettings.cameraChoice = new CameraSetting() ;

		// Device rotation
        int rotation = getWindowManager().getDefaultDisplay().getRotation() ;
        
		// The Surface constants map to degrees. The switch has no default, so any other value
		// leaves deviceRotation at 0.
		switch(rotation) 
        {
			case Surface.ROTATION_0: deviceRotation = 0; break;
            case Surface.ROTATION_90: deviceRotation = 90; break;
            case Surface.ROTATION_180: deviceRotation = 180; break;
            case Surface.ROTATION_270: deviceRotation = 270; break;
        }
	}
	
	/**
	 * The viewer receives the current save folder, and a successful return under request 106 arms
	 * the ad for the next resume.
	 */
	public void openPhotoViewer()
	{
		MemoryUsage.getMemoryUsagePercent();
		Intent intent = new Intent();
		intent.setClass(MainActivity.this, PhotoViewerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("folder_path", storagePaths.getFolderPath());
		intent.putExtras(bundle);
		startActivityForResult(intent, 106);
	}
	
	// Camera controls settings
	public int exposureMin = 0 ;		// < lowest exposure compensation
	public int exposureMax = 0 ;		// < highest exposure compensation
	/**
	 * exposureValue is the bar offset, not the compensation; the camera gets exposureMin +
	 * exposureValue.
	 */
	public int exposureValue = 0 ; 	// < current exposure value
	public boolean zoomSupported = false ;
	/**
	 * zoomValue indexes zoomLevels, so its range is 0..zoomLevels.size() - 1.
	 */
	public int zoomValue = 0 ;		// < current zoom level
	public int zoomMax = 0 ;			// < maximum zoom value
	public List<Float> zoomLevels = new ArrayList<Float>();
	/**
	 * An empty string means no photo; loadLastPhoto always sets it together with lastPhotoBitmap.
	 */
	String lastPhotoPath = "" ; // The path to the last photo taken
	public Bitmap lastPhotoBitmap = null ; // Bitmap for the last photo taken
	public boolean capturing = false ;	// > Capture request pending
	/**
	 * Pause cycle: togglePause sets previewPaused and clears pauseReady, MSG_SHOW_PAUSED_SCREEN
	 * sets pauseReady, a resume clears previewPaused and resumeReady, and the end of the fade in
	 * hidePausedScreen sets resumeReady again. The buttons, volume keys and back key test these
	 * pairs to refuse a toggle in the middle of a transition.
	 */
	public boolean previewPaused = false ;// > Preview paused
	public boolean pauseReady = false ;	// > Pause process ended
	public boolean resumeReady = true ;	// > Resume process ended
	/**
	 * Follows the last enableControls or disableControls call; the key handlers test it instead of
	 * the views' enabled states.
	 */
	boolean controlsEnabled = true ;	// > The controls are enabled
	public Boolean layoutMeasured = false ;  // > The control panel layout was measured
	boolean barsVisible = true ;
	public boolean firstResume = true ;
	public boolean hasBackCamera = false ;
	public boolean hasFrontCamera = false ;
	public int brightnessLevel = 0 ;	// > Lowest brightness value
	float originalBrightness = 0.2F ;	// > Screen brightness on creating the activity
	public boolean bulbMode = false ;
	/**
	 * Seconds left in the current countdown. The runnable shows the digit, reposts itself, then
	 * decrements, and acts once the value reaches 0.
	 */
	int countdownValue = 9 ;			// > Value shown during the countdown before capture
	Handler countdownHandler = new Handler() ;// > Handler to process show the countdown values
	private Runnable countdownRunnable = new Runnable() 
	{
		public void run() 
		{
			// One runnable serves both countdowns: startCapture sets capturing before its
			// countdown and startCountdownPreview does not, so at zero the flag chooses between a
			// capture and a pause.
			if(countdownValue <= 0)
			{
				countdownNumView.setVisibility(View.GONE) ;
				countdownHandler.removeCallbacks(countdownRunnable) ;
				// Is it capturing a photo or pausing the preview?
				if(capturing == true)
				{
					capturePhoto() ;
				}
				else
				{
					startPausePreview() ;
				}
			}
			else
			{
				// Only the values 1 through 9 have digit drawables.
				int image = 0 ;
				if(countdownValue == 9)image = R.drawable.num_9_128x128 ;
				else if(countdownValue == 8)image = R.drawable.num_8_128x128 ;
				else if(countdownValue == 7)image = R.drawable.num_7_128x128 ;
				else if(countdownValue == 6)image = R.drawable.num_6_128x128 ;
				else if(countdownValue == 5)image = R.drawable.num_5_128x128 ;
				else if(countdownValue == 4)image = R.drawable.num_4_128x128 ;
				else if(countdownValue == 3)image = R.drawable.num_3_128x128 ;
				else if(countdownValue == 2)image = R.drawable.num_2_128x128 ;
				else if(countdownValue == 1)image = R.drawable.num_1_128x128 ;
				else image = 0 ;
				Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(), image);
				// Rotate for correct orientation
				Matrix matrix = new Matrix();
				// The digit turns with cameraRotation like the controls do (1, 8, 3, 6 to 90, 180,
				// 270, 0 degrees); below Honeycomb the matrix stays identity.
				if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB)
				{
				    if(cameraRotation == 1)matrix.postRotate(90);
				    else if(cameraRotation == 8)matrix.postRotate(180);
				    else if(cameraRotation == 3)matrix.postRotate(270);
				    else if(cameraRotation == 6)matrix.postRotate(0);
				}
				Bitmap rotated = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
				// Set the countdown bitmap
				BitmapDrawable backgroundDrawable = new BitmapDrawable(rotated);
				// Tint by the selected color style
				ColorMatrix matrixColor = new ColorMatrix();
				HueMatrix.rotateHue(matrixColor, appSettings.colorStyle * 22.5F);
				backgroundDrawable.setColorFilter(new ColorMatrixColorFilter(matrixColor));
				countdownNumView.setBackgroundDrawable(backgroundDrawable) ;
				// Show the number
				countdownNumView.setVisibility(View.VISIBLE) ;
				// Play a sound if enabled
				if(appSettings.timerSoundEnabled == true)
				{
					loadSounds() ;
					if(soundPool!=null)
						soundPool.play(soundIds.get("beat_sound"), 1, 1, 0, 0, 1);
				}
				// Repeat with new value
				countdownHandler.postDelayed(countdownRunnable, 1000);
				// Decrement the countdown
				countdownValue-- ;
			}
		}
	};

	/**
	 * Pausing disables the controls and either counts down first, when both
	 * pausePreviewTimerEnabled and timerEnabled are set, or asks for a frame at once. Resuming
	 * re-enables the controls at once while the frozen image is still fading, and resumeReady
	 * waits for that fade.
	 */
	void togglePause()
	{
		if(previewPaused == false)
		{
			// Set the paused preview state
			previewPaused = true ;
			pauseReady = false ;
			
			disableControls() ;
			
			if(appSettings.pausePreviewTimerEnabled)
			{
				if(appSettings.timerEnabled)
				{
					startCountdownPreview() ;
				}
				else
				{
					// Stop the preview and take a frame for display as a full-screen background
					startPausePreview() ;
				}
			}
			else
			{
				// Stop the preview and take a frame for display as a full-screen background
				startPausePreview() ;
			}
			
		}
		else
		{
			// Set the resume preview state
			previewPaused = false ;
			resumeReady = false ;
			disableResumeButtons() ;
			
			pausedImageView.setEnabled(false) ;
			
			// Remove the paused image
			hidePausedScreen() ;
			
			// Restore the button controls
			enableControls();
		}
	}
	
	/**
	 * Plays the pause sound, checks the save folder again as capturePhoto does, and asks the
	 * camera view for a frame; the pause only completes when MSG_SHOW_PAUSED_SCREEN arrives.
	 */
	void startPausePreview()
	{
		if(appSettings.pausePreviewSoundEnabled == true)
		{
			loadSounds() ;
			if(soundPool!=null)
				soundPool.play(soundIds.get("pause_preview"), 1, 1, 0, 0, 1);
		}
		
		boolean folderReset = ensureSaveFolder() ;
		if(folderReset)
		{
			// Attach a listener to pick up new files
			folderObserver = createFolderObserver(storagePaths.getFolderPath());
			if(folderObserver!=null)folderObserver.startWatching();
		}
		
		cameraView.requestPreviewFrame(cameraRotation);
	}

	/**
	 * Starts the same way as startCountdown, but capturing stays false, so the runnable ends in
	 * startPausePreview.
	 */
	void startCountdownPreview()
	{
		countdownValue = Integer.valueOf(appSettings.countDownTime) ;
		countdownHandler.postDelayed(countdownRunnable, 0);
	}
	
	//----------------------------------------------------------------------------------------------------
	// Idle timer state variables
	//----------------------------------------------------------------------------------------------------
	static int idleTimeoutSeconds = 600 ; // 10 minutes
	/**
	 * The one-day starting value only matters before the first onResume, which sets idleCountdown
	 * to idleTimeoutSeconds.
	 */
	int idleCountdown = 60 * 60 * 24 ;// Countdown value in seconds (1 day)
	Handler idleHandler = new Handler() ;
  	private Runnable idleRunnable = new Runnable() 
  	{
  		public void run() 
  		{
  			// One tick per second while the activity is resumed; reaching 0 finishes the activity,
  			// so after a refill to 600 the 600th tick ends it.
  			idleCountdown -- ;
  			if(idleCountdown <= 0)
  			{
  				// Time-out
				finish() ;
  			}
  			else
  			{
  				idleHandler.postDelayed(idleRunnable, 1000) ;
  			}
  		}
  	};
	
	/**
	 * Each view gets its own filter object, all built from one hue matrix for colorStyle * 22.5.
	 * bulbButton and mirrorButton are tinted again in setBulbLayout and setMirrorButtonState
	 * because those methods swap their backgrounds.
	 */
	void applyColorFilters()
	{
		// Tint by the selected color style
		ColorMatrix matrixColor = new ColorMatrix();
		HueMatrix.rotateHue(matrixColor, appSettings.colorStyle * 22.5F);
		pausePreviewButton.getBackground().setColorFilter(new ColorMatrixColorFilter(matrixColor));
		resumePreviewButton.getBackground().setColorFilter(new ColorMatrixColorFilter(matrixColor));
		savePreviewButton.getBackground().setColorFilter(new ColorMatrixColorFilter(matrixColor));
		panelIcon.setColorFilter(new ColorMatrixColorFilter(matrixColor));
		exposureIcon.setColorFilter(new ColorMatrixColorFilter(matrixColor));
		zoomIcon.setColorFilter(new ColorMatrixColorFilter(matrixColor));
		panelSeekBar.getProgressDrawable().setColorFilter(new ColorMatrixColorFilter(matrixColor));
		exposureSeekBar.getProgressDrawable().setColorFilter(new ColorMatrixColorFilter(matrixColor));
		zoomSeekBar.getProgressDrawable().setColorFilter(new ColorMatrixColorFilter(matrixColor));
		bulbButton.getBackground().setColorFilter(new ColorMatrixColorFilter(matrixColor));
		photoCaptureLayout.getBackground().setColorFilter(new ColorMatrixColorFilter(matrixColor));
		captureButton.getBackground().setColorFilter(new ColorMatrixColorFilter(matrixColor));
		mirrorButton.getBackground().setColorFilter(new ColorMatrixColorFilter(matrixColor));
		optionButton.getBackground().setColorFilter(new ColorMatrixColorFilter(matrixColor));
	}
	
	// Loads the sounds once
	void loadSounds()
	{
		if(soundPool == null)
		{
			// At most 3 sounds play at once, on the music stream, so their loudness follows the
			// media volume.
			soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
			soundIds.put("take_picture", soundPool.load(this, R.raw.take_picture, 1));
			soundIds.put("pause_preview", soundPool.load(this, R.raw.pause_preview, 1));
			soundIds.put("beat_sound", soundPool.load(this, R.raw.beat_sound, 1));
		}
	}

	//----------------------------------------------------------------------------------------------------
	// Save folder observer
	//----------------------------------------------------------------------------------------------------

	private FileObserver folderObserver ;
	/**
	 * Watches only DELETE_SELF, the deletion of the folder itself, not the files inside it. Events
	 * arrive on the observer's own thread, so the permission is checked there and the folder check
	 * is posted to the UI thread; when ensureSaveFolder resets the folder, a new observer for the
	 * default folder replaces this one.
	 */
	private FileObserver createFolderObserver(final String path)
	{
		// Every caller replaces folderObserver with the result, so the old one stops watching.
		if(folderObserver!=null)folderObserver.stopWatching();
		return new FileObserver(path, FileObserver.DELETE_SELF)
				{
				    @Override
				    public void onEvent(int event, String path)
				    {
				        // Make sure we have permission to access the folder
				    	if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) 
				    	{
					        if(MainActivity.this.hostActivity != null)
					        {
					        	MainActivity.this.hostActivity.runOnUiThread(new Runnable()
					        	{
					                @Override
					                public void run()
					                {
					                	boolean folderReset = ensureSaveFolder() ;
					        			if(folderReset)
					        			{
					        				folderObserver = createFolderObserver(storagePaths.getFolderPath());
					        				if(folderObserver!=null)folderObserver.startWatching();
					        			}
					                }
					        	});
					        }
				    	}
				    }
				};
	}

	// Set when returning from the photo viewer, shows an ad on resume
	Boolean photoTaken = false ;
	
	public final MessageHandler messageHandler = new MessageHandler(this);

	/**
	 * Covers only the live-preview controls; the paused screen's resume and save buttons use
	 * disableResumeButtons and enableResumeButtons instead. controlsEnabled is what the key
	 * handlers read.
	 */
	public void disableControls()
	{
		controlsEnabled = false ;
		
		cameraView.setEnabled(false) ;
		backgroundLayout.setEnabled(false) ;
		
		panelSeekBar.setEnabled(false) ;
		exposureSeekBar.setEnabled(false) ;
		zoomSeekBar.setEnabled(false) ;
		bulbButton.setEnabled(false);

		photoCaptureLayout.setEnabled(false) ;
		captureButton.setEnabled(false) ;
		pausePreviewButton.setEnabled(false) ;
		
		mirrorButton.setEnabled(false) ;
		optionButton.setEnabled(false) ;
	}

	public void enableControls()
	{
		controlsEnabled = true ;
		
		cameraView.setEnabled(true) ;
		backgroundLayout.setEnabled(true) ;
		
		panelSeekBar.setEnabled(true) ;
		exposureSeekBar.setEnabled(true) ;
		zoomSeekBar.setEnabled(true) ;
		bulbButton.setEnabled(true);

		photoCaptureLayout.setEnabled(true) ;
		captureButton.setEnabled(true) ;
		pausePreviewButton.setEnabled(true) ;
		
		mirrorButton.setEnabled(true) ;
		optionButton.setEnabled(true) ;
	}

	public void disableResumeButtons()
	{
		resumePreviewButton.setEnabled(false) ;
		savePreviewButton.setEnabled(false) ;
	}

	public void enableResumeButtons()
	{
		resumePreviewButton.setEnabled(true) ;
		savePreviewButton.setEnabled(true) ;
	}

	/**
	 * Builds names of the form date_time-N.jpg in the save folder, counting N up from 0 to the
	 * first name not already present: if -0 and -1 exist for the same second, photoPath ends in
	 * -2. If all 100 names are taken, photoPath keeps the -99 name.
	 */
	void generateFileName()
	{
		// Generate path
		Date d = new Date(System.currentTimeMillis());
		CharSequence datePart = DateFormat.format("yyyyMMdd", d.getTime());
		CharSequence timePart = DateFormat.format("kkmmss", d.getTime());
		CharSequence fileName ;
		for(int c=0; c<100; c++)
		{
			fileName = datePart + "_" + timePart + "-" + String.valueOf(c) ;
			photoPath =storagePaths.getFolderPath() + "/" + fileName + ".jpg" ;
			if(photoExists(fileName + ".jpg") == false)
				break ;
		}
	}
		
	/**
	 * Finds the newest accepted image in the save folder by lastModified, keeps its path and
	 * decodes a thumbnail near thumbnailSize, turned by its EXIF orientation. Without write
	 * permission, with an unreadable or empty folder, or with no accepted image, both fields are
	 * cleared.
	 */
	public void loadLastPhoto()
	{
		// Permission for access to the save folder
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) 
		{
			// Permission for read
			File fdir = new File(storagePaths.getFolderPath()) ;
			File[] filelist = fdir.listFiles() ;
			if(filelist==null)
			{
				lastPhotoPath = "" ;
				lastPhotoBitmap = null ;
				return ;
			}
			else if(filelist.length==0)
			{
				lastPhotoPath = "" ;
				lastPhotoBitmap = null ;
				return ;
			}

			// Find the most recent photo
			File latest = null ;
			
			for(int i=0; i<filelist.length; i++)
			{
				// Ignore folders
				if(filelist[i].isDirectory()==true)
				{
					continue ;
				}

				if(latest==null)
				{
					String fileName = filelist[i].getName() ;
					// The extension is the text after the last dot and is compared
					// case-insensitively, so IMG.JPG is accepted; a name without a dot is taken
					// whole.
					String extension = fileName.substring(fileName.lastIndexOf(".")+1);
					// Config.cameraMode picks the accepted formats: allImageFormats takes jpg,
					// jpeg, gif, png, bmp and, from Android 4.0, webp; jpegAndPng takes jpg, jpeg
					// and png; any other mode takes only jpg and jpeg.
					if(Config.cameraMode == CameraMode.allImageFormats)
					{
						if(extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg"))
						{
							latest = filelist[i] ;
						}
						if(extension.equalsIgnoreCase("gif"))
						{
							latest = filelist[i] ;
						}
						if(extension.equalsIgnoreCase("png"))
						{
							latest = filelist[i] ;
						}
						if(extension.equalsIgnoreCase("bmp"))
						{
							latest = filelist[i] ;
						}
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
						{	// Android 4.0+ supports webp
							if(extension.equalsIgnoreCase("webp"))
							{
								latest = filelist[i] ;
							}
						}
					}
					else if(Config.cameraMode == CameraMode.jpegAndPng)
					{
						if(extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg"))
						{
							latest = filelist[i] ;
						}
						if(extension.equalsIgnoreCase("png"))
						{
							latest = filelist[i] ;
						}
					}
					else
					{
						// Default to .jpg+.jpeg
						if(extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg"))
						{
							latest = filelist[i] ;
						}
					}
				}
				else
				{
					// Have both files and latest file is older? 
					if(latest.lastModified() < filelist[i].lastModified())
					{
						// A later file replaces the current pick only when it is newer and has an
						// accepted extension, so files of other types never become the pick.
						String fileName = filelist[i].getName() ;
						String extension = fileName.substring(fileName.lastIndexOf(".")+1);
						if(Config.cameraMode == CameraMode.allImageFormats)
						{
							if(extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg"))
							{
								latest = filelist[i] ;
							}
							if(extension.equalsIgnoreCase("gif"))
							{
								latest = filelist[i] ;
							}
							if(extension.equalsIgnoreCase("png"))
							{
								latest = filelist[i] ;
							}
							if(extension.equalsIgnoreCase("bmp"))
							{
								latest = filelist[i] ;
							}
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
							{	// Android 4.0+ supports webp
								if(extension.equalsIgnoreCase("webp"))
								{
									latest = filelist[i] ;
								}
							}
						}
						else if(Config.cameraMode == CameraMode.jpegAndPng)
						{
							if(extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg"))
							{
								latest = filelist[i] ;
							}
							if(extension.equalsIgnoreCase("png"))
							{
								latest = filelist[i] ;
							}
						}
						else
						{
							// Default to .jpg+.jpeg
							if(extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg"))
							{
								latest = filelist[i] ;
							}
						}
					}
				}
			}
	
			if(latest==null)
			{
				lastPhotoPath = "" ;
				lastPhotoBitmap = null ;
				return ;
			}

			// Set the path
			lastPhotoPath = latest.getAbsolutePath() ;
    		
			// Create a bitmap for the on-screen preview thumbnail
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Two-pass decode: the first pass reads only the size, BitmapSampler turns it and
			// thumbnailSize into inSampleSize, and the second pass decodes the reduced image in
			// RGB_565, at two bytes per pixel.
			options.inPreferredConfig = Bitmap.Config.RGB_565 ;
			options.inJustDecodeBounds = true ;
			BitmapFactory.decodeFile(latest.getAbsolutePath(), options);
			options.inSampleSize = BitmapSampler.calculateSampleSize(options, thumbnailSize, thumbnailSize);
			options.inJustDecodeBounds = false ;
			lastPhotoBitmap = BitmapFactory.decodeFile(latest.getAbsolutePath(), options);
			// A file that cannot be decoded gets the empty_photo placeholder as its thumbnail,
			// while lastPhotoPath still names the file.
			if (lastPhotoBitmap != null)
			{
				// Create a value for an Exif orientation value
				int rotateValue ;
				try 
				{
					ExifInterface exif = new ExifInterface(latest.getAbsolutePath()) ;
	    			String orientationValue = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
	    			// A missing orientation tag or an EXIF read error counts as
	    			// ORIENTATION_NORMAL.
	    			if(orientationValue != null)
	    				rotateValue = Integer.valueOf(orientationValue);
	    			else
		        		rotateValue = ExifInterface.ORIENTATION_NORMAL ; // Rotate 0 Degrees
				} 
				catch (IOException e) 
				{
					rotateValue = ExifInterface.ORIENTATION_NORMAL ; // Rotate 0 Degrees
					e.printStackTrace();
				} 
				
				// Rotate for correct orientation
				Matrix matrix = new Matrix();
				// Only the four plain rotations turn the thumbnail; any other EXIF value leaves
				// the matrix at identity.
				if(rotateValue == ExifInterface.ORIENTATION_ROTATE_270)matrix.postRotate(270);
				else if(rotateValue == ExifInterface.ORIENTATION_ROTATE_180)matrix.postRotate(180);
				else if(rotateValue == ExifInterface.ORIENTATION_ROTATE_90)matrix.postRotate(90);
				else if(rotateValue == ExifInterface.ORIENTATION_NORMAL)matrix.postRotate(0);

				lastPhotoBitmap = Bitmap.createBitmap(lastPhotoBitmap, 0, 0, lastPhotoBitmap.getWidth(), lastPhotoBitmap.getHeight(), matrix, true);
			}
			else
			{
				lastPhotoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.empty_photo) ;
			}
		}
		else
		{
			lastPhotoPath = "" ;
			lastPhotoBitmap = null ;
		}
	}

	/**
	 * Puts the busy icon back at frame 0, upright and tinted, before a new capture starts it
	 * spinning.
	 */
	void resetSpinner()
	{
		spinFrame = 0 ;

		// Rotate 0 ways
		Matrix matrix = new Matrix();
		matrix.postRotate(0);
		Bitmap rotated = Bitmap.createBitmap(waitBitmap, 0, 0, waitBitmap.getWidth(), waitBitmap.getHeight(), matrix, true);

		BitmapDrawable backgroundDrawable = new BitmapDrawable(rotated);
		// Tint by the selected color style
		ColorMatrix matrixColor = new ColorMatrix();
		HueMatrix.rotateHue(matrixColor, appSettings.colorStyle * 22.5F);
		backgroundDrawable.setColorFilter(new ColorMatrixColorFilter(matrixColor));

		progressCircleView.setBackgroundDrawable(backgroundDrawable) ;
	}

	// Activity used to post folder observer events to the UI thread
	MainActivity hostActivity ;

	// Allows the back key to leave the app
	public boolean exitAllowed = false ;

	//----------------------------------------------------------------------------------------------------
	// Save folder check
	//----------------------------------------------------------------------------------------------------
	boolean ensureSaveFolder()
	{
		// Returns true only when it has replaced a custom folder that is no longer writable.
		// Without write permission, or when the path is one of the values default_new or
		// default_old, it returns false. The replacement is default_new when the default folder is
		// empty and default_old otherwise; it is saved, the thumbnail is rebuilt and the user is
		// told. Callers restart the folder observer on a true result.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) 
		{
			// Only a custom save folder can go missing
			boolean isDefaultNew = appSettings.saveFolderPath.equals("default_new") ;
			boolean isCustomFolder = !appSettings.saveFolderPath.equals("default_old") && !isDefaultNew ;
			if(isCustomFolder && !FileUtil.testWritable(appSettings.saveFolderPath))
			{
				String message = getString(R.string.save_folder_notfound) + " (" + appSettings.saveFolderPath + ")" ;

				// The user-selected save folder was removed so revert to default
				if(storagePaths.isDefaultFolderEmpty())
				{
					appSettings.saveFolderPath = "default_new" ; 
				}
				else
				{
					appSettings.saveFolderPath = "default_old" ; 
				}
				appSettings.saveSaveFolder() ;
				// Refresh the last photo
				loadLastPhoto() ;
				updateLastPhotoPreview() ;

				// Show the user an alert message
				message = message + "\n" + getString(R.string.save_folder_switch_to_default) ;
				DialogUtil.showMessage(this, message) ;
				
				// Return true to indicate a save folder action was taken
				return true ;
			}
		}
		return false ;
	}

}
