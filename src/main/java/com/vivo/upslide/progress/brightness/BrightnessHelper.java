/*
 * Connects a brightness slider, its auto-mode button, a floating mirror copy and a long-press
 * tuning panel to the system SCREEN_BRIGHTNESS and SCREEN_BRIGHTNESS_MODE settings. A drag goes
 * from the seek bar listener to a handler on a background HandlerThread, which turns the slider
 * position into a setting value and writes it. The conversion goes through BrightMapping when it
 * asks for mapping, and otherwise adds MIN_BRIGHTNESS. Setting changes come back through two
 * content observers to the main-thread mUiHandler, which converts the value back to progress and
 * syncs the slider, overlay, mirror and panel. Methods that touch views rely on attach having run,
 * because attach looks up the views, sets the range and starts the worker thread.
 */
package com.vivo.upslide.progress.brightness;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IPowerManager;
import android.os.Looper;
import android.os.Message;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vivo.common.brightmapping.BrightMapping;
import com.vivo.upslide.R;
import com.vivo.upslide.UpSlideHelper;
import com.vivo.upslide.datacollect.CollectDataHelper;
import com.vivo.upslide.event.CollectDataEvent;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.shortcuts.config.ShortcutCenterSettings;
import com.vivo.upslide.ui.LocaledTextView;
import com.vivo.upslide.ui.VivoProgressBar;
import com.vivo.upslide.ui.widget.VivoLightView;
import com.vivo.upslide.utils.AlphaUtils;
import com.vivo.upslide.utils.CreateDrawableUtils;
import com.vivo.upslide.utils.RecentTaskUtils;
import com.vivo.upslide.utils.SettingsUtils;
import com.vivo.upslide.utils.SystemFeatures;
import com.vivo.upslide.utils.UpSlideLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * 亮度滑块控制类
 */
public class BrightnessHelper{
    private static final String TAG = "BrightnessHelper";
    /**
     * Bounds of the unmapped range: progress 0 is written as MIN_BRIGHTNESS and full progress as
     * MAX_BRIGHTNESS.
     */
    public static final int MIN_BRIGHTNESS = AlphaUtils.getAlpha(0);
    public static final int MAX_BRIGHTNESS = AlphaUtils.getAlpha(3);
    /**
     * Read once when the class loads; when true, it only enables extra logging of mapped progress
     * and setting values.
     */
    private static final boolean DEBUG_BRIGHT_MAPPING =
        SystemProperties.getBoolean("debug.bright.mapping", false);

    // threads
    private HandlerThread mThread;
    /**
     * The IN_ messages go to the worker handler and the UI_ messages to mUiHandler, so IN and UI
     * sharing the value 1000 does not collide.
     */
    private static final int MESSAGE_IN_APPLY_PROGRESS = 1000;
    private static final int MESSAGE_IN_APPLY_PROGRESS_STOP = 1002;
    private static final int MESSAGE_UI_UPDATE_PROGRESS = 1000;
    private static final int MESSAGE_UI_UPDATE_ICON = 1001;
    private static final int MESSAGE_UI_UPDATE_HIGHLIGHT = 1003;

    private Context mContext;
    /**
     * True from touch start until 200 ms after touch stop; while it is true, the brightness
     * observer does not push the setting back onto the slider.
     */
    private boolean mUserTracking = false;
    private BrightnessHandler mWorkHandler;
    private UpSlideHelper mHost;

    private BrightnessTuningHelper mPanel;
    private ShortcutCenterSettings mShortcuts;

    // 是否需要进行亮度映射由BrightMapping决定
    private BrightMapping mBrightMapping = null;
    /**
     * Chooses between the BrightMapping conversion and plain offset arithmetic in every
     * progress/setting conversion in this class.
     */
    private boolean mNeedMapping = false;

    /**
     * Set in attach as the width of the progress range; the slider, the mirror and the overlay
     * ratio all use 0..mMaxProgress.
     */
    int mMaxProgress;
    private boolean mForbidForUDFinger = false;
    /**
     * Copied from mForbidForUDFinger; it blocks mode-toggle clicks, disables the seek bar and dims
     * the mode button to 0.3 alpha.
     */
    boolean mForbid = false;
    private boolean mUnusedFlag = false;
    /**
     * Last highlight state applied, so updateHighlight only restyles views when the state flips or
     * a refresh is forced.
     */
    private boolean mHighBrightness;
    /**
     * Setting value above which the high-brightness tint and tip are shown.
     */
    private int mHighLightThreshold = 0;
    private boolean mNightMode = false;

