/*
 * Base search provider that adds nothing to the index: both data queries return null and the
 * non-indexable key list is empty, so subclasses override only what they supply.
 */
package com.vivo.upslide.search;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class DefaultSearchSource implements SearchSource.Provider {
    @Override
    public List<SearchXmlResource> getXmlResources(Context context, boolean nonIndexable) {
        return null;
    }

    @Override
    public List<SearchItemData> getRawData(Context context, boolean enabled) {
        return null;
    }

    @Override
    public List<String> getNonIndexableKeys(Context context) {
        return new ArrayList();
    }
}
