/*
 * Interface whose nested Provider supplies, per context, the XML resources, raw entries and
 * non-indexable keys that feed the search indexables provider.
 */
package com.vivo.upslide.search;

import android.content.Context;

import java.util.List;

public interface SearchSource {

    public interface Provider {
        List<String> getNonIndexableKeys(Context context);

        List<SearchItemData> getRawData(Context context, boolean enabled);

        List<SearchXmlResource> getXmlResources(Context context, boolean nonIndexable);
    }
}
