/*
 * Turns a ResultPayload into bytes by writing it into a pooled Parcel, marshalling it and
 * recycling the parcel; a null payload gives null.
 */
package com.vivo.upslide.search;

import android.os.Parcel;

public class PayloadSerializer {
    public static byte[] serialize(ResultPayload resultPayload) {
        if (resultPayload == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        resultPayload.writeToParcel(parcel, 0);
        byte[] out = parcel.marshall();
        parcel.recycle();
        return out;
    }
}
