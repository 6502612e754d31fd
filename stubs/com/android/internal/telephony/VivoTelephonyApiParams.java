package com.android.internal.telephony;

import android.os.Bundle;

/**
 * Stand-in for the vendor ROM's telephony API request/response (VivoTelephonyApiParams): an API
 * tag with named values, as passed to the ROM's ITelephony.vivoTelephonyApi.
 */
public class VivoTelephonyApiParams {

    private final String apiTag;
    private final Bundle values = new Bundle();

    public VivoTelephonyApiParams(String apiTag) {
        this.apiTag = apiTag;
    }

    public void put(String key, int value) {
        values.putInt(key, value);
    }

    public void put(String key, boolean value) {
        values.putBoolean(key, value);
    }

    public boolean getAsBoolean(String key) {
        return values.getBoolean(key);
    }
}
