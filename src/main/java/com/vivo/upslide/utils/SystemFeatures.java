/*
 * Exposes build, operator, model and hardware feature checks as static methods. Most answers come
 * from system properties. Some are cached in static fields at class load, such as the overseas
 * flag, fingerprint type, product model and feature flags. Others are read on each call, such as
 * the operator entry, customize value and bar sizes. A few capabilities are probed by reflection,
 * the window manager service or feature calls, and any failure there is reported as false. RAM
 * size is the one value set afterwards: until updateRamVolume runs, ramGb keeps its default of 4
 * and isLowRam returns false.
 */
package com.vivo.upslide.utils;

import android.os.Debug;
import android.os.RemoteException;
import android.os.StrictMode;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.FtFeature;
import android.view.IWindowManager;
import android.view.WindowManagerGlobal;

import com.google.android.collect.Lists;

import java.lang.reflect.Method;
import java.util.ArrayList;

public final class SystemFeatures {

    /**
     * isOverseas compares this value to "yes"; the "no" default makes it false.
     */
    public static final String overseasProp = SystemProperties.get("ro.vivo.product.overseas", "no");


    public static final ArrayList<String> specialModelList = Lists.newArrayList(
            "PD1613BF_EX", "PD1708F_EX");

	public static final ArrayList<String> specialModelListSingle = Lists.newArrayList(
			"PD1708F_EX");

    public static final String gameNoDisturb = SystemProperties.get("persist.vivo.game_no_disturb","1");
	
	public static final String gameModeSeason = SystemProperties.get("persist.vivo.gamemode_season","0");


    /**
     * True only when the fingerprint type starts with "udfp_"; the default value does not, so it
     * gives false.
     */
    private static final boolean udfpFingerprint = SystemProperties.get("persist.sys.fptype", "vivo").startsWith("udfp_");


    /**
     * Cached once and defaulting to "", so when the property is unset every set lookup misses and
     * every substring test below is false.
     */
    private static final String productModel = SystemProperties.get("ro.vivo.product.model", "");


    /**
     * Any non-empty value enables it; only an unset or empty property gives false.
     */
    private static final boolean vivoDaemonEnabled = !SystemProperties.get("persist.vivo.vivo_daemon", "").equals("");

    public static final ArrayList<String> modelsSetA = Lists.newArrayList(
            "PD1610", "PD1616", "PD1624", "PD1616B", "PD1619", "PD1635",
            "PD1708", "PD1709", "PD1710", "PD1718", "PD1721");

    public static final ArrayList<String> modelsSetB = Lists.newArrayList("PD1821","PD1821F_EX" ,"PD1820");

    public static final ArrayList<String> modelsSetC = Lists.newArrayList("PD1728","PD1730C","PD1730D");

    public static final ArrayList<String> modelsSetD = Lists.newArrayList("PD1916","PD1922","PD1936");


    /**
     * "CMCC_RWB" contains "CMCC_RW", so any entry that makes isCmccRwb true also makes this true.
     */
    public static boolean isCmccRw() {
        return getOpEntry().contains("CMCC_RW");
    }

    public static boolean isCmccRwb() {
        return getOpEntry().contains("CMCC_RWB");
    }

    public static boolean isCnYdCustomized() {
        return getCustomizeBbk() != null && getCustomizeBbk().contains("CN-YD");
    }

    public static String getOpEntry() {
        return SystemProperties.get("ro.vivo.op.entry");
    }

    public static String getCustomizeBbk() {
        return SystemProperties.get("ro.product.customize.bbk");
    }
    public static String getBbkModel() {
        return SystemProperties.get("ro.product.model.bbk");
    }

    public static boolean isMtbfTest() {
        return "1".equals(SystemProperties.get("persist.sys.mtbf.test", "0"));
    }

    public static boolean isOverseas() {
        return "yes".equals(overseasProp);
    }



