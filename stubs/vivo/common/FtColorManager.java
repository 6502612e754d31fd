package vivo.common;

import android.app.Application;
import android.content.Context;
import android.hardware.display.ColorDisplayManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the vendor ROM's display colour manager (vivo.common.FtColorManager). The eye-care
 * mode is the stock night display (ColorDisplayManager); every other mode turns it off. The
 * manager arrives through the callback, posted to the main thread as the ROM's service connection
 * would.
 */
public class FtColorManager {

    public static final int RET_SUCCESS = 0;
    public static final int RET_FAILED = -1;

    public static final int COLOR_MODE_NORMAL = 0;
    public static final int COLOR_MODE_EYE_CARE = 1;
    public static final int COLOR_MODE_BACKLIGHT_LOW = 2;
    public static final int COLOR_MODE_BACKLIGHT_HIGH = 3;

    public interface CallBack {
        void onCallBack(FtColorManager colorManager);
    }

    private final ColorDisplayManager colorDisplayManager;
    private int lastMode = COLOR_MODE_NORMAL;

    private FtColorManager(Context context) {
        colorDisplayManager = context.getSystemService(ColorDisplayManager.class);
    }

    public static int getInstanceWithCallBack(Context context, Application application, final CallBack callBack) {
        final FtColorManager manager = new FtColorManager(application != null ? application : context);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callBack.onCallBack(manager);
            }
        });
        return RET_SUCCESS;
    }

    public int getActiveMode() {
        return colorDisplayManager.isNightDisplayActivated() ? COLOR_MODE_EYE_CARE
                : (lastMode == COLOR_MODE_EYE_CARE ? COLOR_MODE_NORMAL : lastMode);
    }

    public int setActiveModeWithAm(int mode) {
        if (isModeExist(mode) != RET_SUCCESS
                || !colorDisplayManager.setNightDisplayActivated(mode == COLOR_MODE_EYE_CARE)) {
            return RET_FAILED;
        }
        lastMode = mode;
        return RET_SUCCESS;
    }

    /** The mode kept across restarts: the stock night display keeps its own state. */
    public int setDefaultMode(int mode) {
        return isModeExist(mode);
    }

    public int isModeExist(int mode) {
        return mode >= COLOR_MODE_NORMAL && mode <= COLOR_MODE_BACKLIGHT_HIGH ? RET_SUCCESS : RET_FAILED;
    }
}
