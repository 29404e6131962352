/*
 * Reads the device's own line number and strips its international dialing prefix. The prefix is
 * found by matching the SIM country ISO code against the countries_group_names string array
 * resource.
 */
package com.cynenix.mirhythm.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.cynenix.mirhythm.R;

public class SIMCardInfo {
    private TelephonyManager telephonyManager;
    private Context mContext;

    public SIMCardInfo(Context context) {
        // 取得相关系统服务
        this.telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        this.mContext = context;
    }

    /**
     * 获取本机号码
     */
    @SuppressLint("MissingPermission")
    public String getNativePhoneNumber() {
        String NativePhoneNumber = null;
        NativePhoneNumber = telephonyManager.getLine1Number();

        // A number of zero or one character is treated as absent. If no country prefix is found,
        // the result is "" rather than the unstripped number.
        if (NativePhoneNumber == null || NativePhoneNumber.length() <= 1) {
            return "";
        }

        String countryZone = getCountryZone();
        if (countryZone != null) {
            return trimNum(countryZone, NativePhoneNumber);
        } else {
            return "";
        }
    }

    // 获取国家码
    private String getCountryZone() {
        String countryZone = null;
        String iso = telephonyManager.getSimCountryIso().toUpperCase();
        if (StringUtil.isEmpty(iso)) {
            return null;
        }

        String[] array = mContext.getResources().getStringArray(R.array.countries_group_names);
        for (String entry : array) {
            // Each entry is split on commas: field 1 gives the dialing code and the last field the
            // ISO code, and the first match wins. For example, "X,44,GB" gives "+44" for a GB SIM.
            String[] fields = entry.split(",");
            if (iso.equalsIgnoreCase(fields[fields.length - 1])) {
                countryZone = "+" + fields[1];
                break;
            }
        }
        return countryZone;
    }

    private String trimNum(String countryZone, String NativePhoneNumber) {
        // Strips the prefix only when the number starts with it, so "+441234" with "+44" becomes
        // "1234", while "441234" is returned unchanged.
        if (countryZone.length() > 0
                && NativePhoneNumber.startsWith(countryZone)) {
            NativePhoneNumber = NativePhoneNumber.substring(countryZone
                    .length());
        }
        return NativePhoneNumber;
    }
}
