package android.util;

/**
 * Stand-in for the vendor ROM's feature query (android.util.FtFeature). The device this app was
 * made for has the features the app asks about, so every query answers that the feature is there.
 */
public class FtFeature {

    public static final int FEATURE_COLOR_MANAGER = 0x1;
    // Reached through reflection by IrregularScreenUtils.
    public static final int FEATURE_EAR_PHONE_MASK = 0x20;
    public static final int FEATURE_ROUND_PHONE_MASK = 0x8;

    private FtFeature() {
    }

    public static boolean isFeatureSupport(int feature) {
        return true;
    }

    public static boolean isFeatureSupport(String feature) {
        return true;
    }

    // Reached through reflection by SystemFeatures.isEyeProtectionSupported.
    public static boolean isColorManagerSupport() {
        return isFeatureSupport(FEATURE_COLOR_MANAGER);
    }
}