    // Views reference
    public FrameLayout mContainer;
    private LocaledTextView mTipView;
    private ImageView mButton;
    private VivoProgressBar mSeekBar;
    private VivoLightView mLightView;

    private BrightnessMirror mMirror;

    /* 长按亮度滑块时弹出亮度面板 */
    private VivoProgressBar.LongPressListener mLongPressListener = new VivoProgressBar.LongPressListener() {
        @Override
        public void onLongPress(VivoProgressBar seekBar, int progress) {
            if (SystemFeatures.isPd1934()) {
                return;
            }
            UpSlideLog.logInfo(TAG, "onProgressLongPress: progress == " + progress);
            setSeekBarEnabled(false);
            mPanel.attach();
            mPanel.setProgress(progress);
            updateHighlight(progress, true);
            updateOverlayAlpha(progress);
            mPanel.expand();

            HashMap<String, String> collectData = new HashMap<String, String>();
            collectData.put("longpress_brightness", "1");
            collectData.put("package_name", RecentTaskUtils.getTopPackageName(mContext));
            CollectDataHelper.getInstance(mContext).collect("1063", "1063137", collectData);
        }
    };

    /* 亮度滑块改变监听器 */
    private VivoProgressBar.SeekBarChangeListener mSeekBarListener
            = new VivoProgressBar.SeekBarChangeListener() {
        // Ends a drag: re-enables touch splitting, fades the original panel back in if the mirror
        // was used, queues a final write flagged stopTouch, and reports the gesture.
        @Override
        public void onStopTrackingTouch(VivoProgressBar seekBar) {
            mHost.getTransparentView().setMotionEventSplittingEnabled(true);
            if (mShortcuts.isExpanded() && mMirror.isMirrorShowing()) {
                mMirror.restoreOriginal();
            }
            // Before attach creates the work handler, the write happens right away on the
            // calling thread.
            if (mWorkHandler != null) {
                // At most one write of each kind is queued. Because the handler reads the seek
                // bar's progress when it runs, one pending message always writes the newest
                // position.
                if (!mWorkHandler.hasMessages(MESSAGE_IN_APPLY_PROGRESS_STOP)) {
                    mWorkHandler.sendEmptyMessage(MESSAGE_IN_APPLY_PROGRESS_STOP);
                }
            } else {
                applyCurrentProgress(true);
            }
            // Clearing the flag 200 ms later ignores observer callbacks for writes made during the
            // drag that arrive after the finger lifts.
            mSeekBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mUserTracking = false;
                }
            }, 200);

            /* 统计用户一次手动滑动操作 */
            HashMap<String, String> collectData = new HashMap<String, String>();
            collectData.put("option", "changeBrightness");
            CollectDataHelper.getInstance(mContext).collect("1063", "106346", collectData);

            /* 统计用户对该亮度滑块进行单次操作 */
            HashMap<String, String> collectDataRate = new HashMap<String, String>();
            collectDataRate.put("brightness_slide", "1");
            // Reads the setting at report time, so the reported rate is whatever value was stored
            // when this line runs.
            collectDataRate.put("brightness_rate", String.valueOf(getBrightnessSetting()));
            collectDataRate.put("package_name", RecentTaskUtils.getTopPackageName(mContext));
            CollectDataHelper.getInstance(mContext).collect("1063", "1063140", collectDataRate);
        }

        @Override
        public void onStartTrackingTouch(VivoProgressBar seekBar) {
            mUserTracking = true;
        }

        @Override
        public void onProgressChanged(VivoProgressBar seekBar, int progress, boolean fromUser) {
            UpSlideLog.logInfo(TAG, "onProgressChanged: fromUser= " + fromUser + "," + progress);
            // Only user changes are written. Programmatic setProgress calls from
            // syncProgressFromSetting pass through here without a write, which avoids a
            // write/observe loop.
            if (fromUser) {
                // The mirror appears only when the shortcut center is expanded, but its progress
                // is always updated so it holds the latest value when shown or faded.
                if (mShortcuts.isExpanded() && !mMirror.isMirrorShowing()) {
                    mMirror.showMirror();
                }
                mMirror.setMirrorProgress(progress);

                updateHighlight(progress, false);
                // 拖动时关闭触摸事件拆分
                mHost.getTransparentView().setMotionEventSplittingEnabled(false);
                if (mWorkHandler != null) {
                    if (!mWorkHandler.hasMessages(MESSAGE_IN_APPLY_PROGRESS)) {
                        mWorkHandler.sendEmptyMessage(MESSAGE_IN_APPLY_PROGRESS);
                    }
                } else {
                    applyCurrentProgress(false);
                }
            }
        }
    };

    /* 主线程UI更新handler：同步进度、刷新图标、刷新高亮标识 */
    Handler mUiHandler = new Handler() {
        // Built with the no-argument Handler constructor, so it runs on the looper of the thread
        // that constructs this helper; both observers also deliver on it.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_UI_UPDATE_PROGRESS:
                    syncProgressFromSetting();
                    break;
                case MESSAGE_UI_UPDATE_ICON:
                    refreshIcon();
                    break;
                case MESSAGE_UI_UPDATE_HIGHLIGHT:
                    // Forced so the first style is applied once the background thread has set the
                    // threshold.
                    updateHighlight(mSeekBar.getProgress(), true);
                    break;
                default:
                    break;
            }
        }
    };

    private boolean isPanelShowing() {
        return mPanel != null && mPanel.isAttached();
    }

    /* 亮度高亮标识处理 */
    private void updateHighlight(int progress, boolean force) {
        // A threshold of 0 means the value has not been read yet. Highlighting stays off until the
        // background read in attach sets it.
        if (mHighLightThreshold > 0) {
            // Converts progress to a setting value for comparison. Without mapping, the ratio is
            // scaled to 255. For example, with mMaxProgress 200 and progress 180: 0.9 × 255 =
            // 229.5, truncated to 229, which is above the default 205, so highlighting turns on.
            int seekbarProgress = progress;
            int setting;
            if (mNeedMapping) {
                setting = mBrightMapping.progressMappingToSetting(
                        mBrightMapping.getBrightProgressMin() + seekbarProgress);
            } else {
                setting = (int) ((float) seekbarProgress / mMaxProgress * 255.0F);
            }

            boolean highBrightness = setting > mHighLightThreshold;

            // Force is used when the panel opens and when the threshold arrives, because the views
            // may not yet reflect mHighBrightness.
            if (highBrightness != mHighBrightness || force) {
                mHighBrightness = highBrightness;
                // A null tint list clears the tint on the progress drawable; a non-null list
                // applies the high-brightness color.
                ColorStateList tint =  mHighBrightness
                        ? ColorStateList.valueOf(mContext.getColor(R.color.vivo_upslide_brightness_high))
                        : null;
                int visibility = mHighBrightness ? View.VISIBLE : View.INVISIBLE;
                mSeekBar.setProgressTintList(tint);
                mMirror.setMirrorTint(tint);
                mTipView.setVisibility(visibility);
                mMirror.setTipVisibility(visibility);
                if (isPanelShowing()) {//同步更新面板中的高亮视图
                    mPanel.setProgressTint(tint);
                    mPanel.setTipVisibility(visibility);
                }
            }
        }
    }

    /* 更新亮度滑块View层面覆盖层 */
    private void updateOverlayAlpha(int progress) {
        // Maps progress to a 0..1 fraction clamped at both ends; for example, progress 150 of max
        // 300 gives 0.5 for the light view and panel scale.
        float value = (float) progress / mMaxProgress;
        value = Math.min(value, 1F);
        value = Math.max(value, 0F);
        mLightView.animateProgress(value);
        if (isPanelShowing()) {
            mPanel.setScale(value);
        }
    }

    /* 监听自动亮度设置项,及时刷新 */
    ContentObserver mBrightnessModeObserver = new ContentObserver(mUiHandler) {
        // Mode changes only affect the auto button, so they trigger an icon refresh rather than a
        // progress sync.
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            UpSlideLog.logInfo(TAG, "mBrightnessModeObserver, selfChange = " + selfChange);
            mUiHandler.sendEmptyMessage(MESSAGE_UI_UPDATE_ICON);
        }
    };

    /* 监听亮度设置项,及时刷新 */
    ContentObserver mBrightnessObserver = new ContentObserver(mUiHandler) {
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (UpSlideLog.logCtrlEnabled) {
                UpSlideLog.logInfo(TAG, "mBrightnessObserver, selfChange = " + selfChange);
            }
            // During a drag the slider is the source of truth, so setting echoes are dropped; the
            // final value is re-read on later changes.
            if (!mUserTracking) {
                mUiHandler.sendEmptyMessage(MESSAGE_UI_UPDATE_PROGRESS);
            }
        }
    };

    /* 点击处理 */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UpSlideLog.logInfo(TAG, "mBrightClickListener.onClick()");
            if (mForbid) {
                UpSlideLog.logDebug(TAG, "click forbided");
                return;
            }

            // 当前模式取反
            toggleAutoBrightness(false);
            refreshIcon();
        }
    };

    /**
     * Registers both setting observers and the event-bus subscription, and builds the mirror, none
     * of which needs views; view setup waits for attach.
     */
    public BrightnessHelper(Context context, UpSlideHelper host) {
        mContext = context;
        mHost = host;
        context.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS) ,
                    false, mBrightnessObserver);
        context.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE) ,
                    false, mBrightnessModeObserver);
        mBrightMapping = new BrightMapping(mContext);
        if (mBrightMapping != null) {
            // The mapping decision is read once here and fixed for this helper's lifetime.
            mNeedMapping = mBrightMapping.isNeedBrightMapping();
        }
        mMirror = new BrightnessMirror(context, host);
        mShortcuts = ShortcutCenterSettings.getInstance(context);
        EventBus.getDefault().register(this);
    }

    public void setContainerVisibility(int visibility) {
        mContainer.setVisibility(visibility);
    }

    public void setSeekBarEnabled(boolean enabled) {
        mSeekBar.setEnabled(enabled);
    }

    /**
     * Binds the views found under container, sizes the progress range, and wires the listeners. It
     * then syncs the icon and progress from settings, starts the worker thread, and kicks off the
     * threshold read. The panel is created last, so isPanelShowing is false until then.
     */
    public void attach(View container) {
        mContainer = (FrameLayout) container.findViewById(R.id.fl_brightness_progress);
        mLightView = (VivoLightView) container.findViewById(R.id.vivo_brightness_view);
        mButton = (ImageView) container.findViewById(R.id.brightness_button);
        mSeekBar = (VivoProgressBar) container.findViewById(R.id.brightness_seekbar);
        mTipView = (LocaledTextView) container.findViewById(R.id.brightness_tip);
        mMirror.setAnchor(container);

        // progress range decided by brightMax and brightMin value
        if (mNeedMapping) {
            mMaxProgress = mBrightMapping.getBrightProgressMax() -
                    mBrightMapping.getBrightProgressMin();
            if (DEBUG_BRIGHT_MAPPING) {
                UpSlideLog.logInfo(TAG, "int mBrightnessSeekBar.setMax(" + mMaxProgress + ")");
            }
        } else {
            mMaxProgress = MAX_BRIGHTNESS - MIN_BRIGHTNESS;
        }

        mSeekBar.setMax(mMaxProgress);
        mMirror.setMirrorMax(mMaxProgress);

        mSeekBar.setOnSeekBarChangeListener(mSeekBarListener);
        mSeekBar.setOnLongPressListener(mLongPressListener);
        mButton.setOnClickListener(mClickListener);

        mSeekBar.setForceDarkAllowed(false);
        mButton.setForceDarkAllowed(false);
        mLightView.setForceDarkAllowed(false);

        // Runs before mWorkHandler exists. This is safe here because it only reads settings and
        // sets progress programmatically, so no write is triggered.
        refreshAll();
        mThread = new HandlerThread("brightness_thread");
        mThread.start();
        Looper myLooper =  mThread.getLooper();
        mWorkHandler = new BrightnessHandler(myLooper);

        bindCallbacks();

        // Reads the sysfs value off the main thread. A result of 0 (missing file, read error,
        // empty, non-digit or overflowing text, or a literal 0) falls back to 205.
        new Thread(() -> {
            mHighLightThreshold = readHighLightThreshold() == 0
                    ? 205
                    : readHighLightThreshold();
            mUiHandler.sendEmptyMessage(MESSAGE_UI_UPDATE_HIGHLIGHT);
        }).start();
        mPanel = new BrightnessTuningHelper(mContext, mHost, this);
    }

    /**
     * Returns the first line of the file as an int, or 0 when it cannot be parsed. For example,
     * "-5" fails isDigitsOnly and an 11-digit value fails parseInt; both yield 0.
     */
    private int readHighLightThreshold() {
        File file = new File("/sys/lcm/lcm_highbrightness");
        String threshold = null;
        if (file.exists()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(file));
                threshold = reader.readLine();
            } catch (IOException e) {
                UpSlideLog.logWarnWithThrowable(TAG, "Read highLight IOException file = "
                        + file, e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        UpSlideLog.logInfo(TAG, "getHighLightThreshold: threshold == " + threshold);
        int result = 0;
        if (!TextUtils.isEmpty(threshold) && TextUtils.isDigitsOnly(threshold)) {
            try {
                result = Integer.parseInt(threshold);
            } catch (NumberFormatException e) {
                UpSlideLog.logError(TAG, "getHighLightThreshold:" + e.getMessage());
            }
        }
        return result;
    }

    /* 为亮度滑块的镜像,和进度改变监听进行关联 */
    private void bindCallbacks() {
        // Update the overlay when the mirror has faded back to the original
        mMirror.setListener2(progress -> updateOverlayAlpha(progress));

        // Animate the light view, or the mirror's one while the mirror is showing
        mSeekBar.setListener((fromUser, progress) -> {
            // Light animation follows whichever copy is visible; the mirror's showing flag is set
            // before its view appears, so updates switch over on the same frame.
            if (!mMirror.isMirrorShowing()) {
                mLightView.animateProgress(progress, fromUser);
            } else {
                mMirror.setLightValue(progress, fromUser);
            }
        });
    }

    private void refreshIcon() {
        updateAutoIcon(false);
    }

    /* 更新亮度模式图标 */
    void updateAutoIcon(boolean fromPanel) {
        // Picks the panel's icon view and its svg drawables when fromPanel is true, otherwise the
        // slider's button. The mirror button receives the same drawable and alpha either way.
        boolean brightnessMode = isAutoBrightnessMode(mContext);
        ImageView button = fromPanel ? mPanel.autoIcon : mButton;
        Drawable oldIcon = button.getDrawable();
        Drawable icon;
        if (brightnessMode) {
            icon = CreateDrawableUtils.createDrawableIfNeeded(mContext, TAG,
                    fromPanel ? R.drawable.svg_auto_adjust_on
                            : R.drawable.vivo_upslide_brightness_auto_on, oldIcon);
        } else {
            icon = CreateDrawableUtils.createDrawableIfNeeded(mContext, TAG,
                    fromPanel ? R.drawable.svg_auto_adjust_off
                            : R.drawable.vivo_upslide_brightness_auto_off, oldIcon);
        }
        button.setImageDrawable(icon);
        mMirror.setMirrorButtonIcon(icon);
        // Dims the icon to 0.3 while forbidden so the disabled click handling is visible.
        float alpha = mForbid ? 0.3f : 1;
        button.setAlpha(alpha);
        mMirror.setMirrorButtonAlpha(alpha);
        if (fromPanel) {
            mPanel.updateAutoTextColor(brightnessMode);
        }
    }

    /**
     * Refreshes locale-dependent tip text on the slider and mirror, and re-inflates the panel only
     * if it was created in attach.
     */
    public void reloadResources() {
        mTipView.refreshLocale();
        mMirror.refreshTip();
        if (mPanel != null) {
            mPanel.inflateViews();
        }
    }

    //处理系统配置改变,主要处理图标改变和进度滑块形状的改变
    public void onConfigurationChanged(Configuration newConfig) {
        refreshIcon();
        updateSeekBarDrawable();
    }

    /* 更新滑块组件的形状 */
    private void updateSeekBarDrawable() {
        mSeekBar.setProgressDrawable(
                mContext.getDrawable(R.drawable.vivo_upslide_seekbar_progress));
        mMirror.setMirrorProgressDrawable(
                mContext.getDrawable(R.drawable.vivo_upslide_seekbar_progress));
    }

    /* 查询是否是自动亮度模式 */
    boolean isAutoBrightnessMode(Context context) {
        boolean flag = false;
        try {
            // 电源服务可用时才读取自动亮度设置
            IPowerManager iPowerManager = IPowerManager.Stub.asInterface(ServiceManager.getService(Context.POWER_SERVICE));
            if (iPowerManager != null) {
                if (SettingsUtils.SystemSettings.getInt(mContext,
                        Settings.System.SCREEN_BRIGHTNESS_MODE, 0)
                        == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                    flag = true;
                } else {
                    flag = false;
                }
            }
        } catch (Exception e) {
            UpSlideLog.logInfo(TAG, "getBrightnessMode: " + e);
            flag = false;
        }
        return flag;
    }

    /* 同步setting中亮度,到滑块相关视图上 */
    private void syncProgressFromSetting() {
        // Inverse of applyProgress. Without mapping, a setting of MIN_BRIGHTNESS + 50 gives
        // progress 50. With mapping, the mapped progress minus the mapping minimum gives the
        // slider position.
        int setting = getBrightnessSetting();
        int progress;
        if (mNeedMapping) {
            progress = mBrightMapping.settingMappingToProgress(setting)
                    - mBrightMapping.getBrightProgressMin();
        } else {
            progress = setting - MIN_BRIGHTNESS;
        }
        if (DEBUG_BRIGHT_MAPPING) {
            UpSlideLog.logInfo(TAG, "updateSeekBarProgress setProgress(" + progress +
                    ") when setting=" + setting);
        }
        // Skips the highlight, overlay and mirror updates when the slider already shows this
        // progress, avoiding a replayed animation.
        if (mSeekBar.getProgress() != progress && mSeekBar.getProgress() != progress) {
            updateHighlight(progress, false);
            mSeekBar.setProgress(progress);
            updateOverlayAlpha(progress);
            mMirror.setMirrorProgress(progress);
        }

        // The panel keeps its own progress, so it is synced separately and only while attached.
        if (isPanelShowing()) {
            if (mPanel.getProgress() != progress) {
                mPanel.setProgress(progress);
            }
        }
    }

    /* 刷新图标和进度 */
    private void refreshAll() {
        refreshIcon();
        syncProgressFromSetting();
    }

    /* 读取亮度系统设置项 */
    int getBrightnessSetting() {
        int brightness = 0;
        try {
            brightness = SettingsUtils.SystemSettings.getInt(mContext,
                    Settings.System.SCREEN_BRIGHTNESS, 0);
        } catch (Exception e) {
            UpSlideLog.logInfo(TAG, "getBrightness error = " + e);
        }
        return brightness;
    }

    /* 写亮度系统设置项 */
    private void setBrightnessSetting(int value) {
        try {
            SettingsUtils.SystemSettings.putInt(mContext, Settings.System.SCREEN_BRIGHTNESS,
                    value);
        } catch (Exception e) {
            UpSlideLog.logInfo(TAG, "setBrightness error = " + e);
        }
    }

    private void applyCurrentProgress(boolean stopTouch) {
        applyProgress(mSeekBar.getProgress(), stopTouch);
    }

    /**
     * Converts slider progress to a setting value and stores it. With mapping, progress 40 and a
     * mapping minimum of 10 give progressMappingToSetting(50). Without mapping, it writes progress
     * + MIN_BRIGHTNESS. When called from BrightnessHandler, it runs on brightness_thread.
     */
    void applyProgress(int progress, boolean stopTouch) {
        if (mNeedMapping) {
            int newProgress = mBrightMapping.getBrightProgressMin() + progress;
            int setting = mBrightMapping.progressMappingToSetting(newProgress);
            writeBrightness(setting, stopTouch);

            if (DEBUG_BRIGHT_MAPPING) {
                UpSlideLog.logInfo(TAG, "handleMessage setBrightness(" + setting +
                        ") progress:" + newProgress + ",stopTouch:" + stopTouch);
            }
        } else {
            int value = progress + MIN_BRIGHTNESS;
            writeBrightness(value, stopTouch);
        }
    }

    /*
    * 写入亮度设置，
    * stopTouch是否结束触摸
    * */
    private void writeBrightness(int setting, boolean stopTouch) {
        setBrightnessSetting(setting);
    }

    public void setForbidForUDFinger(boolean forbid) {
        mForbidForUDFinger = forbid;
        refreshForbidStatus();
    }

    /**
     * Recomputes the forbidden state, then re-applies the enabled flag, icon alpha and progress so
     * every view reflects it.
     */
    private void refreshForbidStatus() {
        mForbid = mForbidForUDFinger;
        UpSlideLog.logDebug(TAG, "refreshForbidStatus mForbid = " + mForbid +
                " mForbidForUDFinger = " + mForbidForUDFinger);
        updateEnableState();
        refreshAll();
    }

    private void updateEnableState() {
        try {
            mSeekBar.setEnabled(!mForbid);
        } catch (Exception e) {
            UpSlideLog.logInfo(TAG, "updateBrightnessEnable error = " + e);
        }
    }

    /* 镜像显示时淡入原面板 */
    public void onPanelCollapsed() {
        if (mMirror != null && mShortcuts != null) {
            if (mShortcuts.isExpanded() && mMirror.isMirrorShowing()) {
                mMirror.restoreOriginal();
            }
        }
    }

    /**
     * Stored even before attach, but pushed only to the light view if it exists and to the panel
     * if it is attached.
     */
    public void setNightMode(boolean nightMode) {
        mNightMode = nightMode;
        if (mLightView != null) {
            mLightView.setNightModeOn(mNightMode);
        }

        if (isPanelShowing()) {
            mPanel.setNightMode(mNightMode);
        }
    }

    /* 开关栏换边时,面板外的镜像随原滑块翻转布局方向 */
    public void setSwitchersLeft(boolean left) {
        mMirror.setLayoutDirection(left ? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL);
    }

    /**
     * Reports a switcher tap with its tab, operation and new status under a fixed event id.
     */
    private void reportClick(String tab, String op, String state) {
        HashMap<String, String> collectData = new HashMap<String, String>();
        collectData.clear();
        collectData.put("tab", tab);
        collectData.put("op", op);
        collectData.put("status", state);
        CollectDataHelper.getInstance(mContext).collect("1063", "10638", collectData);
    }

    // 处理事件总线上对统计数据的需求
    public final void onBusEvent(CollectDataEvent ev) {
        CollectDataHelper.getInstance(mContext).post(new Runnable() {
            @Override
            public void run() {
                int state = SettingsUtils.SystemSettings.getInt(mContext,
                        Settings.System.SCREEN_BRIGHTNESS_MODE, 0) == 1 ? 1 : 0;
                HashMap<String, String> collectData = new HashMap<String, String>();
                collectData.put("option", "collectData");
                collectData.put("tab", "BrightnessSwitcher");
                collectData.put("status", state == 1 ? "1" : "0");
                CollectDataHelper.getInstance(mContext).collect("1063", "106346", collectData);
            }
        });
    }

    /**
     * Runs on brightness_thread and writes the seek bar's progress as read when the message is
     * handled, not when it was sent.
     */
    private class BrightnessHandler extends Handler {
        public BrightnessHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_IN_APPLY_PROGRESS:
                    applyCurrentProgress(false);
                    break;
                case MESSAGE_IN_APPLY_PROGRESS_STOP:
                    applyCurrentProgress(true);
                    break;
                default:
                    break;
            }
        }
    };

    /* 切换自动/手动亮度模式 */
    void toggleAutoBrightness(boolean isLongClick) {
        int brightness = SettingsUtils.SystemSettings.getInt(mContext,
                Settings.System.SCREEN_BRIGHTNESS, 0);
        int brightnessMode = SettingsUtils.SystemSettings.getInt(mContext,
                Settings.System.SCREEN_BRIGHTNESS_MODE, 0);

        if (isLongClick) {
            HashMap<String, String> collectData = new HashMap<String, String>();
            collectData.put("longpress_brightness_mode_click", "2");
            collectData.put("sw_st", brightnessMode == 1 ? "0" : "1");
            collectData.put("package_name", RecentTaskUtils.getTopPackageName(mContext));
            CollectDataHelper.getInstance(mContext).collect("1063", "1063143", collectData);
        } else {
            reportClick("BrightSwitcher", "0", brightnessMode == 1 ? "0" : "1");
        }

        int mode = brightnessMode == 1 ? Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
                : Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        SettingsUtils.SystemSettings.putInt(mContext, Settings.System.SCREEN_BRIGHTNESS,
                brightness);
        SettingsUtils.SystemSettings.putInt(mContext,
                Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
        mContext.sendBroadcast(new Intent("android.intent.action.BRIGHTNESS_CHANGED"));
    }

}
