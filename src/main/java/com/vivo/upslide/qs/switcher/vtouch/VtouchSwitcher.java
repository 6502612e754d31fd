/*
 * Quick-settings tile that starts a service of the com.vivo.vtouch package on tap and opens a deep
 * link on long press. Both gestures are blocked while pending is set, and pending also dims the
 * label in buildState. A tap first calls notifyStateChanged, then wraps the service start in a
 * Runnable handed to runOnController. bindState loads the single icon.
 */
package com.vivo.upslide.qs.switcher.vtouch;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import com.vivo.upslide.R;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.utils.UpSlideLog;

public class VtouchSwitcher extends BaseSwitcher {
    public static final ComponentName VTOUCH_COMPONENT =
            new ComponentName("com.vivo.vtouch", "com.vivo.vtouch.service.JoviVisionService");

    public VtouchSwitcher(Context context, int position, String spec) {
        super(context, position, spec);
    }

    @Override
    public void refreshState() {
        buildState();
    }

    @Override
    public void initListeners() {
        bindState();
    }

    @Override
    public void bindState() {
        this.normalIcon = null;
        this.icon = loadIcon("VtouchSwitcher", R.drawable.vivo_upslide_switcher_vtouch, this.icon);
        this.selectedIcon = null;
    }

    @Override
    public void initViews() {
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While pending, the tap only logs and reports nothing. Otherwise the state change
                // is signalled before the launch is queued, and the tap is reported with type 0.
                if (pending) {
                    UpSlideLog.logInfo("VtouchSwitcher", "Forbid on keyguard");
                } else {
                    notifyStateChanged();
                    runOnController(new Runnable() {
                        @Override
                        public void run() {
                            applyTextLayout();
                        }
                    });
                    reportEvent("VtouchSwitcher", "0", "1");
                }
            }
        };
    }

    @Override
    public void initData() {
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (pending) {
                    UpSlideLog.logInfo("VtouchSwitcher", "Forbid on keyguard");
                } else {
                    UpSlideLog.logDebug("VtouchSwitcher", "launchVtouch long click");
                    notifyStateChanged();
                    launchDeeplink();
                    reportEvent("VtouchSwitcher", "1", "1");
                }
                // A handled long press is consumed, so releasing it does not also fire the click
                // listener. On the keyguard it is left to the click path.
                return !pending;
            }
        };
    }

    /**
     * Sizes the icon to its intrinsic bounds before applyStyle. The alpha is updated only when an
     * icon exists, so with a null icon the label keeps whatever alpha it last had.
     */
    private void buildState() {
        Drawable drawable = this.icon;
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // Dim the label while the switcher is shown on the keyguard
            if (pending) {
                textView.setAlpha(0.3f);
            } else {
                textView.setAlpha(1.0f);
            }
        }
        SwitcherStyle style = new SwitcherStyle();
        style.text = textView.getText();
        style.color = this.textColor;
        style.icon = drawable;
        applyStyle(style);
    }

    /**
     * Starts a service by action and package, tagging the caller as com.vivo.upslide in
     * extra_from_app. The package restriction makes the implicit intent resolve only within
     * com.vivo.vtouch. Failures, such as the service being absent, are logged as warnings.
     */
    public void applyTextLayout() {
        UpSlideLog.logDebug("VtouchSwitcher", "launchVtouch");
        try {
            Intent intent = new Intent();
            intent.setAction("vivo.intent.action.launcher.slidmenu");
            intent.setPackage("com.vivo.vtouch");
            intent.putExtra("extra_from_app", "com.vivo.upslide");
            context.startService(intent);
        } catch (Exception e) {
            UpSlideLog.logWarn("VtouchSwitcher", "start smart shot service error : " + e);
        }
    }

    /**
     * Opens the vtouch deep-link URI with the camera action in a new task. It reports type 1 only
     * after startActivity returns, so a failed launch is logged here rather than reported.
     */
    public void launchDeeplink() {
        try {
            Intent intent =  new Intent("vivo.intent.action.vtouch.dl.camera").setData(Uri
                    .parse("vtouch://vivo.vtouch.com/deeplink/common"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            reportEvent("VtouchSwitcher", "1", "1");
        } catch (Exception e) {
            UpSlideLog.logError("VtouchSwitcher", "mVtouchLongClickListener, e = " + e);
        }
    }
}
