/*
 * Writes collection events through VivoCollectData and logs and swallows any failure. It also
 * offers a Builder for the string parameter map and a serializable DataModel holder that
 * CollectDataHelper's handler unpacks.
 */
package com.vivo.upslide.datacollect;

import android.content.Context;

import com.vivo.common.VivoCollectData;
import com.vivo.upslide.utils.UpSlideLog;

import java.io.Serializable;
import java.util.HashMap;

public class CollectDataUtils {
    private static final String TAG = "CollectDataUtils";

    private VivoCollectData vcd;

    public CollectDataUtils(Context context) {
        vcd = new VivoCollectData(context);
    }

    public void writeData(String string, String string2, HashMap<String, String> map) {
        try {
            // Start and end time each come from a separate currentTimeMillis call, so the two
            // values may differ slightly. Any exception is caught, and the caller cannot tell that
            // the write failed.
            vcd.writeData(string, string2, System.currentTimeMillis(), System.currentTimeMillis(), 0L, 1, map);
        } catch (Exception e) {
            UpSlideLog.logError(TAG, "write data failed.");
        }
    }

    public static class Builder {
        private HashMap<String, String> values;

        public Builder() {
            this.values = new HashMap<>();
        }

        public static CollectDataUtils.Builder create() {
            return new CollectDataUtils.Builder();
        }

        /**
         * A repeated key replaces the earlier value, because the values are held in a HashMap.
         */
        public CollectDataUtils.Builder put(String string, String string2) {
            this.values.put(string, string2);
            return this;
        }

        /**
         * Returns the builder's own map, not a copy, so later put calls still change it.
         */
        public HashMap<String, String> build() {
            return this.values;
        }
    }

    public static class DataModel implements Serializable {
        public String eventId;
        public String label;
        public HashMap<String, String> params;
    }
}
