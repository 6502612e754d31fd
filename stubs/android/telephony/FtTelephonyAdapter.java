package android.telephony;

import android.content.Context;

/**
 * Stand-in for the vendor ROM's factory of its telephony helper
 * (android.telephony.FtTelephonyAdapter).
 */
public class FtTelephonyAdapter {

    private FtTelephonyAdapter() {
    }

    public static FtTelephony getFtTelephony(Context context) {
        return new FtTelephony(context);
    }
}
