/*
 * Parcelable bundle of an intent plus string, intent and int extra maps, carried with a search
 * result as serialized bytes. writeToParcel writes the intent and then the three maps in a fixed
 * order, and the parcel constructor reads them back in that same order.
 */
package com.vivo.upslide.search;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class ResultPayload implements Parcelable {
    protected final Intent intent;
    public HashMap<String, String> stringExtras = new HashMap();
    public HashMap<String, Intent> intentExtras = new HashMap();
    public HashMap<String, Integer> intExtras = new HashMap();
    public static final Creator<ResultPayload> CREATOR = new Creator<ResultPayload>() {

        @Override // android.os.Parcelable.Creator
        public ResultPayload createFromParcel(Parcel source) {
            return createPayload(source);
        }

        @Override // android.os.Parcelable.Creator
        public ResultPayload[] newArray(int size) {
            return createPayloadArray(size);
        }

        public ResultPayload createPayload(Parcel source) {
            return new ResultPayload(source);
        }

        public ResultPayload[] createPayloadArray(int size) {
            return new ResultPayload[size];
        }
    };

    public ResultPayload(Intent intent, HashMap<String, String> stringValues, HashMap<String, Intent> intentValues, HashMap<String, Integer> intValues) {
        this.intent = intent;
        this.stringExtras = stringValues;
        this.intentExtras = intentValues;
        this.intExtras = intValues;
    }

    /**
     * The intent is read first, matching its position in writeToParcel. The maps are then read
     * only while unread data remains, so a parcel that ends after the intent leaves all three maps
     * as their empty field defaults.
     */
    private ResultPayload(Parcel source) {
        this.intent = (Intent) source.readParcelable(ResultPayload.class.getClassLoader());
        while (source.dataPosition() < source.dataSize()) {
            this.stringExtras = source.readHashMap(HashMap.class.getClassLoader());
            this.intentExtras = source.readHashMap(HashMap.class.getClassLoader());
            this.intExtras = source.readHashMap(HashMap.class.getClassLoader());
        }
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.intent, flags);
        dest.writeMap(this.stringExtras);
        dest.writeMap(this.intentExtras);
        dest.writeMap(this.intExtras);
    }
}
