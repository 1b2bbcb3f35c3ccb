/*
 * Runs a set-top-box emulator screen: a stack of web views loads a portal page, a pluggable video
 * module plays behind them, and overlay controls sit on top. onCreate reads the video module class
 * from preferences and loads it, falling back to MainVideoPlayer. It also registers broadcast
 * receivers, prepares Cast routing and builds the action bar. On the first resume, init runs
 * directly or after a profile download. init tears down every web view and pushes a fresh one for
 * the portal URL. The top of webViewList is the active view that getWebView returns and that
 * on-screen buttons, injected keys and configuration broadcasts go to. The options submenus are
 * rebuilt from current state, and a shared Timer hides the controls and action bar after
 * controlsHideTimeout.
 */
package com.telvovia.stbemu;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.telvovia.stbemu.debug.DebugOverlay;
import com.telvovia.stbemu.exceptions.MethodNotImplementedException;
import com.telvovia.stbemu.exceptions.ModuleLoadException;
import com.telvovia.stbemu.interfaces.AdManagerInterface;
import com.telvovia.stbemu.interfaces.EventHandler;
import com.telvovia.stbemu.interfaces.EventModule;
import com.telvovia.stbemu.interfaces.GenericBroadcastReceiver;
import com.telvovia.stbemu.interfaces.GuiModule;
import com.telvovia.stbemu.interfaces.MemoryCardEventHandler;
import com.telvovia.stbemu.interfaces.ProfileModule;
import com.telvovia.stbemu.interfaces.STBStateChangeListener;
import com.telvovia.stbemu.interfaces.WebModule;
import com.telvovia.stbemu.libcommon.AppConfig;
import com.telvovia.stbemu.libcommon.AppModule;
import com.telvovia.stbemu.libcommon.AppUpdateManager;
import com.telvovia.stbemu.libcommon.AudioPIDInfo;
import com.telvovia.stbemu.libcommon.CommonUtils;
import com.telvovia.stbemu.libcommon.FileMetadata;
import com.telvovia.stbemu.libcommon.MainApplication;
import com.telvovia.stbemu.libcommon.NetworkUtils;
import com.telvovia.stbemu.libcommon.PIDInfoBase;
import com.telvovia.stbemu.libcommon.RemoteControlManager;
import com.telvovia.stbemu.libcommon.SubtitlePIDInfo;
import com.telvovia.stbemu.libcommon.SwipeTouchListener;
import com.telvovia.stbemu.libcommon.SwipeTouchListenerEx;
import com.telvovia.stbemu.libcommon.VideoModule;
import com.telvovia.stbemu.logger.AbstractLogger;
import com.telvovia.stbemu.online.OnlineChecker;
import com.telvovia.stbemu.profile.ProfileLoader;
import com.telvovia.stbemu.profile.STBListItem;
import com.telvovia.stbemu.receiver.MemoryCardReceiver;
import com.telvovia.stbemu.services.OnlineService;
import com.telvovia.stbemu.services.upnp.BrowseRegistryListener;
import com.telvovia.stbemu.services.upnp.BrowserUpnpService;
import com.telvovia.stbemu.services.upnp.UPnpServiceConnection;
import com.telvovia.stbemu.stbapi.ProfileTemporaryData;
import com.telvovia.stbemu.stbapi.STBApiBase;
import com.telvovia.stbemu.stbapi.mag.StbEvent;
import com.telvovia.stbemu.stbapi.mag.mag250.Mag250ApiBase;
import com.telvovia.stbemu.stbapi.stub.StubApiBase;
import com.telvovia.stbemu.ui.RelativeLayoutThatDetectsSoftKeyboard;
import com.telvovia.stbemu.upgrade.UpgradeManager;
import com.telvovia.stbemu.video.ExternalVideoPlayer;
import com.telvovia.stbemu.video.MainVideoPlayer;
import com.telvovia.stbemu.web.InputHandler;
import com.telvovia.stbemu.web.MyWebView;
import com.telvovia.stbemu.web.XMLHttpRequestHelper;
import com.lannoren.BuildConfig;
import com.lannoren.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;
import org.teleal.cling.android.AndroidUpnpService;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.VLCVideoModule;

/**
 * Implements the GUI, event, profile and web module interfaces itself. It also acts as the libVLC
 * video player callback, the soft-keyboard listener, the receiver of subtitle and audio list
 * changes from the video module, and the profile download callback.
 */
