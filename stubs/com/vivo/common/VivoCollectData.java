package com.vivo.common;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

/**
 * Stand-in for the vendor ROM's usage-report collector (com.vivo.common.VivoCollectData): the
 * device lets every event be collected, and each record goes to the log.
 */
public class VivoCollectData {
    private static final String TAG = "VivoCollectData";

    private final String packageName;

    public VivoCollectData(Context context) {
        packageName = context.getPackageName();
    }

    /** Whether reports under this event id may be collected. */
    public boolean getControlInfo(String eventId) {
        return true;
    }

    public void writeData(String eventId, String label, long startTime, long endTime,
            long duration, int launchCount, HashMap<String, String> params) {
        Log.i(TAG, packageName + " event=" + eventId + " label=" + label + " start=" + startTime
                + " end=" + endTime + " duration=" + duration + " count=" + launchCount
                + " params=" + params);
    }
}
