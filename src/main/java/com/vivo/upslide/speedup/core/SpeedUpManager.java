/*
 * Decides which running apps a memory clean-up may stop, estimates how much memory they hold, then
 * stops them and clears their recent tasks. Package lists come from three places: an XML config
 * (downloaded from a unified-config provider into a local file, else read from a bundled asset),
 * white-list provider tables kept current by a ContentObserver, and hard-coded packages and system
 * properties. computeReleasableMemory builds RunningAppInfo entries whose priority holds the user
 * id and whose appInfo is set, which is what killBgApps reads; killBgApps then calls
 * removeRecentTasks. Loading runs on the "observeDbThread" handler thread, and the static lock
 * guards the config-driven lists that the filters check.
 */
package com.vivo.upslide.speedup.core;

import android.app.ActivityManager;
import android.app.ActivityManager.RecentTaskInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.ArraySet;

import com.vivo.common.VivoCollectData;
import com.vivo.services.daemon.VivoDmServiceProxy;
import com.vivo.upslide.recents.RecentsManager;
import com.vivo.upslide.speedup.models.RunningAppInfo;
import com.vivo.upslide.utils.AppLists;
import com.vivo.upslide.utils.DeviceUtils;
import com.vivo.upslide.utils.DoubleAppUtils;
import com.vivo.upslide.utils.MiniProgrammerUtils;
import com.vivo.upslide.utils.RecentTaskUtils;
import com.vivo.upslide.utils.SystemFeatures;
import com.vivo.upslide.utils.UpSlideLog;
import com.vivo.upslide.utils.VHiddenAppHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reached only through getInstance; the static lock both guards creation and serialises reads of
 * the config lists against their wholesale replacement by ConfigChangedReceiver.
 */
