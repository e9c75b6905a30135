/*
 * Reads SIM state through Android's telephony services: whether mobile data is on, and the active
 * subscriptions as JSON keyed by slot index. Each entry holds the number, the carrier name and a
 * prefixed UUID built from the caller's secret and the card's ICC id.
 */
package io.dial.call;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * SIM 卡信息
 */
public class SimInfo {
    /**
     * 移动数据是否打开
     */
    public static boolean isMobileEnabled(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.isDataEnabled();
    }

    /**
     * 当前可用的 SIM 卡，按卡槽：{"0": {"number", "carrier", "uuid"}}；uuid 由 secret 与 ICC id 生成，每张卡固定
     */
    public static JSONObject getActiveSubscriptionInfoList(Context context, String uuidPrefix, String secret) {
        JSONObject sims = new JSONObject();
        SubscriptionManager subscriptionManager =
                (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        List<SubscriptionInfo> infos = subscriptionManager.getActiveSubscriptionInfoList();
        // A null list from the subscription manager gives an empty object, just as having no SIMs
        // would.
        if (infos == null) {
            return sims;
        }
        for (SubscriptionInfo info : infos) {
            JSONObject sim = new JSONObject();
            sim.put("number", info.getNumber());
            sim.put("carrier", info.getCarrierName() == null ? null : info.getCarrierName().toString());
            // nameUUIDFromBytes hashes the bytes into a name-based (version 3) UUID, so the same
            // secret and ICC id always give the same value; a null part is concatenated as the
            // text "null".
            UUID uuid = UUID.nameUUIDFromBytes((secret + info.getIccId()).getBytes(StandardCharsets.UTF_8));
            sim.put("uuid", uuidPrefix + uuid);
            sims.put(String.valueOf(info.getSimSlotIndex()), sim);
        }
        return sims;
    }
}
