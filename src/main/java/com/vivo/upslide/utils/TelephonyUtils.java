/*
 * Classifies the SIM in a given slot. It returns 1 when the operator text matches a CMCC_OPERATORS
 * entry or the localized resource name, 2 when operator text was found but didn't match, and 0
 * when no text was found. Three sources are tried in turn, stopping at the first non-empty one:
 * the numeric operator code from TelephonyManager, then the operator name, then the carrier name
 * from FtTelephony's sub info for the slot.
 */
package com.vivo.upslide.utils;

import android.content.Context;
import android.telephony.FtSubInfo;
import android.telephony.FtTelephony;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.vivo.upslide.R;

public class TelephonyUtils {
    /**
     * Matching is by case-sensitive substring, so the upper-case, lower-case and double-spaced
     * spellings are listed separately.
     */
    private static final String[] CMCC_OPERATORS = {
            "china  mobile",
            "china mobile",
            "cmcc",
            "中国移动",
            "China Mobile",
            "China  Mobile",
            "CMCC",
            "46000",
            "46002",
            "46004",
            "46007",
            "46008"
    };

    public static int getSimCardType(FtTelephony ft, Context context, int phoneId) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String simOperatorNumeric = telephonyManager.getSimOperatorNumericForPhone(phoneId);
        UpSlideLog.logInfo("TelephonyUtil", "SimOperatorNumeric = " + simOperatorNumeric + ",phoneId = " + phoneId);
        int simCardType;
        if (!TextUtils.isEmpty(simOperatorNumeric)) {
            // Only the first non-empty source is checked; a code that doesn't match returns 2
            // without looking at the name.
            simCardType = isChinaMobileOperator(simOperatorNumeric) ? 1 : 2;
        } else {
            String simOperatorName = telephonyManager.getSimOperatorNameForPhone(phoneId);
            UpSlideLog.logInfo("TelephonyUtil", "SimOperatorName = " + simOperatorName + ",phoneId = " + phoneId);
            if (!TextUtils.isEmpty(simOperatorName)) {
                simCardType = isChinaMobileOperator(simOperatorName) ? 1 : 2;
            } else {
                FtSubInfo subInfoBySlot = ft.getSubInfoBySlot(phoneId);
                // Stays 0 when the slot has no sub info or its carrier name is empty.
                simCardType = 0;
                if (subInfoBySlot != null) {
                    String simCarrierName = subInfoBySlot.mCarrierName;
                    UpSlideLog.logInfo("TelephonyUtil", "SimCarrierName = " + simCarrierName + ",phoneId = " + phoneId);
                    if (!TextUtils.isEmpty(simCarrierName)) {
                        // Only this third source is also checked against the localized operator
                        // name from resources.
                        simCardType = simCarrierName.contains(getCmccOperatorName(context)) || isChinaMobileOperator(simCarrierName) ? 1 : 2;
                    }
                }
            }
        }
        return simCardType;
    }

    private static boolean isChinaMobileOperator(String operatorString) {
        for (String operator : CMCC_OPERATORS) {
            // The text only needs to contain an entry, so for example "cmcc-1" counts as a match.
            if (operatorString.contains(operator)) {
                return true;
            }
        }
        return false;
    }

    public static String getCmccOperatorName(Context context) {
        return context.getString(R.string.vivo_upslide_operator_cmcc);
    }
}
