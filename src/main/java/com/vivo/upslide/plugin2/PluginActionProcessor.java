/*
 * Receives six shortcut-center actions through LocalBroadcastManager, so only broadcasts sent
 * within this process arrive. Each action becomes a call on the UpSlideContentHelper or a call
 * back into the ShortcutPluginHost. The context and controller both come from the host given to
 * the constructor. registerReceiver2 and unregisterReceiver2 switch a single receiver on and off,
 * guarded by the registered flag, and every delivered intent goes through dispatchAction.
 */
package com.vivo.upslide.plugin2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.vivo.upslide.UpSlideContentHelper;
import com.vivo.upslide.utils.UpSlideLog;

public class PluginActionProcessor {

    private Context context;

    private UpSlideContentHelper upSlideController;

    private ShortcutPluginHost pluginHost;

    /**
     * Prevents registering the same receiver twice and prevents unregistering one that was never
     * registered.
     */
    private boolean registered;

    /**
     * A single receiver instance, so the object passed to unregister is the same one that was
     * registered.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dispatchAction(intent);
        }
    };

    public PluginActionProcessor (ShortcutPluginHost pluginHost) {
        this.pluginHost = pluginHost;
        this.context = pluginHost.getContext();
        this.upSlideController = pluginHost.getHost();
    }

    /**
     * Repeated calls while registered do nothing. The filter is built fresh each time a
     * registration actually happens.
     */
    public void registerReceiver2() {
        if (!registered) {
            registered = true;
            IntentFilter filter = new IntentFilter();
            UpSlideLog.logInfo(TAG, "tips: " + ACTION_TIPS);
            filter.addAction(ACTION_TIPS);
            filter.addAction(ACTION_UPSLIDE_PANEL);
            filter.addAction(ACTION_SHORTCUT_PANEL);
            filter.addAction(ACTION_START_SHORTCUT_DISMISS_KEYGUARD);
            filter.addAction(ACTION_START_INTENT_DISMISS_KEYGUARD);
            filter.addAction(ACTION_DISMISS_KEYGUARD);
            LocalBroadcastManager.getInstance(context).registerReceiver(
                    receiver, filter);
        }
    }

    /**
     * Does nothing unless currently registered, which lets unload call it even when loading failed
     * and nothing was registered.
     */
    public void unregisterReceiver2() {
        if (registered) {
            registered = false;
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }

    private void dispatchAction(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        UpSlideLog.logInfo(TAG, "onReceive plugin action: " + action);
        // The tips, upslide panel and shortcut panel actions each read a boolean data extra, which
        // defaults to false when absent, and pass it straight to the controller.
        if (ACTION_TIPS.equals(action)) {
            boolean show = intent.getBooleanExtra("data", false);
            UpSlideLog.logInfo(TAG, "show tips: " + show);
            upSlideController.updateNewShortcutGuide(show);
        } else if (ACTION_UPSLIDE_PANEL.equals(action)) {
            boolean show = intent.getBooleanExtra("data", false);
            upSlideController.setHostOverlay(show);
        } else if (ACTION_SHORTCUT_PANEL.equals(action)) {
            boolean show = intent.getBooleanExtra("data", false);
            upSlideController.toggleShortcutCenter(show);
        } else if (ACTION_START_SHORTCUT_DISMISS_KEYGUARD.equals(action)) {
            // The host overlay is turned off first. The package name is read, and the shortcut
            // launched, only later inside the runnable given to postToHost.
            upSlideController.setHostOverlay(false);
            upSlideController.postToHost(() -> {
                String pkgName = intent.getStringExtra("data");
                pluginHost.launchShortcut(pkgName);
            });
        } else if (ACTION_START_INTENT_DISMISS_KEYGUARD.equals(action)) {
            // The data extra must be a parcelable Intent; when it is missing, nothing is started.
            Intent data = intent.getParcelableExtra("data");
            if (data != null) {
                upSlideController.startHostActivity(data);
            }
        } else if (ACTION_DISMISS_KEYGUARD.equals(action)) {
            // All extras are forwarded as one bundle, which the host sends to the plugin as the
            // extras state. The bundle is null when the broadcast carried no extras.
            upSlideController.postToHost(() -> {
                pluginHost.notifyExtras(intent.getExtras());
            });
        }
    }

    private static final String TAG = "ShortPluginActionProcessor";

    private static final String ACTION_TIPS = "com.vivo.shortcutcenter.action.ACTION_TIPS";

    private static final String ACTION_SHORTCUT_PANEL = "com.vivo.shortcutcenter.action.ACTION_SHORTCUT_PANEL";

    private static final String ACTION_UPSLIDE_PANEL = "com.vivo.shortcutcenter.action.ACTION_UPSLIDE_PANEL";

    private static final String ACTION_START_SHORTCUT_DISMISS_KEYGUARD = "com.vivo.shortcutcenter.action.ACTION_START_SHORTCUT_DISMISS_KEYGUARD";

    private static final String ACTION_START_INTENT_DISMISS_KEYGUARD = "com.vivo.shortcutcenter.action.ACTION_START_INTENT_DISMISS_KEYGUARD";

    private static final String ACTION_DISMISS_KEYGUARD = "com.vivo.shortcutcenter.action.ACTION_DISMISS_KEYGUARD";

}
