package com.vivo.upslide.speedup.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.vivo.upslide.recents.RecentsHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SpeedUpProviderTest {
    private static final Uri WHITELIST =
            Uri.parse("content://com.vivo.upslide.speedup.provider/speedupwhitelist");

    @Before
    public void emptyWhitelist() {
        // The provider's database outlives a test in this process.
        RuntimeEnvironment.getApplication().getContentResolver().delete(WHITELIST, null, null);
    }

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
        values.put("proname", "com.example.app");
        values.put("app_type", 0);
        assertTrue(resolver.insert(WHITELIST, values) != null);

        assertNull(resolver.query(WHITELIST, new String[]{"pkgname"},
                "pkgname='com.example.app' OR 1=1", null, null));
        assertEquals(0, resolver.delete(WHITELIST, "app_type=0 OR (1=1)", null));
        try (Cursor c = resolver.query(WHITELIST, new String[]{"pkgname"}, "app_type=0", null, null)) {
            assertEquals("the refused delete left the row", 1, c.getCount());
        }
    }

    /** The old secure app's provider that held the whitelist before this app had its own. */
    public static class OldSecureProvider extends ContentProvider {
        final MatrixCursor rows = new MatrixCursor(new String[]{"_id", "pkgname", "proname", "app_type"});
        final List<String> deleted = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor copy = new MatrixCursor(rows.getColumnNames());
            for (rows.moveToPosition(-1); rows.moveToNext(); ) {
                copy.addRow(new Object[]{rows.getInt(0), rows.getString(1), rows.getString(2), rows.getInt(3)});
            }
            return copy;
        }
        @Override public int delete(Uri uri, String selection, String[] args) {
            deleted.add(args[0]);
            return 1;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void lockedAppsMoveOnceFromTheOldProvider() {
        Application app = RuntimeEnvironment.getApplication();
        OldSecureProvider old = Robolectric.setupContentProvider(OldSecureProvider.class,
                "com.iqoo.secure.provider.secureprovider");
        old.rows.addRow(new Object[]{3, "com.example.kept", "com.example.kept", 0});

        // The first start after the upgrade (RecentsManager creates WhiteListHelper).
        RecentsHost.start(app);
        RecentsHost.idle();

        try (Cursor c = app.getContentResolver().query(WHITELIST, new String[]{"pkgname"}, "app_type=0", null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("com.example.kept", c.getString(0));
        }
        assertEquals(List.of("3"), old.deleted);

        RecentsHost.start(app);
        RecentsHost.idle();
        try (Cursor c = app.getContentResolver().query(WHITELIST, new String[]{"pkgname"}, "app_type=0", null, null)) {
            assertEquals("moved once", 1, c.getCount());
        }
    }
}
