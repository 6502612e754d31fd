/*
 * Quick-settings tile that moves the top task to the other display. refreshState reads the focused
 * display to pick one of the two icons loaded in bindState. A click logs, calls notifyStateChanged
 * and, 500 ms later, records the current top app and focused display for data collection before
 * asking ToolbarServiceLauncher to toggle the top task. The display id is read when the delayed
 * runnable runs, not at click time.
 */
package com.vivo.upslide.qs.switcher.changedisplay;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.vivo.upslide.R;
import com.vivo.upslide.multidisplay.DisplayUtils;
import com.vivo.upslide.multidisplay.ToolbarServiceLauncher;
import com.vivo.upslide.datacollect.CollectDataHelper;
import com.vivo.upslide.qs.switcher.BaseSwitcher;
import com.vivo.upslide.recents.misc.SystemServicesProxy;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.HashMap;

public class ChangeDisplaySwitcher extends BaseSwitcher {
    /**
     * Source of the focused display id; obtained once in the constructor.
     */
    private DisplayUtils displayManager;
    private Drawable secondaryDisplayIcon;
    private Drawable primaryDisplayIcon;

    public ChangeDisplaySwitcher(Context context, int id, String name) {
        super(context, id, name);
        displayManager = DisplayUtils.getInstance(context);
    }

    @Override
    public void refreshState() {
        // The icon shows the target display: focused id 0 shows the secondary-display icon and any
        // other id shows the primary one. The label text is the same in both cases.
        boolean isPrimary = displayManager.getFocusedDisplayId() == 0;//0是第一屏
        Drawable drawable = isPrimary ? secondaryDisplayIcon : primaryDisplayIcon;
        CharSequence text = context.getText(R.string.vivo_switcher_change_to_another_display);

        // Requires bindState to have run first; until then both icon fields are null.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

        SwitcherStyle style = new SwitcherStyle();
        style.text = text;
        style.color = textColor;
        style.icon = drawable;
        applyStyle(style);
    }

    @Override
    public void initListeners() {
        bindState();
    }

    @Override
    public void bindState() {
        secondaryDisplayIcon = loadIcon("ChangeDisplaySwitcher", R.drawable.vivo_upslide_switcher_change_to_secondary_display, secondaryDisplayIcon);
        primaryDisplayIcon = loadIcon("ChangeDisplaySwitcher", R.drawable.vivo_upslide_switcher_change_to_primary_display, primaryDisplayIcon);
        selectedIcon = null;
    }

    @Override
    public void initViews() {
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpSlideLog.logInfo("ChangeDisplaySwitcher", "click change display");
                notifyStateChanged();
                applyTextLayout();
            }
        };
    }

    private void applyTextLayout() {
        // Runs on the base class handler after 500 ms. The data is recorded before toggling, so
        // the app and display are captured from before the switch.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recordDisplayChange(displayManager.getFocusedDisplayId());
                ToolbarServiceLauncher.toggleTopTask(context);
            }
        }, 500);
    }
    /**
     * No long-click listener is created for this tile.
     */
    @Override
    public void initData() {
    }

    /**
     * Collection runs inside the runnable posted to CollectDataHelper, not on the caller's thread,
     * and nothing is collected when there is no top running task. display is "0" for id 0 and "1"
     * for any other id; for example, id 2 gives "1".
     */
    private void recordDisplayChange(final int displayId) {
        CollectDataHelper.getInstance(context).post(new Runnable() {
            @Override
            public void run() {
                //切换前先记录切换的app
                ActivityManager.RunningTaskInfo topTaskInfo = SystemServicesProxy.getTopRunningTaskFor(context);
                if (topTaskInfo != null) {
                    String packageName = topTaskInfo.topActivity.getPackageName();
                    HashMap<String, String> dataMap = new HashMap<String, String>();
                    dataMap.put("appPkg", packageName);
                    dataMap.put("display", displayId == 0 ? "0" : "1");
                    CollectDataHelper.getInstance(context).collect("1063", "106358",
                            dataMap);
                }
            }
        });
    }

}
