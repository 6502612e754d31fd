package com.vivo.upslide.shared.system;

import android.os.RemoteException;
import android.view.IRemoteAnimationFinishedCallback;
import android.view.IRemoteAnimationRunner;
import android.view.RemoteAnimationAdapter;
import android.view.RemoteAnimationTarget;

/**
 * A remote animation that the system runs through an AnimationController (wraps
 * RemoteAnimationAdapter).
 */
public class RemoteAnimationSpec {
    private final RemoteAnimationAdapter adapter;

    public RemoteAnimationSpec(final AnimationController controller, long duration,
            long statusBarTransitionDelay) {
        IRemoteAnimationRunner runner = new IRemoteAnimationRunner.Stub() {
            @Override
            public void onAnimationStart(int transit, RemoteAnimationTarget[] apps,
                    RemoteAnimationTarget[] wallpapers, RemoteAnimationTarget[] nonApps,
                    final IRemoteAnimationFinishedCallback finishedCallback) {
                controller.start(AppTarget.wrap(apps), () -> {
                    try {
                        finishedCallback.onAnimationFinished();
                    } catch (RemoteException e) {
                        // The system side is gone; nothing to finish.
                    }
                });
            }

            @Override
            public void onAnimationCancelled() {
                controller.cancel();
            }
        };
        adapter = new RemoteAnimationAdapter(runner, duration, statusBarTransitionDelay);
    }

    public RemoteAnimationAdapter getAdapter() {
        return adapter;
    }
}
