/*
 * Tile for a feature stored in the secure setting "floating_ball_enabled", where any nonzero value
 * means on. A click flips the setting on a background thread. When switching on without recorded
 * network consent, outside overseas builds, a consent dialog comes first; confirming records the
 * consent and flips the setting. The consent flag is cached in hasNetPermission: the constructor
 * loads it in the background, and FloatingBallObserver refreshes it whenever its setting changes.
 * A long click opens the feature's settings screen, and every redraw reads the enabled setting
 * afresh.
 */
package com.vivo.upslide.qs.switcher.floatingball;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.vivo.upslide.R;
import com.vivo.upslide.datacollect.CollectDataHelper;
import com.vivo.upslide.event.CollectDataEvent;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.utils.SettingsUtils;
import com.vivo.upslide.utils.SystemFeatures;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.HashMap;

public class FloatingBallSwitcher extends BaseSwitcher {
    /**
     * Elapsed-realtime milliseconds of the last accepted click. Only accepted clicks update it, so
     * rapid tapping doesn't keep extending the block.
     */
    private long lastClickTime = 0;
    private FloatingBallObserver permissionObserver;
    /**
     * Stays false until the constructor's background read finishes, so an early click may show the
     * consent dialog even when consent is stored.
     */
    private boolean hasNetPermission = false;