    /**
     * Looks up isColorManagerSupport reflectively and invokes it with a null receiver, so it must
     * be static. A missing class or method, a non-static method or any thrown error all leave the
     * result false.
     */
    public static boolean isEyeProtectionSupported() {
        boolean supported = false;
        try {
            Class<?> classFeature = Class.forName("android.util.FtFeature");
            Method method = classFeature.getMethod("isColorManagerSupport");
            supported = (boolean) method.invoke(null);
            UpSlideLog.logDebug("EyeSwitcher", "isSupportEyeProtectionMode >>> supported = " + supported);
        } catch (Exception e) {
            UpSlideLog.logDebug("EyeSwitcher", "isSupportEyeProtectionMode >>> occur a internal error!");
        }
        return supported;
    }

    /**
     * audioFeatures is the receiver of the reflective call. Anything that is not an
     * android.media.AudioFeatures instance makes invoke throw, and the result is then false.
     */
    public static boolean isDeltaStreamVolumeSupported(Object audioFeatures) {
        boolean supported = false;
        try {
            Class<?> classAudioFeatures = Class.forName("android.media.AudioFeatures");
            Method methodIsSupportDeltaStreamVolume = classAudioFeatures.getMethod("isSupportDeltaStreamVolume");
            methodIsSupportDeltaStreamVolume.setAccessible(true);
            supported = (boolean) methodIsSupportDeltaStreamVolume.invoke(audioFeatures);
            UpSlideLog.logInfo("VolumeHelper", "isSupportDeltaStreamVolume >> supported = " + supported);
        } catch (Exception e) {
            UpSlideLog.logWarn("VolumeHelper", "isSupportDeltaStreamVolume error: " + e);
        }
        return supported;
    }

    /**
     * Asks the window manager service about the default display only; a RemoteException is
     * swallowed and reported as no navigation bar.
     */
    public static boolean hasNavigationBar2() {
        boolean hasNav = false;
        try{
            IWindowManager iwm = WindowManagerGlobal.getWindowManagerService();
            hasNav = iwm.hasNavigationBar(android.view.Display.DEFAULT_DISPLAY);
        }catch (RemoteException e){
        }
        return hasNav;
    }

    /**
     * True only on overseas builds whose customize value is exactly "TH".
     */
    public static boolean isThailand(){
        String customizeBbk = SystemProperties.get("ro.product.customize.bbk","");
        if(SystemFeatures.isOverseas()) {
            return TextUtils.equals("TH", customizeBbk);
        }
        return false;
    }

    /**
     * Lite builds leave out some tiles; the build's version property names them.
     */
    public static boolean isLiteBuild() {
        // Lower-casing makes the test case-insensitive: a version containing "Lite" or "LITE"
        // counts.
        return SystemProperties.get("ro.vivo.product.version", "").toLowerCase().contains("lite");
    }

    /**
     * The WeChat scan tile is kept on lite builds only where WeChat is served: domestic builds.
     */
    public static boolean isWechatScanAllowed() {
        return !isOverseas();
    }

    /**
     * Both properties default to 1, so the result is true only when either one is above 1; for
     * example, 2 gives true.
     */
    public static boolean isMultiVolte() {
        return SystemProperties.getInt("persist.radio.multi.volte", 1) > 1 ||
                SystemProperties.getInt("persist.vendor.mims_support", 1) > 1;
    }


    public static boolean isUdfp(){
        return udfpFingerprint;
    }

    public static boolean isVivoDaemon(){
		    return vivoDaemonEnabled;
    }

    /**
     * Exact match, so variants such as "PD1616" and "PD1616B" each appear in modelsSetA.
     */
    public static boolean isInModelsSetA() {
        return productModel != null && modelsSetA.contains(productModel);
    }

    public static boolean isColorManagerSupported() {
        return colorManagerSupported;
    }

    /**
     * Static fields initialize in textual order before any accessor can run, so placing this field
     * after its getter still gives the getter the initialized value.
     */
    private static boolean colorManagerSupported = FtFeature.isFeatureSupport(FtFeature.FEATURE_COLOR_MANAGER);

    public static boolean isNightModeSupported() {
        return nightModeSupported;
    }
	
    private static boolean nightModeSupported = FtFeature.isFeatureSupport("vivo.software.nightmode");

