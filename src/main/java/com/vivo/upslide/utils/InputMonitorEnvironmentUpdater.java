/*
 * Keeps a list of activity names in step with a configuration provider. When the update-finished
 * broadcast arrives, a worker thread queries the provider for the row tagged SpecialActivities and
 * parses its XML blob. If that yields null, the bundled asset file is parsed instead. The result
 * is posted to the main thread, stored in specialActivities and extended with one demo activity,
 * so that field is written only on the main thread.
 */
package com.vivo.upslide.utils;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 接收统一配置更新广播，更新特殊Activity列表
 */
public class InputMonitorEnvironmentUpdater extends BroadcastReceiver {
    /**
     * Fixed package names filled once by the static block below.
     */
    private static final List<String> inputServicePackages = new ArrayList<>();
    private Context context;
    /**
     * Bound to the main looper, so results posted here run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private List<String> specialActivities;

    static{
        inputServicePackages.add("com.baidu.input_bbk.service");
        inputServicePackages.add("com.sohu.inputmethod.sogou.vivo");
    }

    private List<String> readAssetList(final String fileName) throws IOException, XmlPullParserException {
        AssetManager assetManager = context.getAssets();
        InputStream is = assetManager.open(fileName);
        return parseSpecialActivities(is);
    }

    /**
     * Expects a root special_activity element whose children are all item elements, and each
     * item's text becomes one entry: two items a and b give [a, b]. Any other structure makes
     * require throw XmlPullParserException. The loop ends when nextTag reaches the root's end tag.
     */
    private List<String> parseSpecialActivities(InputStream is) throws IOException, XmlPullParserException {
        List<String> specialActivityList = new ArrayList<>();
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(is, "utf-8");

        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "special_activity");
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            parser.require(XmlPullParser.START_TAG, null, "item");
            String activity = parser.nextText();
            specialActivityList.add(activity);
            // nextText normally leaves the parser on the item end tag; this step covers the case
            // where it does not, so require can check that tag.
            if(parser.getEventType() != XmlPullParser.END_TAG){
                parser.nextTag();
            }
            parser.require(XmlPullParser.END_TAG, null, "item");
        }

        if (is != null) {
            is.close();
        }
        return specialActivityList;
    }

    /**
     * The three values are sent as selection arguments with a null selection clause. The result is
     * the parsed list from the first row whose identifier column is SpecialActivities. It is null
     * for a null cursor, no rows, no matching row or any exception, including a parse error. The
     * cursor is closed in finally on every path.
     */
    public List<String> querySpecialActivities(Context context, final String CONFIGS_URI, final String identifier,
                                               final String name, final String version) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        String uri = CONFIGS_URI;
        String selection = identifier;
        String type = name;
        String versionName = version;
        try {
            cursor = resolver.query(Uri.parse(uri), null, null, new String[]{selection, type,
                    versionName}, null);
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    while (!cursor.isAfterLast()) {
                        String fileId = cursor.getString(cursor.getColumnIndex("id"));
                        String fileIdentifier = cursor.getString(cursor
                                .getColumnIndex("identifier"));
                        String fileVersion = cursor.getString(cursor.getColumnIndex("fileversion"));
                        byte[] fileContent = cursor.getBlob(cursor.getColumnIndex("filecontent"));

                        UpSlideLog.logDebug("InputMonitorEnvironmentUpdater",
                                "getConfig >>> fileId = " + fileId + " fileVersion = " + fileVersion + " " +
                                        "targetIdentifier = " + fileIdentifier);

                        if ("SpecialActivities".equals(fileIdentifier)) {
                            List<String> specialActivities = parseSpecialActivities(new ByteArrayInputStream(fileContent));
                            return specialActivities;
                        }
                        cursor.moveToNext();
                    }
                } else {
                    UpSlideLog.logDebug("InputMonitorEnvironmentUpdater", "getConfig >>> no data!");
                    return null;
                }
            } else {
                UpSlideLog.logDebug("InputMonitorEnvironmentUpdater", "getConfig >>> Cursor is null!");
                return null;
            }
        } catch (Exception e) {
            UpSlideLog.logDebug("InputMonitorEnvironmentUpdater", "getConfig >>> Error!");
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.vivo.daemonService.unifiedconfig.update_finish_broadcast_ControlCentre".equals(intent.getAction()) ) {
            // Stores the application context, which outlives this call, for the worker thread.
            this.context = context.getApplicationContext();
            updateSpecialActivityList();
        }
    }

    /**
     * Runs the provider query and the asset parse off the main thread; if both fail,
     * specialActivities becomes null.
     */
    private void updateSpecialActivityList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<String> localSAList = querySpecialActivities(context,
                        "content://com.vivo.abe.unifiedconfig.provider/configs", "ControlCentre", "1", "1.0.0");
                UpSlideLog.logDebug("InputMonitorEnvironmentUpdater", "updateSpecialActivityListAsync >> specialActivityList in Database is " + localSAList);

                if (localSAList == null) {
                    try {
                        localSAList = readAssetList("com.vivo.upslide_special_activity_list.xml");
                    } catch (Exception e) {
                        e.printStackTrace();
                        UpSlideLog.logDebug("InputMonitorEnvironmentUpdater", "updateSpecialActivityListAsync >> Read local file failed.");
                    }
                }

                final List<String> specialActivities = localSAList;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMonitorEnvironmentUpdater.this.specialActivities = specialActivities;
                        addDemoActivity();
                    }
                });

            }
        }, "t_update_special").start();
    }

    /**
     * Parsed lists are new ArrayLists, so add works, and each update appends once to a fresh list,
     * so the name is not repeated across updates.
     */
    private void addDemoActivity() {
        if (specialActivities != null) {
            specialActivities.add("com.vivo.systemui.navigation.settings.export.IndicatorDemoActivity");
        }
    }

}
