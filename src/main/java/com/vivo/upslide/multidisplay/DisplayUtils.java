/*
 * Keeps a process-wide view of the device's displays: each one's real size, a separately
 * adjustable virtual size, its rotation and which display has focus, and turns these into
 * rotation-aware widths and heights. The singleton collects displays and builds Screen entries at
 * construction. It rebuilds them whenever display 4096 is added or removed, the only id its
 * display listener acts on. Rotations change through updateScreenRotation2, which
 * DisplayEventProcessor calls, and through rebuilds. The focused id changes only via
 * setFocusedDisplayId. While a secondary display is present it registers on the EventBus, and
 * onBusEvent starts a recent task on a chosen display.
 */
package com.vivo.upslide.multidisplay;

import android.app.ActivityManagerNative;
import android.app.ActivityOptions;
import android.app.IActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.multidisplay.MultiDisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.DisplayAddress;

import com.vivo.upslide.R;
import com.vivo.upslide.multidisplay.events.ChangeDisplayEvent;
import com.vivo.upslide.multidisplay.events.DisplaySizeChangedEvent;
import com.vivo.upslide.multidisplay.events.DisplayUpdateEvent;
import com.vivo.upslide.recents.events.EventBus;
import com.vivo.upslide.utils.ToastHelper;
import com.vivo.upslide.utils.UpSlideLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

public class DisplayUtils
{
    /**
     * Static switch; when false, no secondary display is ever detected and no DisplayUpdateEvent
     * is sent. Nothing shown here changes it from true.
     */
    private static boolean sEnabled = true;
    /**
     * Reflective method cached by hasLetterBox after its first successful lookup.
     */
    private Method letterBoxMethod = null;
    /**
     * Displays by id as last collected; cleared and refilled only by onDisplaysChanged.
     */
    private SparseArray<Display> displays;
    /**
     * Rotation per display id; a lookup of a missing id yields 0.
     */
    private SparseIntArray rotations; // 变量
    /**
     * Size entry per display id; the width, height and data getters fall back to defaultScreen for
     * unknown ids, the other methods treat a missing entry as null.
     */
    private SparseArray<Screen> screens;
    /**
     * Replaced by MultiDisplayManager's value at construction when that service exists.
     */
    private int focusedDisplayId = Display.DEFAULT_DISPLAY;
    private DisplayManager displayManager; // 常量
    private MultiDisplayManager multiDisplayManager; // 常量
    private IActivityManager activityManager; // 常量
    /**
     * Tracks whether this object is on the EventBus, so register and unregister each run once per
     * transition.
     */
    private boolean eventBusRegistered;
    /**
     * Cached result of detectSecondaryDisplay, refreshed by every collectDisplays.
     */
    private boolean secondaryDisplayPresent;
    private ArrayList<DisplayFocusCallback> focusListeners;
    private Context context;
    /**
     * Fallback 1080 x 1920 size for display ids with no Screen entry.
     */
    private final Screen defaultScreen = new Screen(1080, 1920);

    private static volatile DisplayUtils sInstance = null;

