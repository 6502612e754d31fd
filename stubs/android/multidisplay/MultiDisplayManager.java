package android.multidisplay;

import android.app.ActivityTaskManager;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

/**
 * Stand-in for the vendor ROM's multi-display service (android.multidisplay.MultiDisplayManager):
 * tells which display holds the focus (the display of the focused task) and calls its listeners
 * when that changes, following the stock DisplayManager's display events.
 */
public class MultiDisplayManager {

    public interface FocusDisplayListener {
        void onFocusDisplayChanged(int displayId);
    }

    private final DisplayManager displayManager;

    public MultiDisplayManager(Context context) {
        displayManager = context.getSystemService(DisplayManager.class);
    }

    public int getFocusedDisplayId() {
        try {
            ActivityTaskManager.RootTaskInfo info = ActivityTaskManager.getService().getFocusedRootTaskInfo();
            return info != null ? info.displayId : Display.DEFAULT_DISPLAY;
        } catch (Exception e) {
            return Display.DEFAULT_DISPLAY;
        }
    }

    public void registerFocusDisplayListener(final FocusDisplayListener listener) {
        displayManager.registerDisplayListener(new DisplayManager.DisplayListener() {
            private int focused = getFocusedDisplayId();

            @Override
            public void onDisplayAdded(int displayId) {
                check();
            }

            @Override
            public void onDisplayRemoved(int displayId) {
                check();
            }

            @Override
            public void onDisplayChanged(int displayId) {
                check();
            }

            private void check() {
                int now = getFocusedDisplayId();
                if (now != focused) {
                    focused = now;
                    listener.onFocusDisplayChanged(now);
                }
            }
        }, new Handler(Looper.getMainLooper()));
    }
}
