package com.vivo.upslide.speedup.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SpeedUpProviderTest {
    private static final Uri WHITELIST =
            Uri.parse("content://com.vivo.upslide.speedup.provider/speedupwhitelist");

    @Test
    public void whitelistRowIsStoredReadUpdatedAndDeleted() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Inserted as WhiteListHelper locks an app.
        ContentValues values = new ContentValues();
        values.put("pkgname", "com.example.app");
        values.put("proname", "com.example.app");
        values.put("app_type", 0);
        assertNotNull(resolver.insert(WHITELIST, values));

        // Read as SpeedUpManager and WhiteListHelper refresh their caches.
        try (Cursor c = resolver.query(WHITELIST, new String[]{"pkgname"}, "app_type=0", null, null)) {
            assertNotNull(c);
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("com.example.app", c.getString(0));
        }

        ContentValues update = new ContentValues();
        update.put("proname", "com.example.app:remote");
        assertEquals(1, resolver.update(WHITELIST, update, "app_type=0", null));

        assertEquals(1, resolver.delete(WHITELIST, "pkgname=? AND app_type=?",
                new String[]{"com.example.app", "0"}));
        try (Cursor c = resolver.query(WHITELIST, new String[]{"pkgname"}, "app_type=0", null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void selectionOutsideTheRuleIsRefused() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("pkgname", "com.example.app");
        values.put("app_type", 0);
        assertTrue(resolver.insert(WHITELIST, values) != null);

        assertNull(resolver.query(WHITELIST, new String[]{"pkgname"},
                "pkgname='com.example.app' OR 1=1", null, null));
        assertEquals(0, resolver.delete(WHITELIST, "app_type=0 OR (1=1)", null));
    }
}
