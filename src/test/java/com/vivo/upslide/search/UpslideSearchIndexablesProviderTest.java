package com.vivo.upslide.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.SearchIndexablesContract;

import com.vivo.upslide.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UpslideSearchIndexablesProviderTest {
    private static final String BASE = "content://com.vivo.upslide.search/";

    private Cursor query(String path) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Cursor cursor = resolver.query(Uri.parse(BASE + path), null, null, null, null);
        assertNotNull(cursor);
        return cursor;
    }

    @Test
    public void settingsSearchGetsTheSettingsScreenAndRecentsRows() {
        // Asked as the settings app indexes this app.
        try (Cursor xml = query(SearchIndexablesContract.INDEXABLES_XML_RES_PATH)) {
            assertEquals(1, xml.getCount());
            xml.moveToFirst();
            assertEquals(R.xml.upslide_settings_content, xml.getInt(
                    xml.getColumnIndexOrThrow(SearchIndexablesContract.XmlResource.COLUMN_XML_RESID)));
            assertEquals("com.vivo.upslide.settings.UpSlideSettingsActivity", xml.getString(
                    xml.getColumnIndexOrThrow(SearchIndexablesContract.XmlResource.COLUMN_INTENT_ACTION)));
        }
        try (Cursor raw = query(SearchIndexablesContract.INDEXABLES_RAW_PATH)) {
            assertEquals(3, raw.getCount());
            raw.moveToFirst();
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.vivo_recent_setting_title),
                    raw.getString(raw.getColumnIndexOrThrow(SearchIndexablesContract.RawData.COLUMN_TITLE)));
            assertEquals("com.vivo.upslide.recents.settings.RecentSettingsActivity", raw.getString(
                    raw.getColumnIndexOrThrow(SearchIndexablesContract.RawData.COLUMN_INTENT_ACTION)));
        }
        List<String> keys = new ArrayList<>();
        try (Cursor hidden = query(SearchIndexablesContract.NON_INDEXABLES_KEYS_PATH)) {
            while (hidden.moveToNext()) {
                keys.add(hidden.getString(0));
            }
        }
        assertEquals(List.of("upper_comment", "under_comment"), keys);
    }
}
