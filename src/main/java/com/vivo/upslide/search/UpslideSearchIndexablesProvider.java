/*
 * Serves the platform settings search through three cursor queries, each built as a MatrixCursor
 * from a SearchSource.Provider. XML resources and non-indexable keys come from the static provider
 * on UpSlideSettingsActivity, raw entries from RecentSettingsActivity. Each item becomes one row
 * whose values are placed by column index, and payloads are stored as bytes produced by
 * PayloadSerializer.
 */
package com.vivo.upslide.search;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.SearchIndexablesProvider;
import android.util.ArraySet;

import com.vivo.upslide.recents.settings.RecentSettingsActivity;
import com.vivo.upslide.settings.UpSlideSettingsActivity;
import com.vivo.upslide.utils.UpSlideLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UpslideSearchIndexablesProvider extends SearchIndexablesProvider {
    private static final Collection<String> blankKeys = new ArraySet();

    static {
        blankKeys.add(null);
        blankKeys.add("");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override // android.provider.SearchIndexablesProvider
    public Cursor queryXmlResources(String[] strArr) {
        // The provider's list is copied into a fresh list before rows are built.
        List<SearchXmlResource> list = new ArrayList();
        List<SearchXmlResource> searchXmlResourceList = UpSlideSettingsActivity.searchProvider.getXmlResources(getContext().getApplicationContext(), true);
        list.addAll(searchXmlResourceList);
        if (list == null) {
            return null;
        }
        // Each row is sized to the column array and filled by index, so the order below must match
        // XML_RESOURCE_COLUMNS.
        MatrixCursor cursor = new MatrixCursor(SearchColumns.XML_RESOURCE_COLUMNS);
        for (SearchXmlResource searchXmlResource : list) {
            Object[] objArr = new Object[SearchColumns.XML_RESOURCE_COLUMNS.length];
            // The first column gets the constant -3700 in every row; the same value is used for
            // raw data rows.
            objArr[0] = -3700;
            objArr[1] = Integer.valueOf(searchXmlResource.xmlResId);
            objArr[2] = searchXmlResource.className;
            objArr[3] = Integer.valueOf(searchXmlResource.iconResId);
            objArr[4] = searchXmlResource.intentAction;
            objArr[5] = searchXmlResource.intentTargetPackage;
            objArr[6] = searchXmlResource.intentTargetClass;
            // The payload goes in as marshalled Parcel bytes, or null when the resource has no
            // payload.
            objArr[7] = PayloadSerializer.serialize(searchXmlResource.payload);
            cursor.addRow(objArr);
        }
        return cursor;
    }

    @Override // android.provider.SearchIndexablesProvider
    public Cursor queryRawData(String[] strArr) {
        // The cursor is created before the data is fetched, so a null list from the provider still
        // returns an empty cursor rather than null.
        MatrixCursor cursor = new MatrixCursor(SearchColumns.RAW_DATA_COLUMNS);
        UpSlideLog.logDebug("UpslideSearchProvider", "queryRawData");
        // Raw entries come from the recents settings provider, not from the one used for XML
        // resources and keys.
        List<SearchItemData> list = RecentSettingsActivity.SEARCH_INDEX_PROVIDER.getRawData(getContext(), true);
        if (list != null) {
            for (SearchItemData searchItemData : list) {
                Object[] objArr = new Object[SearchColumns.RAW_DATA_COLUMNS.length];
                objArr[0] = -3700;
                objArr[1] = searchItemData.title;
                objArr[2] = searchItemData.summaryOn;
                objArr[3] = searchItemData.summaryOff;
                objArr[4] = searchItemData.entries;
                objArr[5] = searchItemData.keywords;
                objArr[6] = searchItemData.screenTitle;
                objArr[7] = searchItemData.className;
                objArr[8] = Integer.valueOf(searchItemData.iconResId);
                objArr[9] = searchItemData.intentAction;
                objArr[10] = searchItemData.intentTargetPackage;
                objArr[11] = searchItemData.intentTargetClass;
                objArr[12] = searchItemData.key;
                objArr[13] = searchItemData.userId;
                // Column 14 is written as a fixed 0 for every entry.
                objArr[14] = 0;
                // Like XML rows, the payload travels as marshalled Parcel bytes.
                objArr[15] = PayloadSerializer.serialize(searchItemData.payload);
                cursor.addRow(objArr);
            }
        }
        return cursor;
    }

    @Override // android.provider.SearchIndexablesProvider
    public Cursor queryNonIndexableKeys(String[] strArr) {
        // Single-column cursor holding one key per row.
        MatrixCursor cursor = new MatrixCursor(SearchColumns.NON_INDEXABLE_KEYS_COLUMNS);
        List<String> nonIndexableKeys = new ArrayList<>();
        // With the settings screen's provider this yields "upper_comment" and "under_comment",
        // giving a two-row cursor.
        List<String> keys = UpSlideSettingsActivity.searchProvider.getNonIndexableKeys(getContext());
        nonIndexableKeys.addAll(keys);
        if (nonIndexableKeys == null) {
            return null;
        }
        for (String str : nonIndexableKeys) {
            cursor.addRow(new Object[]{str});
        }
        return cursor;
    }
}
