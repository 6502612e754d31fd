package com.vivo.upslide.search;

import android.provider.SearchIndexablesContract;

/**
 * Column sets of the cursors UpslideSearchIndexablesProvider builds: the stock
 * SearchIndexablesContract sets, with the serialized payload appended to the XML resource rows.
 */
public class SearchColumns {
    public static final String COLUMN_PAYLOAD = "payload";

    public static final String[] XML_RESOURCE_COLUMNS = {
            SearchIndexablesContract.XmlResource.COLUMN_RANK,
            SearchIndexablesContract.XmlResource.COLUMN_XML_RESID,
            SearchIndexablesContract.XmlResource.COLUMN_CLASS_NAME,
            SearchIndexablesContract.XmlResource.COLUMN_ICON_RESID,
            SearchIndexablesContract.XmlResource.COLUMN_INTENT_ACTION,
            SearchIndexablesContract.XmlResource.COLUMN_INTENT_TARGET_PACKAGE,
            SearchIndexablesContract.XmlResource.COLUMN_INTENT_TARGET_CLASS,
            COLUMN_PAYLOAD
    };

    public static final String[] RAW_DATA_COLUMNS = SearchIndexablesContract.INDEXABLES_RAW_COLUMNS;

    public static final String[] NON_INDEXABLE_KEYS_COLUMNS =
            SearchIndexablesContract.NON_INDEXABLES_KEYS_COLUMNS;
}
