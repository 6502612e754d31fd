/*
 * On a boot-completed broadcast, starts the speed-up manager's database and file observation and
 * refreshes its whitelist cache. It then tells the floating ball helper and the recents
 * launch-state helper about the boot when they exist, notifies display utilities, and rebuilds the
 * cached blurred wallpaper. Every other action is ignored.
 */
package com.vivo.upslide.speedup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.floatingball.FloatingBallHelper;
import com.vivo.upslide.multidisplay.DisplayUtils;
import com.vivo.upslide.recents.RecentsManager;
import com.vivo.upslide.speedup.core.SpeedUpManager;
import com.vivo.upslide.utils.UpSlideLog;
import com.vivo.upslide.utils.WallpaperBlurManager;

public class BootCompletedReceiver extends BroadcastReceiver {
	private static final String TAG = "BootCompletedReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			UpSlideLog.logDebug(TAG, "---BOOT_COMPLETED---");
			// Each singleton gets the application context, since the receiver's context is only
			// good for the length of onReceive.
			SpeedUpManager.getInstance(context.getApplicationContext()).startObserveDbAndFile();
			SpeedUpManager.getInstance(context.getApplicationContext()).refreshWhiteListCache();

			// 悬浮球开机重启
			if (FloatingBallHelper.sInstance != null) {
				FloatingBallHelper.sInstance.onBootCompleted();
			}

			if (RecentsManager.getLaunchStateHelper() != null) {
				RecentsManager.getLaunchStateHelper().onBootCompleted();
			}

			DisplayUtils.getInstance(context.getApplicationContext()).onBootCompleted();

			// 开机后更新一次缓存的模糊壁纸
			WallpaperBlurManager.getInstance(context.getApplicationContext()).updateCachedBlurWallpaper();
		}
	}
}