    public FloatingBallSwitcher(Context context, int titleRes, String packageName) {
        super(context, titleRes, packageName);
        // Reading the setting off the constructing thread keeps the construction itself free of a
        // content-resolver query.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                hasNetPermission = hasAuthPermission();
            }
        });
    }

    private static boolean isFloatingBallEnabled(Context context) {
        boolean floatingBallModeOn = SettingsUtils.SecureSettings.getInt(context,
                "floating_ball_enabled", 0) != 0 ;
        UpSlideLog.logError("FloatingBallSwitcher", "floatingBallModeOn = " + floatingBallModeOn);
        return floatingBallModeOn;
    }

    @Override
    public void refreshState() {
        updateSwitcher();
    }

    @Override
    public void initListeners() {
        bindState();
        permissionObserver = new FloatingBallObserver(context);
        permissionObserver.registerPermissionObserver();
    }

    @Override
    public void bindState() {
        normalIcon = context.getDrawable(R.drawable.vivo_upslide_switcher_floating_ball_on);
        icon = loadIcon("FloatingBallSwitcher", R.drawable.vivo_upslide_switcher_floating_ball_off, icon);
    }

    // Rejects clicks that follow the previous accepted one within 500 ms
    private boolean isClickAllowed() {
        // Example: last accepted click at 10000, a tap at 10300 gives diff 300 and is rejected,
        // and a tap at 10600 gives diff 600 and is accepted.
        long now = SystemClock.elapsedRealtime();
        long diff = now - lastClickTime;
        UpSlideLog.logDebug("FloatingBallSwitcher", "now + "+ now + "diff + " + diff);
        if (diff < 500) {
            return false;
        }
        lastClickTime = now;
        return true;
    }

    @Override
    public void initViews() {
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While the inherited pending flag is set, the click only logs and changes
                // nothing.
                if (pending) {
                    UpSlideLog.logInfo("FloatingBallSwitcher", "Forbid on keyguard");
                } else {
                    if (!isClickAllowed()) {
                        UpSlideLog.logInfo("FloatingBallSwitcher", "You Click too fastly");
                        return;
                    }
                    // Read before the write, so the new value is the opposite of this one.
                    final boolean enabled = isFloatingBallEnabled(context);
                    // There is no need to authority dialog while turn off floating ball
                    if (SystemFeatures.isOverseas() || enabled || hasNetPermission) {
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Writes 0 when it was on and 1 when it was off, on the AsyncTask
                                // executor.
                                SettingsUtils.SecureSettings.putInt(context, "floating_ball_enabled", enabled ? 0 : 1);
                            }
                        });
                    } else {
                        notifyStateChanged();
                        showAuthDialog();
                    }


                    // Reports the intended action even when the dialog was shown and may later be
                    // cancelled.
                    if(enabled) {
                        reportEvent("FloatingBallSwitcher", "0", "0");
                    } else {
                        reportEvent("FloatingBallSwitcher", "0", "1");
                    }
                }
            }
        };
    }

    @Override
    public void initData() {
        // Returns true, consuming the press, whenever pending is clear, even if starting the
        // activity threw. Returns false while pending.
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (pending) {
                    UpSlideLog.logInfo("FloatingBallSwitcher", "Forbid on keyguard");
                } else {
                    try {
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName("com.vivo.floatingball", "com.vivo.floatingball.settings.FloatingBallSettingsActivity"));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        Bundle bundle = new Bundle();
                        bundle.putString("come_from", "FromUpSlide");
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                        // Reached only when startActivity did not throw.
                        notifyStateChanged();
                    } catch (Exception e) {
                        UpSlideLog.logError("FloatingBallSwitcher", "onLongClick >>> e = " + e);
                    }

                    reportEvent("FloatingBallSwitcher", "1", "1");
                    return true;
                }
                return false;
            }
        };
    }

    private void updateSwitcher() {
        boolean enabled = isFloatingBallEnabled(context);
        UpSlideLog.logInfo("FloatingBallSwitcher", "update Switcher_" + context.getResources().getString(titleRes) + ", on is " + enabled);
        Drawable drawable = enabled ? normalIcon : this.icon;
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight());
            // The text is dimmed only when a drawable exists; the icon's alpha is left untouched
            // here.
            if (pending) {
                textView.setAlpha(0.3f);
            } else {
                textView.setAlpha(1.0f);
            }
        }
        SwitcherStyle switcherStyle = new SwitcherStyle();
        switcherStyle.color = enabled ? activeColor : textColor;
        switcherStyle.text = textView.getText();
        switcherStyle.icon = drawable;
        applyStyle(switcherStyle);
    }

    private void showAuthDialog() {
        // Not cancelable, so it can be closed only with one of its two buttons.
        AlertDialog dialog = new AlertDialog.Builder(context, 51314692)
                .setCancelable(false)
                .setTitle(R.string.notice)
                .setView(R.layout.net_permission_auth_dialog)
                .setPositiveButton(R.string.continued, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The consent write triggers FloatingBallObserver, which updates the
                        // cached flag. The enabled setting is then flipped from a fresh read, done
                        // on the UI thread here.
                        SettingsUtils.SecureSettings.putInt(context, "floating_ball_has_auth_net_permission", 1);
                        dialog.dismiss();
                        boolean enabled = isFloatingBallEnabled(context);
                        SettingsUtils.SecureSettings.putInt(context, "floating_ball_enabled", enabled ? 0 : 1);
                    }
                })
                .setNegativeButton(R.string.network_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        Window win = dialog.getWindow();
        win.setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        dialog.show();
    }

    private boolean hasAuthPermission() {
        return SettingsUtils.SecureSettings.getInt(context,
                "floating_ball_has_auth_net_permission", 0) == 1;
    }

    /**
     * Runs on CollectDataHelper's queue and reports the current state as "1" for on and "0" for
     * off.
     */
    public final void onBusEvent(CollectDataEvent e) {
        CollectDataHelper.getInstance(context).post(new Runnable() {
            @Override
            public void run() {
                final boolean enabled = isFloatingBallEnabled(context);

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("option", "collectData");
                map.put("tab", "FloatingBallSwitcher");
                map.put("status", enabled ? "1" : "0");
                CollectDataHelper.getInstance(context).collect("1063", "106346", map);
            }
        });
    }

    /**
     * Built with a null handler, so onChange is called directly on the thread that delivers the
     * change. It reads the setting there, then posts only the field assignment to the inherited
     * handler.
     */
    private final class FloatingBallObserver extends ContentObserver {
        private ContentResolver resolver = null;

        public FloatingBallObserver(Context context) {
            super(null);
            resolver = context.getContentResolver();
        }

        public void registerPermissionObserver() {
            // The true flag also delivers changes for URIs below this one.
            resolver.registerContentObserver(Settings.Secure.getUriFor(
                    "floating_ball_has_auth_net_permission"), true, this);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            final boolean hasPermission = hasAuthPermission();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    hasNetPermission = hasPermission;
                    UpSlideLog.logDebug("FloatingBallSwitcher", "Accept NetWorkPermission Changed about FloatingBall >>" + hasNetPermission);
                }
            });
        }
    }
}