    /**
     * Double-checked lazy init; the volatile field makes the fully built object visible to other
     * threads, and only the first caller's context is used.
     */
    public static DisplayUtils getInstance(Context context) {
        if (sInstance == null) {
            synchronized(DisplayUtils.class) {
                if (sInstance == null) {
                    sInstance = new DisplayUtils(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Constructor
     */
    private DisplayUtils(Context context) {
        // Order matters: collectDisplays fills displays and secondaryDisplayPresent, which
        // rebuildScreens and updateEventBusRegistration then read.
        this.displays = new SparseArray<>(2);
        this.screens = new SparseArray<>(2);
        this.rotations = new SparseIntArray(2);
        this.focusListeners = new ArrayList<>();
        this.context = context.getApplicationContext();

        // 监听Display的变化 插拔可能的处理
        this.displayManager = context.getSystemService(DisplayManager.class);
        DisplayChangeListener displayChangeListener = new DisplayChangeListener();
        Handler handler = new Handler(Looper.getMainLooper());
        // Display add and remove callbacks arrive on the main looper.
        displayManager.registerDisplayListener(displayChangeListener, handler);

        // 收集Display的信息 后续一般不会变化
        collectDisplays();

        // Focus tracking is registered only here, once, so a secondary display added later is
        // followed too.
        // 监听App的焦点变化
        multiDisplayManager = context.getSystemService(MultiDisplayManager.class);
        if(multiDisplayManager != null) {
            // The initial focus comes from the service; the listener below never updates
            // focusedDisplayId, it only relays the id to focus listeners.
            this.focusedDisplayId = multiDisplayManager.getFocusedDisplayId();
            multiDisplayManager.registerFocusDisplayListener(new MultiDisplayManager.FocusDisplayListener() {
                @Override
                public void onFocusDisplayChanged(int displayId) {
                    UpSlideLog.logDebug("DisplayUtils", "onFocusDisplayChanged >> displayId: " + displayId);
                    notifyFocusChanged(displayId);
                }
            });
        }

        rebuildScreens();

        // 监听ChangeDisplay的Event
        activityManager = ActivityManagerNative.getDefault();
        updateEventBusRegistration();
    }

    /**
     * Re-reads the secondary display's size after boot. If its long side differs from the stored
     * real height, for example a stored 1920 against a real 1080 x 2340, all screens are rebuilt
     * and DisplaySizeChangedEvent is sent. Nothing happens when the display or its Screen entry is
     * missing.
     */
    public void onBootCompleted() {
        UpSlideLog.logInfo("DisplayUtils", "onBootCompleted...");
        if (isSecondaryDisplayPresent()) {
            // 获取二屏信息
            Display secDisplay = displayManager.getDisplay(4096);
            if (secDisplay != null) {
                Point outSize = new Point();
                secDisplay.getRealSize(outSize);
                Screen screen = screens.get(4096);
                UpSlideLog.logInfo("DisplayUtils", "secondary display height: " + Math.max(outSize.x, outSize.y));

                // 对比重新构建，如果变化重新初始化构建所有的
                if (null != screen
                        && screen.getDataHeight() != Math.max(outSize.x, outSize.y)) {
                    UpSlideLog.logDebug("DisplayUtils", "reinit screens");
                    // Clearing first drops any virtual size set earlier, since rebuilt Screens
                    // start with virtual equal to real.
                    screens.clear();
                    rebuildScreens();
                    // 发布尺寸改变事件
                    EventBus.getDefault().send(new DisplaySizeChangedEvent());
                }
            }
        }
    }

    /**
     * 收集Display信息
     */
    private void collectDisplays() {
        // Adds to displays without clearing; onDisplaysChanged clears beforehand.
        for (Display display : displayManager.getDisplays()) {
            displays.put(display.getDisplayId(), display);
        }
        // 判断二屏是否存在
        secondaryDisplayPresent = detectSecondaryDisplay();
    }

    /**
     * 构建Screen信息
     */
    private void rebuildScreens() {
        // Each Screen stores the short side as width and the long side as height whatever the
        // orientation; a real size of 2340 x 1080 becomes 1080 x 2340, and the current rotation is
        // recorded alongside. The Point is reused across displays.
        Point outSize = new Point();
        int N = displays.size();
        for (int i = 0; i < N; i++) {
            Display display = displays.valueAt(i);
            display.getRealSize(outSize);
            Screen screen = new Screen(Math.min(outSize.x, outSize.y), Math.max(outSize.x, outSize.y));
            UpSlideLog.logInfo("DisplayUtils", "screen #" + display.getDisplayId() + " size: " + screen);
            screens.put(display.getDisplayId(), screen);
            rotations.put(display.getDisplayId(), display.getRotation());
        }
    }

    /**
     * 更新事件订阅和退订
     */
    private void updateEventBusRegistration() {
        // start/stop listener
        if (isSecondaryDisplayPresent()) {
            if (!eventBusRegistered) {
                eventBusRegistered = true;
                UpSlideLog.logDebug("DisplayUtils", "register eventBus");
                EventBus.getDefault().register(this);
            }
        } else if (this.eventBusRegistered) {
            eventBusRegistered = false;
            UpSlideLog.logDebug("DisplayUtils", "unregister eventBus");
            EventBus.getDefault().unregister(this);
        }
    }

    public SparseArray<Display> getDisplays() {
        return displays;
    }

    /**
     * Null when the focused id is not among the collected displays.
     */
    public Display getFocusedDisplay() {
        return displays.get(focusedDisplayId);
    }

    /**
     * Get focused display id
     *
     * @return display id
     */
    public int getFocusedDisplayId() {
        return focusedDisplayId;
    }



    /**
     * Set focused display id
     */
    public void setFocusedDisplayId(int displayId) {
        UpSlideLog.logDebug("DisplayUtils", "updateFocusedDisplayId(), displayId: " + displayId);
        focusedDisplayId = displayId;
    }

    /**
     * Determine the display is DefaultDisplay
     */
    public static boolean isDefaultDisplay(Display display) {
        // A null display counts as the default one.
        return display == null || display.getDisplayId() == Display.DEFAULT_DISPLAY;
    }

    public boolean isPrimaryFocused() {
        return focusedDisplayId == Display.DEFAULT_DISPLAY;
    }

    /**
     * Update screen rotation
     */
    public void updateScreenRotation2(int displayId, int rotation) {
        UpSlideLog.logDebug("DisplayUtils", "updateScreenRotation(), displayId: " + displayId + ", rotation: " + rotation);
        // Only the rotation map changes; sizes need no update because width and height are derived
        // from rotation at read time.
        rotations.put(displayId, rotation);
    }

    /**
     * Get focused screen width according display orientation
     *
     * @return Screen width
     */
    public int getFocusedScreenWidth() {
        return getScreenWidth(focusedDisplayId);
    }

    /**
     * Get Screen Width
     */
    public int getScreenWidth(int displayId) {
        // Unknown ids use defaultScreen and rotation 0.
        Screen screen = screens.get(displayId, defaultScreen);
        int rotation = rotations.get(displayId);
        if (UpSlideLog.logCtrlEnabled) {
            UpSlideLog.logInfo("DisplayUtils", "screenWidth(), displayId: " + displayId + ", rotation: " + rotation + ", width: " + screen.getWidthForRotation(rotation));
        }
        // Width comes from the virtual size: rotation 0 or 2 gives the short side and 1 or 3 the
        // long side, so 1080 x 2340 at rotation 1 reports 2340.
        return screen.getWidthForRotation(rotation);
    }

    /**
     * Get focused screen height according display orientation
     *
     * @return Screen height
     */
    public int getFocusedScreenHeight() {
        return getScreenHeight(focusedDisplayId);
    }

    /**
     * Get screen height
     */
    public int getScreenHeight(int displayId) {
        Screen screen = screens.get(displayId, defaultScreen);
        int rotation = rotations.get(displayId);
        if (UpSlideLog.logCtrlEnabled) {
            UpSlideLog.logInfo("DisplayUtils", "screenHeight(), displayId: " + displayId + ", rotation: " + rotation + ", height: " + screen.getHeightForRotation(rotation));
        }
        // Uses the opposite index from getScreenWidth, so a 1080 x 2340 screen at rotation 1
        // reports height 1080.
        return screen.getHeightForRotation(rotation);
    }

    /**
     * Get focused display rotation
     *
     * @return rotation
     */
    public int getFocusedRotation() {
        // 0 when the focused display has no recorded rotation.
        return rotations.get(focusedDisplayId);
    }


    /**
     * @return has secondary display
     */
    public boolean isSecondaryDisplayPresent() {
        return secondaryDisplayPresent;
    }

    /**
     * Detect whether exactly two displays exist and one of them is the secondary display
     */
    private boolean detectSecondaryDisplay() {
        boolean connect = false;
        if (sEnabled) {
            int N = displays.size();
            // Three or more displays, or display 4096 on its own, count as no secondary display.
            if (N == 2) {
                for (int i = 0; i < N; i++) {
                    if (displays.keyAt(i) == 4096) {
                        connect = true;
                        break;
                    }
                }
            }
        }
        return connect;
    }

    /**
     * Get focused display dataWidth
     *
     * @return Display dataWidth
     */
    public int getFocusedDataWidth() {
        return getDataWidth(focusedDisplayId);
    }

    /**
     * Get Screen DataWidth
     */
    public int getDataWidth(int displayId) {
        // Real, unrotated width; unlike getScreenWidth it ignores both rotation and the virtual
        // size.
        return screens.get(displayId, defaultScreen).getDataWidth();
    }

    /**
     * Get focused display dataHeight
     *
     * @return Display dataHeight
     */
    public int getFocusedDataHeight() {
        return getDataHeight(focusedDisplayId);
    }

    /**
     * Get screen dataHeight
     */
    public int getDataHeight(int displayId) {
        return screens.get(displayId, defaultScreen).getDataHeight();
    }

    /**
     * Update display
     */
    private void onDisplaysChanged(String reason) {
        // Full rebuild from the display manager; rotations are re-read from each Display,
        // replacing values set earlier through updateScreenRotation2.
        UpSlideLog.logDebug("DisplayUtils", "updateDisplays(), reason: " + reason);
        displays.clear();
        screens.clear();
        rotations.clear();
        collectDisplays();
        rebuildScreens();

        // Runs after collectDisplays so registration follows the new presence flag.
        updateEventBusRegistration();

        if (sEnabled) {
            EventBus.getDefault().send(new DisplayUpdateEvent(isSecondaryDisplayPresent()));
        }
    }

    /**
     * Sets the focused screen's virtual size from a measured w x h and reports whether it changed.
     * Sides are sorted first, so 2340 x 1080 and 1080 x 2340 compare equal. Returns false without
     * changes when either side is under 100 or the focused id has no Screen.
     */
    public boolean updateFocusedScreenSize(int w, int h) {
        Screen screen = screens.get(focusedDisplayId);
        boolean changed = false;
        if(screen == null) {
            changed = false;
        } else if (w < 100 || h < 100) { // 避免取值不准的情况
            changed = false;
        } else if (Math.min(w, h) != screen.virtualScreen.getDataWidth()
                || Math.max(w, h) != screen.virtualScreen.getDataHeight()) {
            // 只有这种类型才需要更新
            screen.updateVirtualScreen(Math.min(w, h), Math.max(w, h));
            changed = true;
        }

        return changed;
    }

    /**
     * Restores the focused screen's virtual size to its real size, returning true only if either
     * side differed; false when the focused id has no Screen.
     */
    public boolean isFocusedVirtualChanged() {
        Screen screen = screens.get(focusedDisplayId);
        return null != screen && screen.resetVirtualScreen();
    }

    /**
     * For example, a virtual height of 2340 over a real 2200 gives 140; the result is negative
     * when the virtual height is smaller.
     */
    public int getFocusedBottomInset() {
        Screen screen = screens.get(focusedDisplayId);
        // difference between virtual and real height is the inset
        return null == screen ? 0 : screen.virtualScreen.getDataHeight() - screen.getDataHeight();
    }

    /**
     * Real height over virtual height of display 4096, for example 1800 / 2400 = 0.75; multiplying
     * by 1.0F first keeps the division in floating point. Returns 1.0 when that display has no
     * entry.
     */
    public float getSecondaryScaleRatio() {
        // calculate the scale inset
        Screen screen = screens.get(4096);
        return null == screen ? 1.0F : 1.0F * screen.getDataHeight() / screen.virtualScreen.getDataHeight();
    }

    /**
     * Returns the hardware id for displays with a physical address, and 0, the default display id,
     * for unknown ids or other address kinds.
     */
    public int getPhysicalDisplayId(int displayId) {
        Display display = displays.get(displayId);
        return null != display && display.getAddress() instanceof DisplayAddress.Physical
                ? (int) ((DisplayAddress.Physical) display.getAddress()).getPhysicalDisplayId() : Display.DEFAULT_DISPLAY;
    }



    /**
     * Adding a listener that is already present, by equals, has no effect.
     */
    public void addFocusListener(DisplayFocusCallback listener) {
        if (!focusListeners.contains(listener)) {
            focusListeners.add(listener);
        }
    }

    public void removeFocusListener(DisplayFocusCallback listener) {
        focusListeners.remove(listener);
    }

    /**
     * Iterates the shared list directly, so a listener that adds or removes listeners inside
     * onFocusChanged makes the loop throw ConcurrentModificationException.
     */
    private void notifyFocusChanged(int focusedDisplayId) {
        for (DisplayFocusCallback listener : focusListeners) {
            listener.onFocusChanged(focusedDisplayId);
        }
    }

    /**
     * Holds the real size in data, short side first, plus a virtualScreen copy that callers can
     * resize; the rotation-aware getters read only the copy.
     */
    private class Screen {
        int[] data;
        Screen virtualScreen;

        public Screen(int w, int h) {
            // data[0] - is Width, data[1] - is Height
            this.data = new int[2];
            data[0] = w;
            data[1] = h;
            // The copy constructor builds the virtual twin, which gets no virtualScreen of its
            // own, so nesting stops at one level.
            virtualScreen = new Screen(this);
        }

        public Screen(Screen other) {
            this.data = new int[2];
            data[0] = other.data[0];
            data[1] = other.data[1];
        }

        /**
         * Get screen width according rotation
         */
        public int getWidthForRotation(int rotation) {

            return virtualScreen.data[rotation % 2];
        }

        /**
         * Get screen height according rotation
         */
        public int getHeightForRotation(int rotation) {

            return virtualScreen.data[(rotation+1) % 2];
        }

        public void setDataHeight(int height) {
            data[1] = height;
        }

        public void setDataWidth(int width) {
            data[0] = width;
        }

        /**
         * Get screen width of the screen
         */
        public int getDataWidth() {
            return data[0];
        }

        /**
         * Get height of the screen
         */
        public int getDataHeight() {
            return data[1];
        }

        /**
         * Update virtual screen
         */
        public void updateVirtualScreen(int dataWidth, int dataHeight) {
            UpSlideLog.logInfo("DisplayUtils", "updateVirtualScreen: w: " + dataWidth + ", h: " + dataHeight);
            // Only the copy changes; data keeps the real size that resetVirtualScreen restores.
            virtualScreen.setDataWidth(dataWidth);
            virtualScreen.setDataHeight(dataHeight);
        }

        // 重置数据 判断是否真的有变化
        public boolean resetVirtualScreen() {
            boolean updated = false;
            if(virtualScreen.data[0] != data[0]) {
                virtualScreen.data[0] = data[0];
                updated = true;
            }
            if(virtualScreen.data[1] != data[1]) {
                virtualScreen.data[1] = data[1];
                updated = true;
            }
            UpSlideLog.logDebug("DisplayUtils", "resetVirtualScreen - " + updated);
            return updated;
        }


        @Override
        public String toString() {
            return "Screen{" +
                    "data=" + Arrays.toString(data) +
                    ", virtualScreen=" + virtualScreen +
                    '}';
        }
    }

    /**
     * Reacts only to display 4096 coming or going; other displays and onDisplayChanged leave the
     * cached state untouched, so rotation updates must come through updateScreenRotation2.
     */
    private class DisplayChangeListener implements DisplayManager.DisplayListener {

        @Override
        public void onDisplayAdded(int displayId) {
            // 二屏添加
            if (displayId == 4096) {
                onDisplaysChanged("onDisplayAdded");
            }
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            // 二屏移除
            if (displayId == 4096) {
                onDisplaysChanged("onDisplayRemoved");
            }
        }

        @Override
        public void onDisplayChanged(int displayId) {
        }
    }

    /**
     * 监听Display的Focus焦点变化
     */
    public interface DisplayFocusCallback {
        /**
         * Display焦点改变时回调
         */
        void onFocusChanged(int displayId);
    }

    /**
     * The event's displayId field serves as the task id and its rotation field as the target
     * display id, as the log labels them. A task id of -1 or a missing activity manager is logged
     * and ignored; a failed start is logged and shows no toast.
     */
    @SuppressWarnings("unused")
    public final void onBusEvent(ChangeDisplayEvent event) {
        // receive the change display request
        UpSlideLog.logDebug("DisplayUtils", "onBusEvent(ChangeDisplayEvent) >> taskId: " + event.displayId + ", toDisplay: " + event.rotation);
        if (event.displayId == -1) {
            UpSlideLog.logError("DisplayUtils", "onBusEvent(ChangeDisplayEvent), invalid taskId");
            return;
        }
        if (activityManager == null) {
            UpSlideLog.logError("DisplayUtils", "onBusEvent(ChangeDisplayEvent), AM is null!");
            return;
        }
        try {
            ActivityOptions activityOptions = ActivityOptions.makeBasic();
            // launch the task on the target display
            activityOptions.setLaunchDisplayId(event.rotation);
            activityManager.startActivityFromRecents(event.displayId, activityOptions.toBundle());
            ToastHelper.showToast(context, R.string.vivo_upslide_change_display_success);
        } catch (Exception e) {
            UpSlideLog.logError("DisplayUtils", "onBusEvent(ChangeDisplayEvent), occur exception: " + e);
        }
    }


    /**
     * Asks display 4096 for its letterbox rect through a reflectively found, cached method, and
     * returns true when the rect is non-empty. If lookup or invocation fails, the error is logged
     * and the result comes from whatever letterBoxRect already held. Returns false when display
     * 4096 is absent.
     */
    public boolean hasLetterBox() {
        boolean ret = false;
        Display secondDisplay = displays.get(4096);
        if (secondDisplay != null) {
            try {
                if (letterBoxMethod == null) {
                    Class class2 = Class.forName("android.view.VivoBaseDisplay");
                    letterBoxMethod = class2.getDeclaredMethod("getDisplayLetterBox", Rect.class);
                    letterBoxMethod.setAccessible(true);
                }
                if (letterBoxMethod != null) {
                    letterBoxMethod.invoke(secondDisplay, letterBoxRect);
                }
            } catch (Exception e) {
                UpSlideLog.logInfo("DisplayUtils", "hasToolBar exception, e = " + e);
            }
            ret = !letterBoxRect.isEmpty();
        }
        return ret;
    }
    /**
     * Output rect shared by every hasLetterBox call.
     */
    private Rect letterBoxRect = new Rect();

    /**
     * With a letterbox, sets the secondary screen's virtual size to the primary's real size;
     * without one, restores the secondary's real size. Returns true only when the virtual size
     * actually changed, and false when no secondary display is present.
     */
    public boolean updateSecondaryDisplaySize(boolean hasLetterBox) {
        if (!isSecondaryDisplayPresent()) {
            return false;
        }
        UpSlideLog.logInfo("DisplayUtils", "update 2nd display size, hasToolbar: " + hasLetterBox);
        if (hasLetterBox) {
            Screen secondaryScreen = screens.get(4096);
            Screen primaryScreen = screens.get(Display.DEFAULT_DISPLAY);
            UpSlideLog.logInfo("DisplayUtils", "secondaryScreen.virtualScreen: "
                    + (null != secondaryScreen ? secondaryScreen.virtualScreen : "null")
                    + ",primaryScreen: "
                    + primaryScreen);
            // For example, a primary of 1080 x 2340 and a secondary virtual of 1200 x 1920 differ,
            // so the virtual becomes 1080 x 2340.
            if (null != secondaryScreen
                    && null != primaryScreen
                    && (secondaryScreen.virtualScreen.getDataWidth() != primaryScreen.getDataWidth()
                    || secondaryScreen.virtualScreen.getDataHeight() != primaryScreen.getDataHeight())) {
                secondaryScreen.updateVirtualScreen(primaryScreen.getDataWidth(), primaryScreen.getDataHeight());
                return true;
            }
        } else {
            Screen secondaryScreen = screens.get(4096);
            return null != secondaryScreen && secondaryScreen.resetVirtualScreen();
        }
        return false;
    }
}
