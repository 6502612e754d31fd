/*
 * Holds fixed, public lists of package names, component strings, class names and model codes that
 * other code tests for membership. The one method here, containsGoogleApp, is a plain lookup in
 * googleAppList. Each list is a mutable ArrayList built once when the class loads, and the final
 * modifier only fixes the reference. Any caller that adds or removes entries therefore changes the
 * list for every other reader.
 */
package com.vivo.upslide.utils;

import com.google.android.collect.Lists;

import java.util.ArrayList;

public class AppLists {
    public static final ArrayList<String> googleAppList = Lists.newArrayList(
            "com.google.android.googlequicksearchbox",
            "com.google.android.apps.maps",
            "com.google.android.gms",
            "com.android.chrome",
            "com.quickoffice.android",
            "com.google.android.apps.genie.geniewidget",
            "com.google.android.apps.plus",
            "com.google.android.youtube",
            "com.android.vending",
            "com.google.android.gm",
            "com.google.android.play.games",
            "com.google.android.talk",
            "com.google.android.syncadapters.calendar",
            "com.google.android.apps.docs",
            "com.google.android.videos",
            "com.google.android.music",
            "com.google.android.apps.books",
            "com.google.android.apps.photos",
            "com.google.android.apps.tachyon");

    public static final ArrayList<String> vivoAppList = Lists.newArrayList(
            "com.vivo.easyshare",
            "com.android.bbk.lockscreen3",
            "com.bbk.iqoo.feedback");

    public static final ArrayList<String> newsAppList = Lists.newArrayList(
            "com.til.timesnews",
            "com.jakarta.baca");

    /**
     * Unlike the other package lists, these entries carry a "package:" prefix, so they only match
     * strings in that same prefixed form; a bare name such as "android.ui.cts" is not contained.
     */
    public static final ArrayList<String> ctsPackageList = Lists.newArrayList(
            "package:com.android.cts.ui",
            "package:android.ui.cts",
            "package:android.widget.cts"
    );

    /**
     * Lookups are exact string matches, so base and suffixed variants of the same package (for
     * example "com.netease.hyxd" and its ".vivo" form) each have to be listed.
     */
    public static final ArrayList<String> gameAppList = Lists.newArrayList(
            "com.tencent.tmgp.sgame",
            "com.tencent.tmgp.pubgmhd",
            "com.tencent.tmgp.pubgm",
            "com.tencent.tmgp.cf",
            "com.netease.hyxd.vivo",
            "com.netease.hyxd",
            "com.netease.zjz.vivo",
            "com.netease.zjz",
            "com.tencent.ig",
            "com.dts.freefireth",
            "com.netease.ko",
            "com.mobile.legends",
            "com.garena.game.kgtw"

    );

    public static final ArrayList<String> cameraAppList = Lists.newArrayList(
            "com.android.camera"
    );

    public static final ArrayList<String> mapsAppList = Lists.newArrayList(
            "com.google.android.apps.maps", //google地图
            "com.iqoo.engineermode"   //工程模式
    );

    /**
     * Entries are flattened "package/class" component strings, so a lookup must pass that form and
     * not a bare package name or class name.
     */
    public static final ArrayList<String> barcodeActivityList = Lists.newArrayList(
            "com.vivo.browser/com.vivo.browser.ui.module.dbarcode.CaptureActivity",
            "com.bbk.appstore/com.bbk.appstore.barcode.code.BarcodeActivity"
    );

    /**
     * Holds model codes rather than package names; SystemFeatures.isInAppListModels checks the
     * product model against this list.
     */
    public static final ArrayList<String> pd1728Models = Lists.newArrayList(
            "PD1728",
            "PD1728F_EX",
            "PD1728UD",
            "PD1730",
            "PD1730C",
            "PD1730D",
            "PD1730BF_EX",
            "PD1730F_EX",
            "PD1730CF_EX",
            "PD1801",
            "PD1803",
            "PD1803F_EX",
            "PD1803BF_EX"
            );

    public static final ArrayList<String> musicAppList = Lists.newArrayList(
            "com.netease.cloudmusic",
            "com.android.chrome",
            "com.ss.android.article.news");

    /**
     * ArrayList.contains uses String.equals, so the match is exact and case-sensitive; a null name
     * returns false because the list holds no null.
     */
    public static boolean containsGoogleApp(String packageName) {
        return googleAppList.contains(packageName);
    }

    /**
     * The entry is a fully qualified class name with no package prefix, so callers must compare a
     * class name against it.
     */
    public static final ArrayList<String> inCallActivityList = Lists.newArrayList(
            "com.android.incallui.InCallActivity"
    );
}