public class SpeedUpManager {
	/**
	 * Gates the verbose per-item logging in the query, collection, kill and shell paths.
	 */
	private static boolean debugLog = true;
	private static SpeedUpManager instance = null;
	/**
	 * Shared monitor: getInstance, the list checks in the filters, and the config reload in
	 * ConfigChangedReceiver all synchronise on it.
	 */
	private static final Object lock = new Object();
	private static String contactsPkg = "com.android.contacts";
	private static String smartMultiWindowPkg = "com.vivo.smartmultiwindow";
	private static String floatingBallPkg = "com.vivo.floatingball";
	private static String roamingPkg = "com.mobile.cos.iroaming";
	private static String backToolbarPkg = "com.vivo.backtoolbar";
	private static String chromePkg = "com.android.chrome";
	private static String demoVideoPkg = "com.android.demovideo";
	private static String mtkAtciPkg = "com.mediatek.atci.service";
	private static String gameCubePkg = "com.vivo.gamecube";
	private static final String unifiedConfigSecProp = SystemProperties.get("persist.vivo.unifiedconfig.sec");
	/**
	 * Read once when the class loads; addDmPkgIfNeeded adds it to protectedPkgs only when
	 * DeviceUtils.isOpDmStandard() is true.
	 */
	private static final String dmPkgName = SystemProperties.get("ro.vivo.cmcc.dm.name", "");
	/**
	 * Filled by the static initializer with the four packages named by the smart multi-window,
	 * floating ball, roaming and back toolbar fields.
	 */
	static final List<String> alwaysKeepPkgs = new ArrayList<String>();
	/**
	 * Set in the static initializer; writeCollectData checks it with getControlInfo and passes it
	 * as the first writeData argument.
	 */
	private static String collectEventId;
	private AlarmReceiver alarmReceiver;
	private ConfigChangedReceiver configReceiver;
	private Handler workHandler;
	private HandlerThread handlerThread;
	private WhiteListObserver whiteListObserver;
	private Context context;
	private ActivityManager activityMgr;
	private ContentResolver resolver;
	/**
	 * The protected, multitask, delay-kill and command-kill lists come from the speed_up XML
	 * config and are replaced as whole list objects on the work thread, never edited in place
	 * except by the loadAllLists helpers.
	 */
	private ArrayList<String> protectedPkgs = new ArrayList();
	private ArrayList<String> multitaskPkgs = new ArrayList();
	private ArrayList<String> delayKillPkgs = new ArrayList();
	private ArrayList<String> commandKillPkgs = new ArrayList();
	/**
	 * White list (app_type 0), hybrid (app_type 6), clone (app_type 5) and background start-up
	 * lists are replaced by WhiteListObserver's refresh task each time either observed provider
	 * reports a change.
	 */
	private ArrayList<String> whiteListPkgs = new ArrayList();
	private ArrayList<String> hybridPkgs = new ArrayList();
	private ArrayList<String> doublePkgs = new ArrayList();
	private ArrayList<String> bgStartUpPkgs = new ArrayList();
	/**
	 * Packages that killBgApps and removeRecentTasks leave alone; replaced by setReservedPkgs and
	 * appended to by reserveCmccHallIfNeeded and reserveSmartKeyIfNeeded.
	 */
	private List<String> reservedPkgs = new ArrayList();
	/**
	 * Process names that the kill -9 path of killBgApps skips for command-kill packages;
	 * addGameCubePkgs fills it.
	 */
	private ArrayList<String> excludedProcessNames = new ArrayList();
	/**
	 * bootAlarmPending is true from a CN-YD start before boot completes until AlarmReceiver fires;
	 * while true, reserveCmccHallIfNeeded reserves the mobile business hall package.
	 */
	private boolean waitingForBoot = false;
	private boolean bootAlarmPending = false;
	public String dataPath = "/data/bbkcore/";
	/**
	 * Asset name read when the local config file is missing or yields no nodes.
	 */
	public String configFileName = "com.vivo.securedaemonservice_speedup.xml";
	/**
	 * parseConfigNodes reads the first list element (protected_apps, multitask_apps,
	 * delaykill_apps or commandkill_apps) whose parent is named by rootTag, and readConfigValues
	 * keeps only its children named by itemTag.
	 */
	public String rootTag = "speed_up";
	public String protectedAppsTag = "protected_apps";
	public String multitaskAppsTag = "multitask_apps";
	public String delayKillAppsTag = "delaykill_apps";
	public String commandKillAppsTag = "commandkill_apps";
	public String itemTag = "item";
	private String clockPkg = "com.android.BBKClock";
	private String mmsPkg = "com.android.mms";
	private String dialerPkg = "com.android.dialer";
	private String simContactsPkg = "com.vivo.sim.contacts";
	private String superPowerSavePkg = "com.bbk.SuperPowerSave";
	private String iManagerPkg = "com.iqoo.secure";
	private String assistantPkg = "com.vivo.assistant";
	private String upslidePkg = "com.vivo.upslide";
	private String opEntry = "no";
	private PackageManager packageManager;
	private WallpaperManager wallpaperManager;
	private VivoDmServiceProxy daemonProxy;
	private DoubleAppUtils configHelper;
	private List<String> appsFromConfig;
	private final String configName = "SecureDaemonservice";
	private final String unifiedConfigUri = "content://com.vivo.abe.unifiedconfig.provider/configs";
	private final String configType = "1";
	private final String configVersion = "1.0";
	private final String configIdentifier = "speeding_up";
	/**
	 * Relative path; writeConfigFile fills it after a non-empty provider query and
	 * parseConfigNodes prefers it over the asset.
	 */
	private final String localConfigPath = "data/data/com.vivo.upslide/com.vivo.securedaemonservice_speedup.xml";
	/**
	 * Tasks of users other than 0 found by collectBackgroundTasks; cleared at the start of each
	 * collection and drained as clone entries are paired in computeReleasableMemory.
	 */
	private HashMap<String, RunningAppInfo> backgroundTaskInfos = new HashMap();
	/**
	 * Set by readMemInfo in megabytes (kB divided by 1024).
	 */
	private long freeMemSize = 0L;
	private long totalMemSize = 0L;
	/**
	 * Number of entries with isForeground set that reached the kill step in the last killBgApps
	 * call.
	 */
	private int killedCount = 0;
	private long cachedMemSize = 0L;
	private final Uri whiteListUri = Uri.parse("content://com.vivo.upslide.speedup.provider/speedupwhitelist");
	private final Uri bgStartUpUri = Uri.parse("content://com.vivo.permissionmanager.provider.permission/bg_start_up_apps");
	/**
	 * Set by handleSpecialPkg; killBgApps never stops this package and removeRecentTasks spares
	 * its task while a foreground name is set.
	 */
	private String baseForegroundPkg = null;
	private String foregroundPkg = "";
	private final int initialCount = 0;
	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * first calls getInstance; message 0 carries a package name that is force-stopped when the
	 * delayed message arrives.
	 */
	private Handler killHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 0:
				String pkgName = (String)msg.obj;
				UpSlideLog.logDebug("SpeedUpDataUtils", "delay to stop pkg : " + pkgName);
				SpeedUpManager.this.activityMgr.forceStopPackage(pkgName);
			default:
			}
		}
	};
	/**
	 * Created on first use in writeCollectData.
	 */
	private VivoCollectData collectData;
	private final String floatModeKey;
	private final String inputMethodBackupKey;
	/**
	 * Keeps startObserveDbAndFile from creating a second thread, receiver and observer if called
	 * again.
	 */
	private boolean hasRegistered;
	private final String updateFinishAction;

	static {
		// Runs once at class load, after the package name fields above are initialised, so the
		// added values are non-null.
		alwaysKeepPkgs.add(smartMultiWindowPkg);
		alwaysKeepPkgs.add(floatingBallPkg);
		alwaysKeepPkgs.add(roamingPkg);
		alwaysKeepPkgs.add(backToolbarPkg);
		collectEventId = "1066";
	}

	/**
	 * Order matters: startObserveDbAndFile creates workHandler, so it must run before the post
	 * below; the config lists stay empty ArrayLists until the posted load finishes on the work
	 * thread.
	 */
	private SpeedUpManager(Context context) {
		this.collectData = null;
		this.floatModeKey = "floatmode";
		this.inputMethodBackupKey = "com.vivo.smartmultiwindow.inputmethod.backup";
		this.hasRegistered = false;
		this.updateFinishAction = "com.vivo.daemonService.unifiedconfig.update_finish_broadcast_SecureDaemonservice";
		this.context = context;
		this.activityMgr = (ActivityManager)this.context.getSystemService("activity");
		this.packageManager = this.context.getPackageManager();
		this.wallpaperManager = (WallpaperManager)this.context.getSystemService("wallpaper");
		this.opEntry = SystemProperties.get("ro.vivo.op.entry", "no");
		// Packages from DoubleAppUtils; computeReleasableMemory pairs a user-999 process with its
		// user-0 entry only when the package is in this list.
		this.configHelper = DoubleAppUtils.getInstance(this.context);
		this.appsFromConfig = this.configHelper.getWhitelistPackages();
		this.startObserveDbAndFile();

		try {
			// Binder proxy to the daemon service that runShellCmd uses; if it is null here,
			// runShellCmd looks it up again on each use.
			this.daemonProxy = VivoDmServiceProxy.asInterface(ServiceManager.getService("vivo_daemon.service"));
			// The lock is held only while posting; the runnable itself runs later on the
			// observeDbThread looper.
			synchronized(lock) {
			    // Load the speed-up config off the main thread
			    this.workHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Asks the unified-config provider for the speeding_up entry; non-empty
                        // content overwrites the local file so the reads below see it, while empty
                        // content leaves the previous file or the asset as the source.
                        String config = SpeedUpManager.queryConfigContent(SpeedUpManager.this.context,
                            "content://com.vivo.abe.unifiedconfig.provider/configs",
                            "SecureDaemonservice", "1", "1.0", "speeding_up");
                        if (!TextUtils.isEmpty(config)) {
                            SpeedUpManager.writeConfigFile(SpeedUpManager.this.localConfigPath, config);
                        }
                        // All four reads parse the same source, each picking a different list tag
                        // under the speed_up root; an absent tag gives an empty list, never null.
                        SpeedUpManager.this.protectedPkgs = SpeedUpManager.readConfigValues(
                            SpeedUpManager.this.context,
                            SpeedUpManager.this.itemTag,
                            SpeedUpManager.this.protectedAppsTag,
                            SpeedUpManager.this.rootTag,
                            SpeedUpManager.this.localConfigPath,
                            SpeedUpManager.this.configFileName);
                        SpeedUpManager.this.multitaskPkgs = SpeedUpManager.readConfigValues(
                            SpeedUpManager.this.context,
                            SpeedUpManager.this.itemTag,
                            SpeedUpManager.this.multitaskAppsTag,
                            SpeedUpManager.this.rootTag,
                            SpeedUpManager.this.localConfigPath,
                            SpeedUpManager.this.configFileName);
                        SpeedUpManager.this.delayKillPkgs = SpeedUpManager.readConfigValues(
                            SpeedUpManager.this.context,
                            SpeedUpManager.this.itemTag,
                            SpeedUpManager.this.delayKillAppsTag,
                            SpeedUpManager.this.rootTag,
                            SpeedUpManager.this.localConfigPath,
                            SpeedUpManager.this.configFileName);
                        SpeedUpManager.this.commandKillPkgs = SpeedUpManager.readConfigValues(
                            SpeedUpManager.this.context,
                            SpeedUpManager.this.itemTag,
                            SpeedUpManager.this.commandKillAppsTag,
                            SpeedUpManager.this.rootTag,
                            SpeedUpManager.this.localConfigPath,
                            SpeedUpManager.this.configFileName);
                        // Hands the freshly read command-kill list to RecentTaskUtils as its
                        // recent packages.
                        RecentTaskUtils.setRecentPackages(SpeedUpManager.this.commandKillPkgs);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            UpSlideLog.logDebug("SpeedUpDataUtils", "message is : " + e.getMessage() + " ; cause is : " + e.getCause());
        }
		this.handleCustomizeCnYd();
	}

	/**
	 * Double-checked creation under the static lock; only the first caller's context is kept, and
	 * later context arguments are ignored.
	 */
	public static SpeedUpManager getInstance(Context context) {
		if(instance == null) {
			synchronized(lock) {
				if(instance == null) {
					instance = new SpeedUpManager(context);
				}
			}
		}

		return instance;
	}

	/**
	 * Only for the CN-YD, CN-YD-A and CN-YD-B customisations and only before sys.boot_completed
	 * reads "1": it sets the boot flags and arms a one-time alarm whose receipt clears
	 * bootAlarmPending.
	 */
	private void handleCustomizeCnYd() {
		String property = SystemProperties.get("ro.product.customize.bbk", "");
		UpSlideLog.logDebug("SpeedUpDataUtils", "handleCustomizeCnYdIfNeeded >> property = " + property);
		if("CN-YD".equals(property) || "CN-YD-A".equals(property) || "CN-YD-B".equals(property)) {
			boolean bootCompleted = "1".equals(SystemProperties.get("sys.boot_completed"));
			UpSlideLog.logDebug("SpeedUpDataUtils", "handleCustomizeCnYdIfNeeded >> bootCompleted = " + bootCompleted);
			if(!bootCompleted) {
				this.waitingForBoot = true;
				this.bootAlarmPending = true;
				this.alarmReceiver = new SpeedUpManager.AlarmReceiver();
				// The receiver is registered before the alarm is set so the broadcast cannot
				// arrive unheard.
				IntentFilter filter = new IntentFilter("vivo.intent.action.ALARM_ALERT");
				this.context.registerReceiver(this.alarmReceiver, filter);
				AlarmManager alarmMgr = (AlarmManager)this.context.getSystemService("alarm");
				Intent intent = new Intent("vivo.intent.action.ALARM_ALERT");
				// Restricting the intent to the upslide package keeps the alarm broadcast within
				// that package.
				intent.setPackage(this.upslidePkg);
				PendingIntent alarmSender = PendingIntent.getBroadcast(this.context, 0, intent, 1073741824);
				// Triggers at the current wall-clock time plus 7200000 ms, which is two hours.
				alarmMgr.setExact(0, System.currentTimeMillis() + 7200000L, alarmSender);
			}
		}

	}

	/**
	 * Collects the package and process names of the current launcher, input method and live
	 * wallpaper, and keeps the white-list provider rows of app_type 1, 2 and 3 in step with them;
	 * computeReleasableMemory never counts anything in the returned list.
	 */
	public ArrayList<String> getKeepAlivePackages() {
		ArrayList<String> keepPackages = new ArrayList();
		// Rows of app_type 1; the list mixes package and process names, so the contains check
		// below matches either.
		ArrayList<String> savedLauncherLIst = this.queryPkgsByType(1);
		Intent homeIntent = new Intent("android.intent.action.MAIN");
		homeIntent.addCategory("android.intent.category.HOME");
		homeIntent.addCategory("android.intent.category.DEFAULT");
		ResolveInfo resolveInfo = this.packageManager.resolveActivity(homeIntent, 65600);
		String runningLauncher;
		String runningProcess;
		if(resolveInfo.activityInfo != null) {
			runningLauncher = resolveInfo.activityInfo.packageName;
			runningProcess = resolveInfo.activityInfo.processName;
			UpSlideLog.logDebug("SpeedUpDataUtils", "get Running launcher is : " + runningLauncher + " ; process name is : " + runningProcess);
			// A resolved package of "android" means no single home activity was chosen, so every
			// home activity's package and process is kept and no provider row is written.
			if("android".equals(runningLauncher)) {
				UpSlideLog.logInfo("SpeedUpDataUtils", "there is more than one launcher or laucher runs in acore");
				List<ResolveInfo> resolveInfoList = this.packageManager.queryIntentActivities(homeIntent, 65600);

				for(int i = 0; i < resolveInfoList.size(); ++i) {
					String launcherPkgName = ((ResolveInfo)resolveInfoList.get(i)).activityInfo.packageName;
					String launcherProName = ((ResolveInfo)resolveInfoList.get(i)).activityInfo.processName;
					UpSlideLog.logInfo("SpeedUpDataUtils", "launcher package is = " + launcherPkgName + " ; process name is : " + launcherProName);
					if(!keepPackages.contains(launcherPkgName)) {
						keepPackages.add(launcherPkgName);
					}

					if(!keepPackages.contains(launcherProName)) {
						keepPackages.add(launcherProName);
					}
				}
			} else {
				// A stored list that lacks the current launcher updates the existing type-1 rows;
				// with no stored rows a new one is inserted. The settings app is skipped in the
				// update branch and in the empty-list insert branch.
				if(savedLauncherLIst != null && savedLauncherLIst.size() > 0 && !savedLauncherLIst.contains(runningLauncher) && !"com.android.settings".equals(runningLauncher)) {
					this.updateWhiteListEntry(runningLauncher, runningProcess, 1);
				} else if(savedLauncherLIst == null || savedLauncherLIst != null && savedLauncherLIst.size() == 0 && !"com.android.settings".equals(runningLauncher)) {
					this.addWhiteListEntry(runningLauncher, runningProcess, 1);
				}

				if(!keepPackages.contains(runningLauncher)) {
					keepPackages.add(runningLauncher);
				}

				if(!keepPackages.contains(runningProcess)) {
					keepPackages.add(runningProcess);
				}
			}
		} else if(resolveInfo.activityInfo == null) {
			UpSlideLog.logDebug("SpeedUpDataUtils", "activityInfo is null, nothing need to do !");
		}

		// In split-screen mode (floatmode 2) the saved backup input method is kept instead of the
		// current default, and the type-2 rows are left untouched.
		boolean underSpliteScreenMode = this.isUnderSplitScreen(this.context);
		if(underSpliteScreenMode) {
			UpSlideLog.logDebug("SpeedUpDataUtils", "is under split screen mode , no need to update using input method , using pre-value of input method !!!");
			String inputMethodBackup = this.getInputMethodBackup(this.context);
			if(!keepPackages.contains(inputMethodBackup)) {
				keepPackages.add(inputMethodBackup);
			}
		} else {
			ArrayList<String> savedInputMethodPkgs = this.queryPkgsByType(2);
			String inputMethodPkgName = null;
			// The runningLauncher variable is reused here to hold the default input method id.
			runningLauncher = Settings.Secure.getString(this.context.getContentResolver(), "default_input_method");
			if(!TextUtils.isEmpty(runningLauncher)) {
				// The id is "package/service", so the text before the slash is the package:
				// "com.example.ime/.ImeService" gives "com.example.ime".
				inputMethodPkgName = runningLauncher.substring(0, runningLauncher.indexOf("/"));
			}

			UpSlideLog.logDebug("SpeedUpDataUtils", "default input method service pkgName :  " + runningLauncher + " ; inputMethodPkgName string is : " + inputMethodPkgName);
			// Same sync rule as the launcher: update type-2 rows when the stored list lacks this
			// package, insert when no rows exist.
			if(savedInputMethodPkgs != null && savedInputMethodPkgs.size() > 0 && !savedInputMethodPkgs.contains(inputMethodPkgName)) {
				this.updateWhiteListEntry(inputMethodPkgName, inputMethodPkgName, 2);
			} else if(savedInputMethodPkgs == null || savedInputMethodPkgs != null && savedInputMethodPkgs.size() == 0) {
				this.addWhiteListEntry(inputMethodPkgName, inputMethodPkgName, 2);
			}

			if(!keepPackages.contains(inputMethodPkgName)) {
				keepPackages.add(inputMethodPkgName);
			}
		}

		ArrayList<String> savedWpPkgs = this.queryPkgsByType(3);
		WallpaperInfo wallpaperInfo = this.wallpaperManager.getWallpaperInfo();
		// getWallpaperInfo returns null for a static image wallpaper, so only a live wallpaper's
		// service package and process are kept.
		if(wallpaperInfo != null) {
			ServiceInfo serviceInfo = wallpaperInfo.getServiceInfo();
			String wallPaperPkgName = serviceInfo.packageName;
			runningProcess = serviceInfo.processName;
			UpSlideLog.logDebug("SpeedUpDataUtils", "wall paper pkg name is : " + wallPaperPkgName + " ; process name is : " + runningProcess);
			if(savedWpPkgs != null && savedWpPkgs.size() > 0 && !savedWpPkgs.contains(wallPaperPkgName)) {
				this.updateWhiteListEntry(wallPaperPkgName, runningProcess, 3);
			} else if(savedWpPkgs == null || savedWpPkgs != null && savedWpPkgs.size() == 0) {
				this.addWhiteListEntry(wallPaperPkgName, runningProcess, 3);
			}

			if(!keepPackages.contains(wallPaperPkgName)) {
				keepPackages.add(wallPaperPkgName);
			}

			if(!keepPackages.contains(runningProcess)) {
				keepPackages.add(runningProcess);
			}
		} else if(savedWpPkgs != null) {
			this.deleteWhiteListByType(3);
		}

		return keepPackages;
	}

	/**
	 * Returns true only when the provider returned a row Uri; any exception from the insert is
	 * swallowed and reported as false.
	 */
	public boolean addWhiteListEntry(String pkgName, String processName, int allowCase) {
		boolean addStatus = false;
		ContentValues values = new ContentValues();
		Uri uri = null;
		ContentResolver contentResolver = this.context.getContentResolver();
		values.put("pkgname", pkgName);
		values.put("proname", processName);
		values.put("app_type", Integer.valueOf(allowCase));

		try {
			uri = contentResolver.insert(this.whiteListUri, values);
			if(uri != null) {
				addStatus = true;
			}
		} catch (Exception e) {
			;
		}

		return addStatus;
	}

	/**
	 * Flattens every requested column of every matching row into one list without duplicates: two
	 * columns over rows (a, b) and (a, c) give [a, b, c]. A query failure is printed and whatever
	 * was collected so far is returned.
	 */
	public ArrayList<String> queryStringColumns(Uri uri, String[] columns, String selection, String[] selectionArgs, String sortOrder) {
		ArrayList<String> result = new ArrayList();
		ContentResolver contentResolver = this.context.getContentResolver();
		Cursor cursor = null;

		try {
			cursor = contentResolver.query(uri, columns, selection, selectionArgs, sortOrder);
			if(cursor != null) {
				while(cursor.moveToNext()) {
					for(int i = 0; i < columns.length; ++i) {
						String rowString = cursor.getString(i);
						if(!result.contains(rowString)) {
							result.add(rowString);
						}
					}
				}
			} else {
				UpSlideLog.logDebug("SpeedUpDataUtils", "no data exists ! ");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null) {
				cursor.close();
			}

		}

		return result;
	}

	/**
	 * Reads pkgname and proname of every row with the given app_type into one de-duplicated list,
	 * package first, so it never returns null.
	 */
	public ArrayList<String> queryPkgsByType(int appType) {
		ArrayList<String> result = new ArrayList();
		ContentResolver contentResolver = this.context.getContentResolver();
		Cursor cursor = null;

		try {
			// The selection is built by concatenating the int, e.g. type 3 gives "app_type=3".
			cursor = contentResolver.query(this.whiteListUri, new String[]{"pkgname", "proname"}, "app_type=" + appType, null, null);
			if(cursor != null) {
				while(cursor.moveToNext()) {
					String pkgNameCellContent = cursor.getString(0);
					String proNameCellContent = cursor.getString(1);
					if(debugLog) {
						UpSlideLog.logInfo("SpeedUpDataUtils", " pkgName is : " + pkgNameCellContent + " ; proName is : " + proNameCellContent + " ; appType is : " + appType);
					}

					if(!result.contains(pkgNameCellContent)) {
						result.add(pkgNameCellContent);
					}

					if(!result.contains(proNameCellContent)) {
						result.add(proNameCellContent);
					}
				}
			} else {
				UpSlideLog.logDebug("SpeedUpDataUtils", "special data item is not exist !!!! ");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null) {
				cursor.close();
			}

		}

		return result;
	}

	/**
	 * Rewrites every row of the given type to the new package and process, so one slot per type is
	 * kept; returns the changed row count, or -1 when the update throws.
	 */
	private int updateWhiteListEntry(String pkgName, String processName, int type) {
		ContentValues values = new ContentValues();
		ContentResolver contentResolver = this.context.getContentResolver();
		values.put("pkgname", pkgName);
		values.put("proname", processName);
		values.put("app_type", Integer.valueOf(type));
		int count = -1;

		try {
			count = contentResolver.update(this.whiteListUri, values, "app_type=" + type, null);
		} catch (Exception e) {
			;
		}

		return count;
	}

	/**
	 * Returns the deleted row count, or -1 when the provider call throws.
	 */
	public int deleteWhiteListByType(int type) {
		ContentResolver contentResolver = this.context.getContentResolver();
		int count = -1;

		try {
			count = contentResolver.delete(this.whiteListUri, "app_type=" + type, null);
		} catch (Exception e) {
			;
		}

		return count;
	}

	/**
	 * Parses /proc/meminfo: the first line gives the total, and of the next four lines the one at
	 * index 1 is skipped and the other three are summed as free memory.
	 */
	public void readMemInfo() {
		FileReader fr = null;
		BufferedReader br = null;
		this.totalMemSize = 0L;
		this.freeMemSize = 0L;

		try {
			fr = new FileReader("/proc/meminfo");
			br = new BufferedReader(fr, 4096);
			// Splitting "MemTotal:  3906252 kB" on whitespace gives the number at index 1; 3906252
			// / 1024 stores 3814.
			this.totalMemSize = Long.valueOf(br.readLine().split("\\s+")[1]).intValue() / 1024;
			long size = 0L;

			// On kernels whose third line is MemAvailable, skipping index 1 leaves MemFree,
			// Buffers and Cached in the sum.
			for(int text = 0; text < 4; ++text) {
				String line = br.readLine();
				if(text != 1) {
					size += Long.valueOf(line.split("\\s+")[1]);
				}
			}

			this.freeMemSize = Long.valueOf(size).intValue() / 1024;
			br.close();
			fr.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

	}

	/**
	 * Returns the value from the last readMemInfo call; 0 until one succeeds.
	 */
	public long getFreeMemSize() {
		UpSlideLog.logDebug("SpeedUpDataUtils", "mFreeMemSize is : " + this.freeMemSize);
		return this.freeMemSize;
	}

	/**
	 * Filters the running processes into listApps and returns an estimated byte total; the total
	 * is non-zero only when the caller is the i Manager package, because private dirty or APK
	 * sizes are measured only for that caller.
	 */
	public synchronized long computeReleasableMemory(boolean includeWhiteList, String srcPkgName, ArrayList<RunningAppInfo> listApps) {
		// Re-adds the DM, CMCC hall, SmartKey and game-cube entries every call, since a config
		// reload can replace the lists they go into.
		this.loadAllLists();
		boolean isIManager = this.iManagerPkg.equals(srcPkgName);
		UpSlideLog.logDebug("SpeedUpDataUtils", "srcPkgName is : " + srcPkgName + " ; includeWhiteList is : " + includeWhiteList);
		ArrayList<String> directDeletePkgs = new ArrayList();
		ArrayList<String> keepForegroundPkgs = this.getKeepAlivePackages();
		// Without includeWhiteList the user white list joins directDeletePkgs, whose user-0
		// packages are skipped below.
		if(!includeWhiteList) {
			directDeletePkgs.addAll(this.whiteListPkgs);
		}

		// Also refills backgroundTaskInfos, which the clone pairing further down reads.
		HashMap<String, RunningAppInfo> foregroundSet = this.collectBackgroundTasks(keepForegroundPkgs, directDeletePkgs);
		List<ActivityManager.RunningAppProcessInfo> listProcesses = this.activityMgr.getRunningAppProcesses();
		int size = listProcesses.size();
		ArrayList<String> listPkgName = new ArrayList();
		ArrayList<String> listPkgNameTwo = new ArrayList();
		HashMap<String, RunningAppInfo> mapZero = new HashMap();
		HashMap<String, RunningAppInfo> map999 = new HashMap();

		String entry;
		for(int i = 0; i < size; ++i) {
			RunningAppProcessInfo process = (RunningAppProcessInfo)listProcesses.get(i);
			// Uids 1001 and 1002, processes with importanceReasonCode 1 (except settings) and
			// keep-alive process names are never collected.
			if(process.uid != 1001 && process.uid != 1002 && (process.importanceReasonCode != 1 || "com.android.settings".equals(process.processName)) && !keepForegroundPkgs.contains(process.processName)) {
				if("com.android.mms".equals(process.processName)) {
					int sp_enable_read = 0;

					try {
						// getInt without a default throws when the setting is absent; the
						// swallowed exception leaves 0, so mms is only spared when the setting is
						// exactly 1.
						sp_enable_read = Settings.System.getInt(this.context.getContentResolver(), "sms_process_protecting");
					} catch (Exception e) {
						;
					}

					if(sp_enable_read == 1) {
						continue;
					}
				}

				if("com.iqoo.engineermode".equals(process.processName)) {
					String factoryMode = SystemProperties.get("persist.sys.factory.mode", "no");
					if(factoryMode != null && "yes".equals(factoryMode)) {
						continue;
					}
				}

				// The two Qualcomm telephony helpers are spared only on the CTCC and FULL operator
				// entries listed.
				if(("CTCC".equals(this.opEntry) || "CTCC_RWA".equals(this.opEntry) || "CTCC_RWB".equals(this.opEntry) || "FULL_RWA".equals(this.opEntry) || "FULL_RWB".equals(this.opEntry)) && ("com.qualcomm.atfwd".equals(process.processName) || "com.qualcomm.telephony".equals(process.processName))) {
					continue;
				}

				if("com.android.incallui".equals(process.processName)) {
					TelephonyManager telephonyManager = (TelephonyManager)this.context.getSystemService("phone");
					int callState = telephonyManager.getCallState();
					// getCallState values 1 (ringing) and 2 (off-hook) spare the in-call UI during
					// a call.
					if(callState == 1 || callState == 2) {
						continue;
					}
				}

				if("com.qualcomm.wfd.service:wfd_service".equals(process.processName)) {
					String wfdConnected = SystemProperties.get("persist.sys.wfd.connected", "false");
					UpSlideLog.logDebug("SpeedUpDataUtils", "get process name is : wfd_service  ; isConnecting is : " + wfdConnected);
					if("true".equals(wfdConnected)) {
						continue;
					}
				}

				if("com.vivo.floatingball:floating".equals(process.processName)) {
					continue;
				}

				// A process can host several packages; each is filtered and recorded on its own,
				// all pointing at the same process info.
				String[] pkgList = process.pkgList;

				for(int prifix = 0; prifix < pkgList.length; ++prifix) {
					// user id the process runs under
					int userId = process.uid / 100000;
					synchronized(lock) {
						// A continue inside these blocks skips only the current package of the
						// process, not the whole process.
						if(this.protectedPkgs.contains(pkgList[prifix]) || this.protectedPkgs.contains(process.processName) || keepForegroundPkgs.contains(pkgList[prifix]) || keepForegroundPkgs.contains(process.processName)) {
							continue;
						}

						// White-listed packages are skipped only for user 0; clone packages listed
						// in doublePkgs are skipped only for user 999.
						if((directDeletePkgs.contains(pkgList[prifix]) || directDeletePkgs.contains(process.processName)) && userId == 0) {
							continue;
						}

						if((this.doublePkgs.contains(pkgList[prifix]) || this.doublePkgs.contains(process.processName)) && userId == 999) {
							continue;
						}
					}

					if(userId == 0 && !listPkgName.contains(pkgList[prifix])) {
						listPkgName.add(pkgList[prifix]);
					}

					// A user-999 package is paired later only when the DoubleAppUtils list names
					// it.
					if(this.appsFromConfig.contains(pkgList[prifix]) && userId == 999 && !listPkgNameTwo.contains(pkgList[prifix])) {
						listPkgNameTwo.add(pkgList[prifix]);
					}

					// The first process seen for a package wins; later processes of the same
					// package and user are not recorded.
					if(userId == 0 && !mapZero.containsKey(pkgList[prifix])) {
						RunningAppInfo runningApp = new RunningAppInfo();
						runningApp.packageName = pkgList[prifix];
						runningApp.mProcessInfo = process;
						mapZero.put(pkgList[prifix], runningApp);
					}

					if(userId == 999 && !map999.containsKey(pkgList[prifix])) {
						RunningAppInfo runningApp = new RunningAppInfo();
						runningApp.packageName = pkgList[prifix];
						runningApp.mProcessInfo = process;
						map999.put(pkgList[prifix], runningApp);
					}
				}
			}
		}

		// Local count of user-0 packages collected, shadowing the field of the same name.
		int killedCount = listPkgName.size();
		ApplicationInfo applicationInfo = null;
		long totalCanBeReleaseRam = 0L;
		long runningAppTotalRam;
		RunningAppInfo taskApp;
		// With nothing collected, listApps is left untouched and 0 is returned.
		if(killedCount == 0) {
			runningAppTotalRam = 0L;
		} else {
			for(int runningApp = 0; runningApp < killedCount; ++runningApp) {
				entry = (String)listPkgName.get(runningApp);

				try {
					applicationInfo = this.packageManager.getApplicationInfo(entry, 0);
				} catch (Exception e) {
					;
				}

				// Packages whose flags have bit 8 (ApplicationInfo.FLAG_PERSISTENT) set are never
				// offered for killing.
				if(applicationInfo != null && (applicationInfo.flags & 8) == 0) {
					String appPkgName = applicationInfo.packageName;
					RunningAppInfo processApp = (RunningAppInfo)mapZero.get(appPkgName);
					// A match here means the package has a user-0 task or a qualifying started
					// service; only then do taskInfo, isForeground and the size estimate get
					// filled in.
					taskApp = (RunningAppInfo)foregroundSet.get(appPkgName);
					if(processApp != null) {
						RunningAppInfo memoryToRelease = new RunningAppInfo();
						memoryToRelease.packageName = appPkgName;
						memoryToRelease.mProcessInfo = processApp.mProcessInfo;
						memoryToRelease.appInfo = applicationInfo;
						memoryToRelease.priority = 0;
						if(taskApp != null) {
							memoryToRelease.taskInfo = taskApp.taskInfo;
							memoryToRelease.isForeground = taskApp.isForeground;
							long isSelf = 0L;
							if(isIManager) {
								if(processApp.mProcessInfo != null) {
									// getTotalPrivateDirty is in kB, so 20480 kB stores 20971520
									// bytes; lastUsedTime is reused to carry the estimate.
									memoryToRelease.lastUsedTime = isSelf = (long)(this.activityMgr.getProcessMemoryInfo(new int[]{processApp.mProcessInfo.pid})[0].getTotalPrivateDirty() * 1024);
									totalCanBeReleaseRam += isSelf;
								}

								// With no process or a zero reading, the APK file length stands in
								// as the estimate and is added to the total.
								if(isSelf <= 0L || processApp.mProcessInfo == null) {
									memoryToRelease.lastUsedTime = isSelf = new File(applicationInfo.sourceDir).length();
									totalCanBeReleaseRam += isSelf;
								}
							}
						}

						if(debugLog) {
							UpSlideLog.logDebug("SpeedUpDataUtils", " add pkg name is : " + appPkgName + ", mIsVisible is : " + memoryToRelease.isForeground);
						}

						// priority 0 is the user id that killBgApps uses for
						// forceStopPackageAsUser.
						listApps.add(memoryToRelease);
						// A clone entry copies the user-0 fields but takes the user-999 process,
						// priority 999 and, if present, the user-999 task, which is then removed
						// from backgroundTaskInfos.
						if(listPkgNameTwo.contains(memoryToRelease.getPackageName())) {
							RunningAppInfo doubleApp = new RunningAppInfo();
							this.copyAppInfo(memoryToRelease, doubleApp);
							doubleApp.mProcessInfo = ((RunningAppInfo)map999.get(appPkgName)).mProcessInfo;
							doubleApp.priority = 999;
							if(this.backgroundTaskInfos.get(appPkgName) != null) {
								doubleApp.taskInfo = ((RunningAppInfo)this.backgroundTaskInfos.get(appPkgName)).taskInfo;
							}

							listApps.add(doubleApp);
							this.backgroundTaskInfos.remove(appPkgName);
						}

						// Removing matched packages from foregroundSet keeps a second pass from
						// reusing its task data; the maps are cleared after the loop.
						foregroundSet.remove(appPkgName);
					}
				}
			}

			if(mapZero != null) {
				mapZero.clear();
			}

			if(foregroundSet != null) {
				foregroundSet.clear();
			}

			UpSlideLog.logDebug("SpeedUpDataUtils", "totalCanBeReleaseRam is : " + totalCanBeReleaseRam);
			runningAppTotalRam = totalCanBeReleaseRam;
		}

		return runningAppTotalRam;
	}

	/**
	 * Returns true as soon as one of up to 100 running tasks has a base activity package that
	 * MiniProgrammerUtils reports as hybrid.
	 */
	public boolean hasHybridTaskRunning() {
		List<RunningTaskInfo> taskList = this.activityMgr.getRunningTasks(100);
		Iterator iterator = taskList.iterator();

		String baseActPkg;
		do {
			if(!iterator.hasNext()) {
				return false;
			}

			RunningTaskInfo task = (RunningTaskInfo)iterator.next();
			baseActPkg = task.baseActivity.getPackageName();
		} while(!MiniProgrammerUtils.isHybridPackage(baseActPkg));

		return true;
	}

	/**
	 * Splits up to 100 running tasks by user: user-0 tasks go into the returned map, other users'
	 * tasks into backgroundTaskInfos; started or client-bound services with a launch intent are
	 * then added to the returned map. Every entry has isForeground set.
	 */
	private HashMap<String, RunningAppInfo> collectBackgroundTasks(ArrayList<String> alwayKeepPkgs, ArrayList<String> directDeletePkgs) {
		// Cleared first so stale tasks from an earlier call are never paired with this call's
		// clones.
		this.backgroundTaskInfos.clear();
		HashMap<String, RunningAppInfo> foregroundSet = new HashMap();
		List<RunningTaskInfo> runningTasks = this.activityMgr.getRunningTasks(100);
		int i = 0;

		int j;
		for(j = runningTasks.size(); i < j; ++i) {
			RunningTaskInfo runningApp = (RunningTaskInfo)runningTasks.get(i);
			String packageName = runningApp.baseActivity.getPackageName();
			// The task's own user id: 0 for the owner, 999 for clone-app tasks.
			int userId = runningApp.userId;
			if(userId == 0) {
				// The first task per package wins; keep-alive, protected and directDeletePkgs
				// packages are left out.
				if(!foregroundSet.containsKey(packageName)) {
					synchronized(lock) {
						if(alwayKeepPkgs.contains(packageName) || this.protectedPkgs.contains(packageName) || directDeletePkgs.contains(packageName)) {
							continue;
						}
					}

					RunningAppInfo taskApp = new RunningAppInfo();
					taskApp.packageName = packageName;
					taskApp.isForeground = true;
					taskApp.taskInfo = runningApp;
					taskApp.priority = userId;
					if(debugLog) {
						UpSlideLog.logDebug("SpeedUpDataUtils", " put running task pkg name is : " + packageName);
					}

					foregroundSet.put(packageName, taskApp);
				}
			} else if(!this.backgroundTaskInfos.containsKey(packageName)) {
				// For other users, doublePkgs entries are excluded instead of directDeletePkgs,
				// matching the clone rule in computeReleasableMemory.
				synchronized(lock) {
					if(alwayKeepPkgs.contains(packageName) || this.protectedPkgs.contains(packageName) || this.doublePkgs.contains(packageName)) {
						continue;
					}
				}

				RunningAppInfo taskApp = new RunningAppInfo();
				taskApp.packageName = packageName;
				taskApp.isForeground = true;
				taskApp.taskInfo = runningApp;
				taskApp.priority = userId;
				if(debugLog) {
					UpSlideLog.logDebug("SpeedUpDataUtils", " put running task pkg name is : " + packageName);
				}

				this.backgroundTaskInfos.put(packageName, taskApp);
			}
		}

		// Service entries get no taskInfo, so killBgApps stops them without removing a task.
		List<RunningServiceInfo> runningServices = this.activityMgr.getRunningServices(100);

		for(i = 0; i < runningServices.size(); ++i) {
			RunningServiceInfo serviceInfo = (RunningServiceInfo)runningServices.get(i);
			String servicePkg = serviceInfo.service.getPackageName();
			if(!foregroundSet.containsKey(servicePkg)) {
				Intent launchIntent = this.packageManager.getLaunchIntentForPackage(servicePkg);
				synchronized(lock) {
					// A service is skipped when its flags have bit 8 set, when it is neither
					// started nor bound with a client label, when it is protected or kept, or when
					// its package has no launch intent.
					if((serviceInfo.flags & 8) != 0 || !serviceInfo.started && serviceInfo.clientLabel == 0 || this.protectedPkgs.contains(servicePkg) || alwayKeepPkgs.contains(servicePkg) || directDeletePkgs.contains(servicePkg) || launchIntent == null) {
						continue;
					}
				}

				RunningAppInfo serviceApp = new RunningAppInfo();
				serviceApp.packageName = servicePkg;
				serviceApp.isForeground = true;
				if(debugLog) {
					UpSlideLog.logDebug("SpeedUpDataUtils", "add running service package name is : " + servicePkg + " ; service name is : " + serviceInfo.service.getClassName());
				}

				foregroundSet.put(servicePkg, serviceApp);
			}
		}

		return foregroundSet;
	}

	/**
	 * Count from the most recent killBgApps call.
	 */
	public int getKilledCount() {
		return this.killedCount;
	}

	/**
	 * Bubble sort that moves entries with isForeground ahead of those without and keeps relative
	 * order otherwise: [bg A, fg B, fg C] becomes [B, A, C] then [B, C, A].
	 */
	public static void sortByForeground(ArrayList<RunningAppInfo> applications) {
		int size = applications.size();

		for(int i = 0; i < size - 1; ++i) {
			for(int j = 0; j < size - 1 - i; ++j) {
				RunningAppInfo app1 = (RunningAppInfo)applications.get(j);
				RunningAppInfo app2 = (RunningAppInfo)applications.get(j + 1);
				if(!app1.isForeground && app2.isForeground) {
					applications.remove(j);
					applications.add(j, app2);
					applications.remove(j + 1);
					applications.add(j + 1, app1);
				}
			}
		}

	}

	/**
	 * For the i Manager source it marks i Manager as foreground and returns its name so it is
	 * spared; for super power save it clears both foreground fields so nothing is spared; any
	 * other source leaves the fields unchanged and gets null.
	 */
	private String handleSpecialPkg(String srcName) {
		String foreRunningAppName = null;
		if(!this.upslidePkg.equals(srcName)) {
			if(this.iManagerPkg.equals(srcName)) {
				UpSlideLog.logDebug("SpeedUpDataUtils", "i Manager is doing phone checking , cant\'t kill i Manager !!!");
				this.foregroundPkg = this.iManagerPkg;
				this.baseForegroundPkg = this.iManagerPkg;
				foreRunningAppName = this.iManagerPkg;
			} else if(this.superPowerSavePkg.equals(srcName)) {
				UpSlideLog.logDebug("SpeedUpDataUtils", "now is under super power , need to kill forground app !!!");
				this.foregroundPkg = null;
				this.baseForegroundPkg = null;
			}
		}

		return foreRunningAppName;
	}

	/**
	 * Stops each entry of appsToKill unless a source, foreground, list or device rule spares it,
	 * then removes its task; entries must carry appInfo for the pid path, as
	 * computeReleasableMemory's entries do.
	 */
	public void killBgApps(boolean includeWhiteList, String srcName, ArrayList<RunningAppInfo> appsToKill) {
		UpSlideLog.logDebug("SpeedUpDataUtils", "killAllBgApps() includeWhiteList : " + includeWhiteList + ", speedUpResource" + " : " + srcName);
		String foreRunningAppName = this.handleSpecialPkg(srcName);
		// sizeOfApp first holds the MultiFloatingTaskEnabled setting; only the value 1 enables the
		// multitask check below, then the variable is reused for the list size.
		int sizeOfApp = Settings.System.getInt(this.context.getContentResolver(), "MultiFloatingTaskEnabled", 0);
		boolean ignoreRecentPkg = true;
		if(sizeOfApp == 1) {
			ignoreRecentPkg = false;
		}

		ArrayList<String> allowBgStartApps = this.bgStartUpPkgs;
		UpSlideLog.logDebug("SpeedUpDataUtils", "killAllBgApps >> allowBgStartApps = " + allowBgStartApps);
		sizeOfApp = appsToKill.size();
		// Reset before the loop so the count covers only this call.
		this.killedCount = 0;
		if(sizeOfApp > 0) {
			// The remove-recent broadcast goes out before any package is stopped.
			this.sendRemoveRecentTaskIfNeeded(this.context, srcName, includeWhiteList);
			// One process snapshot serves the whole loop, so processes started during the kills
			// are not seen.
			List<RunningAppProcessInfo> runningProcesses = this.activityMgr.getRunningAppProcesses();

			String packageName;
			int userId;
			int i;
			for(i = 0; i < sizeOfApp; ++i) {
				RunningAppInfo app = (RunningAppInfo)appsToKill.get(i);
				packageName = app.packageName;
				userId = app.priority;
				// The source package, the special foreground name from handleSpecialPkg and
				// baseForegroundPkg are never stopped here.
				if(!packageName.equals(srcName) && !packageName.equals(foreRunningAppName) && !packageName.equals(this.baseForegroundPkg)) {
					// Multitask packages (when enabled) and delay-kill packages that are not
					// reserved get a broadcast and a force stop 700 ms later instead of the paths
					// below.
					if(!ignoreRecentPkg) {
						synchronized(lock) {
							if(this.multitaskPkgs.contains(packageName) && this.reservedPkgs != null && !this.reservedPkgs.contains(packageName)) {
								this.forceStopWithBroadcast(this.context, packageName);
								continue;
							}
						}
					}

					synchronized(lock) {
						if(this.delayKillPkgs.contains(packageName) && this.reservedPkgs != null && !this.reservedPkgs.contains(packageName)) {
							this.forceStopWithBroadcast(this.context, packageName);
							continue;
						}
					}

					// With includeWhiteList set, the clock, messaging, dialer and contacts
					// packages of isKeepPkg are spared; without it they fall through to the checks
					// below.
					if(!includeWhiteList || !this.isKeepPkg(packageName)) {
						// Reserved, hybrid, overseas Chrome, test, demo-video, one device-specific
						// and MTK test packages are only logged and neither stopped nor have their
						// task removed here.
						if(this.reservedPkgs != null && this.reservedPkgs.contains(packageName)) {
							UpSlideLog.logDebug("SpeedUpDataUtils", "mReservedPkgs provided by upslide contains pkg " + packageName);
						} else if(MiniProgrammerUtils.isHybridPackage(packageName)) {
							UpSlideLog.logDebug("SpeedUpDataUtils", "Hybrid apps, just remove tasks " + packageName);
						} else if(SystemFeatures.isOverseas() && this.chromePkg.equals(packageName)) {
							UpSlideLog.logDebug("SpeedUpDataUtils", "Chrome webview, just remove tasks " + packageName);
						} else if("com.vivo.bsptest".equals(packageName)) {
							UpSlideLog.logDebug("SpeedUpDataUtils", "Monkey test, do not kill " + packageName);
						} else if("com.vivo.share".equals(packageName)) {
							UpSlideLog.logDebug("SpeedUpDataUtils", "vivoshare test, do not kill " + packageName);
						} else if(DeviceUtils.isDemoDevice() && this.demoVideoPkg.equals(packageName)) {
							UpSlideLog.logDebug("SpeedUpDataUtils", "Demo video, do not kill " + packageName);
						} else if(SystemFeatures.isPd1832F() && "jp.naver.line.android".equals(packageName)) {
							UpSlideLog.logDebug("SpeedUpDataUtils", "line, do not kill " + packageName);
						} else if(SystemFeatures.isCmccOrCtcc() && this.mtkAtciPkg.equals(packageName)) {
							UpSlideLog.logDebug("SpeedUpDataUtils", "MTK RW test, do not kill " + packageName);
						} else {
							// The engineer-mode package is spared while persist.sys.factory.mode
							// is "yes".
							if("com.iqoo.engineermode".equals(packageName)) {
								String isAllowStartInBg = SystemProperties.get("persist.sys.factory.mode", "no");
								if(isAllowStartInBg != null && "yes".equals(isAllowStartInBg)) {
									continue;
								}
							}

							// Packages in the background start-up list or the command-kill list
							// take the pid path instead of a force stop.
							boolean allowedInBg = allowBgStartApps != null && allowBgStartApps.contains(packageName) || this.commandKillPkgs.contains(packageName);
							// Counted before stopping, so an entry still counts when canKillPkg
							// later prevents its kill.
							if(app.isForeground) {
								++this.killedCount;
							}

							// A systemui source always uses the force stop, even for packages
							// allowed to start in the background.
							if(allowedInBg && !"com.android.systemui".equals(srcName)) {
								// With includeWhiteList, only command-kill packages keep the pid
								// path; others are force-stopped for the entry's user.
								if(includeWhiteList && !this.commandKillPkgs.contains(packageName)) {
									UpSlideLog.logDebug("SpeedUpDataUtils", "this app is needed to be killed , and is allowed starting up background , kill it anyway in sps mode , kill this app by force !  " + packageName + " userId = " + userId);
									this.activityMgr.forceStopPackageAsUser(packageName, userId);
								} else {
									UpSlideLog.logDebug("SpeedUpDataUtils", "this app is needed to be killed , and is allowed starting up background , kill this app by kill command !  " + packageName + " userId = " + userId);
									// canKillPkg can veto the pid path only for YouTube.
									boolean processSize = this.canKillPkg(packageName);
									if(runningProcesses != null && processSize) {
										int index = runningProcesses.size();

										for(int runningAppProcessInfo = 0; runningAppProcessInfo < index; ++runningAppProcessInfo) {
											RunningAppProcessInfo runningAppProcessInfo1 = (RunningAppProcessInfo)runningProcesses.get(runningAppProcessInfo);
											String appInConfig;
											// Command-kill packages lose only the process whose
											// name equals the package, skipping excluded process
											// names, and the loop stops after the first match;
											// other packages lose every process that lists them
											// with the same uid, except the WeChat push process.
											if(this.commandKillPkgs.contains(packageName)) {
												if(packageName.equals(runningAppProcessInfo1.processName) && runningAppProcessInfo1.pid != -1 && !this.excludedProcessNames.contains(runningAppProcessInfo1.processName)) {
													appInConfig = "kill -9 " + runningAppProcessInfo1.pid;
													// SystemFeatures.isVivoDaemon() picks the command
													// string: when true a fixed string with the pid
													// appended is sent, otherwise the plain kill -9
													// command built above.
													this.killProcessByCmd(SystemFeatures.isVivoDaemon()?"dfC6JoUJJ13J7zj5U5qgCG4HjSvtm5+/88N7NBJ0kPENYogs9etT7iU2VNyUjK6JYLS3wPBiFWMNzUxhZYJDFWKu2fKMdOMPwlLXoKSSpyntWLjeuAp34TQlEm5r6Xqr9yFgA5FNGfBvdcYAiNbw1qNmYyArAC6oBG7vIZA488KYiooOy9iiErj9O/zR1h5wlsbSa+Ru0+X2FQNCzpMykTC6vBjlXzJHTAOoejpxjPwM1cnuMpCmfipJ014zyo/Jl573rpDqaOk0XnNmrR9l1pyofMbGJtO53TuorxyUedEsLi1KXmqN+1QxWzcRol6BSOMRJJwRNraGOjJkcALXBw==?" + runningAppProcessInfo1.pid:appInConfig);
													break;
												}
											} else if(runningAppProcessInfo1.pkgList != null && Arrays.asList(runningAppProcessInfo1.pkgList).contains(packageName) && app.appInfo.uid == runningAppProcessInfo1.uid && !"com.tencent.mm:push".equals(runningAppProcessInfo1.processName) && runningAppProcessInfo1.pid != -1) {
												appInConfig = "kill -9 " + runningAppProcessInfo1.pid;
												this.killProcessByCmd(SystemFeatures.isVivoDaemon()?"dfC6JoUJJ13J7zj5U5qgCG4HjSvtm5+/88N7NBJ0kPENYogs9etT7iU2VNyUjK6JYLS3wPBiFWMNzUxhZYJDFWKu2fKMdOMPwlLXoKSSpyntWLjeuAp34TQlEm5r6Xqr9yFgA5FNGfBvdcYAiNbw1qNmYyArAC6oBG7vIZA488KYiooOy9iiErj9O/zR1h5wlsbSa+Ru0+X2FQNCzpMykTC6vBjlXzJHTAOoejpxjPwM1cnuMpCmfipJ014zyo/Jl573rpDqaOk0XnNmrR9l1pyofMbGJtO53TuorxyUedEsLi1KXmqN+1QxWzcRol6BSOMRJJwRNraGOjJkcALXBw==?" + runningAppProcessInfo1.pid:appInConfig);
											}
										}
									}
								}
							} else {
								// Packages not allowed to start in the background are stopped for
								// the user id held in priority, 0 or 999.
								UpSlideLog.logDebug("SpeedUpDataUtils", "this app is needed to be killed , and is not allowed starting up background , kill this app by force !  " + packageName + " userId = " + userId);
								this.activityMgr.forceStopPackageAsUser(packageName, userId);
							}

							// Only entries with a task (user-0 or clone tasks) have it removed;
							// service-only entries skip this.
							if(app.taskInfo != null) {
								// Hidden-app state 4 triggers hideApp for the package and user
								// before the task is removed.
								if(VHiddenAppHelper.getHiddenAppState(this.context, packageName, userId) == 4) {
									UpSlideLog.logInfo("SpeedUpDataUtils", "set hiddenapp pkgName = " + packageName + " ret = " + VHiddenAppHelper.hideApp(this.context, packageName, userId));
								}

								this.removeTaskById(app.taskInfo.id, 16);
							}
						}
					}
				}
			}
		}

		// Recent-task cleanup runs even when appsToKill was empty.
		ArrayList<String> whiteList = this.whiteListPkgs;
		UpSlideLog.logDebug("SpeedUpDataUtils", "foreRunningAppName = " + foreRunningAppName + " mBaseForApp = " + this.baseForegroundPkg);
		this.removeRecentTasks(foreRunningAppName, this.baseForegroundPkg, includeWhiteList, whiteList);
	}

	/**
	 * Returns false only for YouTube while any package of AppLists.newsAppList is reserved; every
	 * other package returns true.
	 */
	private boolean canKillPkg(String pkg) {
		Iterator iterator;
		if("com.google.android.youtube".equals(pkg)) {
			iterator = AppLists.newsAppList.iterator();

			do {
				if(!iterator.hasNext()) {
					return true;
				}

				String curPkg = (String)iterator.next();
				if(this.reservedPkgs != null && this.reservedPkgs.contains(curPkg)) {
					UpSlideLog.logDebug("SpeedUpDataUtils", "ForgroundApp: " + curPkg + ",not kill youtube");
					return false;
				}
			} while(true);
		} else {
			return true;
		}
	}

	/**
	 * The package-specific broadcast goes out first and the force stop follows 700 ms later
	 * through killHandler.
	 */
	private void forceStopWithBroadcast(Context context, String pkgName) {
		context.sendBroadcast(new Intent("android.intent.action.TO_FORCE_STOP_PACKAGE." + pkgName));
		Message msg = this.killHandler.obtainMessage(0);
		msg.obj = pkgName;
		this.killHandler.sendMessageDelayed(msg, 700L);
	}

	/**
	 * Walks the recent tasks and removes each one unless a keep, reserved, test, foreground,
	 * white-list, hybrid or clone rule spares it.
	 */
	public void removeRecentTasks(String foreRunningAppName, String baseForApp, boolean includeWhiteList, ArrayList<String> whiteAppsInDb) {
		// An empty ArraySet is passed as the set argument, and a null result is treated as zero
		// tasks.
		List<RecentTaskInfo> allTasks = RecentsManager.getLaunchStateHelper().getRecentTasks2(ActivityManager.getMaxRecentTasksStatic(), -2, true, new ArraySet<Integer>(), false);
		int numTasks;
		if(allTasks == null) {
			numTasks = 0;
		} else {
			numTasks = allTasks.size();
		}

		UpSlideLog.logDebug("SpeedUpDataUtils", "removeRecentTasks numTasks is " + numTasks);
		if(numTasks != 0) {
			for(int recentInfo1 = 0; recentInfo1 < numTasks; ++recentInfo1) {
				RecentTaskInfo recentInfo = (RecentTaskInfo)allTasks.get(recentInfo1);
				// Tasks whose base intent has bit 0x800000
				// (Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS) set are skipped.
				int pkgName = recentInfo.baseIntent.getFlags() & 8388608;
				boolean userId = pkgName == 8388608;
				if(!userId) {
					Intent intent = new Intent(recentInfo.baseIntent);
					// origActivity, when present, overrides the base intent's component, so its
					// package decides the task.
					if(recentInfo.origActivity != null) {
						intent.setComponent(recentInfo.origActivity);
					}

					if(this.activityMgr != null) {
						String targetPkg = intent.getComponent().getPackageName();
						// The value compared against 0, 6 and 999 below comes from
						// recentInfo.userId, not a task id.
						int taskId = recentInfo.userId;
						// Hybrid (quick app) tasks are tracked by app id under user 6
						if(MiniProgrammerUtils.isHybridIntent(recentInfo.baseIntent) && recentInfo.baseIntent != null && recentInfo.baseIntent.getComponent() != null) {
							// When the activity class maps to an app id, the app id replaces the
							// package for the checks below.
							String appId = MiniProgrammerUtils.getAppIdByActivity(recentInfo.baseIntent.getComponent().getClassName());
							if(appId != null) {
								targetPkg = appId;
								taskId = 6;
							}
						}

						int persistentId = recentInfo.persistentId;
						// With includeWhiteList set, the isKeepPkg packages are spared, as in
						// killBgApps.
						if(!includeWhiteList || !this.isKeepPkg(targetPkg)) {
							// i Manager's task is never removed here, whatever the flags.
							if(this.iManagerPkg.equals(targetPkg)) {
								UpSlideLog.logInfo("SpeedUpDataUtils", "has dealt with i Manager before , so continue !!!");
							} else if(this.assistantPkg.equals(targetPkg)) {
								// The assistant's task is never removed; it gets a
								// recent_task_removed broadcast instead when in super power mode
								// or when it is neither white-listed nor reserved.
								if(includeWhiteList || (this.whiteListPkgs == null || !this.whiteListPkgs.contains(this.assistantPkg)) && (this.reservedPkgs == null || !this.reservedPkgs.contains(this.assistantPkg))) {
									Intent assistIntent = new Intent("intent.action.recent_task_removed");
									assistIntent.putExtra("pkg", targetPkg);
									this.context.sendBroadcastAsUser(assistIntent, UserHandle.CURRENT);
									UpSlideLog.logInfo("SpeedUpDataUtils", "send intent.action.recent_task_removed!");
								}
								UpSlideLog.logInfo("SpeedUpDataUtils", "has dealt with vivo assistant before , so continue !!!");
							} else if(this.reservedPkgs != null && this.reservedPkgs.contains(targetPkg)) {
								UpSlideLog.logInfo("SpeedUpDataUtils", "removeRecentTasks >>> mReservedPkgs provided by upslide contains it , so continue !!!");
							} else if("com.vivo.share".equals(targetPkg)) {
								UpSlideLog.logDebug("SpeedUpDataUtils", "vivoshare test, do not kill " + targetPkg);
							} else if(DeviceUtils.isDemoDevice() && this.demoVideoPkg.equals(targetPkg)) {
								UpSlideLog.logDebug("SpeedUpDataUtils", "Demo video, do not kill " + targetPkg);
							} else if(SystemFeatures.isCmccOrCtcc() && this.mtkAtciPkg.equals(targetPkg)) {
								UpSlideLog.logDebug("SpeedUpDataUtils", "MTK RW test, do not kill " + targetPkg);
							} else {
								// Engineer-mode tasks are spared while persist.sys.factory.mode is
								// "yes".
								if("com.iqoo.engineermode".equals(targetPkg)) {
									String factoryModeValue = SystemProperties.get("persist.sys.factory.mode", "no");
									if(factoryModeValue != null && "yes".equals(factoryModeValue)) {
										continue;
									}
								}

								if("com.vivo.bsptest".equals(targetPkg)) {
									UpSlideLog.logDebug("SpeedUpDataUtils", "Monkey test, do not kill " + targetPkg);
								} else if(includeWhiteList) {
									UpSlideLog.logInfo("SpeedUpDataUtils", "it is in super power mode and remove task : " + targetPkg);
									// With includeWhiteList, every task that reached here is
									// removed, with no white-list, foreground or clone checks.
									if(VHiddenAppHelper.getHiddenAppState(this.context, targetPkg, taskId) == 4) {
										UpSlideLog.logInfo("SpeedUpDataUtils", "set hiddenapp pkgName = " + targetPkg + " ret = " + VHiddenAppHelper.hideApp(this.context, targetPkg, taskId));
									}

									this.removeTaskById(recentInfo.persistentId, 16);
								} else {
									UpSlideLog.logDebug("SpeedUpDataUtils", "whiteAppsInDb.contains(pkgName) = " + whiteAppsInDb.contains(targetPkg));
									UpSlideLog.logDebug("SpeedUpDataUtils", "mHybridDatasInWhiteListDatabase.contains(pkgName) = " + this.hybridPkgs.contains(targetPkg));
									// Otherwise a task is removed only if it is not a protected
									// hybrid app under 6, not a white-listed user-0 package, not
									// upslide or the BBK launcher, and not the foreground name;
									// baseForApp is spared only while foreRunningAppName is
									// non-empty. With foreRunningAppName null and baseForApp "x",
									// x's task is removable.
									if(taskId == 6 && this.hybridPkgs.contains(targetPkg)) {
										UpSlideLog.logDebug("SpeedUpDataUtils", "this hybrid pkg need protected, nothing need to do ! : " + targetPkg + " userId = " + taskId);
									} else if((taskId != 0 || !whiteAppsInDb.contains(targetPkg)) && !this.upslidePkg.equals(targetPkg) && !"com.bbk.launcher2".equals(targetPkg) && !targetPkg.equals(foreRunningAppName) && (!targetPkg.equals(baseForApp) || TextUtils.isEmpty(foreRunningAppName))) {
										UpSlideLog.logDebug("SpeedUpDataUtils", "mDoubleDatasInWhiteListDatabase = " + this.doublePkgs);
										// Clone tasks (999) of packages in doublePkgs are kept.
										if(taskId == 999 && this.doublePkgs.contains(targetPkg)) {
											UpSlideLog.logDebug("SpeedUpDataUtils", "this pkg need protected, nothing need to do ! : " + targetPkg + " userId = " + taskId);
										} else {
											UpSlideLog.logDebug("SpeedUpDataUtils", "remove recent task of package is : " + targetPkg + " userId = " + taskId);
											if(VHiddenAppHelper.getHiddenAppState(this.context, targetPkg, taskId) == 4) {
												UpSlideLog.logInfo("SpeedUpDataUtils", "set hiddenapp pkgName = " + targetPkg + " ret = " + VHiddenAppHelper.hideApp(this.context, targetPkg, taskId));
											}

											this.removeTaskById(recentInfo.persistentId, 16);
										}
									} else {
										UpSlideLog.logDebug("SpeedUpDataUtils", "this pkg need protected, nothing need to do ! : " + targetPkg + " userId = " + taskId);
									}
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Keeps the caller's list object itself, so later add calls by the reserve helpers go into it;
	 * a null argument becomes an empty list.
	 */
	public void setReservedPkgs(List<String> reservedPkgs) {
		this.reservedPkgs = reservedPkgs;
		if(this.reservedPkgs == null) {
			this.reservedPkgs = new ArrayList();
		}

	}

	/**
	 * Removes the task through the ActivityManager service binder; a RemoteException is logged and
	 * not rethrown.
	 */
	public void removeTaskById(int id, int flags) {
		try {
			UpSlideLog.logDebug("SpeedUpDataUtils", "removeRecentTask  taskId = " + id);
			ActivityManager.getService().removeTask(id);
		} catch (RemoteException e) {
			UpSlideLog.logDebugWithThrowable("SpeedUpDataUtils", "Failed to remove task=" + id, e);
		}
	}

	/**
	 * With includeWhiteList the broadcast always goes out; otherwise it is withheld when i Manager
	 * is the source, white-listed or reserved.
	 */
	private void sendRemoveRecentTaskIfNeeded(Context context, String srcName, boolean includeWhiteList) {
		String thirdPkg = "com.iqoo.secure";
		if(includeWhiteList) {
			context.sendBroadcast(new Intent("intent.action.remove_recent_task"));
		} else if(thirdPkg.equals(srcName)) {
			UpSlideLog.logDebug("SpeedUpDataUtils", "resource is i manager , don\'t kill i manager !");
		} else if(this.whiteListPkgs != null && this.whiteListPkgs.contains(thirdPkg)) {
			UpSlideLog.logDebug("SpeedUpDataUtils", "i manager is in white list , and not in super power mode , don\'t kill i manager !");
		} else if(this.reservedPkgs != null && this.reservedPkgs.contains(thirdPkg)) {
			UpSlideLog.logDebug("SpeedUpDataUtils", "we should reserve i manager!");
		} else {
			context.sendBroadcast(new Intent("intent.action.remove_recent_task"));
		}

	}

	/**
	 * The eventId argument goes in as the second writeData value; writing only happens when the
	 * collector's control info for collectEventId is on.
	 */
	public void writeCollectData(String eventId, long beforeMemory, long afterMemory, long duration, int clearNum, HashMap<String, String> prop) {
		if(this.collectData == null) {
			this.collectData = new VivoCollectData(this.context);
		}

		if(this.collectData.getControlInfo(collectEventId)) {
			this.collectData.writeData(collectEventId, eventId, beforeMemory, afterMemory, duration, clearNum, prop);
		}

	}

	/**
	 * The command is logged when debugLog is set, then passed to the daemon.
	 */
	private void killProcessByCmd(String cmd) {
		if(debugLog) {
			UpSlideLog.logInfo("SpeedUpDataUtils", "killProcessUseCmd : " + cmd);
		}

		this.runShellCmd(cmd);
	}

	/**
	 * The daemon proxy is fetched again when null, so a service that was not up at construction
	 * can still be reached; runShell failures are logged, not thrown.
	 */
	private void runShellCmd(String cmd) {
		if(this.daemonProxy == null) {
			this.daemonProxy = VivoDmServiceProxy.asInterface(ServiceManager.getService("vivo_daemon.service"));
		}

		if(this.daemonProxy != null) {
			try {
				int result = this.daemonProxy.runShell(cmd);
				if(debugLog) {
					UpSlideLog.logDebug("SpeedUpDataUtils", "run shell sync cmd sucess, result " + result);
				}
			} catch (Exception e) {
				UpSlideLog.logError("SpeedUpDataUtils", "run shell cmd failed!" + e);
			}
		} else {
			UpSlideLog.logError("SpeedUpDataUtils", "Cannot connect to the " + "vivo_daemon.service");
		}

	}

	/**
	 * Returns true only when Settings.System floatmode equals 2; a null resolver or any lookup
	 * failure yields false.
	 */
	private boolean isUnderSplitScreen(Context context) {
		boolean underSpliteScreenMode = false;
		ContentResolver resolver = context.getContentResolver();
		if(resolver != null) {
			try {
				int value = Settings.System.getInt(resolver, "floatmode", 0);
				if(value == 2) {
					underSpliteScreenMode = true;
				}
			} catch (Exception e) {
				;
			}

			UpSlideLog.logDebug("SpeedUpDataUtils", "get underSpliteScreenMode is : " + underSpliteScreenMode);
		}

		return underSpliteScreenMode;
	}

	/**
	 * Same "package/service" trimming as the default input method; returns the raw value when it
	 * is null or empty.
	 */
	private String getInputMethodBackup(Context context) {
		String inputMethod = Settings.System.getString(context.getContentResolver(), "com.vivo.smartmultiwindow.inputmethod.backup");
		if(!TextUtils.isEmpty(inputMethod)) {
			inputMethod = inputMethod.substring(0, inputMethod.indexOf("/"));
		}

		UpSlideLog.logDebug("SpeedUpDataUtils", "get inputMethod is : " + inputMethod);
		return inputMethod;
	}

    /**
     * Records only when the caller is upslide: event "106634" with before 1000 and after 1350
     * gives duration 350, plus p_count and p_volume as strings.
     */
    public void reportSpeedUpStats(String pkgName, long time_before, long time_after, int clearedAppsCount, long memoryFreed) {
        long duration = time_after - time_before;

        HashMap<String, String> prop = new HashMap<String, String>();

        prop.put("p_count", String.valueOf(clearedAppsCount));
        prop.put("p_volume", String.valueOf(memoryFreed));

        if (upslidePkg.equals(pkgName)) {
            writeCollectData("106634", time_before, time_after, duration, 1, prop);
        }
    }

	/**
	 * Creates the observeDbThread looper and its handler, registers the config-update receiver and
	 * the provider observer, and queues the first white-list refresh; the constructor depends on
	 * workHandler existing when it returns.
	 */
	public void startObserveDbAndFile() {
		UpSlideLog.logDebug("SpeedUpDataUtils", "startObserveDBandFile >> mHasRegistered = " + this.hasRegistered);
		if(!this.hasRegistered) {
			this.hasRegistered = true;
			this.resolver = this.context.getContentResolver();
			this.handlerThread = new HandlerThread("observeDbThread");
			this.handlerThread.start();
			if(this.workHandler == null) {
				this.workHandler = new Handler(this.handlerThread.getLooper());
			}

			// Reacts to the unified-config finish broadcast by reloading the config lists when the
			// speeding_up identifier is included.
			this.configReceiver = new ConfigChangedReceiver();
			IntentFilter filter = new IntentFilter("com.vivo.daemonService.unifiedconfig.update_finish_broadcast_SecureDaemonservice");
			this.context.registerReceiver(this.configReceiver, filter);
			// Posting the refresh right after registering fills the white-list caches without
			// waiting for a provider change.
			if(this.whiteListObserver == null) {
				this.whiteListObserver = new WhiteListObserver(this.workHandler);
				this.whiteListObserver.registerObservers();
				this.workHandler.post(this.whiteListObserver.getRefreshTask());
			}

		}
	}

	/**
	 * Reuses the observer's single refresh task; needs startObserveDbAndFile to have run so
	 * workHandler and the observer exist.
	 */
	public void refreshWhiteListCache() {
		this.workHandler.post(this.whiteListObserver.getRefreshTask());
	}

	/**
	 * Clock, messaging, dialer, SIM contacts and contacts packages; used only when
	 * includeWhiteList is set.
	 */
	private boolean isKeepPkg(String pkgName) {
		return pkgName.equals(this.clockPkg)
                || pkgName.equals(this.mmsPkg)
                || pkgName.equals(this.dialerPkg)
                || pkgName.equals(this.simContactsPkg)
                || pkgName.equals(contactsPkg);
	}

	/**
	 * Reads the item texts of one list tag; the contacts package is always dropped, so
	 * <item>a</item><item>com.android.contacts</item> yields [a].
	 */
	public static ArrayList<String> readConfigValues(Context context, String nodeKey, String nodeTag, String nodeBasic, String filePath, String fileAsset) {
		ArrayList<String> values = new ArrayList();
		NodeList nodes = parseConfigNodes(context, nodeTag, nodeBasic, filePath, fileAsset);
		// When the local file gives no nodes, parseConfigNodes is retried with an empty file path.
		if(nodes == null || nodes.getLength() == 0) {
			UpSlideLog.logDebug("SpeedUpDataUtils", "Resolve the new config file faild! Use the local config file!");
			nodes = parseConfigNodes(context, nodeTag, nodeBasic, "", fileAsset);
		}

		if(nodes != null) {
			int length = nodes.getLength();

			for(int i = 0; i < length; ++i) {
				Node node = nodes.item(i);
				// Only children named nodeKey count; whitespace text nodes between items are named
				// "#text" and are skipped.
				if(node.getNodeName().equals(nodeKey)) {
					String pkgName = node.getFirstChild().getNodeValue();
					if(!contactsPkg.equals(pkgName)) {
						values.add(pkgName);
					}
				}
			}
		}

		return values;
	}

	/**
	 * Returns the children of the first nodeTag element whose parent is named nodeBasic, text
	 * nodes included, or null when no such element exists or reading fails.
	 */
	public static NodeList parseConfigNodes(Context context, String nodeTag, String nodeBasic, String filePath, String fileAsset) {
		InputStream ins = null;
		Document doc = null;
		NodeList nodeList = null;

		try {
			// Prefer the downloaded config file, else fall back to the bundled asset
			File file = new File(filePath);
			if(!file.exists()) {
				ins = context.getAssets().open(fileAsset);
			} else {
				ins = new FileInputStream(file);
			}

			if(ins == null) {
				return nodeList;
			}

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = factory.newDocumentBuilder();
			doc = documentBuilder.parse(ins);
			Element rootElement = doc.getDocumentElement();
			// getElementsByTagName searches the whole tree, so a same-named tag under another
			// parent is passed over by the parent check below.
			NodeList itemNodeList = rootElement.getElementsByTagName(nodeTag);
			int index = itemNodeList.getLength();

			int i;
			for (i = 0; i < index; ++i) {
				Node node = itemNodeList.item(i);
				Node nodeParent = node.getParentNode();
				if(nodeParent.getNodeName().equals(nodeBasic)) {
					break;
				}
			}

			// Reaching the end means no element sat under nodeBasic, so null is returned.
			if(i == index) {
				return nodeList;
			}

			nodeList = itemNodeList.item(i).getChildNodes();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(ins != null) {
				try {
					ins.close();
				} catch (IOException e) {
					UpSlideLog.logError("SpeedUpDataUtils", "close file error : " + e.getMessage());
				}
			}

		}

		return nodeList;
	}

	/**
	 * Returns the concatenated blob column of every matching provider row, or an empty string when
	 * the cursor is null or the query throws.
	 */
	public static String queryConfigContent(Context context, String uri, String configName, String configType, String configVersion, String configIdentifier) {
		int id = 0;
		String targetIdentifier = "";
		String fileVersion = "";
		StringBuffer content = new StringBuffer();
		ContentResolver resolver = context.getContentResolver();
		String[] projection = new String[]{configName, configType, configVersion, configIdentifier};
		Cursor cursor = null;

		try {
			Uri dataUri = Uri.parse(uri);
			// The projection is null and the four identifying values go in the selectionArgs slot.
			cursor = resolver.query(dataUri, (String[])null, (String)null, projection, (String)null);
			UpSlideLog.logDebug("SpeedUpDataUtils", "get cursor is : " + cursor);
			if(cursor == null) {
				UpSlideLog.logDebug("SpeedUpDataUtils", "cursor is null, lock failed, continue checking for update!");
			} else {
				// Columns are read by position: id, identifier, version, then the blob.
				for(boolean hasNext = cursor.moveToNext(); hasNext; hasNext = cursor.moveToNext()) {
					id = cursor.getInt(0);
					targetIdentifier = cursor.getString(1);
					fileVersion = cursor.getString(2);
					byte[] data = cursor.getBlob(3);
					// Each blob is decoded with the platform default charset and appended, so
					// several rows join into one string.
					content.append(new String(data));
				}
			}
		} catch (Exception e) {
			UpSlideLog.logDebug("SpeedUpDataUtils", "open database error!");
			e.printStackTrace();
		} finally {
			if(cursor != null) {
				cursor.close();
			}

		}

		UpSlideLog.logDebug("SpeedUpDataUtils", "id is : " + id + " ; targetIdentifier is : " + targetIdentifier + " ; fileVersion is : " + fileVersion + " ; content is : " + content.toString());
		return content.toString();
	}

	/**
	 * Creates the file if needed and overwrites it; a write failure is printed, not thrown, and
	 * may leave a partial file.
	 */
	public static void writeConfigFile(String localPath, String content) {
		FileWriter fileWriter = null;
		BufferedWriter bufferedWriter = null;

		try {
			File file = new File(localPath);
			if(!file.exists()) {
				file.createNewFile();
			}

			// FileWriter without append truncates existing content.
			fileWriter = new FileWriter(file.getAbsoluteFile());
			bufferedWriter = new BufferedWriter(fileWriter);
			bufferedWriter.write(content);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing the BufferedWriter flushes the content; the second close on fileWriter is
			// then harmless.
			if(bufferedWriter != null) {
				try {
					bufferedWriter.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if(fileWriter != null) {
				try {
					fileWriter.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

	}

	/**
	 * Each helper checks contains before adding, so repeated calls add nothing twice.
	 */
	private void loadAllLists() {
		this.addDmPkgIfNeeded();
		this.reserveCmccHallIfNeeded();
		this.reserveSmartKeyIfNeeded();
		this.addGameCubePkgs();
	}

	private void addDmPkgIfNeeded() {
	    if (DeviceUtils.isOpDmStandard()) {
            UpSlideLog.logInfo("SpeedUpDataUtils", "DMVersion true");
            if (!this.protectedPkgs.contains(dmPkgName)) {
                UpSlideLog.logInfo("SpeedUpDataUtils", "Add DM pkg to speed up protected list. Pkg name = " + dmPkgName);
                this.protectedPkgs.add(dmPkgName);
            }
        }
	}

	/**
	 * The mobile business hall package is reserved on CMCC_RW operator entries or while the CN-YD
	 * boot alarm is pending.
	 */
	private void reserveCmccHallIfNeeded() {
		if(((this.opEntry != null && this.opEntry.contains("CMCC_RW")) || this.bootAlarmPending) && !this.reservedPkgs.contains("com.greenpoint.android.mc10086.activity")) {
			UpSlideLog.logDebug("SpeedUpDataUtils", "reserveCmccMobileBussinessHallIfNeeded");
			this.reservedPkgs.add("com.greenpoint.android.mc10086.activity");
		}

	}

	/**
	 * The SmartKey package is reserved only while back_flashlight_state is 1.
	 */
	private void reserveSmartKeyIfNeeded() {
	    int openSmartKey = Settings.System.getInt(this.context.getContentResolver(), "back_flashlight_state", 0);
        boolean isSmartKeyLightOn = openSmartKey == 1;
        if(isSmartKeyLightOn && !this.reservedPkgs.contains("com.vivo.SmartKey")) {
            this.reservedPkgs.add("com.vivo.SmartKey");
        }
    }

	/**
	 * Game cube joins the command-kill list, so its main process is killed by pid while the two
	 * processes below are excluded; rerun each time because a config reload replaces the list.
	 */
	private void addGameCubePkgs() {
		if(!this.commandKillPkgs.contains(gameCubePkg)) {
			this.commandKillPkgs.add(gameCubePkg);
		}

		String tmp = "com.vivo.gamecube:assistantui";
		if(!this.excludedProcessNames.contains(tmp)) {
			this.excludedProcessNames.add(tmp);
		}

		tmp = "com.vivo.gamecube:daemon";
		if(!this.excludedProcessNames.contains(tmp)) {
			this.excludedProcessNames.add(tmp);
		}

	}

	/**
	 * Copies five fields; mProcessInfo and priority are left for the caller to set, as the clone
	 * pairing does.
	 */
	private void copyAppInfo(RunningAppInfo src, RunningAppInfo dst) {
		dst.packageName = src.packageName;
		dst.taskInfo = src.taskInfo;
		dst.appInfo = src.appInfo;
		dst.isForeground = src.isForeground;
		dst.lastUsedTime = src.lastUsedTime;
	}

	/**
	 * One-shot listener for the boot alarm registered by handleCustomizeCnYd.
	 */
	private class AlarmReceiver extends BroadcastReceiver {
		private AlarmReceiver() {
		}

		public void onReceive(Context context, Intent intent) {
			if("vivo.intent.action.ALARM_ALERT".equals(intent.getAction())) {
				UpSlideLog.logDebug("SpeedUpDataUtils", "AlarmManagerReceiver >> Receive vivo.intent.action.ALARM_ALERT");
				// Unregisters itself and clears bootAlarmPending, which stops
				// reserveCmccHallIfNeeded from reserving on that ground.
				SpeedUpManager.this.context.unregisterReceiver(SpeedUpManager.this.alarmReceiver);
				SpeedUpManager.this.bootAlarmPending = false;
			}

		}
	}

	/**
	 * Reloads the four config lists when the unified-config update names speeding_up.
	 */
	private class ConfigChangedReceiver extends BroadcastReceiver {
		private ConfigChangedReceiver() {
		}

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			UpSlideLog.logInfo("SpeedUpDataUtils", "ConfigFileChangedReceiver: " + action);
			List idList;
			if("com.vivo.daemonService.unifiedconfig.update_finish_broadcast_SecureDaemonservice".equals(action)) {
				// The identifiers extra counts only as a String[]; any other type or a missing
				// extra is ignored.
				Object bundle_data = intent.getExtras() != null ? intent.getExtras().get("identifiers") : null;
				if(bundle_data instanceof String[]) {
					String[] ids = (String[]) bundle_data;
					idList = Arrays.asList(ids);
				} else {
					idList = null;
				}

				if(idList != null && idList.contains("speeding_up")) {
					SpeedUpManager.this.workHandler.post(new Runnable() {
						public void run() {
							String config = SpeedUpManager.queryConfigContent(SpeedUpManager.this.context, "content://com.vivo.abe.unifiedconfig.provider/configs", "SecureDaemonservice", "1", "1.0", "speeding_up");
							if(!TextUtils.isEmpty(config)) {
								SpeedUpManager.writeConfigFile(SpeedUpManager.this.localConfigPath, config);
								// Unlike the constructor's first load, lists are replaced under
								// the lock and only when the provider returned content.
								synchronized(SpeedUpManager.lock) {
									SpeedUpManager.this.protectedPkgs = SpeedUpManager.readConfigValues(SpeedUpManager.this.context, SpeedUpManager.this.itemTag, SpeedUpManager.this.protectedAppsTag, SpeedUpManager.this.rootTag, SpeedUpManager.this.localConfigPath, SpeedUpManager.this.configFileName);
									SpeedUpManager.this.multitaskPkgs = SpeedUpManager.readConfigValues(SpeedUpManager.this.context, SpeedUpManager.this.itemTag, SpeedUpManager.this.multitaskAppsTag, SpeedUpManager.this.rootTag, SpeedUpManager.this.localConfigPath, SpeedUpManager.this.configFileName);
									SpeedUpManager.this.delayKillPkgs = SpeedUpManager.readConfigValues(SpeedUpManager.this.context, SpeedUpManager.this.itemTag, SpeedUpManager.this.delayKillAppsTag, SpeedUpManager.this.rootTag, SpeedUpManager.this.localConfigPath, SpeedUpManager.this.configFileName);
									SpeedUpManager.this.commandKillPkgs = SpeedUpManager.readConfigValues(SpeedUpManager.this.context, SpeedUpManager.this.itemTag, SpeedUpManager.this.commandKillAppsTag, SpeedUpManager.this.rootTag, SpeedUpManager.this.localConfigPath, SpeedUpManager.this.configFileName);
									RecentTaskUtils.setRecentPackages(SpeedUpManager.this.commandKillPkgs);
								}
							}

						}
					});
				}
			}

		}
	}

	/**
	 * Watches the white-list and background start-up providers on the work handler and keeps one
	 * shared refresh task.
	 */
	private class WhiteListObserver extends ContentObserver {
		private Handler handler;
		private Runnable refreshTask;

		public WhiteListObserver(Handler handler) {
			super(handler);
			this.handler = handler;
		}

		/**
		 * Creates the refresh runnable once, so removeCallbacks in onChange can cancel the same
		 * instance.
		 */
		public Runnable getRefreshTask() {
			if(this.refreshTask == null) {
				this.refreshTask = new Runnable() {
					public void run() {
						UpSlideLog.logDebug("SpeedUpDataUtils", "update list info !!!");
						// Each query replaces its list with a new object; a failed query leaves an
						// empty or partial list rather than the previous one.
						SpeedUpManager.this.whiteListPkgs = SpeedUpManager.this.queryStringColumns(SpeedUpManager.this.whiteListUri, new String[]{"pkgname"}, "app_type=0", null, null);
						UpSlideLog.logDebug("SpeedUpDataUtils", " mDatasInWhiteListDatabase is : " + String.valueOf(SpeedUpManager.this.whiteListPkgs));
						SpeedUpManager.this.hybridPkgs = SpeedUpManager.this.queryStringColumns(SpeedUpManager.this.whiteListUri, new String[]{"pkgname"}, "app_type=6", null, null);
						UpSlideLog.logDebug("SpeedUpDataUtils", " mHybridDatasInWhiteListDatabase is : " + String.valueOf(SpeedUpManager.this.hybridPkgs));
						SpeedUpManager.this.doublePkgs = SpeedUpManager.this.queryStringColumns(SpeedUpManager.this.whiteListUri, new String[]{"pkgname"}, "app_type=5", null, null);
						UpSlideLog.logDebug("SpeedUpDataUtils", " mDoubleDatasInWhiteListDatabase is : " + String.valueOf(SpeedUpManager.this.doublePkgs));
						// The background start-up list holds packages whose currentstate is 0.
						SpeedUpManager.this.bgStartUpPkgs = SpeedUpManager.this.queryStringColumns(SpeedUpManager.this.bgStartUpUri, new String[]{"pkgname"}, "currentstate=0", null, null);
						UpSlideLog.logDebug("SpeedUpDataUtils", " mDatasInBgStartUpDatabase is : " + String.valueOf(SpeedUpManager.this.bgStartUpPkgs));
					}
				};
			}

			return this.refreshTask;
		}

		/**
		 * Both registrations use user -1; the second is wrapped so a missing permission provider
		 * does not stop the white-list observer.
		 */
		public void registerObservers() {
			SpeedUpManager.this.resolver.registerContentObserver(SpeedUpManager.this.whiteListUri, false, this, -1);

			try {
				SpeedUpManager.this.resolver.registerContentObserver(SpeedUpManager.this.bgStartUpUri, false, this, -1);
			} catch (Exception e) {
				e.printStackTrace();
				UpSlideLog.logDebug("SpeedUpDataUtils", "registerContentObserver(BG_STARTUP_CONTENT_URI) failed.");
			}

		}

		/**
		 * Debounces changes: each one cancels the pending refresh and reposts it 100 ms later, so
		 * three changes 40 ms apart cause one refresh.
		 */
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			if(this.refreshTask != null) {
				this.handler.removeCallbacks(this.refreshTask);
			}

			this.getRefreshTask();
			this.handler.postDelayed(this.refreshTask, 100L);
		}
	}
}
