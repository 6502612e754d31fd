/*
 * Indexable XML resource extended with a ResultPayload that is serialized into its cursor row.
 */
package com.vivo.upslide.search;

import android.content.Context;
import android.provider.SearchIndexableResource;

public class SearchXmlResource extends SearchIndexableResource {
    public ResultPayload payload;

    public SearchXmlResource(Context context) {
        super(context);
    }
}
