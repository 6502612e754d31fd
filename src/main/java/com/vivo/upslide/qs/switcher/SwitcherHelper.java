/*
 * Builds the panel's built-in switcher tiles and the custom tiles published by other apps, lays
 * them out in a scrolling HorizontalTableLayout in the stored order, and forwards broadcast,
 * settings, configuration and panel-lifecycle callbacks to the matching switchers. The constructor
 * calls createSwitcher for every known argument through bindSwitchers, which fills the static
 * switcherMap. fillLayout then merges default top and bottom lists with SwitcherOrderManager's
 * saved order and adds each switcher's container view. Custom tiles live in the static
 * dynamicSwitcherMap, and refreshListening turns them on or off depending on whether they are
 * scrolled into view. Both maps, the order switcher, the QsDelegate and the TileController are
 * static, so every instance shares them, and each constructor call replaces the last two.
 */
package com.vivo.upslide.qs.switcher;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.quicksettings.Tile;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vivo.upslide.R;
import com.vivo.upslide.UpSlideHelper;
import com.vivo.upslide.event.SwitcherSlideEvent;
import com.vivo.upslide.event.VibrateEvent;
import com.vivo.upslide.multidisplay.DisplayUtils;
import com.vivo.upslide.qs.QsState;
import com.vivo.upslide.qs.QsUpdateHelper;
import com.vivo.upslide.qs.TileController;
import com.vivo.upslide.qs.external.TileComponents;
import com.vivo.upslide.qs.external.TileLifecycleManager;
import com.vivo.upslide.qs.external.TileRegistry;
import com.vivo.upslide.qs.external.host.QsDelegate;
import com.vivo.upslide.qs.switcher.DataSwitcher.DataSwitcher;
import com.vivo.upslide.qs.switcher.VoLteSwitcher.DefaultVoLteSwitcher;
import com.vivo.upslide.qs.switcher.VoLteSwitcher.VoLteSwitcher;
import com.vivo.upslide.qs.switcher.WifiSwitcher.WifiSwitcher;
import com.vivo.upslide.qs.switcher.WifiSwitcher.WifiSwitcherHelper;
import com.vivo.upslide.qs.switcher.alipay.AlipayPaySwitcher;
import com.vivo.upslide.qs.switcher.alipayscan.AlipayScanSwitcher;
import com.vivo.upslide.qs.switcher.ApnSwitcher.ApnToggle;
import com.vivo.upslide.qs.switcher.wechatscan2.WechatScanSwitcher;
import com.vivo.upslide.qs.switcher.wifiap.WifiApSwitcher;
import com.vivo.upslide.qs.switcher.aj.UpnpSwitcher;
import com.vivo.upslide.qs.switcher.ak.VibrateSwitcher;
import com.vivo.upslide.qs.switcher.al.VivoShareSwitcher;
import com.vivo.upslide.qs.switcher.wechatpay2.WechatPaySwitcher;
import com.vivo.upslide.qs.switcher.secondwechatpay.SecondWechatPaySwitcher;
import com.vivo.upslide.qs.switcher.secondwechatscan.SecondWechatScanSwitcher;
import com.vivo.upslide.qs.switcher.calculator.CalculatorSwitcher;
import com.vivo.upslide.qs.switcher.camera.CameraSwitcher;
import com.vivo.upslide.qs.switcher.changedisplay.ChangeDisplaySwitcher;
import com.vivo.upslide.qs.switcher.customtile.CustomTileSwitcher;
import com.vivo.upslide.qs.switcher.drivermode.DriverModeSwitcher;
import com.vivo.upslide.qs.switcher.eyeprotection.EyeSwitcher;
import com.vivo.upslide.qs.switcher.flashlight.FlashlightSwitcher;
import com.vivo.upslide.qs.switcher.floatingball.FloatingBallSwitcher;
import com.vivo.upslide.qs.switcher.lowpowermode.LowPowerModeSwitcher;
import com.vivo.upslide.qs.switcher.miniscreen.MiniscreenSwitcher;
import com.vivo.upslide.qs.switcher.monster.MonsterModeSwitcher;
import com.vivo.upslide.qs.switcher.moonlight.MoonlightSwitcher;
import com.vivo.upslide.qs.switcher.motorbike.MotorbikeSwitcher;
import com.vivo.upslide.qs.switcher.nfc.NfcSwitcher;
import com.vivo.upslide.qs.switcher.nightmode.NightModeSwitcher;
import com.vivo.upslide.qs.switcher.offline.OfflineSwitcher;
import com.vivo.upslide.qs.switcher.order.OrderSwitcher;
import com.vivo.upslide.qs.switcher.portrait.PortraitSwitcher;
import com.vivo.upslide.qs.switcher.reboot.RebootSwitcher;
import com.vivo.upslide.qs.switcher.scanner.ScannerSwitcher;
import com.vivo.upslide.qs.switcher.silentmode.SilentModeSwitcher;
import com.vivo.upslide.qs.switcher.smartshot.SmartShotSwitcher;
import com.vivo.upslide.qs.switcher.speedup.SpeedUpSwitcher;
import com.vivo.upslide.qs.switcher.splitscreen.SplitScreenSwitcher;
import com.vivo.upslide.qs.switcher.sps.SpsSwitcher;
import com.vivo.upslide.qs.switcher.vivoice.VivoiceSwitcher;
import com.vivo.upslide.qs.switcher.vtouch.VtouchSwitcher;
import com.vivo.upslide.qs.switcher.zenmode.ZenModeSwitcher;
import com.vivo.upslide.qs.switcher.billedit.BillEditSwitcher;
import com.vivo.upslide.qs.switcher.bluetooth.BluetoothSwitcher;
import com.vivo.upslide.qs.switcher.m.GameDndSwitcher;
import com.vivo.upslide.qs.switcher.n.JoviSwitcher;
import com.vivo.upslide.qs.switcher.o.LocationSwitcher;
import com.vivo.upslide.qs.switcher.impl.PowerOffSwitcher;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.recents.misc.WhiteListHelper;
import com.vivo.upslide.ui.HorizontalTableLayout;
import com.vivo.upslide.utils.DeviceUtils;
import com.vivo.upslide.utils.DoubleAppUtils;
import com.vivo.upslide.utils.RecordManager;
import com.vivo.upslide.utils.SettingsUtils;
import com.vivo.upslide.utils.SystemFeatures;
import com.vivo.upslide.utils.UpSlideLog;
import com.vivo.upslide.utils.WorkerHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

public class SwitcherHelper {
	/**
	 * Set on every createSwitcher("order") call, so it holds the order tile built most recently;
	 * fillLayout builds a fresh one on each pass, replacing the earlier one.
	 */
	private static BaseSwitcher currentOrderSwitcher;
	private CalculatorSwitcher calculatorSwitcher;
	private FloatingBallSwitcher floatingBallSwitcher;
	private CameraSwitcher cameraSwitcher;
	private LowPowerModeSwitcher lowPowerModeSwitcher;
	private EyeSwitcher eyeSwitcher;
	private RecordManager recordManager;
	private NightModeSwitcher nightModeSwitcher;
	private SilentModeSwitcher silentModeSwitcher;
	private MoonlightSwitcher moonlightSwitcher;
	private SpeedUpSwitcher speedUpSwitcher;
	private GameDndSwitcher gameDndSwitcher;
	private SplitScreenSwitcher splitScreenSwitcher;
	private WechatPaySwitcher wechatPaySwitcher;
	private AlipayPaySwitcher alipayPaySwitcher;
	private AlipayScanSwitcher alipayScanSwitcher;
	private UpSlideHelper panelHost;
	private Context context;
	private HorizontalTableLayout switcherLayout;
	private WhiteListHelper whiteList;
	private VoLteSwitcher volteSwitcher;
	private DefaultVoLteSwitcher dualVolteSwitcher;
	/**
	 * Static and taken from the panel host in the constructor. addDynamicSwitcher reads it without
	 * an instance, so a SwitcherHelper must have been constructed before custom tiles can be
	 * built.
	 */
	private static QsDelegate qsDelegate;
	/**
	 * Built-in specs in default display order, top list first and then bottom list, keeping only
	 * those with a built switcher. rebuildSpecs refills it and the constructor hands it to
	 * NewSwitcherManager.
	 */
	private final ArrayList<String> systemSpecs = new ArrayList<>();
	private SecondWechatScanSwitcher secondWechatScanSwitcher;
	private SecondWechatPaySwitcher secondWechatPaySwitcher;
	private DriverModeSwitcher driveModeSwitcher;
	private MotorbikeSwitcher motorModeSwitcher;
	private ScannerSwitcher scannerSwitcher;
	private MiniscreenSwitcher miniScreenSwitcher;
	private VivoiceSwitcher vivoiceSwitcher;
	private UpnpSwitcher upnpServerSwitcher;
	private JoviSwitcher joviSwitcher;
	private DataSwitcher dataSwitcher;
	private BillEditSwitcher billEditSwitcher;
	private VivoShareSwitcher vivoshareSwitcher;
	private ChangeDisplaySwitcher changeDisplaySwitcher;
	private VtouchSwitcher vtouchSwitcher;
	private MonsterModeSwitcher monsterModeSwitcher;
	private WifiSwitcher wifiSwitcher;
	private WifiSwitcherHelper wifiSwitcherHelper;
	private FlashlightSwitcher flashlightSwitcher;
	private ObjectAnimator arrowAnimator;
	private ImageView arrowImageView;
	private WechatScanSwitcher wechatScanSwitcher;
	private SmartShotSwitcher smartShotSwitcher;
	private ApnToggle apnSwitcher;
	private VibrateSwitcher vibrateSwitcher;
	private PortraitSwitcher portraitSwitcher;
	private SpsSwitcher spsSwitcher;
	private OfflineSwitcher offlineSwitcher;
	private LocationSwitcher locationSwitcher;
	private NfcSwitcher nfcSwitcher;
	private RebootSwitcher rebootSwitcher;
	private PowerOffSwitcher powerOffSwitcher;
	private OrderSwitcher orderSwitcher;
	private BluetoothSwitcher bluetoothSwitcher;
	private ZenModeSwitcher zenModeSwitcher;
	private WifiApSwitcher wifiApSwitcher;
	private SharedPreferences preferences;
	private SharedPreferences.Editor preferencesEditor;
	private Locale locale;
	private int uiMode;
	/**
	 * Static and created in the constructor before bindSwitchers; createSwitcher attaches it to
	 * every switcher, and it stays null until the first construction.
	 */
	private static TileController tileController;
	private SwitcherUpdateMonitor settingsObserver;

	/**
	 * Bound to the main looper; refreshTiles posts refreshDisplay back here after persisting the
	 * order on a background thread, because the layout must be touched on the main thread.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Built-in switchers keyed by spec. Only non-null switchers are put here, so a lookup returns
	 * null for a feature the device lacks and for reboot, which builds nothing.
	 */
	private static HashMap<String, BaseSwitcher> switcherMap = new HashMap<>();
	/**
	 * Custom tiles keyed by their TileComponents spec, filled by addDynamicSwitcher and
	 * fillLayout. The entries are reused across layout passes, so each tile keeps a single
	 * switcher object and its state.
	 */
	private static HashMap<String, BaseSwitcher> dynamicSwitcherMap = new HashMap<>();

