/*
 * A tile that opens a bill-editing screen of the notes app on both click and long click, reporting
 * "0" or "1" respectively as the second reportEvent argument. Both listeners call launchBillEdit,
 * which picks one of four paths from two checks: whether the notes package is installed and
 * whether the inherited pending flag is set. When installed, it sends a type 3
 * LaunchFromKeyguardEvent or starts the activity directly. When not installed, it sends a type 6
 * event or shows the helper dialog. The tile has a single icon, loaded in bindState and redrawn
 * unchanged by refreshState.
 */
package com.vivo.upslide.qs.switcher.billedit;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.vivo.upslide.R;
import com.vivo.upslide.event.LaunchFromKeyguardEvent;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.utils.DeviceUtils;
import com.vivo.upslide.utils.InstallationHelper;
import com.vivo.upslide.utils.UpSlideLog;

public class BillEditSwitcher extends BaseSwitcher {
    public BillEditSwitcher(Context context, int tileId, String tileTitle) {
        super(context, tileId, tileTitle);
    }

    @Override
    public void refreshState() {
        // Drawables draw only inside their bounds, so the icon is sized to its intrinsic
        // dimensions before applyStyle receives it.
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        SwitcherStyle style = new SwitcherStyle();
        // Text and colour are carried over from the current view, so a refresh changes nothing but
        // the icon bounds.
        style.text = textView.getText();
        style.color = textColor;
        style.icon = icon;
        applyStyle(style);
    }

    @Override
    public void initListeners() {
        // Icons are loaded when listeners are initialised, so bindState must run before
        // refreshState touches icon.
        bindState();
    }

    @Override
    public void bindState() {
        // Both alternate icons are null because this tile has no on or in-between state.
        normalIcon = null;
        String iconRefString = "BillEditSwitcher";
        int iconId = R.drawable.vivo_upslide_switcher_billedit;
        icon = loadIcon(iconRefString, iconId, icon);
        selectedIcon = null;
    }

    @Override
    public void initViews() {
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchBillEdit();
                reportEvent("BillEditSwitcher", "0", "1");
            }
        };
    }

    @Override
    public void initData() {
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                launchBillEdit();
                reportEvent("BillEditSwitcher", "1", "1");
                return true;
            }
        };
    }

    private void launchBillEdit() {
        UpSlideLog.logDebug("BillEditSwitcher", "launchBillEdit");
        notifyStateChanged();
        if (DeviceUtils.isPackageInstalled(
                context,"com.android.notes")) {
            // Pending launches are delegated as a bundle of package, class and flags rather than
            // started here.
            if (pending) {
                notifyStateChanged();
                Bundle params = new Bundle();
                params.putString("pkgname",
                        "com.android.notes");
                params.putString("classname",
                        "com.android.notes.NotesBillEditActivity");
                params.putInt("flags",
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                LaunchFromKeyguardEvent event = new LaunchFromKeyguardEvent(
                        3,
                        params);
                EventBus.getDefault().send(event);
            } else {
                ComponentName componentName = new ComponentName("com.android.notes",
                        "com.android.notes.NotesBillEditActivity");
                Intent intent = new Intent();
                intent.setComponent(componentName);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.putExtra("come_from", "com.vivo.upslide");

                // NEW_TASK is required because startActivity is called from a Context that need
                // not be an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } else {
            // Without the notes package, the pending path only sends the name "bill_edit" with
            // event type 6.
            if (pending) {
                Bundle params = new Bundle();
                params.putString("name", "bill_edit");
                LaunchFromKeyguardEvent event = new LaunchFromKeyguardEvent(
                        6,
                        params);
                EventBus.getDefault().send(event);
            } else {
                applyTextLayout();
            }
        }
    }

    /**
     * Despite its name, resolves the notes app's display name from resources and asks
     * InstallationHelper to show its dialog for that package. Nothing happens when getInstance
     * returns null.
     */
    public void applyTextLayout() {
        InstallationHelper helper = InstallationHelper.getInstance(context);
        String appName = context.getResources().getString(
                R.string.vivo_shortcut_package_notes);
        if (helper != null) {
            helper.showUninstallDialog("com.android.notes", true, appName);
        }
    }

}