    /**
     * Checks against AppLists.pd1728Models, a larger list than modelsSetC.
     */
    public static boolean isInAppListModels() {
        return AppLists.pd1728Models.contains(productModel);
    }


    private static final String platform = SystemProperties.get("ro.vivo.product.platform", "");

    /**
     * Broader than isCmccRw: any entry containing "CMCC" counts, or a customize value containing
     * "CN-YD", the same test that isCnYdCustomized performs.
     */
    public static boolean isOperatorChina() {
        return (getOpEntry() != null && getOpEntry().contains("CMCC")) ||
                (getCustomizeBbk() != null && getCustomizeBbk().contains("CN-YD"));
    }

    public static boolean isCmccOrCtcc(){
        final String opEntry = getOpEntry();
        // "FULL_UNICOM_RWA" must match the whole entry, while the other two are substring matches.
        return opEntry != null && (opEntry.contains("CMCC_RW") || opEntry.contains("CTCC_RW") || opEntry.equals("FULL_UNICOM_RWA"));
    }

    public static boolean alwaysTrue() {
        return true;
    }
    public static boolean isInModelsSetB() {
        return productModel != null && modelsSetB.contains(productModel);
    }
    public static boolean isInModelsSetD() {
        return productModel != null && modelsSetD.contains(productModel);
    }
    public static boolean isInModelsSetC() {
        return productModel != null && modelsSetC.contains(productModel);
    }

    /**
     * Stays 4 until updateRamVolume runs, and is set back to 4 if that call fails.
     */
    private static long ramGb = 4;

    /**
     * Lets this thread read from disk under StrictMode for the call, and restores the previous
     * policy in finally even on failure. glMem[0] is integer-divided by 1024*1024, so 3,900,000
     * becomes 3 and 2,900,000 becomes 2.
     */
    public static void updateRamVolume() {
        final long[] glMem = new long[15];
        final StrictMode.ThreadPolicy originPolicy = StrictMode.allowThreadDiskReads();
        try{
            Debug.getMemInfo(glMem);
            ramGb = glMem[0] / (1024 * 1024);
        }catch (Exception e){
            ramGb = 4;
            UpSlideLog.logDebug("RamVolume", "updateRamVolume error, e = " + e);
        }finally{
            StrictMode.setThreadPolicy(originPolicy);
        }

    }

    /**
     * With ramGb computed as above, 2 is low and 3 is not.
     */
    public static boolean isLowRam(){
        return ramGb < 3;
    }

    public static boolean isPd1832F() {
        return TextUtils.equals("PD1832F_EX", productModel);
    }

    /**
     * Unset properties fall back to 24, 18 and 14 respectively in these three getters.
     */
    public static int getGestureBarSize() {
        return SystemProperties.getInt("persist.vivo.gesture.bar.size", 24);
    }

    public static int getBottomBarLandscapeSize() {
        return SystemProperties.getInt("persist.vivo.bottom.bar.landscape.size", 18);
    }

    public static int getBottomBarPortraitSize() {
        return SystemProperties.getInt("persist.vivo.bottom.bar.portrait.size", 14);
    }

    public static boolean hasGestureBar() {
        String bbkModel = getBbkModel();
        // Here the default is 0 rather than 24, so an unset gesture bar property does not count; a
        // bbk model containing "PD1824" still does.
        return (bbkModel != null && bbkModel.contains("PD1824"))  ||  SystemProperties.getInt("persist.vivo.gesture.bar.size", 0) > 0;
    }

    public static boolean hasReturnIcon() {
        // Substring tests match any model containing these digits, for example a suffixed
        // "PD1924F_EX"; the property can also turn the feature on.
        return productModel.contains("1824") ||
                productModel.contains("1916") ||
                productModel.contains("1922") ||
                productModel.contains("1923") ||
                productModel.contains("1924") ||
                productModel.contains("1936") ||
                SystemProperties.getBoolean("persist.support.return.icon", false);
    }

    public static boolean isPd1923Family(){
       return productModel.contains("1923") || productModel.contains("1924");
    }

    public static boolean isPd1934() {
        return productModel.contains("1934");
    }

}
