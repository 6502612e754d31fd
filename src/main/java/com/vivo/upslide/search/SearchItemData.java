/*
 * Mutable record for one raw search entry: the platform's indexable fields plus text fields and a
 * payload, copied field by field into a cursor row.
 */
package com.vivo.upslide.search;

import android.content.Context;
import android.provider.SearchIndexableData;

public class SearchItemData extends SearchIndexableData {
    public String entries;
    public String keywords;
    public ResultPayload payload;
    public String screenTitle;
    public String summaryOff;
    public String summaryOn;
    public String title;

    public SearchItemData(Context context) {
        super(context);
    }
}