	/**
	 * Set in the constructor before bindSwitchers, because createSwitcher reads it to configure
	 * the volte slot and to decide whether dual_volte is built at all.
	 */
	private boolean volteEnabled = false;
	private boolean darkMode = false;

	private boolean multiDisplay;

	/**
	 * Maps a class-like key to its spec. createSwitcher records the entry before its support
	 * check, so the table lists unsupported features too; order, change_display and reboot never
	 * add an entry. migrateLegacySettings passes it to QsUpdateHelper.
	 */
	private HashMap<String, String> switcherSpecs = new HashMap<>();

	private ThreadPoolExecutor executor = null;

    /**
     * True when the theme_style system setting reads "whole", with "general" as the default. It is
     * read in the constructor and read again when themeStyleUri changes.
     */
    private boolean wholeTheme = false;
	private boolean hasThemeFeature = false;
	/**
	 * True only when vivo_nightmode_used equals 1; a missing setting falls back to -2 and so
	 * counts as false.
	 */
	private boolean nightModeUsed = false;

	// Hides the scroll tip arrow once the switcher list has been scrolled.
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					// Only a move that leaves the list scrolled away from its top counts, so a
					// move at scroll 0 keeps the arrow. dismissArrow(true) also stores the
					// preference that keeps the arrow hidden on later panels.
					if (switcherLayout.getScrollY() != 0) {
						dismissArrow(true);
						if (QsState.shouldNotifySwitcherSlide()) {
							EventBus.getDefault().send(new SwitcherSlideEvent());
						}
					}
					break;
				default:
					break;
			}
			// Returning false leaves the event to the layout itself, so scrolling still works
			// after the arrow is handled.
			return false;
		}
	};
	/**
	 * onPanelExpand refreshes the eye tile only while this is true and clears it on the first
	 * expansion.
	 */
	private boolean firstExpand = true;

	/**
	 * Wires the helper to its panel host and runs one-time setup. The steps that set multiDisplay,
	 * volteEnabled and tileController must stay above bindSwitchers, because createSwitcher reads
	 * all three while it builds each tile.
	 */
	public SwitcherHelper(Context context, UpSlideHelper panelView) {
		this.context = context;
		this.panelHost = panelView;
		// Decides whether change_display is built in createSwitcher and which default lists
		// fillLayout uses, so it has to be known before bindSwitchers.
		multiDisplay = DisplayUtils.getInstance(context).isSecondaryDisplayPresent();

		wifiSwitcherHelper = new WifiSwitcherHelper(this.context);
		whiteList = WhiteListHelper.getInstance(this.context);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// One shared editor for this helper; dismissArrow writes the arrow preference through it.
		preferencesEditor = preferences.edit();
		DoubleAppUtils.getInstance(context).init();
		recordManager = RecordManager.getInstance(context);
		settingsObserver = new SwitcherUpdateMonitor(context, this);
		// Receivers are registered first; the duplicate-app receiver is registered for the user id
		// that DoubleAppUtils reports, after the init call above.
		settingsObserver.registerReceivers();
		settingsObserver.registerDuplicateAppReceiverAsUser(DoubleAppUtils.getDoubleAppUserIdValue());

		// Snapshots of the first locale and the uiMode; onConfigurationChanged compares new values
		// against them to choose between a label refresh and a theme refresh.
		locale = this.context.getResources().getConfiguration().getLocales().get(0);
		uiMode = this.context.getResources().getConfiguration().uiMode;

		// Loads the list of custom tiles before the QsDelegate and TileController are set up.
		TileRegistry.getInstance(this.context).loadTiles();
		qsDelegate = panelView.getExternalQs();
		tileController = new TileController(this.context, this);

		// The volte flag comes from SystemFeatures only on Thailand builds. Elsewhere it stays
		// false, so dual_volte is never built, and the volte case also checks isThailand itself.
		if (SystemFeatures.isThailand()) {
			volteEnabled = SystemFeatures.isMultiVolte();
		}

		// Runs on the worker thread, so nothing later in the constructor can rely on the RAM value
		// having been updated yet.
		WorkerHandler.getHandler().post(new Runnable() {
			@Override
			public void run() {
				SystemFeatures.updateRamVolume();
			}
		});

		int mode =
				Settings.System.getInt(this.context.getContentResolver(),
						"vivo_nightmode_used", -2);
		// Any stored value other than 1, including the -2 fallback, means night mode counts as
		// unused.
		nightModeUsed = (mode == 1);

		// bindSwitchers fills switcherMap and switcherSpecs. rebuildSpecs filters by switcherMap,
		// and migrateLegacySettings hands switcherSpecs to QsUpdateHelper, so both must run after
		// it. The stored order is migrated before NewSwitcherManager compares it with the tiles.
		bindSwitchers();
		migrateLegacySettings();
		rebuildSpecs();
		// Runs after rebuildSpecs so NewSwitcherManager sees the filtered system spec list for
		// this device.
		NewSwitcherManager.getInstance(this.context).updateNewSwitchers(systemSpecs);
		// Settings observers are registered only after every switcher field is filled, so the
		// callbacks that reach this helper find the switchers already built.
		settingsObserver.registerSettingsObservers();
		wholeTheme =
				"whole".equals(SettingsUtils.SystemSettings.getString(this.context, "theme_style",
						"general"));
		// Feeds isThemeAvailable together with wholeTheme.
		hasThemeFeature = SystemFeatures.alwaysTrue();

		// upgradeCompatibility runs first on the stored order; the scanner spec is then added on
		// non-overseas builds, the same condition under which createSwitcher builds the scanner
		// tile.
		initSpecStore();
		initSpecStoreIfNeeded();
	}

	public static BaseSwitcher getOrderSwitcher() {
		return currentOrderSwitcher;
	}

	public static QsDelegate getQsDelegate() {
		return qsDelegate;
	}

	/**
	 * Returns null for a spec with no built switcher, for example an unsupported feature or a
	 * custom tile spec, which lives in the dynamic map instead.
	 */
	public static BaseSwitcher getSwitcher(String spec) {
		return switcherMap.get(spec);
	}

	public static BaseSwitcher getDynamicSwitcher(String spec) {
		return dynamicSwitcherMap.get(spec);
	}

	/**
	 * Drops only the map entry; the tile's view stays in the layout, which is why removeTile
	 * removes the container itself.
	 */
	public static void removeDynamicSwitcher(String spec) {
		CustomTileSwitcher switcher = (CustomTileSwitcher) dynamicSwitcherMap.remove(spec);
	}

	/**
	 * Looks in three places in turn: the existing dynamic map, then tileController.findSwitcher,
	 * then a new CustomTileSwitcher built from the spec. It returns without storing anything when
	 * TileComponents.fromSpec yields null, so an unknown spec leaves the map unchanged.
	 */
	public static void addDynamicSwitcher(String spec) {
		BaseSwitcher switcher = dynamicSwitcherMap.get(spec);
		if (switcher == null && tileController != null) {
			switcher = tileController.findSwitcher(spec);
		}
		if (switcher == null) {
			TileComponents tileComponents = (TileComponents) TileComponents.fromSpec(qsDelegate, spec);
			if (tileComponents == null) {
				return;
			}
			switcher = new CustomTileSwitcher(qsDelegate.getContext(), R.string.app_name, spec,
					tileComponents);
		}
		// Putting an already-present switcher again is harmless; the same object is stored under
		// the same key.
		dynamicSwitcherMap.put(spec, switcher);
	}

	public static TileController getMonitor() {
		return tileController;
	}

	/**
	 * Runs the QsUpdateHelper migration once per install: has_updated_qs is set afterwards. It
	 * relies on switcherSpecs, so bindSwitchers must have run first.
	 */
	private void migrateLegacySettings() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean hasUpdated = prefs.getBoolean("has_updated_qs", false);
		if (!hasUpdated) {
			new QsUpdateHelper(context, switcherSpecs).update();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("has_updated_qs", true);
			// apply writes asynchronously, and the in-memory preferences already hold true, so a
			// second call in this process skips the migration.
			editor.apply();
		}
	}

	private void initSpecStore() {
		SwitcherOrderManager.getInstance(context).upgradeCompatibility();
	}

	private void initSpecStoreIfNeeded() {
		if (!SystemFeatures.isOverseas()) {
			SwitcherOrderManager.getInstance(context).addScannerSwitcher();
		}
	}

	/**
	 * Builds the switcher for one argument, or returns null when the device lacks the feature or
	 * the argument is unknown. For example, "wifi" builds a WifiSwitcher whose label depends on
	 * isOverseas, while "nfc" is built only when the package manager reports android.hardware.nfc.
	 */
	private BaseSwitcher createSwitcher(String argument) {
		// The spec is built before the switch, so switcherSpecs receives it even in the branches
		// that then build nothing.
		String spec = BaseSwitcher.buildSpec(argument, true);
		BaseSwitcher switcher = null;
		switch (argument) {
			case "monster_mode":
				switcherSpecs.put("MonsterModeSwitcher", spec);
				if (SystemFeatures.isInModelsSetD()) {
					switcher =
							new MonsterModeSwitcher(context, R.string.vivo_switcher_monster_mode,
									spec);
				}
				break;
			case "night_mode":
				switcherSpecs.put("NightModeSwitcher", spec);
				if (SystemFeatures.isNightModeSupported()) {
					switcher = new NightModeSwitcher(context, R.string.vivo_switcher_nightmode, spec);
				}
				break;
			case "vivoshare":
				switcherSpecs.put("VivoShareSwitcher", spec);
				if (DeviceUtils.isPackageInstalled(context, "com.vivo.share")) {
					switcher =
							new VivoShareSwitcher(context, R.string.vivo_switcher_vivoshare, spec);
				}
				break;
			case "bill_edit":
				switcherSpecs.put("BillEditSwitcher", spec);
				if (DeviceUtils.isNotesNew(context)) {
					switcher =
							new BillEditSwitcher(context, R.string.vivo_switcher_billedit, spec);
				}
				break;
			case "vtouch":
				switcherSpecs.put("VtouchSwitcher", spec);
				if (DeviceUtils.isVtouchSlideSupported(context)) {
					switcher = new VtouchSwitcher(context, R.string.vivo_switcher_vtouch, spec);
				}
				break;
			case "jovi":
				switcherSpecs.put("JoviSwitcher", spec);
				if (DeviceUtils.isPackageInstalled(context, "com.vivo.agent")) {
					switcher = new JoviSwitcher(context, R.string.vivo_switcher_jovi, spec);
				}
				break;
			case "data_switch":
				switcherSpecs.put("DataSwitcher", spec);
				switcher = new DataSwitcher(context, R.string.vivo_switcher_data_card, spec);
				break;
			case "scanner":
				switcherSpecs.put("ScannerSwitcher", spec);
				if (!SystemFeatures.isOverseas()) {
					switcher = new ScannerSwitcher(context, R.string.vivo_switcher_scanner, spec);
				}
				break;
			case "vivoice":
				switcherSpecs.put("VivoiceSwitcher", spec);
				if (DeviceUtils.isPackageInstalled(context, "com.bbk.VoiceAssistant")) {
					switcher = new VivoiceSwitcher(context, R.string.vivo_switcher_vivoice, spec);
				}
				break;
			case "mini_screen":
				switcherSpecs.put("MiniscreenSwitcher", spec);
				if (DeviceUtils.isPackageInstalled(context, "com.vivo.minscreen")) {
					switcher =
							new MiniscreenSwitcher(context, R.string.vivo_switcher_miniscreen, spec);
				}
				break;
			case "upnp_server":
				switcherSpecs.put("UpnpSwitcher", spec);
				if (DeviceUtils.isPackageInstalled(context, "com.vivo.upnpserver")
						&& DeviceUtils.isUpnpServerNew(context)) {
					switcher =
							new UpnpSwitcher(context, R.string.vivo_switcher_upnp_server, spec);
				}
				break;
			case "motor_mode":
				switcherSpecs.put("MotorbikeSwitcher", spec);
				if (DeviceUtils.isPackageInstalled(context, "com.vivo.motormode")) {
					switcher =
							new MotorbikeSwitcher(context, R.string.vivo_switcher_motor_mode, spec);
				}
				break;
			case "drive_mode":
				switcherSpecs.put("DriverModeSwitcher", spec);
				// Two routes to the same tile type with different labels: the jovi car-mode label
				// wins when supported, otherwise the drive-mode label needs both car-mode support
				// and the carmode package.
				if (DeviceUtils.isJoviCarModeSupported()) {
					switcher =
							new DriverModeSwitcher(context, R.string.vivo_switcher_jovi_car_mode,
									spec);
				} else if (DeviceUtils.isCarModeSupported()
						&& DeviceUtils.isPackageInstalled(context, "com.vivo.carmode")) {
					switcher =
							new DriverModeSwitcher(context, R.string.vivo_switcher_drive_mode, spec);
				}
				break;
			case "swechat_pay":
				switcherSpecs.put("SWechatPaySwitcher", spec);
				// The second-app pay tile needs two things: the second-app package must be
				// available (checked by isSecondWechatDisabled) and the quickpay package must be
				// installed.
				if (!isSecondWechatDisabled(argument)) {
					boolean hasWechatQpay =
							DeviceUtils.isPackageInstalled(context, "com.vivo.quickpay");
					if (hasWechatQpay) {
						switcher =
								new SecondWechatPaySwitcher(
										context, R.string.vivo_switcher_second_wechat_pay, spec);
					}
				}
				break;
			case "swechat_scan":
				switcherSpecs.put("SWechatScanSwitcher", spec);
				// Lite builds get the second scan tile only when isWechatScanAllowed; full builds
				// get it whenever the second-app package is available.
				if (!isSecondWechatDisabled(argument)
						&& (!SystemFeatures.isLiteBuild() || SystemFeatures.isWechatScanAllowed())) {
					switcher =
							new SecondWechatScanSwitcher(context,
									R.string.vivo_switcher_second_wechat_scan, spec);
				}
				break;
			case "alipay_scan":
				switcherSpecs.put("AlipayScanSwitcher", spec);
				switcher =
						new AlipayScanSwitcher(context, R.string.vivo_switcher_alipaygphone_scan,
								spec);
				break;
			case "alipay_pay":
				switcherSpecs.put("AlipayPaySwitcher", spec);
				if (DeviceUtils.isPackageInstalled(context, "com.vivo.quickpay")) {
					switcher =
							new AlipayPaySwitcher(context, R.string.vivo_switcher_alipaygphone_pay,
									spec);
				}
				break;
			case "wechat_pay":
				switcherSpecs.put("WechatPaySwitcher", spec);
				if (DeviceUtils.isPackageInstalled(context, "com.vivo.quickpay")) {
					switcher =
							new WechatPaySwitcher(context, R.string.vivo_switcher_wechat_pay, spec);
				}
				break;
			case "split_screen":
				switcherSpecs.put("SplitScreenSwitcher", spec);
				// Needs both the RAM check and the multiwindow package; either failing leaves the
				// tile unbuilt.
				if (DeviceUtils.isRamNotTwoGb()
						&& DeviceUtils.isPackageInstalled(context, "com.vivo.smartmultiwindow")) {
					switcher =
							new SplitScreenSwitcher(context, R.string.vivo_switcher_split_screen,
									spec);
				}
				break;
			case "game_dnd":
				switcherSpecs.put("GameDNDSwitcher", spec);
				switcher =
						new GameDndSwitcher(context, R.string.vivo_switcher_5rd_game_mode, spec);
				break;
			case "speed_up":
				switcherSpecs.put("SpeedUpSwitcher", spec);
				switcher = new SpeedUpSwitcher(context, R.string.vivo_switcher_cu, spec);
				break;
			case "offline":
				switcherSpecs.put("OfflineSwitcher", spec);
				switcher = new OfflineSwitcher(context, R.string.vivo_switcher_offline, spec);
				break;
			case "vibration":
				switcherSpecs.put("VibrateSwitcher", spec);
				switcher = new VibrateSwitcher(context, R.string.vivo_switcher_vibrate, spec);
				break;
			case "eye":
				switcherSpecs.put("EyeSwitcher", spec);
				if (SystemFeatures.isEyeProtectionSupported()) {
					switcher = new EyeSwitcher(context, R.string.vivo_switcher_eye_protection, spec);
				}
				break;
			case "floating_ball":
				switcherSpecs.put("FloatingBallSwitcher", spec);
				if (DeviceUtils.isPackageInstalled(context, "com.vivo.floatingball")) {
					switcher =
							new FloatingBallSwitcher(context, R.string.vivo_switcher_floating_ball,
									spec);
				}
				break;
			case "camera":
				switcherSpecs.put("CameraSwitcher", spec);
				if (DeviceUtils.isPackageInstalled(context, "com.android.camera")) {
					switcher = new CameraSwitcher(context, R.string.vivo_switcher_camera, spec);
				}
				break;
			case "wifi":
				switcherSpecs.put("WifiSwitcher", spec);
				switcher =
						new WifiSwitcher(context, SystemFeatures.isOverseas() ? R.string
								.vivo_switcher_wifi_ex : R.string.vivo_switcher_wifi, spec);
				break;
			case "apn":
				switcherSpecs.put("ApnSwitcher", spec);
				switcher = new ApnToggle(context, R.string.vivo_switcher_apn, spec);
				break;
			case "flashlight":
				switcherSpecs.put("FlashlightSwitcher", spec);
				switcher = new FlashlightSwitcher(context, R.string.vivo_switcher_fl, spec);
				break;
			case "smart_shot":
				switcherSpecs.put("SmartShotSwitcher", spec);
				if (DeviceUtils.isPackageInstalled(context, "com.vivo.smartshot")) {
					switcher =
							new SmartShotSwitcher(context, R.string.vivo_switcher_smartshot, spec);
				}
				break;
			case "wechat_scan":
				switcherSpecs.put("WechatScanSwitcher", spec);
				if (!SystemFeatures.isLiteBuild() || SystemFeatures.isWechatScanAllowed()) {
					switcher =
							new WechatScanSwitcher(context, R.string.vivo_switcher_wechat_scan, spec);
				}
				break;
			case "moonlight":
				switcherSpecs.put("MoonlightSwitcher", spec);
				if (!SystemFeatures.isOverseas() && SystemFeatures.isOperatorChina()) {
					switcher =
							new MoonlightSwitcher(context, R.string.vivo_switcher_moonlight, spec);
				}
				break;
			case "bluetooth":
				switcherSpecs.put("BluetoothSwitcher", spec);
				switcher = new BluetoothSwitcher(context, R.string.vivo_switcher_bluetooth, spec);
				break;
			case "zen_mode":
				switcherSpecs.put("ZenModeSwitcher", spec);
				switcher = new ZenModeSwitcher(context, R.string.vivo_switcher_zen_mode, spec);
				break;
			case "sps":
				switcherSpecs.put("SpsSwitcher", spec);
				if (!SystemFeatures.isLiteBuild()) {
					switcher = new SpsSwitcher(context, R.string.vivo_switcher_sps, spec);
				}
				break;
			case "location":
				switcherSpecs.put("LocationSwitcher", spec);
				switcher = new LocationSwitcher(context, R.string.vivo_switcher_location, spec);
				break;
			case "portrait":
				switcherSpecs.put("PortraitSwitcher", spec);
				switcher = new PortraitSwitcher(context, R.string.vivo_switcher_portrait, spec);
				break;
			case "wifi_ap":
				switcherSpecs.put("WifiApSwitcher", spec);
				switcher =
						new WifiApSwitcher(context, SystemFeatures.isOverseas() ? R.string
								.vivo_switcher_wifi_ap_ex : R.string.vivo_switcher_wifi_ap, spec);
				break;
			case "calculator":
				switcherSpecs.put("CalculatorSwitcher", spec);
				switcher =
						new CalculatorSwitcher(context, R.string.vivo_switcher_calculator, spec);
				break;
			case "low_power_mode":
				switcherSpecs.put("LowPowerModeSwitcher", spec);
				switcher =
						new LowPowerModeSwitcher(context, R.string.vivo_switcher_low_power_mode,
								spec);
				break;
			case "nfc":
				switcherSpecs.put("NfcSwitcher", spec);
				if (context.getPackageManager().hasSystemFeature("android.hardware.nfc")) {
					switcher = new NfcSwitcher(context, R.string.vivo_switcher_nfc, spec);
				}
				break;
			case "silent":
				switcherSpecs.put("SilentModeSwitcher", spec);
				switcher = new SilentModeSwitcher(context, R.string.vivo_switcher_silent_mode, spec);
				break;
			case "volte":
				switcherSpecs.put("VolteSwitcher", spec);
				if (SystemFeatures.isThailand()) {
					// The single-slot volte tile is configured for slot 0 and the dual tile for
					// slot 1, both with the same volteEnabled flag.
					VoLteSwitcher volte = new VoLteSwitcher(context, R.string.vivo_switcher_volte, spec);
					volte.setSlotConfig(volteEnabled, 0);
					switcher = volte;
				}
				break;
			case "dual_volte":
				switcherSpecs.put("DualVolteSwitcher", spec);
				if (volteEnabled) {
					DefaultVoLteSwitcher dualSwitcher = new DefaultVoLteSwitcher(context,
							R.string.vivo_switcher_volte, spec);
					dualSwitcher.setSlotConfig(volteEnabled, 1);
					switcher = dualSwitcher;
				}
				break;
			// reboot records no spec and builds no switcher, so rebootSwitcher stays null.
			case "reboot":
				break;
			case "power_off":
				switcherSpecs.put("PowerOffSwitcher", spec);
				switcher = new PowerOffSwitcher(context, R.string.vivo_switcher_poweroff, spec);
				break;
			// The order tile gets no switcherSpecs entry. Each call builds a new one and replaces
			// the previous map entry under the same spec.
			case "order":
				switcher = new OrderSwitcher(context, R.string.vivo_switcher_order, spec);
				currentOrderSwitcher = switcher;
				break;
			case "change_display":
				// Only built while a secondary display is present; onDisplayUpdated builds it
				// later if a display appears.
				if (multiDisplay) {
					switcher =
							new ChangeDisplaySwitcher(context,
									R.string.vivo_switcher_change_to_another_display, spec);
				}
				break;
			default:
				break;
		}

		// Every built switcher gets this helper as controller and the shared TileController before
		// it is registered, so nothing in switcherMap lacks them. A later call for the same
		// argument replaces the stored entry.
		if (switcher != null) {
			switcher.attachController(this);
			switcher.attachMonitor(tileController);
			switcherMap.put(spec, switcher);
		}

		return switcher;
	}

	/**
	 * Builds every built-in switcher once and keeps a typed reference for the callbacks below. The
	 * casts accept null, so each field is null exactly when createSwitcher skipped that feature.
	 */
	private void bindSwitchers() {
		monsterModeSwitcher = (MonsterModeSwitcher) createSwitcher("monster_mode");
		nightModeSwitcher = (NightModeSwitcher) createSwitcher("night_mode");
		vivoshareSwitcher = (VivoShareSwitcher) createSwitcher("vivoshare");
		billEditSwitcher = (BillEditSwitcher) createSwitcher("bill_edit");
		vtouchSwitcher = (VtouchSwitcher) createSwitcher("vtouch");
		joviSwitcher = (JoviSwitcher) createSwitcher("jovi");
		dataSwitcher = (DataSwitcher) createSwitcher("data_switch");
		scannerSwitcher = (ScannerSwitcher) createSwitcher("scanner");
		vivoiceSwitcher = (VivoiceSwitcher) createSwitcher("vivoice");
		miniScreenSwitcher = (MiniscreenSwitcher) createSwitcher("mini_screen");
		upnpServerSwitcher = (UpnpSwitcher) createSwitcher("upnp_server");
		motorModeSwitcher = (MotorbikeSwitcher) createSwitcher("motor_mode");
		driveModeSwitcher = (DriverModeSwitcher) createSwitcher("drive_mode");
		secondWechatPaySwitcher = (SecondWechatPaySwitcher) createSwitcher("swechat_pay");
		secondWechatScanSwitcher = (SecondWechatScanSwitcher) createSwitcher("swechat_scan");
		alipayScanSwitcher = (AlipayScanSwitcher) createSwitcher("alipay_scan");
		alipayPaySwitcher = (AlipayPaySwitcher) createSwitcher("alipay_pay");
		wechatPaySwitcher = (WechatPaySwitcher) createSwitcher("wechat_pay");
		splitScreenSwitcher = (SplitScreenSwitcher) createSwitcher("split_screen");
		gameDndSwitcher = (GameDndSwitcher) createSwitcher("game_dnd");
		speedUpSwitcher = (SpeedUpSwitcher) createSwitcher("speed_up");
		offlineSwitcher = (OfflineSwitcher) createSwitcher("offline");
		vibrateSwitcher = (VibrateSwitcher) createSwitcher("vibration");
		eyeSwitcher = (EyeSwitcher) createSwitcher("eye");
		floatingBallSwitcher = (FloatingBallSwitcher) createSwitcher("floating_ball");
		cameraSwitcher = (CameraSwitcher) createSwitcher("camera");
		wifiSwitcher = (WifiSwitcher) createSwitcher("wifi");
		apnSwitcher = (ApnToggle) createSwitcher("apn");
		flashlightSwitcher = (FlashlightSwitcher) createSwitcher("flashlight");
		smartShotSwitcher = (SmartShotSwitcher) createSwitcher("smart_shot");
		wechatScanSwitcher = (WechatScanSwitcher) createSwitcher("wechat_scan");
		moonlightSwitcher = (MoonlightSwitcher) createSwitcher("moonlight");
		bluetoothSwitcher = (BluetoothSwitcher) createSwitcher("bluetooth");
		zenModeSwitcher = (ZenModeSwitcher) createSwitcher("zen_mode");
		spsSwitcher = (SpsSwitcher) createSwitcher("sps");
		locationSwitcher = (LocationSwitcher) createSwitcher("location");
		portraitSwitcher = (PortraitSwitcher) createSwitcher("portrait");
		wifiApSwitcher = (WifiApSwitcher) createSwitcher("wifi_ap");
		calculatorSwitcher = (CalculatorSwitcher) createSwitcher("calculator");
		lowPowerModeSwitcher = (LowPowerModeSwitcher) createSwitcher("low_power_mode");
		nfcSwitcher = (NfcSwitcher) createSwitcher("nfc");
		silentModeSwitcher = (SilentModeSwitcher) createSwitcher("silent");
		volteSwitcher = (VoLteSwitcher) createSwitcher("volte");
		dualVolteSwitcher = (DefaultVoLteSwitcher) createSwitcher("dual_volte");
		rebootSwitcher = (RebootSwitcher) createSwitcher("reboot");
		powerOffSwitcher = (PowerOffSwitcher) createSwitcher("power_off");
		orderSwitcher = (OrderSwitcher) createSwitcher("order");
		changeDisplaySwitcher = (ChangeDisplaySwitcher) createSwitcher("change_display");
	}

	/**
	 * Hooks the layout to the switchers: each child view's tag must be its BaseSwitcher, since
	 * every listener here casts the tag directly.
	 */
	private void bindLayout(HorizontalTableLayout layout) {
		layout.setOnTouchListener(touchListener);

		// A tap forwards to performClick(true) on the switcher behind the tapped view.
		layout.setChildListeners(new HorizontalTableLayout.OnChildClickedListener() {
			@Override
			public void onChildClicked(View view) {
				((BaseSwitcher) view.getTag()).performClick(true);
			}
		}, new HorizontalTableLayout.OnLongPressChildListener() {
			@Override
			public boolean onLongPressChild(View view) {
				// The vibrate event fires only when the switcher reports that it handled the long
				// press.
				boolean ret = ((BaseSwitcher) view.getTag()).performLongClick();
				if (ret) {
					EventBus.getDefault().send(new VibrateEvent(0));
				}
				return ret;
			}

			@Override
			public void onLongPressDrag(MotionEvent ev, int xFlat, int yFlat) {
			}

			@Override
			public void onLongPressRelease() {
			}
		});

		// When a touch ends the visible set may have changed, so custom tiles are switched on or
		// off again.
		layout.setOnActionUpListener(new HorizontalTableLayout.OnActionUpListener() {
			@Override
			public void onActionUp(List<View> list) {
				refreshListening();
			}
		});
	}

	/**
	 * Rebuilds the whole tile list inside the given container and does nothing when it is null.
	 * The container must be a HorizontalTableLayout, because it is cast on first use.
	 */
	public void fillLayout(ViewGroup container) {
		if (container == null) {
			return;
		} else {
			// Listeners are bound only when the container changes, so repeated fills of the same
			// layout do not bind them again.
			if (switcherLayout != container) {
				switcherLayout = (HorizontalTableLayout) container;
				bindLayout(switcherLayout);
			}
			// All views go first so that the switcher containers lose their parent and can be
			// added again in the new order below.
			container.removeAllViews();
			// Default tiles shown when there is no saved order. Overseas builds add volte and
			// dual_volte and leave out scanner and change_display.
			String[] toplist = SystemFeatures.isOverseas() ? ("eye,night_mode,wifi,smart_shot,vibration,apn,"
					+ "speed_up,bluetooth,flashlight,moonlight,calculator,game_dnd,wifi_ap,silent,"
					+ "portrait,offline,split_screen,location,zen_mode,volte,dual_volte").split(",")
					: ("eye,night_mode,wifi,smart_shot,vibration,apn,speed_up,bluetooth,flashlight,moonlight,calculator,game_dnd,wifi_ap,scanner,"
							+ "portrait,offline,split_screen,location,zen_mode,silent,change_display")
							.split(",");
			// On devices with the newer floating ball and no secondary display, floating_ball
			// takes moonlight's place in the top list and moonlight moves to the bottom list
			// below.
			if (DeviceUtils.isFloatingBallNew(context) && !multiDisplay) {
				toplist = SystemFeatures.isOverseas() ? ("eye,night_mode,wifi,smart_shot,"
						+ "vibration,apn,speed_up,bluetooth,flashlight,floating_ball,"
						+ "calculator,game_dnd,wifi_ap,silent,portrait,offline,"
						+ "split_screen,location,zen_mode,volte,dual_volte").split(",")
						: ("eye,night_mode,wifi,smart_shot,vibration,apn,speed_up,bluetooth,flashlight,floating_ball,calculator,game_dnd,wifi_ap,scanner,"
								+ "portrait,offline,split_screen,location,zen_mode,silent,change_display")
								.split(",");
			}
			List<String> topList = new ArrayList<>();
			for (String str : toplist) {
				// Names become specs as system(name), for example "wifi" gives system(wifi); only
				// names with a built switcher survive the filter.
				String spec = "system(" + str + ")";
				if (switcherMap.get(spec) != null) {
					topList.add(spec);
				}
			}
			// Default hidden tiles: they are kept out of the top list but still offered in the
			// order screen.
			String[] bottomlist =
					SystemFeatures.isOverseas() ? ("low_power_mode,change_display,sps,camera,nfc,power_off,floating_ball,"
							+ "motor_mode,mini_screen,data_switch,upnp_server,vtouch,vivoshare,"
							+ "monster_mode").split(",")
							: ("sps,camera,low_power_mode,nfc,power_off,wechat_scan,wechat_pay,alipay_scan,alipay_pay,drive_mode,floating_ball,vivoice,jovi,mini_screen,"
									+ "data_switch,upnp_server,vtouch,bill_edit,vivoshare,monster_mode,swechat_scan,swechat_pay")
									.split(",");
			if (DeviceUtils.isFloatingBallNew(context) && !multiDisplay) {
				bottomlist =
						SystemFeatures.isOverseas() ? ("low_power_mode,change_display,sps,camera,nfc,power_off,moonlight,"
								+ "motor_mode,mini_screen,data_switch,upnp_server,vtouch,vivoshare,"
								+ "monster_mode").split(",")
								: ("sps,camera,low_power_mode,nfc,power_off,wechat_scan,wechat_pay,alipay_scan,alipay_pay,drive_mode,moonlight,vivoice,jovi,mini_screen,"
										+ "data_switch,upnp_server,vtouch,bill_edit,vivoshare,monster_mode,swechat_scan,swechat_pay")
										.split(",");
			}
			List<String> bottomList = new ArrayList<>();
			for (String str : bottomlist) {
				String spec = "system(" + str + ")";
				if (switcherMap.get(spec) != null) {
					bottomList.add(spec);
				}
			}

			SwitcherOrderManager orderManager = SwitcherOrderManager.getInstance(context);

			// Passes the top list as the default shown order and the bottom list as the default
			// hidden order, with model-specific swaps, to the order manager.
			reorderSpecs(topList, bottomList, orderManager);

			// The saved or default shown order decides which tiles appear and in what sequence.
			List<String> specs = orderManager.getShowedSwitchers();
			QsDelegate qsDelegate = panelHost.getExternalQs();

			for (String spec : specs) {
				UpSlideLog.logDebug("SwitcherHelper", "Add spec = " + spec);
				BaseSwitcher switcher = null;
				// System specs come only from switcherMap; any other spec is treated as a custom
				// tile, reused if known or built from TileComponents and cached.
				if (BaseSwitcher.isSystemSpec(spec)) {
					switcher = switcherMap.get(spec);
				} else {
					switcher = dynamicSwitcherMap.get(spec);
					if (switcher == null) {
						TileComponents tileComponents = (TileComponents) TileComponents.fromSpec(qsDelegate, spec);
						if (tileComponents == null) {
							// A custom tile whose components can no longer be resolved is skipped
							// rather than shown.
							continue;
						}

						switcher =
								new CustomTileSwitcher(qsDelegate.getContext(), R.string.app_name, spec,
										tileComponents);
						dynamicSwitcherMap.put(spec, switcher);
					}
				}
				if (switcher == null) {
					UpSlideLog.logDebug("SwitcherHelper", "Cannot find the switcher for " + spec);
					continue;
				}
				// A container that still has a parent, or has none at all, is logged and skipped;
				// adding a view that already has a parent would throw.
				if (switcher.getContainer() != null
						&& switcher.getContainer().getParent() == null) {
					switcher.refreshState();
					container.addView(switcher.getContainer());
				} else {
					UpSlideLog.logWarn("SwitcherHelper", "switcher already add : " + spec);
				}
			}

			// The order switcher is always appended last.
			BaseSwitcher orderswitcher = createSwitcher("order");
			if (orderswitcher != null) {
				container.addView(orderswitcher.getContainer());
				orderswitcher.refreshState();
			}

		}
	}

	/**
	 * Fades the arrow from 0 to 1 and back to 0 over each 1000 ms cycle and repeats until
	 * dismissArrow cancels it. Each call builds a new animator and does nothing when no arrow view
	 * is set.
	 */
	private void startArrowAnimation() {
		if (arrowImageView != null) {
			arrowAnimator = ObjectAnimator.ofFloat(arrowImageView, "alpha", 0.0f, 1f, 0.0f);
			arrowAnimator.setDuration(1000);
			arrowAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			arrowAnimator.setRepeatCount(ValueAnimator.INFINITE);
			arrowAnimator.start();
			UpSlideLog.logInfo("SwitcherHelper", "start ScrollTipAnimator");
		}
	}

	public void onGeneralIntent(Intent intent) {
		panelHost.onIntentReceived(intent);
		// No null check is needed here: the speed_up case builds its switcher unconditionally.
		speedUpSwitcher.onSpeedUpEnded(intent);
	}

	public void onPanelIntent(Intent intent) {
		if (wifiSwitcherHelper != null) {
			// Stops the helper that onWifiPause starts, before the host's startup runs.
			wifiSwitcherHelper.stop();
		}
		panelHost.onStartup();
	}

	public void onPanelAction() {
		panelHost.onShutdown();
	}

	/**
	 * Reacts to two observed settings. For eye_brightness_forbid, 1 (also the default) clears the
	 * forbid flag on the host and on the eye tile, 0 sets it, and any other value is ignored. For
	 * the theme URI, wholeTheme is read again.
	 */
	public void onSettingsChanged(Uri uri) {
		UpSlideLog.logDebug("SwitcherHelper", "onSwitcherComfigChanged");
		if (uri.equals(SwitcherUpdateMonitor.eyeBrightnessUri)) {
			int forbid = Settings.System.getInt(context.getContentResolver(),
					"eye_brightness_forbid", 1);
			UpSlideLog.logDebug("SwitcherHelper", "forbid = " + forbid);
			if (forbid == 1) {
				panelHost.setForbidForUDFinger(false);
				if (eyeSwitcher != null) {
					eyeSwitcher.setForbidForUDFinger(false);
				}
			} else if (forbid == 0) {
				panelHost.setForbidForUDFinger(true);
				if (eyeSwitcher != null) {
					eyeSwitcher.setForbidForUDFinger(true);
				}
			}
		} else if (uri.equals(SwitcherUpdateMonitor.themeStyleUri)) {
			wholeTheme =
					"whole".equals(SettingsUtils.SystemSettings.getString(context, "theme_style", "general"));
		}
	}

	public void onSecondaryIntent(Intent intent) {
		if (vibrateSwitcher != null) {
			vibrateSwitcher.saveRingerMode(intent);
		}

		if (silentModeSwitcher != null) {
			silentModeSwitcher.onRefreshRequest();
		}
	}

	public void onPanelResume() {
		panelHost.hideTransparentView();
	}

	public void onDataIntent(Intent intent) {
		if (offlineSwitcher != null) {
			offlineSwitcher.handleAtSwitch(intent);
		}
	}

	public void onBluetoothIntent(Intent intent) {
		if (bluetoothSwitcher != null) {
			bluetoothSwitcher.onBroadcast(intent);
		}
	}

	public void onNfcIntent(Intent intent) {
		if (nfcSwitcher != null) {
			nfcSwitcher.onNfcStateChanged(intent);
		}
	}

	/**
	 * One location broadcast fans out to three tiles; each is skipped when it was not built.
	 */
	public void onLocationIntent(Intent intent) {
		if (spsSwitcher != null) {
			spsSwitcher.onSpsActionReceived(intent);
		}

		if (moonlightSwitcher != null) {
			moonlightSwitcher.onSpsIntent(intent);
		}

		if (flashlightSwitcher != null) {
			flashlightSwitcher.onSpsActionReceived(intent);
		}
	}

	/**
	 * The flashlight tile handles the broadcast first, then the moonlight tile re-reads the
	 * flashlight state.
	 */
	public void onMoonlightIntent(Intent intent) {
		if (flashlightSwitcher != null) {
			flashlightSwitcher.onFlashlightBroadcast(intent);
		}
		if (moonlightSwitcher != null) {
			moonlightSwitcher.onFlashlightStateChanged();
		}
	}

	public void onMoonlightStop(Intent intent) {
		if (moonlightSwitcher != null) {
			moonlightSwitcher.onFrontFlashlightClosed();
		}
	}

	public void onFlashlightReset() {
		if (flashlightSwitcher != null) {
			flashlightSwitcher.onReboot();
		}
	}

	public void onVivoShareIntent(Intent intent) {
		if (vivoshareSwitcher != null) {
			vivoshareSwitcher.onStatusChanged(intent);
		}
	}

	public void onApnChanged() {
		if (apnSwitcher != null) {
			apnSwitcher.requestRefresh();
		}
	}

	public void onVoLteChanged() {
		if (volteSwitcher != null) {
			volteSwitcher.applyTextLayout();
		}
		if (dualVolteSwitcher != null) {
			dualVolteSwitcher.applyTextLayout();
		}
	}

	public void onDataChanged() {
		if (dataSwitcher != null) {
			dataSwitcher.applyTextLayout();
		}
	}

	public void onEyeStart() {
		if (eyeSwitcher != null) {
			eyeSwitcher.onBootCompleted();
		}
	}

	/**
	 * Besides refreshing three tiles, a screen-on also reloads the custom tile list.
	 */
	public void onScreenOn() {
		if (eyeSwitcher != null) {

			eyeSwitcher.onScreenTurnedOn();
		}
		if (miniScreenSwitcher != null) {
			miniScreenSwitcher.applyTextLayout();
		}
		if (flashlightSwitcher != null) {
			flashlightSwitcher.refreshState();
			flashlightSwitcher.reinitCameraIfNeeded();
		}
		TileRegistry.getInstance(context).loadTiles();
	}

	public void onEyeStop() {
		if (eyeSwitcher != null) {
			eyeSwitcher.onNightModeAlarmAlert();
		}
	}

	public void onEyeResume() {
		if (eyeSwitcher != null) {
			eyeSwitcher.onUnlock();

		}
	}

	public void onHotspotIntent(Intent intent) {
		if (wifiApSwitcher != null) {
			wifiApSwitcher.onWifiApStateChanged(intent);
		}
	}

	public void onHotspotChanged() {
		if (wifiApSwitcher != null) {
			wifiApSwitcher.refreshAirplaneMode();
		}
	}

	/**
	 * Acts only when the wechat scan, camera and order tiles all exist. The white-list read runs
	 * on a new thread, then handleWechatRemoval moves the view changes onto the layout's thread.
	 */
	public void onWhiteListChanged(final boolean revoked) {

		if (wechatScanSwitcher != null && cameraSwitcher != null
				&& orderSwitcher != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					whiteList.ensureExtraList();
					handleWechatRemoval(revoked);
				}
			}).start();
		}
	}

	public void onPanelPause() {
		if (moonlightSwitcher != null) {
			moonlightSwitcher.applyTextLayout();
		}
		if (flashlightSwitcher != null) {
			flashlightSwitcher.refreshState();
		}
	}

	/**
	 * Posted to the layout because views may only change on the UI thread. When revoked, tiles
	 * whose package is in the extra list are removed along with the order tile if either was
	 * removed; otherwise fillLayout rebuilds the full list. Needs switcherLayout to be set.
	 */
	private void handleWechatRemoval(final boolean revoked) {
		switcherLayout.post(new Runnable() {
			@Override
			public void run() {
				if (revoked) {
					final boolean isWechatPnInExtraList = whiteList
							.isInExtraList("com.tencent.mm");
					final boolean isCameraPnInExtraList = whiteList
							.isInExtraList("com.android.camera");
					if (isWechatPnInExtraList && wechatScanSwitcher != null) {
						switcherLayout.removeView(wechatScanSwitcher.getContainer());
					}

					if (isCameraPnInExtraList && cameraSwitcher != null) {
						switcherLayout.removeView(cameraSwitcher.getContainer());
					}

					if (isWechatPnInExtraList || isCameraPnInExtraList) {
						switcherLayout.removeView(orderSwitcher.getContainer());
					}
				} else {
					fillLayout((ViewGroup) switcherLayout);
				}
			}
		});
	}

	public void onWifiUpdate() {
		if (offlineSwitcher != null) {
			offlineSwitcher.refreshState();
		}
	}

	public void onFloatingBallUpdate() {
		if (floatingBallSwitcher != null) {
			floatingBallSwitcher.refreshState();
		}
	}

	public void onWifiPause() {
		if (wifiSwitcherHelper != null) {
			wifiSwitcherHelper.start();
		}
	}

	/**
	 * Tidies up after the panel closes: stops the helper, unbinds the share service, scrolls to
	 * the top and hides the arrow without saving that choice.
	 */
	public void onPanelCollapseFinish() {
		if (wifiSwitcherHelper != null) {
			wifiSwitcherHelper.stop();
		}
		if (vivoshareSwitcher != null) {
			vivoshareSwitcher.unbindShareService();
		}

		if (switcherLayout != null) {
			switcherLayout.scrollToTop();
		}

		dismissArrow(false);

		// While the TileController is monitoring, the custom tiles are left active and the tile
		// animations are not hidden.
		if (tileController != null && tileController.isDuringMonitorSwitcher()) {
			UpSlideLog.logDebug("SwitcherHelper", "onPanelViewCollapseFinish >> isDuringMonitorSwitcher");
		} else {
			if (switcherLayout != null) {
				for (int i = 0; i < switcherLayout.getChildCount(); i++) {
					Object tag = switcherLayout.getChildAt(i).getTag();
					if (tag instanceof CustomTileSwitcher) {
						((CustomTileSwitcher) tag).setTileActive(false);
					}
					// Every child must be tagged with a BaseSwitcher; the cast would fail on any
					// other child.
					BaseSwitcher baseSwitcher = (BaseSwitcher) tag;
					baseSwitcher.hideAnimation();
				}
			}
		}
	}

	/**
	 * Needs fillLayout to have set switcherLayout first. The eye tile refreshes only on the first
	 * expansion, the change_display tile on every expansion, and the arrow is shown only when
	 * setArrowView kept it.
	 */
	public void onPanelExpand() {

		if (eyeSwitcher != null && firstExpand) {
			UpSlideLog.logDebug("SwitcherHelper", "onPanelViewStartExpand");
			firstExpand = false;
			eyeSwitcher.refreshState();
		}

		if (changeDisplaySwitcher != null) {
			changeDisplaySwitcher.refreshState();
		}

		if (arrowImageView != null) {
			arrowImageView.setVisibility(View.VISIBLE);
			panelHost.addScrollTip(arrowImageView);
			startArrowAnimation();
		}

		// The invisible list is recomputed before refreshListening reads it, so the tiles follow
		// the current scroll position.
		switcherLayout.updateInvisibleViews();
		refreshListening();
	}

	/**
	 * Custom tiles scrolled out of view are set inactive; visible ones are set active unless the
	 * white list prohibits their component or package. Built-in tiles are left alone.
	 */
	private void refreshListening() {
		List<View> invisibleViewList = switcherLayout.getInvisibleViewList();
		for (int i = 0; i < switcherLayout.getChildCount(); i++) {
			View view = switcherLayout.getChildAt(i);
			BaseSwitcher baseSwitcher = (BaseSwitcher) view.getTag();
			if (baseSwitcher instanceof CustomTileSwitcher) {
				CustomTileSwitcher customTileSwitcher = (CustomTileSwitcher) baseSwitcher;
				if (invisibleViewList.contains(view)) {
					UpSlideLog.logDebug("SwitcherHelper", "setListening(false) -- " + customTileSwitcher.spec);
					customTileSwitcher.setTileActive(false);
				} else {
					UpSlideLog.logDebug("SwitcherHelper", "setListening(true) -- " + customTileSwitcher.spec);
					if (!isInList(customTileSwitcher, whiteList.getProhibitedMenus())) {
						customTileSwitcher.setTileActive(true);
					}
				}
			}
		}
	}

	/**
	 * Matches either the flattened component or its package. For a tile whose component is
	 * com.example.app/com.example.app.MyTile, a prohibited entry of that full string or of
	 * com.example.app matches. An empty or null list, or a tile without a component, never
	 * matches.
	 */
	private boolean isInList(CustomTileSwitcher switcher,
							 List<String> prohibitedMenus) {
		if (prohibitedMenus != null && prohibitedMenus.size() > 0) {
			ComponentName componentName = switcher.getTileComponent();
			if (componentName != null) {
				String flattenName = componentName.flattenToString();
				String pkgName = componentName.getPackageName();

				if (prohibitedMenus.contains(flattenName) || prohibitedMenus.contains(pkgName)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * The scan and pay tiles are updated in pairs and only when both of a pair exist; the vtouch
	 * check runs on every package change.
	 */
	public void onPackageChanged(Intent intent) {
		if (wechatScanSwitcher != null && wechatPaySwitcher != null) {
			wechatScanSwitcher.onPackageAdded(intent);
			wechatPaySwitcher.onPackageAdded(intent);
		}

		if (alipayScanSwitcher != null && alipayPaySwitcher != null) {
			alipayScanSwitcher.onPackageAdded(intent);
			alipayPaySwitcher.onPackageAdded(intent);
		}

		removeVtouchIfNeeded(intent);
	}

	public void onTilesChanged(Intent intent) {
		TileRegistry registry = TileRegistry.getInstance(context);
		// The callback is set before loadTiles so the result of this load reaches refreshTiles.
		registry.setCallback(new TileRegistry.TileListCallback() {
			@Override
			public void onTilesLoaded(final List<TileRegistry.TileInfo> list) {
				// In host view state 4 the tiles are refreshed at once; in any other state the
				// work is handed to the host through postToHost.
				if (panelHost.getViewState() == 4) {
					refreshTiles(list);
				} else {
					postToHost(new Runnable() {
						@Override
						public void run() {
							refreshTiles(list);
						}
					});
				}
			}
		});
		registry.loadTiles();
	}

	/**
	 * Drops custom tiles that are no longer in the registry's list and saves the remaining visible
	 * order. The order tile is left out because fillLayout appends it itself.
	 */
	private void refreshTiles(List<TileRegistry.TileInfo> validTileList) {
		List<String> removeTilesList = new ArrayList<>();
		final List<String> specs = new ArrayList<>();

		for (int i = 0; i < switcherLayout.getChildCount(); i++) {
			BaseSwitcher switcher = (BaseSwitcher) switcherLayout.getChildAt(i).getTag();
			if (!switcher.getSpecArgument().equals("order")) {
				specs.add(switcher.getSpec());
			}
			if (switcher instanceof CustomTileSwitcher) {
				if (!containsSpec(switcher.getSpec(), validTileList)) {
					removeTilesList.add(switcher.getSpec());
				}
			}
		}

		for (String spec : removeTilesList) {
			specs.remove(spec);
		}

		// Persisting runs on a background thread; refreshDisplay is posted back to the main
		// handler only after the order is written, so the rebuild reads the new order.
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				persistSwitchers(specs);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						refreshDisplay();
					}
				});
			}
		});
	}

	/**
	 * Linear scan by exact spec match; an empty list matches nothing, so every custom tile would
	 * be removed.
	 */
	private boolean containsSpec(String spec, List<TileRegistry.TileInfo> validTileList) {
		for (TileRegistry.TileInfo tileInfo : validTileList) {
			if (spec.equals(tileInfo.spec)) {
				return true;
			}
		}
		return false;
	}

	private void persistSwitchers(List<String> args) {
		SwitcherOrderManager orderManager = SwitcherOrderManager.getInstance(context);
		// The shown list is replaced while the stored hidden list is written back unchanged.
		orderManager.persistOrder(args, orderManager.getHiddenSwitchers(), false);
	}

	/**
	 * Rebuilds the layout, then sets every custom tile inactive unless the TileController is
	 * monitoring; refreshListening turns the visible ones back on later.
	 */
	public void refreshDisplay() {
		fillLayout((ViewGroup) switcherLayout);
		if (tileController != null && tileController.isDuringMonitorSwitcher()) {
			UpSlideLog.logDebug("SwitcherHelper", "finishOrder >> isDuringMonitorSwitcher");
		} else {
			for (int i = 0; i < switcherLayout.getChildCount(); i++) {
				Object tag = switcherLayout.getChildAt(i).getTag();
				if (tag instanceof CustomTileSwitcher) {
					((CustomTileSwitcher) tag).setTileActive(false);
				}
			}
		}
	}


	/**
	 * Once the arrow preference is set, the view is never stored and the host's scroll tip is
	 * removed, so onPanelExpand shows no arrow.
	 */
	public void setArrowView(ImageView arrowView) {
		boolean isArrowHidden =
				preferences.getBoolean(
						"upslide_switcher_arrow_animation_invisible", false);
		if (!isArrowHidden) {
			arrowImageView = arrowView;
		} else {
			panelHost.removeScrollTip();
		}
	}

	/**
	 * Acts only while the arrow is visible. With save2SP true the hidden preference is written and
	 * the view reference dropped, so the arrow does not return; with false it is only taken off
	 * screen for this panel.
	 */
	private void dismissArrow(boolean save2SP) {

		if (arrowImageView != null && arrowImageView.getVisibility() == View.VISIBLE) {
			if (arrowAnimator != null && (arrowAnimator.isRunning() || arrowAnimator.isStarted())) {
				UpSlideLog.logInfo("SwitcherHelper", "cancel ScrollTipAnimator");
				arrowAnimator.cancel();
			}

			panelHost.removeScrollTip();

			if (save2SP) {
				preferencesEditor.putBoolean(
						"upslide_switcher_arrow_animation_invisible", true);
				// commit writes synchronously, so the preference is on disk before the reference
				// is cleared.
				preferencesEditor.commit();
				arrowImageView = null;
			}
		}
	}

	/**
	 * Closes every dialog, tip or prompt a built-in tile may have open; each tile is skipped when
	 * it was not built.
	 */
	public void onSwitcherRelease() {

		if (wifiSwitcher != null) {
			wifiSwitcher.dismissDialogs();
		}

		if (wechatScanSwitcher != null) {
			wechatScanSwitcher.dismissDialog();
		}

		if (apnSwitcher != null) {
			apnSwitcher.dismissDialog();
		}

		if (spsSwitcher != null) {
			spsSwitcher.dismissDialog();
		}

		if (eyeSwitcher != null) {
			eyeSwitcher.dismissTip();
		}

		if (lowPowerModeSwitcher != null) {
			lowPowerModeSwitcher.dismissDialog();
		}

		if (gameDndSwitcher != null) {
			gameDndSwitcher.dismissDialog();
		}

		if (calculatorSwitcher != null) {
			calculatorSwitcher.dismissDialog();
		}

		if (wechatPaySwitcher != null) {
			wechatPaySwitcher.dismissDialog();
		}

		if (alipayPaySwitcher != null) {
			alipayPaySwitcher.dismissSecurityDialog();
		}

		if (alipayScanSwitcher != null) {
			alipayScanSwitcher.dismissDialog();
		}

		if (zenModeSwitcher != null) {
			zenModeSwitcher.dismissPrompt();
		}

		if (flashlightSwitcher != null) {
			flashlightSwitcher.dismissDialog();
		}

		if (nightModeSwitcher != null) {
			nightModeSwitcher.dismissDialog();
		}
	}

	/**
	 * && binds tighter than ||, so each line is a null check followed by its dialog query; the
	 * result is true as soon as any one tile reports an open dialog or prompt.
	 */
	public boolean hasActiveSwitcher() {
		return wifiSwitcher != null && wifiSwitcher.isTetherDialogShowing() ||
				apnSwitcher != null && apnSwitcher.isDialogShowing() ||
				lowPowerModeSwitcher != null && lowPowerModeSwitcher.isDialogShowing() ||
				gameDndSwitcher != null && gameDndSwitcher.isDialogShowing() ||
				zenModeSwitcher != null && zenModeSwitcher.isPromptShowing() ||
				flashlightSwitcher != null && flashlightSwitcher.isDialogShowing() ||
				nightModeSwitcher != null && nightModeSwitcher.isDialogShowing();
	}

	/**
	 * Pushes the current darkMode to every built-in and custom switcher and to the record manager.
	 */
	private void applyNightMode() {
		for (BaseSwitcher switcher : switcherMap.values()) {
			if (switcher != null) {
				switcher.setDarkMode(darkMode);
			}
		}
		for (BaseSwitcher switcher : dynamicSwitcherMap.values()) {
			if (switcher != null) {
				switcher.setDarkMode(darkMode);
			}
		}

		if (recordManager != null) {
			recordManager.setDarkMode(darkMode);
		}
	}

	/**
	 * Reads the current configuration from the context rather than from newConfig. A uiMode change
	 * selects a theme refresh; a locale change also reloads the custom tile list.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		Locale newLocale = context.getResources().getConfiguration().getLocales().get(0);
		int newUiMode = context.getResources().getConfiguration().uiMode;
		final boolean needUpdate = uiMode != newUiMode;
		uiMode = newUiMode;

		// The language check must run before locale is replaced below, or the change would never
		// be seen.
		refreshAll(!newLocale.equals(locale), needUpdate);

		if (!newLocale.equals(locale)) {
			TileRegistry.getInstance(context).loadTiles();
			locale = newLocale;
		}
	}

	/**
	 * Each built-in tile updates its label; a uiMode change then reapplies the theme, otherwise
	 * the state is refreshed. Custom tiles only redo their text layout, whatever changed.
	 */
	private void refreshAll(boolean languageChanged, boolean nightModeChanged) {
		for (BaseSwitcher switcher : switcherMap.values()) {
			if (switcher != null) {
				if (nightModeChanged) {
					switcher.updateLabel(languageChanged);
					switcher.applyTheme();
				} else {
					switcher.updateLabel(languageChanged);
					switcher.refreshState();
				}
			}
		}

		// Every entry is cast to CustomTileSwitcher, so anything else stored in this map would
		// throw here.
		for (BaseSwitcher baseSwitcher : dynamicSwitcherMap.values()) {
			CustomTileSwitcher switcher = (CustomTileSwitcher) baseSwitcher;
			if (switcher != null) {
				switcher.applyTextLayout();
			}
		}
	}

	/**
	 * isOn is unboxed, so passing null throws; the flashlight and moonlight tiles both learn
	 * whether the camera is in use.
	 */
	public void onStateChanged(Boolean isOn) {
		if (flashlightSwitcher != null) {
			flashlightSwitcher.setCameraInUse(isOn.booleanValue());
		}
		if (moonlightSwitcher != null) {
			moonlightSwitcher.setInCamera(isOn.booleanValue());
		}
	}

	public void collapsePanel() {
		if (panelHost != null) {
			panelHost.collapseTransparentViewPost();
		}

	}

	public void expandPanel() {
		if (panelHost != null) {
			panelHost.expandPanel();
		}
	}

	public void onDockedStackChanged(boolean exists) {
		UpSlideLog.logDebug("SwitcherHelper", "onDockedStackExistsChanged >> exists = " + exists);
		if (splitScreenSwitcher != null) {
			splitScreenSwitcher.setSplitScreenActive(exists);
		}
	}

	/**
	 * The runnable is not run here; the host keeps it as pending.
	 */
	public void postToHost(Runnable r) {
		panelHost.setPendingRunnable(r);
	}

	public static Handler getMainHandler() {
		return mainHandler;
	}

	/**
	 * Tells the tile's service it was added by binding a TileLifecycleManager for the current user
	 * and unbinding right after. The new switcher goes to position 0 of the layout, and no order
	 * is persisted here.
	 */
	public void addTile(ComponentName componentName) {
		Intent componetIntent = new Intent().setComponent(componentName);
		TileLifecycleManager managerInstance = new TileLifecycleManager(new Handler(), this.context, getQsDelegate().getQsService(), new Tile(), componetIntent, new UserHandle(ActivityManager.getCurrentUser()));
		managerInstance.onTileAdded();
		managerInstance.unbind();
		addDynamicSwitcher(TileComponents.toSpec(componentName));
		BaseSwitcher baseSwitcher = dynamicSwitcherMap.get(TileComponents.toSpec(componentName));
		if (this.switcherLayout != null && baseSwitcher != null) {
			baseSwitcher.refreshState();
			FrameLayout view = baseSwitcher.getContainer();
			this.switcherLayout.addView(view, 0);
		}
	}

	/**
	 * Stops listening and reports removal to the tile service, then unbinds.
	 */
	public void removeTile(ComponentName componentName) {
		Intent componetIntent = new Intent().setComponent(componentName);
		TileLifecycleManager managerInstance = new TileLifecycleManager(new Handler(), this.context, getQsDelegate().getQsService(), new Tile(), componetIntent, new UserHandle(ActivityManager.getCurrentUser()));
		managerInstance.onStopListening();
		managerInstance.onTileRemoved();
		managerInstance.unbind();
		// The switcher is read before the map entry is removed; afterwards its container could no
		// longer be found to take out of the layout.
		BaseSwitcher baseSwitcher = dynamicSwitcherMap.get(TileComponents.toSpec(componentName));
		removeDynamicSwitcher(TileComponents.toSpec(componentName));
		if (this.switcherLayout != null && baseSwitcher != null) {
			this.switcherLayout.removeView(baseSwitcher.getContainer());
		}
	}

	/**
	 * Every custom tile whose spec matches the component's spec gets performClick(false).
	 */
	public void unsetTile(ComponentName componentName) {
		for (int i = 0; i < switcherLayout.getChildCount(); i++) {
			Object tag = switcherLayout.getChildAt(i).getTag();
			if (tag instanceof CustomTileSwitcher) {
				CustomTileSwitcher customTileSwitcher = (CustomTileSwitcher)tag;
				if (customTileSwitcher.getSpec().equals(TileComponents.toSpec(componentName))) {
					customTileSwitcher.performClick(false);
				}
			}
		}
	}

	/**
	 * True only for the two second-app arguments, and only while the second-app package is
	 * unavailable; every other argument returns false.
	 */
	private boolean isSecondWechatDisabled(String argument) {
		return (argument.equals("swechat_scan") || argument.equals("swechat_pay")) && !DoubleAppUtils.isPackageAvailable2();
	}

	/**
	 * Rebuilds the second-app scan tile and, when quickpay is installed, the pay tile, and files
	 * both under the hidden list, so they appear only after the user moves them. The views are not
	 * added here; the next fillLayout shows them if they are in the shown list.
	 */
	public void addSecondWechat() {
		UpSlideLog.logInfo("SwitcherHelper", "handleAddSecondWechat");

		// Not available on overseas builds.
		if (SystemFeatures.isOverseas()) {
			return;
		}
		SwitcherOrderManager orderManager = SwitcherOrderManager.getInstance(context);
		List<String> showList = orderManager.getShowedSwitchers();
		List<String> hiddenList = orderManager.getHiddenSwitchers();

		String spec = BaseSwitcher.buildSpec("swechat_scan", true);
		secondWechatScanSwitcher = new SecondWechatScanSwitcher(
				context, R.string.vivo_switcher_second_wechat_scan, spec);
		secondWechatScanSwitcher.attachController(this);
		secondWechatScanSwitcher.attachMonitor(tileController);
		hiddenList.add(spec);
		switcherMap.put(spec, secondWechatScanSwitcher);

		if (DeviceUtils.isPackageInstalled(context, "com.vivo.quickpay")) {
			spec = BaseSwitcher.buildSpec("swechat_pay", true);
			secondWechatPaySwitcher = new SecondWechatPaySwitcher(
					context, R.string.vivo_switcher_second_wechat_pay, spec);
			secondWechatPaySwitcher.attachController(this);
			secondWechatPaySwitcher.attachMonitor(tileController);
			hiddenList.add(spec);
			switcherMap.put(spec, secondWechatPaySwitcher);
		}
		// The shown list is written back unchanged, with the new specs added to the hidden list.
		orderManager.persistOrder(showList, hiddenList, false);
	}

	public void removeSecondWechat() {
		UpSlideLog.logInfo("SwitcherHelper", "handleRemoveSecondWechat");
		// Reads as: no layout, or neither second-app tile exists.
		if (switcherLayout == null || secondWechatScanSwitcher == null && secondWechatPaySwitcher == null) {
			return;
		}
		SwitcherOrderManager orderManager = SwitcherOrderManager.getInstance(context);
		List<String> showList = orderManager.getShowedSwitchers();
		List<String> hiddenList = orderManager.getHiddenSwitchers();
		boolean listChanged = false;
		String spec = null;

		// Each tile is detached from the bus, taken out of the layout, dropped from both stored
		// lists and from switcherMap, then the new order is saved and the layout rebuilt.
		if (secondWechatScanSwitcher != null) {
			secondWechatScanSwitcher.detachFromBus();
			switcherLayout.removeView(secondWechatScanSwitcher.getContainer());
			spec = secondWechatScanSwitcher.spec;
			showList.remove(spec);
			hiddenList.remove(spec);
			listChanged = true;
			switcherMap.remove(spec);
		}

		if (secondWechatPaySwitcher != null) {
			secondWechatPaySwitcher.detachFromBus();
			switcherLayout.removeView(secondWechatPaySwitcher.getContainer());
			spec = secondWechatPaySwitcher.spec;
			showList.remove(spec);
			hiddenList.remove(spec);
			listChanged = true;
			switcherMap.remove(spec);
		}

		if (listChanged) {
			orderManager.persistOrder(showList, hiddenList, false);
			refreshDisplay();
		}
	}

	public void setMotorModeOn(boolean state) {
		panelHost.setMotorModeOn(state);
	}

	/**
	 * Stores the flag and pushes it to every switcher at once.
	 */
	public void setDarkMode(boolean enabled) {
		darkMode = enabled;
		applyNightMode();
	}

	/**
	 * Dispatches on the argument: plain names open an install or security dialog, the _func names
	 * only redo the tile's text layout; unknown names or unbuilt tiles are ignored.
	 */
	public void showDialog(String argument) {
		UpSlideLog.logDebug("SwitcherHelper", "SwitcherHelper showDialog name = " + argument);
		switch (argument) {
			case "monster_mode":
				if (monsterModeSwitcher != null) {
					monsterModeSwitcher.applyTextLayout();
				}
				break;
			case "wechat_pay":
				if (wechatPaySwitcher != null) {
					wechatPaySwitcher.showInstallDialog();
				}
				break;
			case "wechat_scan":
				if (wechatScanSwitcher != null) {
					wechatScanSwitcher.showInstallDialog();
				}
				break;
			case "alipay_pay":
				if (alipayPaySwitcher != null) {
					alipayPaySwitcher.showSecurityDialog();
				}
				break;
			case "alipay_scan":
				if (alipayScanSwitcher != null) {
					alipayScanSwitcher.showInstallDialog();
				}
				break;
			case "calculator":
				if (calculatorSwitcher != null) {
					calculatorSwitcher.applyTextLayout();
				}
				break;
			case "scanner":
				if (scannerSwitcher != null) {
					scannerSwitcher.showInstallDialog();
				}
				break;
			case "wechat_pay_func":
				if (wechatPaySwitcher != null) {
					wechatPaySwitcher.applyTextLayout();
				}
				break;
			case "alipay_pay_func":
				if (alipayPaySwitcher != null) {
					alipayPaySwitcher.applyTextLayout();
				}
				break;
			case "wechat_scan_func":
				if (wechatScanSwitcher != null) {
					wechatScanSwitcher.applyTextLayout();
				}
				break;
			case "alipay_scan_func":
				if (alipayScanSwitcher != null) {
					alipayScanSwitcher.applyTextLayout();
				}
				break;
			case "swechat_scan_func":
				if (secondWechatScanSwitcher != null) {
					secondWechatScanSwitcher.applyTextLayout();
				}
				break;
			case "swechat_pay_func":
				if (secondWechatPaySwitcher != null) {
					secondWechatPaySwitcher.applyTextLayout();
				}
				break;
			case "bill_edit":
				if (billEditSwitcher != null) {
					billEditSwitcher.applyTextLayout();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Refills systemSpecs with the default top and bottom names that have a built switcher, in
	 * that order, without the floating-ball variant used by fillLayout.
	 */
	private void rebuildSpecs() {
		systemSpecs.clear();
		String[] toplist =
				SystemFeatures.isOverseas() ? ("eye,night_mode,wifi,smart_shot,vibration,"
						+ "apn,speed_up,bluetooth,flashlight,moonlight,calculator,"
						+ "game_dnd,wifi_ap,silent,portrait,offline,split_screen,"
						+ "location,zen_mode,volte,dual_volte").split(",")
						: ("eye,night_mode,wifi,smart_shot,vibration,apn,speed_up,bluetooth,"
								+ "flashlight,moonlight,calculator,game_dnd,wifi_ap,scanner,portrait,"
								+ "offline,split_screen,location,zen_mode,silent,change_display")
								.split(",");

		for (String s : toplist) {
			String spec = "system(" + s + ")";
			if (switcherMap.get(spec) != null) {
				systemSpecs.add(spec);
			}
		}

		String[] bottomlist =
				SystemFeatures.isOverseas() ? ("low_power_mode,change_display,sps,camera,nfc,"
						+ "power_off,floating_ball,motor_mode,mini_screen,data_switch,"
						+ "upnp_server,vtouch,vivoshare,monster_mode").split(",")
						: ("sps,camera,low_power_mode,nfc,power_off,wechat_scan,wechat_pay,alipay_scan,"
						+ "alipay_pay,drive_mode,floating_ball,vivoice,jovi,mini_screen,data_switch,upnp_server,"
						+ "vtouch,bill_edit,vivoshare,monster_mode,swechat_scan,swechat_pay").split(",");
		List<String> bottomList = new ArrayList<>();
		for (String s : bottomlist) {
			String spec = "system(" + s + ")";
			if (switcherMap.get(spec) != null) {
				systemSpecs.add(spec);
			}
		}
	}

	public void onRotationChanged(int rotation) {
		UpSlideLog.logInfo("SwitcherHelper", "refreshRotation, newRotation = " + rotation);
		if (miniScreenSwitcher != null) {
			miniScreenSwitcher.refreshRotation(rotation);
		}
	}

	/**
	 * Only stores the flag; change_display is not built or removed until onDisplayUpdated or the
	 * next fillLayout.
	 */
	public void setMultiDisplay(boolean isMultiDisplay) {
		this.multiDisplay = isMultiDisplay;
	}

	public boolean isMultiDisplay() {
		return multiDisplay;
	}

	public void onDisplayChanged() {
		UpSlideLog.logDebug("SwitcherHelper", "onDisplayChanged");
		if (flashlightSwitcher != null) {
			flashlightSwitcher.dismissDialog();
		}
	}

	/**
	 * True only when the whole theme is off and the theme feature flag is set.
	 */
	public boolean isThemeAvailable() {
		return !wholeTheme && hasThemeFeature;
	}

	public boolean isWholeTheme() {
		return wholeTheme;
	}

	/**
	 * Works on copies and always ends by handing them to updateOrder. Both swaps apply only while
	 * no shown order is saved yet. The vtouch swap needs sps in the shown list passed in: vtouch
	 * takes sps's index, and sps goes to the front of the hidden list.
	 */
	public void reorderSpecs(List<String> orderedSpecs, List<String> hiddenSpecs, SwitcherOrderManager orderManager) {
		List<String> showed = new ArrayList<>(orderedSpecs);
		List<String> hidden = new ArrayList<>(hiddenSpecs);
		if ((DeviceUtils.isVtouchSlideSupported(context) && SystemFeatures.isInModelsSetB())) {
			String vtouch = BaseSwitcher.buildSpec("vtouch", true);
			String sps = BaseSwitcher.buildSpec("sps", true);
			if (vtouch != null && sps != null && !orderManager.hasShowedSwitchers() && switcherMap.get(vtouch) != null && switcherMap.get(sps) != null) {
				int spsPosition = showed.indexOf(sps);
				if (spsPosition != -1) {
					showed.remove(sps);
					showed.add(spsPosition, vtouch);
					hidden.add(0, sps);
					hidden.remove(vtouch);
				}
			}
		}
		// The eye index is kept stable while silent leaves. With shown [eye, night_mode, wifi,
		// silent], silent is at 3; removing eye gives [night_mode, wifi, silent], adding monster
		// at 0 gives [monster, night_mode, wifi, silent], inserting eye at 3 gives [monster,
		// night_mode, wifi, eye, silent], and removing silent leaves [monster, night_mode, wifi,
		// eye].
		if (SystemFeatures.isInModelsSetD()) {
			String monster = BaseSwitcher.buildSpec("monster_mode", true);
			String eye = BaseSwitcher.buildSpec("eye", true);
			String silent = BaseSwitcher.buildSpec("silent", true);
			if (!orderManager.hasShowedSwitchers() && switcherMap.get(eye) != null) {
				int position = showed.indexOf(silent);
				if (position != -1) {
					showed.remove(eye);
					showed.add(0, monster);
					showed.add(position, eye);
					showed.remove(silent);
					hidden.add(0, silent);
					hidden.remove(monster);
				}
			}
		}
		// The order manager receives the adjusted defaults even when neither swap applied.
		orderManager.updateOrder(showed, hidden);
	}

	/**
	 * Removes the vtouch tile once its package changes and vtouch slide is no longer supported.
	 * The intent must carry a data Uri, since its scheme-specific part is read.
	 */
	private void removeVtouchIfNeeded(Intent intent) {
		UpSlideLog.logInfo("SwitcherHelper", "handleRemoveVtouchSwitcherIfNeeded");
		final String vtouchPackage = "com.vivo.vtouch";
		// For a package broadcast the data is package:name, so the scheme-specific part is the
		// package name compared here.
		if (!vtouchPackage.equals(intent.getData().getSchemeSpecificPart())
				|| DeviceUtils.isVtouchSlideSupported(context)
				|| switcherLayout == null) {
			return;
		}
		if (vtouchSwitcher == null) {
			return;
		}
		SwitcherOrderManager orderManager = SwitcherOrderManager.getInstance(context);
		List<String> showList = orderManager.getShowedSwitchers();
		List<String> hiddenList = orderManager.getHiddenSwitchers();
		boolean listChanged = false;
		String spec2 = null;
		if (vtouchSwitcher != null) {
			spec2 = vtouchSwitcher.spec;
			showList.remove(spec2);
			hiddenList.remove(spec2);
			listChanged = true;
			switcherMap.remove(spec2);
		}
		if (listChanged) {
			// Saves the shortened lists and rebuilds the layout so the vtouch view disappears.
			orderManager.persistOrder(showList, hiddenList, false);
			refreshDisplay();
		}
	}

	public boolean isNightModeUsed() {
		return nightModeUsed;
	}

	/**
	 * Also pushes the value to the host; isNightModeUsed reads the stored flag.
	 */
	public void setNightModeUsed(boolean value) {
		nightModeUsed = value;
		if (panelHost != null) {
			panelHost.setNightModeUsed(nightModeUsed);
		}
	}

	public void onArrowReset() {
		if (panelHost != null) {
			panelHost.resetArrow();
		}
		// The down arrow image is set only while the arrow is on screen.
		if (arrowImageView != null && arrowImageView.getVisibility() == View.VISIBLE) {
			Drawable down =
					context.getResources().getDrawable(R.drawable.vivo_upslide_arrow_down);
			arrowImageView.setImageDrawable(down);
		}
	}

	/**
	 * The eye tile changed the color mode, or the night mode setting changed: both tiles follow.
	 */
	public void onNightModeChanged() {
		// Re-reads the setting so the cached flag matches before both tiles refresh.
		nightModeUsed = Settings.System.getInt(context.getContentResolver(), "vivo_nightmode_used", -2) == 1;
		if (eyeSwitcher != null) {
			eyeSwitcher.refreshState();
		}
		if (nightModeSwitcher != null) {
			nightModeSwitcher.refreshState();
		}
	}

	/**
	 * Open tile dialogs close and the list goes back to its top.
	 */
	public void reset() {
		onSwitcherRelease();
		if (switcherLayout != null) {
			switcherLayout.scrollToTop();
		}
		dismissArrow(false);
	}

	public void onEnterNavigationMode() {
		onSwitcherRelease();
	}

	public void onExitNavigationMode() {
		refreshShownSwitchers();
	}

	/**
	 * The tiles shown are brought up to date as the panel starts to come in.
	 */
	public void onExpandStart() {
		refreshShownSwitchers();
	}

	/**
	 * Refreshes only built-in tiles now in the layout; custom tiles are left to refreshListening.
	 * Does nothing before a layout is set.
	 */
	private void refreshShownSwitchers() {
		if (switcherLayout == null) {
			return;
		}
		for (int i = 0; i < switcherLayout.getChildCount(); i++) {
			Object tag = switcherLayout.getChildAt(i).getTag();
			if (tag instanceof BaseSwitcher && !(tag instanceof CustomTileSwitcher)) {
				((BaseSwitcher) tag).refreshState();
			}
		}
	}

	/**
	 * While the keyguard is locked every tile is pending: its launches go through the keyguard.
	 */
	public void setKeyguardLocked(boolean locked) {
		// No null checks are needed: both maps are filled only with non-null switchers in this
		// class.
		for (BaseSwitcher switcher : switcherMap.values()) {
			switcher.setPending(locked);
		}
		for (BaseSwitcher switcher : dynamicSwitcherMap.values()) {
			switcher.setPending(locked);
		}
	}

	/**
	 * A secondary display came or went; the change_display tile is built once one is present.
	 */
	public void onDisplayUpdated(boolean visible) {
		// change_display is built at most once; it appears in the layout only on the next
		// fillLayout.
		multiDisplay = visible;
		if (multiDisplay && changeDisplaySwitcher == null) {
			changeDisplaySwitcher = (ChangeDisplaySwitcher) createSwitcher("change_display");
		}
	}
}
