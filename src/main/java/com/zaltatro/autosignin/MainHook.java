/*
 * Hooks into the target package's main process: after every Activity resume it tries the
 * once-per-day automatic sign-in, and after the settings screen's onCreate it adds a preference
 * entry that opens ProjectDialog. sign reads the logged-in user id and token from the host app and
 * checks the per-user "attempt.<id>" day in SharedPreferences through SignPolicy.shouldRun. It
 * then runs request for each SignPolicy.PATHS entry on one background thread, with the RUNNING
 * flag allowing a single run at a time. Each request lets the host's own signer add fields and
 * posts through a Retrofit service built from the host's class loader. The joined summary is saved
 * as "result.<id>" and shown on the main thread as a toast or through the dialog's callback.
 */
package com.zaltatro.autosignin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MainHook implements IXposedHookLoadPackage {

    private static final String TARGET = "com.zaltatro.android.lite";
    private static final String SETTINGS = "com.zaltatro.android.setting.activity.SettingFragment";
    private static final String PREFS = "kugou_auto_signin";
    private static final String PROJECT = "KugouAutoSignin";
    private static final String GITHUB_URL = "https://github.com/example-dev/KugouAutoSignin";

    private static final AtomicBoolean RUNNING = new AtomicBoolean();
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam param) {
        // Requiring the process name to equal the package name limits the hooks, and so the
        // sign-in, to the app's main process.
        if (!TARGET.equals(param.packageName) || !TARGET.equals(param.processName)) return;
        // Every resumed activity calls sign, but automatic runs return early once today's attempt
        // is stored for the user, so only the first resume of the day does network work.
        XposedHelpers.findAndHookMethod(Activity.class, "onResume", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                Activity activity = (Activity) param.thisObject;
                try {
                    // Automatic mode passes a null callback, which is why sign must not call the
                    // callback unless manual is true; Throwable is caught because any reflective
                    // lookup into the host throws when a class or member is missing.
                    sign(activity.getApplicationContext(), activity.getClassLoader(), false, null);
                } catch (Throwable error) {
                    log("自动签到初始化", error);
                }
            }
        });
        // Kept in its own try so a missing settings class only loses the entry; the onResume hook
        // above is already installed.
        try {
            XposedHelpers.findAndHookMethod(SETTINGS, param.classLoader, "onCreate", Bundle.class, new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    try {
                        addProjectEntry((Activity) param.thisObject);
                    } catch (Throwable error) {
                        log("设置入口", error);
                    }
                }
            });
        } catch (Throwable error) {
            log("设置页 Hook", error);
        }
    }

    // Reads account state from the app ("V0" = user id, "M0" = token).
    private static Object account(ClassLoader loader, String method) {
        Class<?> type = XposedHelpers.findClass("com.zaltatro.common.environment.a", loader);
        return XposedHelpers.callStaticMethod(type, method);
    }

    /**
     * Precondition: callback must be non-null when manual is true, because the early-exit branches
     * call it unchecked and synchronously on the caller's thread. A null user id makes the
     * unboxing throw, which both callers catch.
     */
    private static void sign(Context context, ClassLoader loader, boolean manual, ResultCallback callback) {
        long userId = ((Number) account(loader, "V0")).longValue();
        String token = (String) account(loader, "M0");
        if (userId <= 0 || token == null || token.isEmpty()) {
            if (manual) callback.onResult("请先登录酷狗概念版，再点击手动补签。");
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Today's date string is combined with a per-user key, so switching accounts allows
        // another automatic run on the same day.
        String day = SignPolicy.day(System.currentTimeMillis());
        String attemptKey = "attempt." + userId;
        // Automatic runs stop when the stored day equals today; manual runs always continue.
        if (!SignPolicy.shouldRun(manual, day, preferences.getString(attemptKey, ""))) return;
        // A second caller during a run is turned away without touching the attempt record, so an
        // automatic caller retries on a later resume.
        if (!RUNNING.compareAndSet(false, true)) {
            if (manual) callback.onResult("正在执行签到，请稍候再查看结果。");
            return;
        }
        // Bound to the main looper so results reach the UI thread even though the work runs on
        // EXECUTOR.
        Handler handler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            StringBuilder summary = new StringBuilder(day);
            try {
                // The day is recorded with a synchronous commit before any request, so a crash
                // mid-run still counts as today's attempt; if the write fails nothing is sent and
                // the outer catch appends a failure note.
                if (!preferences.edit().putString(attemptKey, day).commit()) {
                    throw new IllegalStateException("daily state");
                }
                // Each endpoint is tried independently: a thrown request is logged, reported in
                // its summary line, and the loop moves to the next index.
                for (int i = 0; i < SignPolicy.PATHS.length; i++) {
                    String detail;
                    try {
                        detail = request(loader, i, day, userId, token);
                    } catch (Throwable error) {
                        log(SignPolicy.LABELS[i], error);
                        detail = "请求失败，请检查网络和模块日志";
                    }
                    summary.append('\n').append(SignPolicy.LABELS[i]).append("：").append(detail);
                }
                // The summary is stored only after every endpoint has been tried.
                preferences.edit().putString("result." + userId, summary.toString()).apply();
            } catch (Throwable error) {
                log("签到记录", error);
                summary.append("\n签到记录保存失败，请稍后重试。");
            } finally {
                // Cleared in finally so a failure cannot leave the flag set and block all later
                // runs.
                RUNNING.set(false);
            }
            String finalSummary = summary.toString();
            // Without a callback the automatic run reports through a toast on the application
            // context.
            handler.post(() -> {
                if (callback != null) {
                    callback.onResult(finalSummary);
                } else {
                    Toast.makeText(context, PROJECT + "\n" + finalSummary, Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    /**
     * Builds the parameters for endpoint index, sends one blocking POST and returns the summary
     * text; reflection or network failures propagate to sign's loop.
     */
    private static String request(ClassLoader loader, int index, String day, long userId, String token) {
        Map<String, Object> params = new LinkedHashMap<>();
        if (index == 0) {
            params.put("source_id", "90139");
            params.put("receive_day", day);
        } else {
            params.put("kugouid", Long.toString(userId));
            params.put("ad_type", "1");
        }
        // Lets the app add its own account and signature parameters.
        Class<?> signer = XposedHelpers.findClass("com.zaltatro.common.network.y", loader);
        // The check below reads "userid" and "token" back from params after this call, so the map
        // must stay mutable.
        XposedHelpers.callStaticMethod(signer, "d", params, "");
        // If the account in the signed parameters differs from the one sign read at its start, the
        // request is skipped rather than sent for another user.
        if (!Long.toString(userId).equals(params.get("userid")) || !token.equals(params.get("token"))) {
            return "账号已变化，请使用当前账号重新补签";
        }

        // One-off Retrofit client aimed at the gateway path.
        Object builder = XposedHelpers.newInstance(XposedHelpers.findClass("retrofit2.w$b", loader));
        XposedHelpers.callMethod(builder, "n", PROJECT);
        // The path chosen by index is appended to the gateway host, which is how one service
        // method reaches either endpoint.
        XposedHelpers.callMethod(builder, "o", (Object) new String[]{"https://gateway.zaltatro.com" + SignPolicy.PATHS[index]});
        XposedHelpers.callMethod(builder, "m");
        Object retrofit = XposedHelpers.callMethod(builder, "e");
        Class<?> channel = XposedHelpers.findClass(
                "com.zaltatro.android.app.home.channel.protocol.IChannelCommonService", loader);
        Object service = XposedHelpers.callMethod(retrofit, "c", channel);
        // Explicit parameter types select the (MediaType, String) overload of RequestBody.create,
        // since a null media type argument cannot tell it apart from the other overloads.
        Object empty = XposedHelpers.callStaticMethod(
                XposedHelpers.findClass("okhttp3.RequestBody", loader), "create",
                new Class<?>[]{XposedHelpers.findClass("okhttp3.MediaType", loader), String.class}, null, "");
        Object call = XposedHelpers.callMethod(service, "post3", params, empty);
        // execute blocks until the response arrives, which is why request only runs on the
        // executor thread.
        Object response = XposedHelpers.callMethod(call, "execute");
        boolean success = (Boolean) XposedHelpers.callMethod(response, "f");
        int httpCode = (Integer) XposedHelpers.callMethod(response, "b");
        // A different body member is read for successful and failed responses; a null body reports
        // only the HTTP code.
        Object body = XposedHelpers.callMethod(response, success ? "a" : "d");
        if (body == null) return "响应为空（HTTP " + httpCode + "）";
        // The body is closed in finally even when reading or parsing it throws.
        try {
            return SignPolicy.result(success, httpCode, (String) XposedHelpers.callMethod(body, "string"));
        } finally {
            XposedHelpers.callMethod(body, "close");
        }
    }

    private static void addProjectEntry(Activity activity) {
        // A marker stored on the hooked object stops a second entry being added if onCreate runs
        // again on the same instance.
        if (XposedHelpers.getAdditionalInstanceField(activity, "kugouAutoSigninEntry") != null) return;
        ClassLoader loader = activity.getClassLoader();
        Object preference = XposedHelpers.newInstance(
                XposedHelpers.findClass("com.zaltatro.framework.setting.preference.Preference", loader), activity);
        XposedHelpers.callMethod(preference, "r0", PROJECT);
        XposedHelpers.callMethod(preference, "p0", "自动签到与领取记录");
        XposedHelpers.callMethod(preference, "m0", -100);
        Class<?> listenerType = XposedHelpers.findClass(
                "com.zaltatro.framework.setting.preference.Preference$OnPreferenceClickListener", loader);
        // The listener interface exists only in the host class loader, so it is implemented with a
        // dynamic proxy; equals, hashCode and toString are answered by identity so the proxy
        // behaves as an ordinary object.
        Object listener = Proxy.newProxyInstance(loader, new Class<?>[]{listenerType}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "onPreferenceClick":
                    showProjectDialog(activity);
                    return true;
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return PROJECT;
                default:
                    return null;
            }
        });
        XposedHelpers.callMethod(preference, "l0", listener);
        Object group = XposedHelpers.callMethod(activity, "getPreferenceScreen");
        // Anything other than Boolean.TRUE throws before the marker is set, so a later onCreate
        // tries to add the entry again.
        if (!Boolean.TRUE.equals(XposedHelpers.callMethod(group, "z0", preference))) {
            throw new IllegalStateException("add preference");
        }
        XposedHelpers.setAdditionalInstanceField(activity, "kugouAutoSigninEntry", preference);
    }

    /**
     * Shows the last stored summary for the current user, or a placeholder when none has been
     * saved.
     */
    private static void showProjectDialog(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        ClassLoader loader = activity.getClassLoader();
        long userId = ((Number) account(loader, "V0")).longValue();
        SharedPreferences preferences = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String status = preferences.getString("result." + userId, "尚无签到记录");
        ProjectDialog dialog = new ProjectDialog(activity, status);
        dialog.setGithubAction(() -> {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GITHUB_URL)));
            } catch (ActivityNotFoundException error) {
                Toast.makeText(activity, "请安装可打开网页的浏览器", Toast.LENGTH_SHORT).show();
            }
        });
        dialog.setSignAction(() -> {
            // Puts the dialog in its busy state first, disabling the button so repeated clicks
            // cannot start overlapping requests.
            dialog.setResult("正在尝试两个签到接口，请稍候……", true);
            try {
                // The result can arrive after the dialog or activity is gone, so it is applied
                // only while both are still live; early messages from sign arrive immediately on
                // this thread and clear the busy state the same way.
                sign(activity.getApplicationContext(), loader, true, result -> {
                    if (!activity.isFinishing() && !activity.isDestroyed() && dialog.isShowing()) {
                        dialog.setResult(result, false);
                    }
                });
            } catch (Throwable error) {
                // Reflective lookups in sign can throw before any work starts; the busy state is
                // cleared here so the button works again.
                log("手动补签", error);
                dialog.setResult("启动签到失败，请查看模块日志。", false);
            }
        });
        dialog.show();
    }

    /**
     * Only the exception's simple class name is logged, without its message or stack trace.
     */
    private static void log(String action, Throwable error) {
        XposedBridge.log(PROJECT + ' ' + action + ": " + error.getClass().getSimpleName());
    }

    /**
     * Receives either an immediate status message or the final summary posted to the main thread.
     */
    private interface ResultCallback {
        void onResult(String result);
    }
}
