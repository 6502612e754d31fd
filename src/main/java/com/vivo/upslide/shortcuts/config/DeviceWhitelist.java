/*
 * Tells whether the current device model is in a fixed list of model codes. The guide logic and
 * the shortcut center's default expansion branch on this answer.
 */
package com.vivo.upslide.shortcuts.config;

import com.vivo.upslide.utils.SystemFeatures;

import java.util.Arrays;
import java.util.List;

public class DeviceWhitelist {
    /**
     * Matched exactly and case-sensitively through equals.
     */
    private static final List<String> MODELS = Arrays.asList(
            "PD1728F_EX",
            "PD1730BF_EX",
            "PD1730D",
            "PD1801",

            "PD1814",
            "PD1730C",
            "PD1816",
            "PD1814F_EX",

            "PD1805F_EX",
            "PD1831F_EX",
            "PD1813F_EX",
            "PD1832F_EX",
            "PD1730CF_EX",

            "PD1805",
            "PD1806",
            "PD1821",
            "PD1728",
            "PD1809",
            "PD1813",
            "PD1730",

            "PD1806B",
            "PD1821F_EX",
            "PD1730F_EX",
            "PD1813B",
            "PD1813C",

            "PD1831BF_EX"
    );

    /**
     * Reads the model on each call; a null or unlisted model returns false.
     */
    public static boolean isSupported() {
        String deviceModel = SystemFeatures.getBbkModel();
        return MODELS.contains(deviceModel);
    }
}