public class STB extends AppCompatActivity implements STBStateChangeListener, View.OnSystemUiVisibilityChangeListener, GuiModule, EventModule, ProfileModule,
                                                      WebModule, IVideoPlayer,
                                                      RelativeLayoutThatDetectsSoftKeyboard.Listener, VideoModule.OnSubtitlesListChanged, VideoModule.OnAudioLangListChanged,
                                                      ProfileLoader.ProfileDownloadedCallback {
	/**
	 * Integer modes stored in controlMode; switchControls and showControls branch on these three
	 * values, and any other value makes both of them change nothing about visibility.
	 */
	public static class CONTROL_MODE {
		public static final int BUTTONS = 0;
		public static final int TOUCH = 1;
		public static final int WEB_DIRECT = 2;
	}

	/**
	 * Static, so the nested static BSOD_Exception_Handler and the anonymous receivers can log
	 * through it; ConfigurationChangedReceiver declares its own logger that shadows this one.
	 */
	private static final AbstractLogger logger = AbstractLogger.createLogger(STB.class);

	/**
	 * Read and written through the static accessors; onCreate chooses its module from the
	 * videoModule preference, not from this field.
	 */
	static String defaultVideoModule = MainVideoPlayer.class.getName();
	/**
	 * Billing service proxy; mServiceConn sets it on connect and clears it to null on disconnect,
	 * and the service is only bound when donations are enabled, so callers must expect null.
	 */
	public IInAppBillingService mService;
	/**
	 * Set to true by handleVout when a zero video output value arrives before the end of playback;
	 * reset to false in onCreate.
	 */
	public boolean mSwitchingView;
	/**
	 * Set by endReached; once true, handleVout returns early so a lost video track at the end is
	 * not treated as a switch to audio.
	 */
	public boolean mEndReached;
	/**
	 * Maximum index of the music stream, read from AudioManager in onCreate.
	 */
	public int mAudioMax;
	public AudioManager mAudioManager;
	AdManagerInterface adManagerInterface;
	public XMLHttpRequestHelper stbXMLHttpRequestHelper;
	public RelativeLayout popup_buttons;
	public RelativeLayout touch_control_view;
	public StbEvent stbEvent;
	protected FrameLayout main_frame;
	public FrameLayout webViewParent;
	UsbManager usbManager;
	PendingIntent mPermissionIntent;
	DebugOverlay debugOverlay;
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	/**
	 * Registered in onCreate for the custom USB permission action plus device and accessory attach
	 * actions, and unregistered in onDestroy; every branch only logs.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

			logger.debug("BroadcastReceiver!!!: " + device);

			// A permission broadcast reports the grant in EXTRA_PERMISSION_GRANTED, which defaults
			// to false here when the extra is absent, so a missing extra is logged as denied.
			if (ACTION_USB_PERMISSION.equals(action)) {
				// Locks on the anonymous receiver instance, not on the activity.
				synchronized (this) {
					logger.debug("FFF: intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED");
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (device != null) {

							logger.debug("got: " + device.getDeviceName());
						}
					} else {
						logger.debug(
								"permission denied for accessory " + device);
					}
				}
			} else if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action))
			{
				logger.debug("RRR:  + UsbManager.ACTION_USB_ACCESSORY_ATTACHED");

				if (device != null) {

					logger.debug("got: " + device.getDeviceName());
				}
			}
		}
	};
	VideoModule videoModule;

	/**
	 * Connection for the billing service bound in onCreate; onDestroy calls unbindService with it
	 * whether or not it was bound, and catches the exception if it was not.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};

	/**
	 * System bar visibility changes alter the usable window area, so the web view is rescaled and
	 * the video surface is re-parented and resized; getWebView throws EmptyStackException if this
	 * fires before init has pushed a web view.
	 */
	@Override
	public void onSystemUiVisibilityChange(int visibility) {
		MyWebView webView = getWebView();
		webView.scaleWebView();

		videoModule.updateParentView();
		videoModule.changeSurfaceSize();
	}

	@Override
	public void onSoftKeyboardShown(boolean isShowing) {
		logger.debug("Keyboard visible: " + isShowing);
		getWebView().getInputHandler().setInputMode(isShowing ? InputHandler.INPUT_MODE_SOFT_KEYBOARD : InputHandler.INPUT_MODE_HARDWARE_KEYS);
	}

	private final AtomicInteger evalJsIndex = new AtomicInteger(0);
	/**
	 * Results keyed by evaluation index; processJsReturnValue writes entries while holding
	 * jsReturnValueLock.
	 */
	private final Map<Integer, String> jsReturnValues = new HashMap<Integer, String>();
	/**
	 * Public monitor that threads waiting for a JavaScript result can wait on;
	 * processJsReturnValue calls notifyAll on it after storing a value.
	 */
	public final Object jsReturnValueLock = new Object();
	/**
	 * Boxed Boolean fields that are unboxed in setupPopupButtons and setFullScreenMode, so
	 * onCreate must assign them before calling those methods, as it does.
	 */
	private Boolean hasSoftKeys;
	private Boolean hideNavigationBar;
	/**
	 * Device class from CommonUtils.getDeviceType; the code treats 0 as handheld, 1 as tablet and
	 * 2 as TV when deciding how touches are handled.
	 */
	private int deviceType;
	/**
	 * Request codes matched in onActivityResult: the first for the in-app purchase result, the
	 * second for returning from the external player.
	 */
	public static final int ACTIVITY_RESULT_DONATE = 1001;
	public static final int ACTIVITY_RESULT_MX_PLAYER = 1002;
	/**
	 * Null until the first onResume completes, then true while resumed and false after onPause;
	 * onResume uses null to run first-time initialization exactly once.
	 */
	protected Boolean isInFront = null;
	/**
	 * When true, onPause turns JavaScript off in every stacked web view; onResume turns it back on
	 * regardless of this flag.
	 */
	private boolean autoDisableJavascript;
	/**
	 * Milliseconds the overlay controls stay visible; init re-reads it from preferences with a
	 * floor of 1000.
	 */
	public int controlsHideTimeout = 3000;
	/**
	 * Null until onCreateOptionsMenu stores it; selectAspectRatio and getAspectRatioSubMenu
	 * dereference it without a check.
	 */
	Menu mainMenu;
	AppConfig config;
	private CastDevice mSelectedDevice;
	/**
	 * Cast routing state: initializeChromecast builds the selector and callback, onStart and
	 * onResume add the callback with discovery, and onStop, or onPause while finishing, removes
	 * it.
	 */
	private MediaRouter mMediaRouter;
	private MediaRouteSelector mMediaRouteSelector;
	private MediaRouter.Callback mMediaRouterCallback;
	/**
	 * Maps a video module class name to its display name; the video module submenu lists these
	 * entries, and a later put for the same class replaces the earlier name.
	 */
	HashMap<String, String> videoModulesList = new HashMap<String, String>();
	/**
	 * These two receivers are registered in registerBroadcastReceiver and unregistered in
	 * unregisterBroadcastReceiver; the input method receiver is registered directly in onCreate
	 * and unregistered in onDestroy.
	 */
	MemoryCardReceiver memoryCardReceiver = new MemoryCardReceiver();
	ConfigurationChangedReceiver configurationChangedReceiver = new ConfigurationChangedReceiver();
	InputMethodChangeReceiver inputMethodChangeReceiver = new InputMethodChangeReceiver();

	private final static String DETECT = "[DETECT] ";
	private UPnpServiceConnection serviceConnection;
	/**
	 * Delay in milliseconds between onCreate and binding the UPnP browser service.
	 */
	public final static int UPNP_START_DELAY = 10000;
	private BrowseRegistryListener registryListener;
	private AndroidUpnpService upnpService;
	/**
	 * Model API instance created in setupStbModelParams; while it is null, onScreenButtonClick and
	 * processExtraStbRcButtons do nothing.
	 */
	private STBApiBase stb_object;
	/**
	 * Fully qualified class name of the model API; init loads it from config, and
	 * setupStbModelParams replaces null or unknown values with a default class.
	 */
	String stb_model;
	SubMenu profilesListMenu;
	SubMenu videoModuleListMenu;
	SubMenu subtitlesSubmenu;
	SubMenu audioLangSubmenu;
	OnlineChecker onlineChecker;
	/**
	 * Effective only if both the preference and the SHOW_TOUCH_BUTTONS build option are true; when
	 * set, every finger or non-finger touch shows the controls.
	 */
	boolean always_show_overlay_buttons = false;

	/**
	 * Group ids for the dynamic submenus; each item id is its group id plus a 1-based position, so
	 * the first profile item gets 100001.
	 */
	public static final int MENU_PROFILES = 100000;
	public static final int MENU_VIDEO_MODULE = 100001;
	public static final int MENU_SUBTITLES = 100002;
	public static final int MENU_AUDIO_LANG = 100003;
	/**
	 * The last pushed view is the active one; init clears and refills the stack, and
	 * removeWebViewFromStack pops back to the previous view.
	 */
	private final Stack<MyWebView> webViewList = new Stack<MyWebView>();

	public int controlMode = CONTROL_MODE.BUTTONS;
	private Locale locale;
	/**
	 * PID of the checked subtitle track, or -1 when the latest list has no track matching the
	 * module's current PID.
	 */
	int mCurrentSubtitlePID;

	int mCurrentAudioLangPID;

	public boolean isAutoDisableJavascript() {
		return autoDisableJavascript;
	}

	/**
	 * Used to keep scripts running while another activity covers this one, because onPause
	 * consults the flag.
	 */
	public void setAutoDisableJavascript(boolean autoDisableJavascript) {
		logger.debug("setAutoDisableJavascript: " + autoDisableJavascript);
		this.autoDisableJavascript = autoDisableJavascript;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before content is set, so these calls come ahead of
		// super.onCreate and setContentView.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		getWindow().requestFeature(Window.FEATURE_ACTION_MODE_OVERLAY);

		// Registers this activity with the application object before super.onCreate and before any
		// other setup.
		STBEmulator.getAppInstance().setMainActivity(this);

		super.onCreate(savedInstanceState);

		config = AppConfig.getInstance(this);
		STBEmulator.getAppInstance().updateLocale();

		// Read before setFullScreenMode runs further down, which unboxes it.
		hideNavigationBar = config.getPreferences().getBoolean("hide_navigation_bar", false);

		hasSoftKeys = CommonUtils.hasSoftKeys(getWindowManager());
		deviceType = CommonUtils.getDeviceType();
		// The preference defaults to true, but the build option can still force the flag off.
		always_show_overlay_buttons = config.getPreferences().getBoolean("always_show_overlay_buttons", true);
		always_show_overlay_buttons = always_show_overlay_buttons && STBEmulator.Options.SHOW_TOUCH_BUTTONS;

		getWindow().setFormat(PixelFormat.RGBA_8888);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Stays 0 when the preference is not a number; only the value 2 changes the window flags.
		int hardwareAccelerationValue = 0;
		try {
			hardwareAccelerationValue = Integer.parseInt(AppConfig.getInstance().getPreferences().getString("activity_hardware_acceleration", "0"));
		} catch (NumberFormatException e) {
		}

		// 2 means hardware acceleration is forced for the activity window
		if (hardwareAccelerationValue == 2) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		setContentView(R.layout.main);

		// The preference values "landscape" and "reverse_landscape" select fixed orientations;
		// "sensor" and any unknown value fall through to sensor-driven landscape.
		String screenOrientation = AppConfig.getInstance().getPreferences().getString("screen_orientation", "sensor");
		logger.debug("Screen orientation:" + screenOrientation);

		switch (screenOrientation) {
		case "landscape":
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case "reverse_landscape":
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			break;
		default:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			break;
		}

		// In this patch mode the orientation is then pinned to whatever rotation the device has
		// now, overriding the request made just above.
		if (BuildConfig.PATCH_MODE.equals("mygica")) {
			lockScreenOrientation(this);
		}

		// The splash layout is shown only if splash screens are enabled and a positive image
		// resource id is set; a main-thread Handler hides it after SPLASH_SCREEN_TIMEOUT
		// milliseconds, and any failure is printed and startup continues.
		try {
			final LinearLayout splashScreen = findViewById(R.id.splash_screen_layout);
			ImageView splashScreenImage = findViewById(R.id.splash_screen_image);

			if (STBEmulator.Options.SPLASH_SCREEN_ENABLED && STBEmulator.Options.SPLASH_SCREEN_IMAGE_ID > 0) {
				splashScreenImage.setImageDrawable(getResources().getDrawable(STBEmulator.Options.SPLASH_SCREEN_IMAGE_ID));

				splashScreen.setVisibility(View.VISIBLE);
				splashScreen.bringToFront();
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						splashScreen.setVisibility(View.INVISIBLE);
					}
				}, STBEmulator.Options.SPLASH_SCREEN_TIMEOUT);
			} else {
				splashScreen.setVisibility(View.INVISIBLE);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Builds the module list in order: the flavor-specific player, the main player, the
		// optional external player, the optional reflective libav player, and last the modules
		// registered with the application, which can overwrite earlier names.
		if (BuildConfig.FLAVOR.equals("exoplayer")) {
			videoModulesList.put("com.telvovia.stbemu.video.exo.ExoVideoPlayer", "ExoVideoPlayer");
		}

		videoModulesList.put(MainVideoPlayer.class.getName(), MainVideoPlayer.getModuleName());

		if (STBEmulator.Options.EXTERNAL_PLAYER_ENABLED) {
			videoModulesList.put(ExternalVideoPlayer.class.getName(), ExternalVideoPlayer.getModuleName());
		}

		if (STBEmulator.Options.VLC_PLAYER_ENABLED) {
			try {
				// Only forces the VLC module class to load and initialize; it is not added to
				// videoModulesList here.
				Class.forName(VLCVideoModule.class.getName());
			} catch (ClassNotFoundException e) {
				logger.error(String.valueOf(e));
			}
		}

		if (STBEmulator.Options.ENABLE_LIBAV) {
			try {
				// The libav player is found by name so builds without it just log
				// ClassNotFoundException; its static getModuleName is invoked with a null receiver
				// to get the display name.
				final Class<?> clazz = Class.forName("com.telvovia.libav.LibAVMediaPlayer");

				try {
					final Method method = clazz.getMethod("getModuleName");
					videoModulesList.put(clazz.getName(), method.invoke(null).toString());
				} catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e1) {
					e1.printStackTrace();
				}

			} catch (ClassNotFoundException e) {
				logger.error(String.valueOf(e));
			}
		}

		for (Map.Entry<String, String> pair : STBEmulator.getAppInstance().getModules().entrySet()) {
			videoModulesList.put(pair.getKey(), pair.getValue());
		}

		// A saved videoModule preference always wins; otherwise the default is the flavor's
		// player, then VLC when enabled, then MainVideoPlayer.
		String videoModuleClass = null;

		if (BuildConfig.FLAVOR.equals("exoplayer")) {
			videoModuleClass = config.getPreferences().getString("videoModule", "com.telvovia.stbemu.video.exo.ExoVideoPlayer");
		} else {

			if (STBEmulator.Options.VLC_PLAYER_ENABLED) {
				videoModuleClass = config.getPreferences().getString("videoModule", VLCVideoModule.class.getName());
			} else {
				videoModuleClass = config.getPreferences().getString("videoModule", MainVideoPlayer.class.getName());
			}
		}

		// loadVideoModule falls back to MainVideoPlayer if the chosen class fails, and the list
		// listeners are attached only after the final module exists.
		loadVideoModule(videoModuleClass);
		videoModule.setOnSubtitlesListChanged(this);
		videoModule.setOnAudioLangListChanged(this);

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mAudioMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Every creation sets the music stream to the fixed index 9, replacing whatever level the
		// user had.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 9, AudioManager.FLAG_VIBRATE);

		mSwitchingView = false;
		mEndReached = false;

		// Find the view by its id
		main_frame = findViewById(R.id.main_frame);
		// The overlay views must be found before setupPopupButtons pads them and before
		// switchControls and showControls toggle them below.
		popup_buttons = findViewById(R.id.popup_buttons);
		touch_control_view = findViewById(R.id.touch_control_view);
		setupPopupButtons();
		popup_buttons.setVisibility(View.GONE);

		webViewParent = findViewById(R.id.webViewParent);

		getWindow().setFormat(PixelFormat.TRANSPARENT);

		// Order matters: the Cast selector must exist before onCreateOptionsMenu hands it to the
		// route provider and onStart registers the callback, and the action bar must be configured
		// before it is hidden.
		initializeChromecast();
		initActionBar();
		showActionBar(false);
		configureCookies();
		setFullScreenMode();

		// Forced, so the default mode applies even when users may not switch modes; the controls
		// then start hidden.
		switchControls(STBEmulator.Options.DEFAULT_CONTROL_MODE, true);
		showControls(false);

		// When switching is locked, both switch buttons are made invisible so onScreenButtonClick
		// cannot be reached through them.
		if (!STBEmulator.Options.USER_CAN_SWITCH_CONTROL_MODE) {
			ImageButton switchToControlsBtn = findViewById(R.id.btn_switch_to_controls);

			if (switchToControlsBtn != null) {
				switchToControlsBtn.setVisibility(View.INVISIBLE);
			}

			ImageButton switchToTouchBtn = findViewById(R.id.switch_to_touch);
			if (switchToTouchBtn != null) {
				switchToTouchBtn.setVisibility(View.INVISIBLE);
			}
		}

		registerBroadcastReceiver();

		// The billing connection is bound only for donation-enabled builds; onDestroy still
		// attempts the unbind in all builds.
		if (STBEmulator.Options.DONATE_ENABLED) {
			bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND"), mServiceConn, Context.BIND_AUTO_CREATE);
		}

		setupTouchControl();

		// Grant usb intent
		usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		// Broadcast PendingIntent carrying the custom permission action that mUsbReceiver filters
		// on.
		mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(
				ACTION_USB_PERMISSION), 0);
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
		try {
			// Registration failures are printed and ignored so startup continues without USB
			// logging.
			registerReceiver(mUsbReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}

		IntentFilter inputChangedFilter = new IntentFilter("android.intent.action.INPUT_METHOD_CHANGED");
		try {
			registerReceiver(inputMethodChangeReceiver, inputChangedFilter);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The first-run flag is cleared with a synchronous commit only after doFirstRunStuff
		// returns, so an exception inside it leaves the flag set and the work runs again on the
		// next start.
		boolean firstStart = AppConfig.getInstance().getPreferences().getBoolean("firstStart", true);
		if (firstStart) {
			doFirstRunStuff();
		}

		if (firstStart) {
			AppConfig.getInstance().getPreferences().edit().putBoolean("firstStart", false).commit();
		}

		// Ads, backup request, update check and remote control startup run on every creation, not
		// just the first.
		startAds();
		CommonUtils.requestBackup();

		AppUpdateManager.checkUpdates(this);

		RemoteControlManager.init(this);
		RemoteControlManager.restart();

		if (STBEmulator.Options.UPNP_CLIENT_ENABLED) {
			// The UPnP service is bound UPNP_START_DELAY (10000) milliseconds later on the main
			// thread's Handler, keeping it off the startup path.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					startUPnpService();
				}
			}, UPNP_START_DELAY);
		}
	}

	/**
	 * Loads the ad fragment by class name, so builds without that class only print
	 * ClassNotFoundException. The fragment is kept as adManagerInterface, which showControls uses
	 * to make ads visible, and is placed in the ads container with a back-stack entry.
	 */
	void startAds() {
		if (STBEmulator.Options.SHOW_ADMOB_BANNERS) {
			try {
				Class<?> adManagerFragmentClass = Class.forName("com.telvovia.stbemu.AdManagerFragment");
				Constructor<?> constructor = adManagerFragmentClass.getDeclaredConstructor();
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				Fragment adManager = (Fragment) constructor.newInstance();
				adManagerInterface = (AdManagerInterface) adManager;
				transaction.replace(R.id.ads_fragment_container, adManager);
				transaction.addToBackStack(null);
				transaction.commit();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Runs once per install, from onCreate, with the work picked by patch mode. One mode shows a
	 * dialog with the profile MAC address and a reload button that calls init. Another writes a
	 * fixed key map. Unknown modes install a home-screen shortcut if the build option asks for it.
	 */
	void doFirstRunStuff() {
		logger.debug("Doing first run stuff...");

		switch (BuildConfig.PATCH_MODE) {
		case "trentv":
			break;

		case "xstreamer":
			String macAddress = AppConfig.getInstance().getProfile().getString("mac_address", null);

			AlertDialog.Builder alert = new AlertDialog.Builder(CommonUtils.getMainActivity());
			alert.setTitle(CommonUtils.getString(R.string.info_title));
			alert.setMessage(String.format(getString(R.string.about_app_message), macAddress));

			alert.setPositiveButton(getString(R.string.btn_reload_portal), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					init();
				}
			});

			alert.setCancelable(true);
			alert.show();
			break;
		case "jubox_tv":

			// Writes string key codes mapped to button action names into the separate "key_maps"
			// preferences file; apply saves asynchronously.
			SharedPreferences key_config = MainApplication.getAppContext().getSharedPreferences(
					"key_maps",
					Context.MODE_PRIVATE);

			SharedPreferences.Editor key_conf_ed = key_config.edit();


			key_conf_ed.putString("211", "BTN_YELLOW");
			key_conf_ed.putString("212", "BTN_BLUE");
			key_conf_ed.putString("210", "BTN_GREEN");
			key_conf_ed.putString("47", "BTN_VIDEO_STOP");
			key_conf_ed.putString("179", "BTN_INFO");
			key_conf_ed.putString("178", "BTN_SETUP");
			key_conf_ed.putString("177", "BTN_WEB");
			key_conf_ed.putString("165", "BTN_MENU");

			key_conf_ed.putString("193", "APP_ACTION_SELECT_ASPECT_RATIO");
			key_conf_ed.putString("28", "APP_ACTION_OPEN_KEYBOARD");

			key_conf_ed.putString("209", "BTN_RED");
			key_conf_ed.putString("161", "BTN_APP");
			key_conf_ed.putString("180", "BTN_FRAME");

			key_conf_ed.putString("162", "BTN_PG_DOWN");
			key_conf_ed.putString("163", "BTN_PG_UP");
			key_conf_ed.putString("10000", "BTN_EXIT");
			key_conf_ed.putString("31", "BTN_VIDEO_PLAY_PAUSE");

			// rewind
			key_conf_ed.putString("87", "BTN_VIDEO_REWIND");
			key_conf_ed.putString("85", "BTN_EPG");

			key_conf_ed.apply();

			break;
		default:
			if (STBEmulator.Options.INSTALL_SHORTCUT_ON_START) {
				ShortcutActivity.installShortcut();
			}
			break;

		}

		logger.debug("First run stuff done!");
	}

	/**
	 * Opens the help activity only on device types 0 and 1. Auto-disable is turned off first, so
	 * onPause leaves the web views' scripts running while that activity is in front. A build
	 * without the help class only prints ClassNotFoundException.
	 */
	void showTrenTvHelpActivity() {
		logger.debug("showHelpActivity: " + deviceType);

		// 0: handheld, 1: tablet
		if (deviceType == 0 || deviceType == 1) {
			setAutoDisableJavascript(false);

			try {
				Class<?> trentvHelpActivityClass = Class.forName("tren.tv.TrentvHelpActivity");
				Intent intent = new Intent(this, trentvHelpActivityClass);
				startActivity(intent);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Locks to the current orientation with the API 18 constant; the static overload below
	 * computes an explicit orientation instead.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	void lockScreenOrientation() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}

	/**
	 * Pins the activity to its current physical orientation. The first test finds devices whose
	 * natural orientation is landscape, meaning landscape at rotation 0 or 180, or portrait at 90
	 * or 270. For such a device, rotation 90 maps to reverse portrait. A naturally portrait phone
	 * at rotation 90 maps to landscape instead.
	 */
	public static void lockScreenOrientation(Activity activity) {
		WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Configuration configuration = activity.getResources().getConfiguration();
		int rotation = windowManager.getDefaultDisplay().getRotation();

		// Search for the natural position of the device
		if ((configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180))
				|| (configuration.orientation == Configuration.ORIENTATION_PORTRAIT && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))) {
			switch (rotation) {
			case Surface.ROTATION_0:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case Surface.ROTATION_90:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				break;
			case Surface.ROTATION_180:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				break;
			case Surface.ROTATION_270:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			}
		} else {
			switch (rotation) {
			case Surface.ROTATION_0:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case Surface.ROTATION_90:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case Surface.ROTATION_180:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				break;
			case Surface.ROTATION_270:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				break;
			}
		}
	}

	/**
	 * Returns orientation control to the system, undoing lockScreenOrientation.
	 */
	public static void unlockScreenOrientation(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	public CastDevice getActiveChromecastDevice() {
		return mSelectedDevice;
	}

	/**
	 * Builds the media route selector for the Cast control category and the callback that records
	 * the selected device; neither is registered here.
	 */
	void initializeChromecast() {
		mMediaRouter = MediaRouter.getInstance(getApplicationContext());
		mMediaRouteSelector = new MediaRouteSelector.Builder()
				.addControlCategory(CastMediaControlIntent.categoryForCast("CAST_APP_ID"))
				.build();
		mMediaRouterCallback = new MyMediaRouterCallback();
	}

	/**
	 * Looks up a vendor hardware-test class by reflection and calls its static check. Any
	 * reflection failure leaves the result false, and then a non-cancelable dialog appears whose
	 * only button ends the process. init stops when this returns false.
	 */
	boolean checkMyGica() {
		Boolean isMygica = false;

		try {
			Class<?> hwTestClass = Class.forName("com.geniatech.hwtest.hwtest");
			Method isMyGicaDeviceMethod = hwTestClass.getDeclaredMethod("isMyGicaDevice");
			isMygica = (Boolean) isMyGicaDeviceMethod.invoke(null);

		} catch (SecurityException | NoSuchMethodException | ClassNotFoundException | InvocationTargetException | IllegalAccessException e) {
			e.printStackTrace();
		}

		if (!isMygica) {
			logger.warning("This is not MyGica");
			AlertDialog.Builder alert = new AlertDialog.Builder(CommonUtils.getMainActivity());
			alert.setTitle(CommonUtils.getString(R.string.warning_title));
			alert.setMessage(R.string.mygica_device_is_required);
			alert.setPositiveButton("Exit App", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					System.exit(0);
				}
			});
			alert.setCancelable(false);
			alert.show();

		} else {
			logger.warning("This is MyGica");
		}

		return isMygica;
	}

	@SuppressWarnings("deprecation")
	protected void configureCookies() {
		logger.debug("Cookie configuration...");

		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();

		logger.debug("Got manager...");

		cookieManager.setAcceptCookie(true);

		logger.debug("Accept...");

		cookieManager.removeExpiredCookie();
		cookieManager.removeSessionCookie();
		cookieManager.hasCookies();

		CookieSyncManager.getInstance().sync();

		logger.debug("Cookie configured");
	}

	/**
	 * DEFAULT_TOUCH_MODE 0 selects the basic swipe listener and 1 the extended one; any other
	 * value leaves the touch view without a listener.
	 */
	protected void setupTouchControl() {
		switch (STBEmulator.Options.DEFAULT_TOUCH_MODE) {
		case 0:
			touch_control_view.setOnTouchListener(new SwipeTouchListener());
			break;
		case 1:
			touch_control_view.setOnTouchListener(new SwipeTouchListenerEx());
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		logger.debug("key up:" + keyCode + ", event:" + event);
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		logger.debug("keyCode: " + keyCode + ", event: " + event);
		return super.onKeyDown(keyCode, event);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.debug(String.format("requestCode: %d, resultCode: %d, data: %s", requestCode, resultCode, data));

		if (requestCode == ACTIVITY_RESULT_DONATE) {
			// Result of an in-app purchase request
			try {
				int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

				if (resultCode == RESULT_OK) {
					try {
						JSONObject jo = new JSONObject(purchaseData);
						String sku = jo.getString("productId");
						logger.debug(String.format("You have bought the %s. Excellent choice, adventurer!", sku));
					} catch (JSONException e) {
						logger.error("Failed to parse purchase data.");
						logger.error(String.valueOf(e));
					}
				}
			} catch (Exception e) {
				logger.error(String.valueOf(e));
			}
		} else if (requestCode == ACTIVITY_RESULT_MX_PLAYER) {
			try {
				CommonUtils.getWebView().getSettings().setJavaScriptEnabled(true);
				VideoModule videoModule = CommonUtils.getVideoModule();
				if (videoModule instanceof ExternalVideoPlayer) {
					// Injects a key only when the external player is still full screen but not in
					// front, meaning the user has returned from it.
					if (videoModule.isFullScreen() && !videoModule.isOnFront()) {
						boolean doSendEvent = config.get("external_player_send_key_event", false);
						logger.debug("doSendEvent: " + doSendEvent);

						if (doSendEvent) {
							logger.debug("external player event enabled");

							// Preference order decides the key: back wins over home, which wins
							// over OK, so with back and OK both enabled, KEYCODE_BACK is sent; 0
							// means none was enabled and nothing is sent.
							int keyEvent = 0;
							if (config.get("external_player_send_back_key_event", false)) {
								keyEvent = KeyEvent.KEYCODE_BACK;
							} else if (config.get("external_player_send_exit_key_event", false)) {
								keyEvent = KeyEvent.KEYCODE_HOME;
							} else if (config.get("external_player_send_ok_key_event", false)) {
								keyEvent = KeyEvent.KEYCODE_DPAD_CENTER;
							}

							logger.debug("external player event " + keyEvent);

							if (keyEvent > 0) {
								try {
									getWebView().getInputHandler().processOnScreenButton(keyEvent);
								} catch (EmptyStackException e) {
									e.printStackTrace();
								}
							}
						}
					} else {
						logger.info("Video player is not fullscreen or on front");
					}
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		logger.debug("Configuration changed! " + newConfig.toString());

		String screenOrientation = AppConfig.getInstance().getPreferences().getString("screen_orientation", "sensor");
		logger.debug("Screen orientation:" + screenOrientation);

		switch (screenOrientation) {
		case "reverse_landscape":
			newConfig.orientation = Configuration.ORIENTATION_LANDSCAPE;
			break;
		default:
		case "landscape":
			newConfig.orientation = Configuration.ORIENTATION_LANDSCAPE;
			break;
		}

		STBEmulator.getAppInstance().updateLocale();

		super.onConfigurationChanged(newConfig);
	}

	public void endReached() {
		mEndReached = true;
	}

	public HashMap<String, String> getVideoModuleList() {
		return videoModulesList;
	}

	public static void setDefaultVideoModule(String p) {
		defaultVideoModule = p;
	}

	public static String getDefaultVideoModule() {
		return defaultVideoModule;
	}

	/**
	 * A non-zero "data" value, or a stream that has already ended, leaves state alone; only a zero
	 * value during playback marks the switch to audio-only.
	 */
	public void handleVout(Message msg) {
		// Don't hide the video if we're playing audio
		if (msg.getData().getInt("data") != 0 || mEndReached) {
			return;
		}

		logger.error("Video track lost, switching to audio");
		mSwitchingView = true;
	}

	/**
	 * Creates the registry listener and the connection, then binds through the application
	 * context; onDestroy unbinds through that same context. Any failure is logged and UPnP
	 * browsing stays off.
	 */
	public void startUPnpService() {
		try {
			registryListener = new BrowseRegistryListener(this);
			serviceConnection = new UPnpServiceConnection(upnpService, registryListener);
			// Bind UPnP service

			Intent intent = new Intent(this, BrowserUpnpService.class);

			getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

		} catch (Exception e) {
			logger.error(String.valueOf(e));
		}
	}

	/**
	 * Computes 48dp in pixels with rounding, e.g. 48 × 2.0 + 0.5 = 96.5, truncated to 96 at
	 * density 2.0, but only logs it; every branch sets zero padding on the popup buttons.
	 */
	public void setupPopupButtons() {

		if (hasSoftKeys) {
			logger.info(DETECT + "Soft keys detected. Checking for device type.");

			int std_padding = (int) (48 * getResources().getDisplayMetrics().density + 0.5);

			logger.info(String.format("%sPadding for device %d", DETECT, std_padding));
			switch (deviceType) {
			case 0:
				logger.info(String.format("%sPhone detected.", DETECT));
				popup_buttons.setPadding(0, 0, 0, 0);
				break;
			case 1:
				logger.info(String.format("%sTablet detected.", DETECT));
				popup_buttons.setPadding(0, 0, 0, 0);
				break;
			default:
				logger.info(String.format("%sTV or something else.", DETECT));
				popup_buttons.setPadding(0, 0, 0, 0);
				break;
			}

		} else {
			logger.info(String.format("%sDevice doesn't have soft buttons. Switching to full screen mode.", DETECT));
			popup_buttons.setPadding(0, 0, 0, 0);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setFullScreenMode() {
		logger.info("hideNavigationBar: " + hideNavigationBar);

		if (hideNavigationBar) {
			final View main_layout = findViewById(android.R.id.content).getRootView();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				main_layout
						.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
				main_layout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				main_layout
						.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			}
		}
	}

	/**
	 * With ACTION_BAR_TEXT_ENABLED, the bar shows the logo and a title made of the app name, the
	 * patch mode and the version name. Without it, the build flavor is shown as the title only
	 * when SHOW_FLAVOR_IN_TITLE is set.
	 */
	public void initActionBar() {
		ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowTitleEnabled(true);

		String flavor = "";

		if (STBEmulator.Options.ACTION_BAR_TEXT_ENABLED) {
			actionBar.setDisplayUseLogoEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setLogo(R.drawable.logo);

			if (!flavor.equals("googleplay") && STBEmulator.Options.SHOW_FLAVOR_IN_TITLE) {
				flavor = " - " + flavor;
			}

			actionBar.setTitle(getString(R.string.app_name) + " (" + BuildConfig.PATCH_MODE + " : "
					+ STBEmulator.getAppInstance().getAppVersionName()
					+ ")"
					+ flavor);
		} else {
			if (STBEmulator.Options.SHOW_FLAVOR_IN_TITLE) {
				actionBar.setTitle(BuildConfig.FLAVOR);
			}
		}
	}

	/**
	 * Stops, detaches and releases any current module before creating the new one through its
	 * single-argument Activity constructor. On any creation failure the videoModule preference is
	 * reset to MainVideoPlayer so the next start uses it. A null module here is replaced by a
	 * MainVideoPlayer right away.
	 */
	public void loadVideoModule(String videoModuleClass) {
		logger.info("Loading video module " + videoModuleClass);

		if (videoModule != null) {
			try {
				videoModule.stop();
				videoModule.detachSurface();
				videoModule.release();

				videoModule = null;
			} catch (final MethodNotImplementedException e) {
				logger.error(String.valueOf(e));
			} catch (final ModuleLoadException e) {
				logger.error(String.valueOf(e));
			}
		}

		try {
			// Loads without initializing; static initialization runs when the constructor is
			// invoked.
			Class<?> videoModuleClazz = Class.forName(videoModuleClass, false, getClassLoader());
			videoModule = (VideoModule) videoModuleClazz.getConstructor(Activity.class)
					.newInstance(this);

		} catch (Exception e) {
			logger.error(String.valueOf(e));
			e.printStackTrace();

			config.getPreferences().edit().putString("videoModule", MainVideoPlayer.class.getName()).commit();
		}

		if (videoModule == null) {
			logger.error("Cannot load Video module. Falling back to native video engine.");
			try {
				videoModule = new MainVideoPlayer(this);
			} catch (final ModuleLoadException e) {
				logger.error("Cannot load video module " + videoModule);
				logger.error(String.valueOf(e));
			}
		}

		logger.info("Video Module is " + videoModule);
	}

	/**
	 * Adds only classes that are both an AppModule and a VideoModule. Their static getModuleName
	 * is called reflectively, with accessibility forced so a non-public method also works.
	 * Reflection failures are logged and the class is left out.
	 */
	public void addModule(Class<?> clazz) {
		if (AppModule.class.isAssignableFrom(clazz)) {
			if (VideoModule.class.isAssignableFrom(clazz)) {
				try {
					final Method method = clazz.getDeclaredMethod("getModuleName");
					method.setAccessible(true);
					String value = (String) method.invoke(null);
					videoModulesList.put(clazz.getName(), value);

					logger.debug("Module [" + clazz.getName() + ": " + value + "]");

				} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
					logger.error(String.valueOf(e));
				}
			}
		}
	}

	/**
	 * Sets up the STB model API object and passes it to the web view.
	 *
	 * @param webView
	 *            instance of webView
	 * @param portal_url
	 *            portal address, may be null
	 */
	public void setupStbModelParams(final MyWebView webView,@Nullable String portal_url) {
		// Resolution order: a null stb_model becomes the stub API class. An unknown class name is
		// replaced by the MAG 250 class and saved to config. If that class cannot be found either,
		// a plain StubApiBase is created. The API object must exist before the StbEvent wrapper
		// and the web view receive it.
		logger.debug("My stb object:" + stb_model);

		if (stb_model == null) {
			stb_model = StubApiBase.class.getName();
		}

		Class<?> stbClass = null;
		try {
			// Get Class for current STB API
			stbClass = Class.forName(stb_model);
		} catch (final ClassNotFoundException cnfe) {
			logger.warning("No STB model selected! Setting MAG 250 by default");
			stb_model = Mag250ApiBase.class.getName();

			config.set("stb_model", stb_model);

			try {
				stbClass = Class.forName(stb_model);
			} catch (final ClassNotFoundException e) {
				logger.error(String.valueOf(e));
			}
		}

		try {
			// create object with Class if it is not null otherwise
			// create object with default Class
			if (stbClass != null) {
				stb_object = (STBApiBase) stbClass.getConstructor().newInstance();
			} else {
				stb_object = new StubApiBase();
			}

		} catch (final InstantiationException e) {
			logger.error(String.valueOf(e));
		} catch (final IllegalAccessException e) {
			logger.error(String.valueOf(e));
		} catch (final InvocationTargetException e) {
			logger.error(String.valueOf(e));
		} catch (final NoSuchMethodException e) {
			logger.error(String.valueOf(e));
		} catch (final NullPointerException e) {
			logger.error(String.valueOf(e));
		}

		logger.debug("stb_object: " + stb_object.toString());

		stbEvent = new StbEvent(stb_object);

		logger.debug("STB  Model = " + stb_model);
		UpgradeManager.checkAppVersion();

		webView.initStbModel(stb_object, portal_url);

	}

	// Misc

	public void init() {
		logger.debug("INIT=====================");
		init(null, true);
	}

	/**
	 * Called by ProfileLoader once profiles have been fetched in the first onResume, so
	 * initialization starts only after they are available.
	 */
	@Override
	public void onProfileDownloaded() {
		init();
	}

	/**
	 * Counts calendar days by first dividing the millisecond gap by a day, then stepping one day
	 * at a time until the temporary date passes the end. For start Monday 00:00 and end Tuesday
	 * 12:00, 36 hours gives 1; Tuesday 00:00 is still before the end, so one more step lands on
	 * Wednesday and the result is 2. Exact whole-day gaps return at the first comparison.
	 */
	public static long daysBetween(Calendar startDate, Calendar endDate) {
		final int MILLIS_IN_DAY = 1000 * 60 * 60 * 24;
		long end = endDate.getTimeInMillis();
		long start = startDate.getTimeInMillis();

		int diffDays = (int) ((end - start) / MILLIS_IN_DAY);
		Calendar tempCal = (Calendar) startDate.clone();
		tempCal.add(Calendar.DAY_OF_YEAR, diffDays);
		long millisTmp = tempCal.getTimeInMillis();
		if (millisTmp == end) {
			return diffDays;
		} else {
			int sign = (millisTmp < end) ? 1 : -1;
			do {
				tempCal.add(Calendar.DATE, sign);
				diffDays += sign;
			} while (tempCal.getTimeInMillis() <= end);
			return diffDays;
		}
	}

	/**
	 * Uses the default time zone and locale of Calendar.getInstance.
	 */
	public static Calendar DateToCalendar(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		return cal;
	}

	/**
	 * Always true when TIME_LIMIT_ENABLED is off. Otherwise it counts days from a fixed build
	 * timestamp to now. Above TIME_LIMIT_DAYS, or below -2, it posts a dialog whose button ends
	 * the process and returns false; with a 30-day limit, day 31 fails. A parse failure prints the
	 * error and returns true.
	 */
	public boolean checkTimeLimit() {
		logger.debug("checkTimeLimit()");
		if (STBEmulator.Options.TIME_LIMIT_ENABLED) {
			final Date date = new Date();
			final SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
			try {
				final Date future = df.parse("20150819213017");
				long days = daysBetween(DateToCalendar(future), DateToCalendar(date));
				logger.debug("Current date: " + date);
				logger.debug("Build date: " + future);
				logger.debug("Days: " + days);
				logger.debug("Days left: " + (STBEmulator.Options.TIME_LIMIT_DAYS - days));

				if (days > STBEmulator.Options.TIME_LIMIT_DAYS || days < -2) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog alertDialog = new AlertDialog.Builder(STB.this).create();
							alertDialog.setTitle(getString(R.string.warning_title));
							alertDialog.setMessage(getString(R.string.demo_period_expired));
							alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.btn_ok),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											System.exit(0);
										}
									});
							alertDialog.show();
						}
					});

					return false;
				}
			} catch (final ParseException e) {
				e.printStackTrace();
			}
		}

		return true;
	}

	/**
	 * Non-cancelable dialog that shows the profile MAC address and the current portal URL in an
	 * editable field. OK normalizes the input and saves it to the profile. An empty entry stores
	 * the built-in default portal instead. Either way init runs again.
	 */
	void showXTreamCodesHostDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(CommonUtils.getMainActivity());
		alert.setTitle(CommonUtils.getString(R.string.loading_page));
		alert.setCancelable(false);

		alert.setMessage(String.format(getString(R.string.enter_domain_name),
				config.getProfile().getString("mac_address", "")));

		final EditText input = new EditText(this);
		input.setText(config.getProfile().getString("portal_url", ""));
		alert.setView(input);

		alert.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String domain = input.getText().toString().trim();

				if (domain.isEmpty()) {
					// fall back to the default portal
					config.getProfile().edit().putString("portal_url", "http://portal.example:8000/c/index.html").apply();
				} else {
					if (!domain.startsWith("http://") && !domain.startsWith("https://")) {
						domain = "http://" + domain;
					}

					if (!domain.endsWith("/c/") && !domain.endsWith("/c/index.html")) {
						domain += "/c/index.html";
					}

					config.getProfile().edit().putString("portal_url", domain).apply();
				}
				init();
			}
		});
		alert.setCancelable(false);

		alert.show();
	}

	/**
	 * Only the portal-URL patch mode has a prerequisite: an explicitly empty stored URL opens the
	 * host dialog and returns false, and the dialog's OK later calls init. Because the lookup has
	 * a non-empty default, a missing key passes.
	 */
	boolean checkPortalPrerequisites() {
		boolean prerequisitesMet = false;

		switch (BuildConfig.PATCH_MODE) {
		case "xtreamcodes":

			String portal_url = config.getProfile().getString("portal_url",
                    "http://portal.example:8000/c/index.html");
			if (portal_url.isEmpty()) {
				showXTreamCodesHostDialog();
			} else {
				prerequisitesMet = true;
			}
			break;
		default:
			prerequisitesMet = true;
			break;
		}

		return prerequisitesMet;
	}

	/**
	 * Checks run in order: time limit, then device check in its patch mode, then portal
	 * prerequisites; any failure returns before anything is reloaded. The remaining steps read the
	 * controls timeout, show a progress dialog, send an analytics view hit with the URL, and load
	 * the model class name. Unless skip_reload is "1", playback stops and the web view stack is
	 * rebuilt.
	 */
	public void init(@Nullable String url, boolean isNewProfile) {
		if (checkTimeLimit()) {
			if (BuildConfig.PATCH_MODE.equals("mygica")) {
				logger.debug("This is mygica flavour. Checking if we're running on MyGica device...");
				boolean status = checkMyGica();

				if (status == false) {
					return;
				}
			}

			if (!checkPortalPrerequisites()) {
				return;
			}

			try {
				// The timeout has a floor of 1000 ms, so "500" becomes 1000, while any unparsable
				// value falls back to 3000.
				controlsHideTimeout = Integer.parseInt(config.getPreferences().getString(
						"controls_display_timeout", "3000"));

				if (controlsHideTimeout < 1000) {
					controlsHideTimeout = 1000;
				}

			} catch (Exception e) {
				logger.error(String.valueOf(e));
				controlsHideTimeout = 3000;
			}

			CommonUtils.showProgressDialog(getString(R.string.initialization),
                    getString(R.string.kernel_initialization));

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}

			Tracker tracker = STBEmulator.getAppInstance().analyticsTracker;

			// Custom dimension 1 carries the explicit URL, which is null for plain init() calls.
			tracker.send(new HitBuilders.AppViewBuilder()
					.setCustomDimension(1, url)
					.build());

			stb_model = config.get("stb_model", null);

			try {
				String profile = config.getProfile().getAll().toString();
				logger.debug("Profile: " + profile);
			} catch (NullPointerException e) {
				logger.error(String.valueOf(e));
			}

			logger.debug("STB_MODEL: " + stb_model);

			// The extra "skip_reload" set to "1" keeps the current web views and playback.
			// The reload below runs only when it is absent or different.
			String skip_reload = getIntent().getStringExtra("skip_reload");

			// init reads the extra from getIntent(); onNewIntent does not call setIntent, so this
			// stays the intent the activity was launched with.
			if (skip_reload == null || !skip_reload.equals("1")) {

				STB.this.findViewById(R.id.webViewParent).bringToFront();

				try {
					videoModule.stop();
				} catch (final MethodNotImplementedException e) {
					logger.error(String.valueOf(e));
				} catch (final ModuleLoadException e) {
					logger.error(String.valueOf(e));
				}

				// An explicit URL argument wins over the portal_url stored in config.
				String portal_url = null;
				if (url != null) {
					portal_url = url;
				} else {
					portal_url = config.get("portal_url");
				}

				// Every old web view releases its broadcast receivers and JS API and leaves the
				// parent before the stack is cleared, so none keep running behind the new one.
				for (final MyWebView webView : webViewList) {
					webView.clearBroadcastReceivers();
					webView.removeJSApi(isNewProfile);
					webViewParent.removeView(webView);
				}

				webViewList.clear();

				ProfileTemporaryData.getInstance().clean();

				logger.debug("Creating web view");
				// The new view is pushed before startWebView so getWebView already returns it
				// while the portal loads; the video surface is made visible and the web view
				// placed in front of it.
				final MyWebView webView = addWebViewToStack(MyWebView.createWebView(this));
				webView.startWebView(portal_url);
				SurfaceView v = findViewById(R.id.video_surface);
				v.setVisibility(View.VISIBLE);
				v.forceLayout();
				webView.bringToFront();
				webView.forceLayout();
				webView.setActionBarHeight(getSupportActionBar().getHeight());
			}

			// Also runs when the reload is skipped, so in that case the progress dialog is closed
			// right after being shown.
			CommonUtils.hideProgressDialog();

		}

	}

	@Override
	protected void onStart() {
		logger.debug("onStart()");

		super.onStart();
		STBEmulator.setupDebugOptions();

		mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);

		GoogleAnalytics.getInstance(this).reportActivityStart(this);

		Intent serviceLauncher = new Intent(this, OnlineService.class);
		startService(serviceLauncher);
	}

	@Override
	public void onStop() {
		logger.debug("onStop()");

		super.onStop();

		GoogleAnalytics.getInstance(this).reportActivityStop(this);

		mMediaRouter.removeCallback(mMediaRouterCallback);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onResume() {
		logger.debug("onResume()");

		super.onResume();
		mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);

		if (isInFront == null) {
			if (STBEmulator.Options.LOAD_PROFILES_FROM_EXTERNAL_SERVER) {
				ProfileLoader loader = new ProfileLoader(this);

				loader.setCallback(this);

				Bundle parameters = new Bundle();

				// The fallback MAC is computed once and persisted, so later fetches send the same
				// value even if interfaces change.
				String defaultMacAddress = AppConfig.getInstance().getPreferences().getString("default_mac_address",null);
				if (defaultMacAddress == null) {
					defaultMacAddress = NetworkUtils.getFirstAvailableMacAddress();

					SharedPreferences.Editor preferencesEditor = AppConfig.getInstance().getPreferences().edit();
					preferencesEditor.putString("default_mac_address", defaultMacAddress);
					preferencesEditor.commit();
				}

				parameters.putString("mac", defaultMacAddress);
				// The serial sent is the first 10 characters of the Android ID.
				parameters.putString("sn", CommonUtils.getAndroidID().substring(0, 10));

				loader.loadProfiles(parameters);

				return;
			}
			init();
		}

		// Scripts are re-enabled on every resume, undoing the optional disabling done in onPause.
		for (final MyWebView webView : webViewList) {
			webView.getSettings().setJavaScriptEnabled(true);
		}

		isInFront = true;
		videoModule.onResume();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onPause() {
		logger.debug("STB::onPause()");

		super.onPause();

		if (videoModule != null) {
			if (AppConfig.getInstance().getPreferences().getBoolean("pause_media_in_background", true)) {
				long time = 0;
				long length = 0;

				try {
					time = videoModule.getTime();
					length = videoModule.getLength();
				} catch (MethodNotImplementedException | ModuleLoadException e) {
					e.printStackTrace();
				}

				if (length - time < 5000) {
					time = 0;
				} else {
					time -= 5000;
				}

				videoModule.onPause();

				if (time >= 0) {
					AppConfig.getInstance().set("video_resume_time", time);
				}
			}
		}
		if (isAutoDisableJavascript()) {
			for (final MyWebView webView : webViewList) {
				webView.getSettings().setJavaScriptEnabled(false);
			}
		}

		// The Cast callback is removed here only when the activity is finishing; otherwise onStop
		// removes it.
		if (isFinishing()) {
			mMediaRouter.removeCallback(mMediaRouterCallback);
		}

		isInFront = false;
	}

	@Override
	protected void onDestroy() {
		logger.debug("onDestroy()");
		CommonUtils.writeLogCat("com.telvovia.stbemu");

		mAudioManager = null;

		try {
			videoModule.onDestroy();
		} catch (MethodNotImplementedException e) {
			logger.error(String.valueOf(e));
		}

		unregisterBroadcastReceiver();

		try {
			unregisterReceiver(mUsbReceiver);
		} catch (Exception e) {
			logger.error(String.valueOf(e));
		}

		try {
			unregisterReceiver(inputMethodChangeReceiver);
		} catch (Exception e) {
			logger.error(String.valueOf(e));
		}

		hideButtonsTimer.cancel();

		try {
			if (upnpService != null) {
				upnpService.getRegistry().removeListener(registryListener);
			}
		} catch (Exception e) {
			logger.error(String.valueOf(e));
		}

		if (mServiceConn != null) {
			try {
				unbindService(mServiceConn);
			} catch (Exception e) {
				logger.error(String.valueOf(e));
			}
		}

		try {
			if (serviceConnection != null) {
				getApplicationContext().unbindService(serviceConnection);
			}
		} catch (Exception e) {
			logger.error(String.valueOf(e));
		}

		try {
			BackupManager mBackupManager = new BackupManager(getApplicationContext());
			mBackupManager.dataChanged();
		} catch (Exception e) {
			logger.error(String.valueOf(e));
		}

		super.onDestroy();

	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		logger.debug("Starting activity STB");
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		String action = intent.getStringExtra("action");

		logger.debug("action = " + action);

		if (action != null && action.equals("init")) {

			if (videoModule != null) {
				try {
					videoModule.stop();
				} catch (final MethodNotImplementedException e) {
					logger.error(String.valueOf(e));
				} catch (final ModuleLoadException e) {
					logger.error(String.valueOf(e));
				}
			}

			init();
		}
	}

    /*
     * Sends the given key code to the portal of the focused web view.
     *
     * @param event - key code to send
     */
	public void triggerWebViewEvent(String event) {
		try {

			final MyWebView webView = (MyWebView) this.getCurrentFocus();
			webView.getActiveWebView().sendKeyEventToPortal(event);

		} catch (Exception e) {
			logger.error(String.valueOf(e));
		}
	}

	/**
	 * Maps on-screen button ids to Android key codes and feeds them to the active web view's input
	 * handler. The back button sends KEYCODE_HOME. The two mode switch buttons change control mode
	 * and return without sending a key. Nothing happens before the STB API object exists.
	 */
	public void onScreenButtonClick(View v) {
		if (stb_object != null) {
			int buttonCode = 0;

			// A view id not listed here leaves the code at 0, and 0 is still sent.
			switch (v.getId())
			{

			case R.id.btn_back:
				buttonCode = KeyEvent.KEYCODE_HOME;
				break;
			case R.id.btn_left:
				buttonCode = KeyEvent.KEYCODE_DPAD_LEFT;
				break;

			case R.id.btn_channel_plus:
				buttonCode = KeyEvent.KEYCODE_CHANNEL_UP;
				break;
			case R.id.btn_PgUp:
				buttonCode = KeyEvent.KEYCODE_PAGE_UP;
				break;
			case R.id.btn_channel_minus:
				buttonCode = KeyEvent.KEYCODE_CHANNEL_DOWN;
				break;
			case R.id.btn_PgDown:
				buttonCode = KeyEvent.KEYCODE_PAGE_DOWN;
				break;
			case R.id.btn_ok:
				buttonCode = KeyEvent.KEYCODE_DPAD_CENTER;
				break;
			case R.id.btn_right:
				buttonCode = KeyEvent.KEYCODE_DPAD_RIGHT;
				break;

			case R.id.btn_down:
				buttonCode = KeyEvent.KEYCODE_DPAD_DOWN;
				break;
			case R.id.btn_volume_up:
				buttonCode = KeyEvent.KEYCODE_VOLUME_UP;
				break;
			case R.id.btn_up:
				buttonCode = KeyEvent.KEYCODE_DPAD_UP;
				break;
			case R.id.btn_volume_down:
				buttonCode = KeyEvent.KEYCODE_VOLUME_DOWN;
				break;


			case R.id.btn_play_pause:
				buttonCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
				break;
			case R.id.btn_forward:
                buttonCode = KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
                break;
            case R.id.btn_backward:
                buttonCode = KeyEvent.KEYCODE_MEDIA_REWIND;
                break;


			case R.id.btn_red:
				buttonCode = KeyEvent.KEYCODE_PROG_RED;
				break;
			case R.id.btn_green:
				buttonCode = KeyEvent.KEYCODE_PROG_GREEN;
				break;
			case R.id.btn_yellow:
				buttonCode = KeyEvent.KEYCODE_PROG_YELLOW;
				break;
			case R.id.btn_blue:
				buttonCode = KeyEvent.KEYCODE_PROG_BLUE;
				break;

			case R.id.switch_to_touch:
				switchControls(CONTROL_MODE.TOUCH);
				showControls(true);
				return;
			case R.id.btn_switch_to_controls:
				switchControls(CONTROL_MODE.BUTTONS);
				showControls(true);
				return;
			}

			getWebView().getInputHandler().processOnScreenButton(buttonCode);
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	protected void sendMouseEventAsKeyboard(MotionEvent ev) {
		if (ev.getButtonState() == MotionEvent.BUTTON_PRIMARY) {
			try {
				getWebView().getInputHandler().processKeyEvent(KeyEvent.KEYCODE_ENTER, null);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(@NotNull MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// device type 2 is a TV
			if ((ev.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER && deviceType != 2)
					|| always_show_overlay_buttons) {

				showControls(true);
				showActionBar(true);
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					sendMouseEventAsKeyboard(ev);
				}

				setTimer(3000);
			}
			break;
		}

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * One pending hide task at a time, run on the single Timer thread created with the activity.
	 */
	TimerTask hideButtonsTask;
	Timer hideButtonsTimer = new Timer();

	/**
	 * Cancels any pending hide so only the latest delay counts: showing controls at 0 ms with 3000
	 * and again at 2000 ms hides them at 5000 ms. The task hops to the UI thread because views may
	 * only be changed there.
	 */
	public void setTimer(long delay) {
		if (hideButtonsTask != null) {
			hideButtonsTask.cancel();
		}

		hideButtonsTask = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showControls(false);
						showActionBar(false);
						hideButtonsTask = null;
					}
				});
			}
		};

		hideButtonsTimer.schedule(hideButtonsTask, delay);
	}

	@Override
	public void updateProfilesList() {
		try {
			if (profilesListMenu != null) {
				profilesListMenu.clear();

				HashMap<UUID, String> profile_list = config.listProfiles();

				ArrayList<STBListItem> profileItems = new ArrayList<STBListItem>();

				for (final Map.Entry<UUID, String> item : profile_list.entrySet()) {
					STBListItem stbListItem = new STBListItem(item.getKey(), item.getValue(), 0);
					profileItems.add(stbListItem);
				}

				Collections.sort(profileItems, new Comparator<STBListItem>() {
					@Override
					public int compare(STBListItem o1, STBListItem o2) {
						return o1.title.compareToIgnoreCase(o2.title);
					}
				});

				int menuItemCounter = 1;

				for (final STBListItem item : profileItems) {
					final UUID id = item.uuid;
					final MenuItem menuItem = profilesListMenu.add(
							MENU_PROFILES, MENU_PROFILES + menuItemCounter,
							0,
							item.title);
					menuItem.setCheckable(true);
					menuItemCounter++;

					if (id.equals(config.profileUuid)) {
						logger.info("Menu profile: " + config.profileUuid);
						menuItem.setChecked(true);
					}

					menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							config.changeProfile(id);
							init();

							showControls(false);
							showActionBar(false);

							// Returning false lets the normal options-item handling continue after
							// this listener.
							return false;
						}
					});
				}

				profilesListMenu.setHeaderTitle(getString(R.string.select_profile));
				profilesListMenu.setGroupCheckable(MENU_PROFILES, true, true);
			}

			if (hideButtonsTask != null) {
				logger.debug("Canceling controls hide");
				hideButtonsTask.cancel();
			}
		} catch (Exception e) {
			logger.error(String.valueOf(e));
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		updateProfilesList();
		updateVideoModulesMenu();
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Lists videoModulesList in HashMap iteration order and checks the entry whose class matches
	 * the running module. Choosing one saves the preference and captures the current URL and
	 * playing state before loading the new module. Playback resumes on the new module if it was
	 * playing; otherwise its URL is only set. A dialog then offers to exit the app.
	 */
	public void updateVideoModulesMenu() {
		try {
			if (videoModuleListMenu != null) {

				videoModuleListMenu.clear();

				int index = 1;

				for (Map.Entry<String, String> entry : videoModulesList.entrySet()) {

					final String className = entry.getKey();
					final MenuItem item = videoModuleListMenu.add(MENU_VIDEO_MODULE, MENU_VIDEO_MODULE
							+ index, 0,
							entry.getValue()
					);
					item.setCheckable(true);

					if (className.equals(videoModule.getClass().getName())) {
						logger.info("Current Video Module: " + className);
						item.setChecked(true);
					}

					item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							config.getPreferences()
									.edit()
									.putString("videoModule", className)
									.commit();

							logger.debug("Setting new config VideoModule: " + className);

							// The playing state and URL must be read before loadVideoModule
							// releases the current module; a module that cannot report its state
							// counts as not playing.
							VideoModule currentModule = getVideoModule();
							boolean isPlaying;
							try {
								isPlaying = currentModule.isPlaying();
							} catch (MethodNotImplementedException | ModuleLoadException e) {
								isPlaying = false;
							}

							String url = currentModule.getVideoUrl();
							loadVideoModule(className);
							VideoModule nextModule = getVideoModule();
							nextModule.setOnSubtitlesListChanged(STB.this);
							nextModule.setOnAudioLangListChanged(STB.this);

							if (isPlaying) {
								nextModule.Play(new FileMetadata(url));
							} else {
								nextModule.setURL(url);
							}
							nextModule.changeSurfaceSize();

							AlertDialog alertDialog = new AlertDialog.Builder(STB.this).create();
							alertDialog.setTitle(getString(R.string.info_title));
							alertDialog.setMessage(getString(R.string.need_restart_app));
							alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.btn_exit),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											CommonUtils.exitApp();
											dialog.dismiss();
										}
									});

							alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getText(R.string.btn_cancel),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
							alertDialog.show();

							showControls(false);
							showActionBar(false);

							return false;
						}
					});

					index++;
				}

				videoModuleListMenu.setHeaderTitle(getString(R.string.select_video_module));
				videoModuleListMenu.setGroupCheckable(MENU_VIDEO_MODULE, true, true);
			}

			if (hideButtonsTask != null) {
				logger.debug("Canceling controls hide");
				hideButtonsTask.cancel();
			}
		} catch (Exception e) {
			logger.error(String.valueOf(e));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.main_menu, menu);

		mainMenu = menu;

		MenuItem mediaRouteMenuItem = menu.findItem(R.id.action_mediaroute);

		MediaRouteActionProvider mediaRouteActionProvider = (MediaRouteActionProvider) MenuItemCompat.getActionProvider(mediaRouteMenuItem);

		mediaRouteActionProvider.setRouteSelector(mMediaRouteSelector);

		profilesListMenu = menu.addSubMenu(R.string.select_profile);

		if (!STBEmulator.Options.USER_CAN_CHANGE_PROFILE) {
			profilesListMenu.getItem().setVisible(false);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			moveMenuItemsToActionBar();
		}

		videoModuleListMenu = menu.addSubMenu(R.string.select_video_module);

		if (!STBEmulator.Options.USER_CAN_CHANGE_MEDIA_PLAYER) {
			videoModuleListMenu.getItem().setVisible(false);
		}

		subtitlesSubmenu = menu.addSubMenu(R.string.btn_select_subtitle);
		subtitlesSubmenu.setIcon(R.drawable.subtitles);

		if (!STBEmulator.Options.USER_CAN_CHANGE_SUBTITLES_LANGUAGE) {
			subtitlesSubmenu.getItem().setVisible(false);
		}

		audioLangSubmenu = menu.addSubMenu(R.string.btn_select_audio_lang);
		audioLangSubmenu.setIcon(R.drawable.audio_lang);

		if (!STBEmulator.Options.USER_CAN_CHANGE_AUDIO_LANGUAGE) {
			audioLangSubmenu.getItem().setVisible(false);
		}

		selectAspectRatio(config.getPreferences().getInt("video_aspect_ratio", 0),
				false);

		if (BuildConfig.PATCH_MODE.equals("xtreamcodes")) {
			menu.findItem(R.id.btn_profile_info).setVisible(true);
		}

		return true;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	protected void moveMenuItemsToActionBar() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case Menu.NONE:
			return super.onOptionsItemSelected(item);

		case R.id.btn_change_portal_url:
			changePortalUrl();
			break;

		case R.id.btn_info_stub:
			showInfoMessage();
			break;

		case R.id.btn_show_mac_address:
			showMacAddressDialog();
			break;

		case R.id.preferences:
			CommonUtils.openAppSettings();
			break;

		case R.id.btn_reload_portal:
			init();
			break;

		case R.id.btn_about_app:

			showAboutAppMessage();
			break;

		case R.id.btn_stb_aspect_ratio:
			return super.onOptionsItemSelected(item);
		// Menu entries map to aspect ratio indices 0 to 5; selectAspectRatio both applies the
		// index and updates the checkmarks.
		case R.id.btn_aspect_ratio_auto:
			selectAspectRatio(0, true);
			break;
		case R.id.btn_aspect_ratio_fit_horizontal:
			selectAspectRatio(1, true);
			break;
		case R.id.btn_aspect_ratio_fit_vertical:
			selectAspectRatio(2, true);
			break;
		case R.id.btn_aspect_ratio_fill:
			selectAspectRatio(3, true);
			break;
		case R.id.btn_aspect_ratio_16_9:
			selectAspectRatio(4, true);
			break;
		case R.id.btn_aspect_ratio_4_3:
			selectAspectRatio(5, true);
			break;

		case R.id.keyboard:
			// Asks for an implicit soft keyboard once the web view takes focus and forces it if
			// refused; without focus, it forces it straight away.
			if (getWebView().requestFocus()) {
				logger.debug("Showing keyboard, method 1");
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				boolean result = imm.showSoftInput(getWebView(), InputMethodManager.SHOW_IMPLICIT);

				if (!result) {
					logger.debug("Forcing keyboard");

					imm.showSoftInput(getWebView(), InputMethodManager.SHOW_FORCED);
				}
			} else {
				logger.debug("Showing keyboard, method 2");

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(getWebView(), InputMethodManager.SHOW_FORCED);
			}
			break;
		case R.id.extra_buttons:
			return super.onOptionsItemSelected(item);
		// These entries send logical remote-control button names that the STB API object
		// translates into its model's key code.
		case R.id.btn_stb_exit:
			processExtraStbRcButtons("BTN_EXIT");
			break;
		case R.id.btn_stb_service:
			processExtraStbRcButtons("BTN_SERVICE");
			break;
		case R.id.btn_stb_info:
			processExtraStbRcButtons("BTN_INFO");
			break;
		case R.id.btn_stb_menu:
			processExtraStbRcButtons("BTN_MENU");
			break;
		case R.id.btn_stb_setup:
			processExtraStbRcButtons("BTN_SETUP");
			break;
		case R.id.btn_stb_app:
			processExtraStbRcButtons("BTN_APP");
			break;

		case R.id.btn_exit:
			CommonUtils.exitApp();
			break;

		case R.id.btn_profile_info:
			showProfileInfo();
			break;
		default:
			break;
		}

		showControls(false);
		showActionBar(false);
		return super.onOptionsItemSelected(item);

	}

	void showProfileInfo() {
		// Only the portal-URL patch mode reacts, by reopening the host dialog; other modes do
		// nothing.
		switch (BuildConfig.PATCH_MODE) {
		case "xtreamcodes":
			showXTreamCodesHostDialog();
			break;
		default:
			break;
		}

	}

	void showMacAddressDialog() {

		// Shows a fixed placeholder text when no MAC address is stored.
		CommonUtils.showAlertDialog(
                getString(R.string.mac_address_title),
                String.format(
                        getString(R.string.mac_address_message),
                        AppConfig.getInstance().get("mac_address", "== NO MAC FOUND ==")));
	}

	void changePortalUrl() {

		switch (BuildConfig.PATCH_MODE) {
		case "mygica":
			try {
				Class<?> clazz = Class.forName("com.telvovia.mygica.MyGica");
				Method method = clazz.getMethod("showChangePortalUrlDialog");
				method.invoke(null);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}

			break;
		default:
			break;
		}

	}

	void showKeyboardFibernetiptv() {
		// Same keyboard logic as the keyboard menu entry: implicit show after focus, forced if
		// that fails or if focus is refused.
		if (getWebView().requestFocus()) {
			logger.debug("Showing keyboard, method 1");
			InputMethodManager imm = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			boolean result = imm.showSoftInput(getWebView(), InputMethodManager.SHOW_IMPLICIT);

			if (!result) {
				logger.debug("Forcing keyboard");

				imm.showSoftInput(getWebView(), InputMethodManager.SHOW_FORCED);
			}
		} else {
			logger.debug("Showing keyboard, method 2");

			InputMethodManager imm = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(getWebView(), InputMethodManager.SHOW_FORCED);
		}
	}

	public void showUserRegistrationNumber() {
		showAboutAppMessage();
	}

	void showAboutAppMessage() {
		// Only one patch mode shows a dialog. The MAC has its colons removed, so "AA:BB" is shown
		// as "AABB".
		switch (BuildConfig.PATCH_MODE) {
		case "trentv":

			CommonUtils.showAlertDialog(
                    getString(R.string.about_app_title),
                    String.format(
                            getString(R.string.about_app_message),
                            AppConfig.getInstance().get("mac_address", "== NO MAC FOUND ==")
                                    .replace(":", "")));
			break;
		default:
			break;
		}

	}

	void showInfoMessage() {

		switch (BuildConfig.PATCH_MODE) {
		case "trentv":
			try {
				Class<?> clazz = Class.forName("tren.tv.TrenTv");
				Method method = clazz.getMethod("showInfo");
				method.invoke(null);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}

	}

	/**
	 * The STB API object translates the logical button name into its key code string, which is
	 * sent to the focused web view; nothing happens before the API object exists.
	 */
	protected void processExtraStbRcButtons(String buttonCode) {
		if (stb_object != null) {
			String code = stb_object.getKeyCode(buttonCode);
			triggerWebViewEvent(code);
		}
	}

	/**
	 * When apply is set the index goes to the video module first. Then every item in the aspect
	 * submenu is unchecked and the item for the index is checked, so index 4 checks the 16:9
	 * entry. An index outside 0 to 5 leaves all of them unchecked. mainMenu must already exist.
	 */
	protected void selectAspectRatio(int aspectRatio, boolean apply) {
		if (apply) {
			getVideoModule().setAspectRatio(aspectRatio);
		}

		logger.debug("selectAspectRatio(" + aspectRatio + ")");

		MenuItem aspectRatioMenuItem = mainMenu.findItem(R.id.btn_stb_aspect_ratio);

		if (aspectRatioMenuItem == null) {
			logger.error("aspectRatioMenuItem is NULL");
			return;
		}

		SubMenu aspectRatioSubMenu = aspectRatioMenuItem.getSubMenu();

		if (aspectRatioSubMenu == null) {
			logger.error("aspectRatioSubMenu is NULL");

			return;
		}

		for (int i = 0; i < aspectRatioSubMenu.size(); i++) {
			aspectRatioSubMenu.getItem(i).setChecked(false);
		}

		int currentItem = 0;

		switch (aspectRatio) {
		case 0:
			currentItem = R.id.btn_aspect_ratio_auto;
			break;
		case 1:
			currentItem = R.id.btn_aspect_ratio_fit_horizontal;
			break;
		case 2:
			currentItem = R.id.btn_aspect_ratio_fit_vertical;
			break;
		case 3:
			currentItem = R.id.btn_aspect_ratio_fill;
			break;
		case 4:
			currentItem = R.id.btn_aspect_ratio_16_9;
			break;
		case 5:
			currentItem = R.id.btn_aspect_ratio_4_3;
			break;
		}

		if (currentItem > 0) {
			try {
				mainMenu.findItem(currentItem).setChecked(true);
			} catch (NullPointerException e) {
				logger.error(String.valueOf(e));
			}
		}

	}

	@Override
	public void onStbStateChange(int state) {

	}

	@Override
	public void onVideoStateChanged(final int state) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Button btn = STB.this.findViewById(R.id.btn_play_pause);

				if (btn != null) {
					Drawable drawable;
					switch (state) {
					case VideoModule.STATE_STOPPED:
						drawable = getResources().getDrawable(R.drawable.player_play_64);
						break;
					case VideoModule.STATE_PLAYING:
						drawable = getResources().getDrawable(R.drawable.player_pause_64);
						break;
					case VideoModule.STATE_PAUSED:
						drawable = getResources().getDrawable(R.drawable.player_play_64);
						break;
					default:
						drawable = getResources().getDrawable(R.drawable.player_pause_64);
						break;
					}

					setButtonBackground(btn, drawable);
					btn.requestLayout();
				}
			}
		});

	}

	/**
	 * Uses the deprecated setter before API 16 and the newer one through a separate annotated
	 * method otherwise; failures are logged and the old background stays.
	 */
	private void setButtonBackground(Button btn, Drawable drawable) {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				btn.setBackgroundDrawable(drawable);
			} else {
				setBtnBackground(btn, drawable);
			}
		} catch (Exception e) {
			logger.error(String.valueOf(e));
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setBtnBackground(Button btn, Drawable drawable) {
		btn.setBackground(drawable);
	}

	/**
	 * Tracks the selected Cast device: on selection it is read from the route extras and handed to
	 * the video module, and on unselection it is cleared to null.
	 */
	class MyMediaRouterCallback extends MediaRouter.Callback {

		@Override
		public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {

			mSelectedDevice = CastDevice.getFromBundle(info.getExtras());

			videoModule.prepareRemoteDevice(mSelectedDevice);

			CommonUtils.createToast("Chromecast connect");
		}

		@Override
		public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
			logger.debug("onRouteUnselected: info=" + info);
			mSelectedDevice = null;
		}
	}

	@Override
	public MyWebView getWebView(int pos) {
		return webViewList.get(pos);
	}

	public RelativeLayout getControls() {
		return popup_buttons;
	}

	@Override
	public MyWebView getWebView()
			throws EmptyStackException {
		if (webViewList.size() == 0) {
			throw new EmptyStackException();
		}

		return webViewList.peek();
	}

	public MyWebView addWebViewToStack(MyWebView webView) {
		webViewList.push(webView);

		return webView;
	}

	public void removeWebViewFromStack() {
		removeWebViewFromStack(true);
	}

	public Stack<MyWebView> getWebViewStack() {
		return webViewList;
	}

	/**
	 * Pops the active view and focuses the one below it, which therefore must exist or peek throws
	 * EmptyStackException. With removeFromParent false the popped view stays attached to the
	 * layout.
	 */
	public void removeWebViewFromStack(boolean removeFromParent) {
		if (removeFromParent) {
			webViewParent.removeView(getWebView());

		}
		webViewList.pop();

		webViewList.peek().forceLayout();
		webViewList.peek().requestFocus();

		webViewParent.bringToFront();
		webViewParent.bringChildToFront(webViewList.peek());
	}

	public void switchControls(int mode) {
		switchControls(mode, false);
	}

	/**
	 * Refuses the change when the build locks switching unless forced. WEB_DIRECT hides both
	 * overlays and brings the main frame and then the web view parent forward, so touches go
	 * straight to the page.
	 */
	public void switchControls(int mode, boolean force) {
		if (!STBEmulator.Options.USER_CAN_SWITCH_CONTROL_MODE && !force) {
			logger.warning("Control mode switching is locked for this flavour!");
			return;
		}

		controlMode = mode;

		if (mode == CONTROL_MODE.BUTTONS) {
			popup_buttons.setVisibility(View.VISIBLE);
			popup_buttons.bringToFront();

			touch_control_view.setVisibility(View.GONE);
		} else if (mode == CONTROL_MODE.TOUCH) {
			popup_buttons.setVisibility(View.GONE);

			touch_control_view.setVisibility(View.VISIBLE);
			touch_control_view.bringToFront();
		} else if (mode == CONTROL_MODE.WEB_DIRECT) {
			popup_buttons.setVisibility(View.GONE);

			touch_control_view.setVisibility(View.GONE);
			main_frame.bringToFront();
			webViewParent.bringToFront();
		}
	}

	@Override
	public void showControls(boolean isShow) {
		if (isShow) {

			if (controlMode == CONTROL_MODE.BUTTONS) {
				popup_buttons.setVisibility(View.VISIBLE);
				popup_buttons.bringToFront();
			} else if (controlMode == CONTROL_MODE.TOUCH) {
				touch_control_view.setVisibility(View.VISIBLE);
				touch_control_view.bringToFront();
			}

			if (adManagerInterface != null) {
				adManagerInterface.setAdVisible(true);
			}

			setTimer(controlsHideTimeout);
		} else {
			if (controlMode == CONTROL_MODE.BUTTONS) {
				popup_buttons.setVisibility(View.GONE);
			} else if (controlMode == CONTROL_MODE.TOUCH) {
				touch_control_view.setVisibility(View.GONE);
			}

			setFullScreenMode();
		}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	@Override
	public void showActionBar(boolean isShow) {
		// Only acts above API 10 with the action bar enabled in the build.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1
				&& STBEmulator.Options.ACTION_BAR_ENABLED) {
			ActionBar actionBar = getSupportActionBar();
			logger.debug("Show action bar: " + isShow);

			if (actionBar != null) {
				if (isShow) {
					actionBar.show();
				} else {
					actionBar.hide();
				}
			}
		}
	}

	@Override
	public VideoModule getVideoModule() {
		return this.videoModule;
	}

	@Override
	public EventHandler getEventHandler() {
		return this.stbEvent;
	}

	@Override
	public void setSurfaceLayout(int w, int h, int sw, int sh, int sarNum, int sarDen) {
		if (videoModule != null) {
			videoModule.setSurfaceSize(w, h, sw, sh, sarNum, sarDen);
		}
	}

	@Override
	public int configureSurface(Surface mSurface, int mVideoWidth, int mVideoHeight,
								int hal) {
		// Returns -1 when no video module is loaded.
		return videoModule != null ? videoModule.configureSurface(mSurface, mVideoWidth,
				mVideoHeight, hal) : -1;
	}

	/**
	 * Media mount and scan broadcasts carry a file URI, so the filter needs the "file" data scheme
	 * to match them. The configuration change receiver gets its own filter without a scheme.
	 */
	public void registerBroadcastReceiver() {
		// Register for media mount / unmount events
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.MEDIA_MOUNTED");
		intentFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");

		intentFilter.addAction("android.intent.action.MEDIA_CHECKING");
		intentFilter.addAction("android.intent.action.MEDIA_SCANNER_STARTED");

		intentFilter
				.addAction("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
		intentFilter.addAction("android.intent.action.MEDIA_SCANNER_FINISHED");

		intentFilter.addAction("android.intent.action.MEDIA_SHARED");
		intentFilter.addAction("android.intent.action.MEDIA_BUTTON");
		intentFilter.addAction("android.intent.action.MEDIA_EJECT");

		intentFilter.addAction("android.intent.action.MEDIA_REMOVED");
		intentFilter.addAction("android.intent.action.MEDIA_BAD_REMOVAL");

		intentFilter.addAction("android.intent.action.MEDIA_UNMOUNTABLE");
		intentFilter.addAction("android.intent.action.MEDIA_NOFS");

		intentFilter.addDataScheme("file");
		registerReceiver(memoryCardReceiver, intentFilter);


		IntentFilter configurationChangedFilter = new IntentFilter();
		configurationChangedFilter.addAction("android.intent.action.CONFIGURATION_CHANGED");
		registerReceiver(configurationChangedReceiver, configurationChangedFilter);


		logger.debug("Registered USB broadcast receiver");
	}

	public void unregisterBroadcastReceiver() {
		// Each receiver is unregistered in its own try, so a failure for one still lets the other
		// be removed.
		try {
			unregisterReceiver(memoryCardReceiver);
		} catch (Exception e) {
			logger.error(String.valueOf(e));
		}

		try {
			unregisterReceiver(configurationChangedReceiver);
		} catch (Exception e) {
			logger.error(String.valueOf(e));
		}


		logger.debug("Unregistered USB broadcast receiver");
	}

	/**
	 * Only APIs that implement MemoryCardEventHandler are attached to the memory card receiver;
	 * other receivers are ignored.
	 */
	public void bindBroadcastToAPI(GenericBroadcastReceiver api) {
		if (MemoryCardEventHandler.class.isInstance(api)) {
			logger.debug("Trying to bind " + api.getClass().toString() + " to broadcast receiver");

			memoryCardReceiver.addReceiverHandler(MemoryCardEventHandler.class.cast(api));
		}
	}

	public void unbindBroadcastFromAPI(GenericBroadcastReceiver api) {
		if (MemoryCardEventHandler.class.isInstance(api)) {
			logger.debug("Trying to unbind " + api.getClass().toString() + " from broadcast receiver");

			memoryCardReceiver.removeReceiverHandler(MemoryCardEventHandler.class.cast(api));
		}
	}

	public STBApiBase getAPIBaseObject() {
		return stb_object;
	}

	public BrowseRegistryListener getUpnpRegistryListener() {
		return registryListener;
	}

	public void processJsReturnValue(int index, String message) {
		// Records an entry for the index and wakes all threads waiting on jsReturnValueLock, which
		// then look up their own index.
		synchronized (jsReturnValueLock) {
			logger.debug("Trying to wake up from " + index);
			jsReturnValues.put(index, "test");
			jsReturnValueLock.notifyAll();
		}
	}

	public Menu getMainMenu() {
		return mainMenu;
	}

	public SubMenu getProfilesSubMenu() {
		return profilesListMenu;
	}

	public SubMenu getAspectRatioSubMenu() {
		// Throws if called before onCreateOptionsMenu has stored mainMenu.
		return mainMenu.findItem(R.id.btn_stb_aspect_ratio).getSubMenu();
	}

	public void openPopupList() {
	}

	@Override
	public void audioLangListChanged(final ArrayList<PIDInfoBase> audioLangList) {
		mCurrentAudioLangPID = -1;
		audioLangSubmenu.clear();

		int index = 1;

		// Stays null if the module cannot report its track, leaving every item unchecked and the
		// current PID at -1.
		AudioPIDInfo currentPID = null;
		try {
			currentPID = videoModule.getAudioPID();
		} catch (MethodNotImplementedException e) {
			e.printStackTrace();
		}

		for (final PIDInfoBase item : audioLangList) {
			final String name = item.name + " (" + StringUtils.join(item.languages, " / ") + ")";
			final int PID = item.PID;
			final MenuItem menuItem = audioLangSubmenu.add(MENU_AUDIO_LANG, MENU_AUDIO_LANG
					+ index, 0,
					name);
			menuItem.setCheckable(true);

			if (currentPID != null && currentPID.PID == PID) {
				logger.info("Current audio lang: " + name);
				menuItem.setChecked(true);
				mCurrentAudioLangPID = item.PID;

			}

			menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					menuItem.setChecked(true);

					mCurrentAudioLangPID = PID;

					try {
						videoModule.setAudioTrack(PID);
					} catch (final MethodNotImplementedException e) {
						e.printStackTrace();
					} catch (final ModuleLoadException e) {
						e.printStackTrace();
					}

					return false;
				}
			});

			index++;
		}
		audioLangSubmenu.setGroupCheckable(MENU_AUDIO_LANG, true, true);
	}

	@Override
	public void subtitlesListChanged(final ArrayList<PIDInfoBase> subtitlesList) {
		mCurrentSubtitlePID = -1;

		subtitlesSubmenu.clear();

		int index = 1;

		SubtitlePIDInfo currentPID = null;
		try {
			currentPID = videoModule.getSubtitlePID();
		} catch (MethodNotImplementedException e) {
			e.printStackTrace();
		}

		for (final PIDInfoBase item : subtitlesList) {

			final String name = item.name + " (" + StringUtils.join(item.languages, " / ") + ")";
			final int PID = item.PID;
			final MenuItem menuItem = subtitlesSubmenu.add(MENU_SUBTITLES, MENU_SUBTITLES
					+ index, 0,
					name);
			menuItem.setCheckable(true);

			if (currentPID != null && currentPID.PID == PID) {
				logger.info("Current audio lang: " + name);
				menuItem.setChecked(true);

				mCurrentSubtitlePID = item.PID;
			}

			menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					menuItem.setChecked(true);

					mCurrentSubtitlePID = PID;

					try {
						videoModule.setSpuTrack(PID);
					} catch (final MethodNotImplementedException e) {
						e.printStackTrace();
					} catch (final ModuleLoadException e) {
						e.printStackTrace();
					}

					return false;
				}
			});

			index++;
		}
		subtitlesSubmenu.setGroupCheckable(MENU_SUBTITLES, true, true);
	}

	// VLC Event handler

	@Override
	public void eventHardwareAccelerationError() {
		// Forwards the error to libVLC's shared event handler with an empty bundle.
		final org.videolan.libvlc.EventHandler libvlcEvents = org.videolan.libvlc.EventHandler.getInstance();
		// 0x3000: libvlc hardware acceleration error event
		libvlcEvents.callback(0x3000, new Bundle());
	}

	@Override
	public void openOptionsMenu() {
		final Configuration config = getResources().getConfiguration();
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
			final int originalScreenLayout = config.screenLayout;

			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;

			super.openOptionsMenu();

			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}

	/**
	 * Only logs the thread and throwable; it neither rethrows nor stops the process.
	 */
	static class BSOD_Exception_Handler implements Thread.UncaughtExceptionHandler {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			logger.error(thread + ": " + ex);
		}

	}

	/**
	 * Registered in onCreate for input method changes; it only logs when the action matches.
	 */
	public class InputMethodChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			logger.debug("FFF!!!!");
			if (action.equals("android.intent.action.INPUT_METHOD_CHANGED")) {

				logger.debug("ttt!!!: Intent.ACTION_INPUT_METHOD_CHANGED");

			}
		}
	}

	protected class ConfigurationChangedReceiver extends BroadcastReceiver {
		/**
		 * Shadows the outer static logger so these entries are tagged with this class.
		 */
		private final AbstractLogger logger = AbstractLogger.createLogger(ConfigurationChangedReceiver.class);

		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// getWebView would throw on an empty stack, so the input device rescan is skipped
			// until a web view has been pushed.
			if ("android.intent.action.CONFIGURATION_CHANGED".equals(action)) {
				// Input devices are rescanned on configuration changes, once a web view is on the stack.
				if (!webViewList.isEmpty()) {
					getWebView().getInputHandler().updateInputDevices();
				}
			}

		}
	}

}
