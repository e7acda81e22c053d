/*
 * Holds the endpoint paths and their labels, index-aligned so PATHS[i] pairs with LABELS[i], plus
 * pure helpers: day formats a date in the Asia/Shanghai zone as the per-day key, shouldRun gates
 * runs, and result turns an HTTP outcome and JSON body into one message.
 */
package com.zaltatro.autosignin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

final class SignPolicy {

    static final String[] PATHS = {
            "/youth/v1/recharge/receive_vip_listen_song",
            "/youth/v1/listen_song/upgrade_vip_reward"
    };
    static final String[] LABELS = {"每日签到", "VIP 领取"};

    static String day(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return format.format(new Date(millis));
    }

    static boolean shouldRun(boolean manual, String day, String attemptedDay) {
        // Manual runs always proceed; automatic runs only when the stored day differs from today.
        return manual || !day.equals(attemptedDay);
    }

    static String result(boolean httpSuccess, int statusCode, String body) {
        if (!httpSuccess) return "请求失败（HTTP " + statusCode + "）";
        try {
            JSONObject response = new JSONObject(body);
            // error_code takes precedence, then errcode, and a body with neither counts as code 0.
            int code = response.optInt("error_code", response.optInt("errcode", 0));
            if (code == 131001 || code == 130012) return "今日已领取";
            if (code == 20028) return "账号风控，请在 App 中查看";
            if (code == 51002 || code == 20018 || code == 20010) return "登录已失效，请重新登录";
            if (code != 0) {
                String message = response.optString("error_msg", "").trim();
                if (message.isEmpty()) message = response.optString("msg", "").trim();
                // Long server messages are cut to 120 characters plus an ellipsis.
                if (message.length() > 120) message = message.substring(0, 120) + "…";
                return "领取失败（错误码 " + code + "）" + (message.isEmpty() ? "" : "\n" + message);
            }
            // Code 0 still needs status 1 to count as success; a missing status is reported as -1.
            return response.optInt("status", -1) == 1
                    ? "领取成功"
                    : "领取失败（status=" + response.optInt("status", -1) + "）";
        } catch (Exception ignored) {
            return "服务端返回了无法识别的结果";
        }
    }
}
