/*
 * Mirrors navigation-related secure settings into NavigationConfiguration, and reloads its
 * accident-prevention package list on a broadcast. The constructor registers one SettingsObserver
 * for every watched key, plus the broadcast receiver. The switch-app key is watched only on
 * app-list models. init then applies the current values of all keys except switch-app, so the
 * configuration is in sync before any change arrives. Each change is routed by URI to a handler
 * that reads the setting with a default and pushes it into the configuration. The gesture-on,
 * icon-order and gesture-mode handlers also report usage through VivoCollectData.
 */
package com.vivo.upslide.navigation;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.vivo.common.VivoCollectData;
import com.vivo.upslide.utils.DoubleTapDetector;
import com.vivo.upslide.utils.SettingsUtils;
import com.vivo.upslide.utils.SystemFeatures;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.HashMap;

public class NavigationUpdateMonitor {

	private Context context;
	private NavigationConfiguration navSettings;

	private SettingsObserver settingsObserver;

	private FullscreenPreventionReceiver fullscreenReceiver;

	NavigationUpdateMonitor(Context context, NavigationConfiguration navSettings) {
		this.context = context;
		this.navSettings = navSettings;
		// With a null handler, onChange is delivered directly on a binder thread, not on the main
		// thread.
		settingsObserver = new SettingsObserver(null);
		fullscreenReceiver = new FullscreenPreventionReceiver();
		ContentResolver resolver = context.getContentResolver();
		// Descendant notification is on, but the observer compares exact URIs, so only these keys
		// reach a handler.
		resolver.registerContentObserver(
				Settings.Secure.getUriFor("navigation_gesture_on"),
				true, settingsObserver);
		resolver.registerContentObserver(
				Settings.Secure.getUriFor("navigation_icon_order"),
				true,
				settingsObserver);
		resolver.registerContentObserver(Settings.Secure.getUriFor(
				"nav_bar_landscape_position"),
				true,
				settingsObserver);
		resolver.registerContentObserver(
				Settings.Secure.getUriFor("navigation_home_indicator_icon_style"),
				true,
				settingsObserver);
		resolver.registerContentObserver(
				Settings.Secure.getUriFor("navigation_gesture_mode"),
				true,
				settingsObserver);
		// On these models the switch-app key is observed, but it has no initial read in init.
		if (SystemFeatures.isInAppListModels()) {
			resolver.registerContentObserver(
					Settings.Secure.getUriFor("navigation_switch_app"),
					true,
					settingsObserver);
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("vivo.intent.action.UPDATE_FULLSCREEN_PREVENTION_LIST");
		context.registerReceiver(fullscreenReceiver, filter);
		init();
	}

	private void init() {
		UpSlideLog.logDebug("NavigationUpdateMonitor", "init");
		handleGestureOnChanged();
		handleIconOrderChanged();
		handleLandscapePositionChanged();
		handleIndicatorStyleChanged();
		handleGestureModeChanged();
	}

	private void handleGestureOnChanged() {
		int gestureOn = SettingsUtils.SecureSettings.getInt(context,
				"navigation_gesture_on", 0);
		UpSlideLog.logDebug("NavigationUpdateMonitor",
				"handleNavigationGestureChanged >> val = " + gestureOn);
		navSettings.setNavigationMode(gestureOn);
		// Every navigation-mode change clears the double-tap detector's pressed state.
		DoubleTapDetector.getInstance().setDoublePressed(false);
		collectUserData();
	}

	private void handleIconOrderChanged() {
		// An unset order falls back to "recent;home;back", the same default used throughout this
		// class.
		String val = SettingsUtils.SecureSettings.getString(context,
                "navigation_icon_order",
                "recent;home;back");
		UpSlideLog.logDebug("NavigationUpdateMonitor",
				"handleNavBarKeysOrderChanged >> val = " + val);
		navSettings.setNavBarKeysOrder(val);
		collectUserData();
	}

	private void handleLandscapePositionChanged() {
		// Only the value 1 means landscape always right; anything else, including an unset key, is
		// false.
		boolean landscapeAlwaysRight = SettingsUtils.SecureSettings.getInt(context,
				"nav_bar_landscape_position", 0) == 1;
		navSettings.setAccidentPreventionOn(landscapeAlwaysRight);
		UpSlideLog.logDebug("NavigationUpdateMonitor",
				"handleNavBarLandscapePositionChanged >> landscapeAlwaysRight = "
						+ landscapeAlwaysRight);
	}

	private void handleIndicatorStyleChanged() {
		// The style value, 10 when unset, is handed to setSwipeThreshold unchanged.
		int style = SettingsUtils.SecureSettings.getInt(context,
				"navigation_home_indicator_icon_style",
                10);
		navSettings.setSwipeThreshold(style);
		UpSlideLog.logDebug("NavigationUpdateMonitor",
				"handleIndicatorStyleChanged >> style = " + style);
	}

	private void handleSwitchAppChanged() {
		boolean enable = SettingsUtils.SecureSettings.getInt(
				context, "navigation_switch_app", 0) == 1;
		navSettings.setNavigationSwitch(enable);
		UpSlideLog.logDebug("NavigationUpdateMonitor",
				"handleSwitchAppChanged >> enable = " + enable);
	}

	private void handleGestureModeChanged() {
		int mode = SettingsUtils.SecureSettings.getInt(context,
				"navigation_gesture_mode",
                2);
		if (mode == 0) {
			// Old gesture mode: migrate to a new mode based on the icon order.
			PreferenceManager.getDefaultSharedPreferences(context.createDeviceProtectedStorageContext())
					.edit().putBoolean("old_user_need_back_new_gesture_tip", true).apply();
			String iconOrder = SettingsUtils.SecureSettings.getString(
					context,
					"navigation_icon_order",
                    "recent;home;back");
			String[] iconOrders = null;
			try {
				iconOrders = iconOrder.split(";");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// An order starting with back gives mode 3 and any other first key gives mode 2. For
			// example, "back;home;recent" gives 3, and the default order gives 2.
			if (iconOrders != null && iconOrders.length >= 1) {
				if ("back".equals(iconOrders[0])) {
					mode = 3;
				} else {
					mode = 2;
				}
			}
			UpSlideLog.logDebug("NavigationUpdateMonitor",
					"old user, mode = " + mode);
			// Writing the new mode back fires this observer again; that pass reads 3 or 2, so the
			// migration does not repeat.
			SettingsUtils.SecureSettings.putInt(context,
					"navigation_gesture_mode", mode);
		}

		navSettings.setNavigationStyle(mode);
		UpSlideLog.logDebug("NavigationUpdateMonitor",
				"handleGestureModeChanged: mode = " + mode);
		collectUserData();
	}

	private void collectUserDataAsync() {
		UpSlideLog.logDebug("NavigationUpdateMonitor", "collectUserDataForNavigationAsync");
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				try {
					collectUserDataAsync();
				} catch (Exception e) {
					UpSlideLog.logDebug(
							"NavigationUpdateMonitor", "collectUserDataForNavigation() occurs an "
							+ "internal error.");
				}
			}
		});
	}

    private void collectUserData() {
        VivoCollectData vcd = new VivoCollectData(context);
        // Reports only when the control info for "1063" allows it. The report re-reads all three
        // settings rather than using the caller's value.
        if (!(vcd.getControlInfo("1063"))) {
            UpSlideLog.logDebug("NavigationUpdateMonitor",
                    "collectUserDataForNavigation >> can not collect user data!");
        } else {
            String iconOrder = SettingsUtils.SecureSettings.getString(
                    context, "navigation_icon_order",
                    "recent;home;back");
            int gestureOn = SettingsUtils.SecureSettings.getInt(context,
                    "navigation_gesture_on", 0);
            int gestureMode = SettingsUtils.SecureSettings.getInt(context,
                    "navigation_gesture_mode",
                    2);
            // ng stays "0" when gestures are off or the mode lies outside 0–4. Modes 0–4 map to
            // "1", "3", "4", "5", "6"; for example, gestures on with mode 2 report "4".
            String ng = "0";
            if (1 == gestureOn) {
                switch (gestureMode) {
                    case 0:
                        ng = "1";
                        break;
                    case 1:
                        ng = "3";
                        break;
                    case 2:
                        ng = "4";
                        break;
                    case 3:
                        ng = "5";
                        break;
                    case 4:
                        ng = "6";
                        break;
                    default:
                        break;
                }
            }

            HashMap<String, String> params = new HashMap<String, String>(1);
            params.put("n_g", ng);
            // "0" only for the exact default order; any other string, including a reordering,
            // gives "1".
            String order = "recent;home;back".equals(iconOrder)? "0" : "1";
            params.put("n_i", order);
            // Start and end timestamps are both the current time, taken by two separate calls.
            vcd.writeData("1063", "106322", System.currentTimeMillis(),
                    System.currentTimeMillis(), 0L, 1, params);
        }
    }

	/**
	 * Routes each change to its handler by exact URI. The one-argument onChange forwards with a
	 * null URI, which is then dropped.
	 */
	private class SettingsObserver extends ContentObserver {

		public SettingsObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			this.onChange(selfChange, null);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// A change that arrives without a URI can't be routed and is ignored.
			if (uri != null) {
				super.onChange(selfChange, uri);
				if (uri.equals(Settings.Secure.getUriFor(
						"navigation_gesture_on"))) {
					handleGestureOnChanged();
				} else if (uri.equals(Settings.Secure.getUriFor(
						"navigation_icon_order"))) {
					handleIconOrderChanged();
				} else if (uri.equals(Settings.Secure.getUriFor(
						"nav_bar_landscape_position"))) {
					handleLandscapePositionChanged();
				} else if (uri.equals(Settings.Secure.getUriFor(
						"navigation_home_indicator_icon_style"))) {
					handleIndicatorStyleChanged();
				} else if (uri.equals(Settings.Secure.getUriFor(
						"navigation_switch_app"))) {
					handleSwitchAppChanged();
				} else if (uri.equals(Settings.Secure.getUriFor(
						"navigation_gesture_mode"))) {
					handleGestureModeChanged();
				}
			}
		}
	}

	/**
	 * Reloads the accident-prevention package list when the fullscreen-prevention broadcast
	 * arrives. The action is checked again even though the filter registers only that one.
	 */
	private class FullscreenPreventionReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("vivo.intent.action.UPDATE_FULLSCREEN_PREVENTION_LIST"
					.equals(intent.getAction())) {
				UpSlideLog.logDebug("NavigationUpdateMonitor",
						"ACTION_UPDATE_FULLSCREEN_PREVENTION_LIST");
				if (navSettings != null) {
					navSettings.loadAccidentPreventionPackages();
				}
			}
		}
	}
}
