/*
 * Holds recents settings read once at construction: two launch-state holders, resource flags, and
 * screen-size classes worked out from the display width that the system services proxy reports.
 */
package com.vivo.upslide.recents;

import android.content.Context;
import android.content.res.Resources;

import com.vivo.upslide.R;
import com.vivo.upslide.recents.misc.SystemServicesProxy;

public class RecentsConfig {

  /** 
  * Launch state holders.
  */
  public RecentsLaunchState primaryState;

  public RecentsLaunchState secondaryState;

  /**
   * Whether to use fake shadows.
   */
  public boolean fakeShadows;

  /**
   * The svelte level read from resources.
   */
  public int svelteLevel;

  /**
   * Various system configuration states.
   */
  public final boolean isSw600dp;
  public final boolean isSw720dp;

  public final int smallestWidth;

  /**
   * The width thresholds are scaled by density. At density 3.0, a width of 1800 makes isSw600dp
   * true (1800 >= 1800) and isSw720dp false (1800 < 2160).
   */
  public RecentsConfig(Context context) {
    primaryState = new RecentsLaunchState();
    secondaryState = new RecentsLaunchState();
    SystemServicesProxy ssp = RecentsManager.getLaunchStateHelper();
    Resources appRes = context.getApplicationContext().getResources();
    fakeShadows = appRes
        .getBoolean(R.bool.config_recents_fake_shadows);

    svelteLevel = appRes.getInteger(R.integer.recents_svelte_level);
    final float density = context.getResources().getDisplayMetrics().density;

    smallestWidth = ssp.getDisplayWidth();
    isSw600dp = smallestWidth >= (int) (600 * density);
    isSw720dp = smallestWidth >= (int) (720 * density);

    // Vivo launch state
    secondaryState.vivoLaunchState.screenOrientationWhenLaunch = 1; // 代表竖屏
  }

  /**
   * RecentsImpl.buildLaunchState resets and refills the object returned here on every launch, so
   * all callers share this one instance.
   */
  public RecentsLaunchState getPrimaryState() {
    return primaryState;
  }
}
