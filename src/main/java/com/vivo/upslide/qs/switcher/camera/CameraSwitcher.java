/*
 * Quick-settings tile that launches the camera. Click and long-click both call applyTextLayout and
 * then report, passing "0" and "1" respectively as the second argument. applyTextLayout opens a
 * secure still-image camera action when pending is set, and otherwise starts com.android.camera's
 * CameraActivity with a launcher intent.
 */
package com.vivo.upslide.qs.switcher.camera;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.vivo.upslide.R;
import com.vivo.upslide.qs.switcher.BaseSwitcher;

public class CameraSwitcher extends BaseSwitcher {

    public CameraSwitcher(Context context, int id, String name) {
        super(context, id, name);
    }

    @Override
    public void refreshState() {
        // The tile shows a single image: the icon from bindState is drawn at its intrinsic size,
        // and the current text and colour are applied again.
        final Drawable drawable = icon;
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

        SwitcherStyle style = new SwitcherStyle();
        style.color = textColor;
        style.text = textView.getText();
        style.icon = drawable;
        applyStyle(style);
    }
    @Override
    public void initListeners() {
        bindState();
    }

    @Override
    public void bindState() {
        // normalIcon and selectedIcon are cleared because refreshState only uses icon.
        normalIcon = null;
        icon = loadIcon("CameraSwitcher",R.drawable.vivo_upslide_switcher_camera,icon);
        selectedIcon = null;
    }
    @Override
    public void initViews() {
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyTextLayout();
                reportEvent("CameraSwitcher", "0", "1");
            }
        };
    }

@Override
    public void initData() {
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                applyTextLayout();
                reportEvent("CameraSwitcher", "1", "1");
                return true;
            }
        };
    }

    /**
     * Despite its name, this method starts the camera; notifyStateChanged runs before pending is
     * checked.
     */
    private void applyTextLayout() {
        notifyStateChanged();
        if (pending) {
          Intent intent =
          new Intent("android.media.action.VIVO_STILL_IMAGE_CAMERA_SECURE");
          // NEW_TASK is required when starting an activity from a non-Activity context; CLEAR_TOP
          // removes activities above an existing instance of the target.
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
          context.startActivity(intent);
         } else {
         final ComponentName cn = new ComponentName("com.android.camera",
         "com.android.camera.CameraActivity");
          Intent intent = new Intent();
          intent.setComponent(cn);
          intent.setAction(Intent.ACTION_MAIN);
          intent.addCategory(Intent.CATEGORY_LAUNCHER);
          // MAIN/LAUNCHER with RESET_TASK_IF_NEEDED makes this behave like a launcher tap,
          // bringing forward an existing camera task instead of stacking a new one.
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                  |Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
          context.startActivity(intent);
        }
    }
}
