/*
 * Static helpers for the request path: the push service component every request targets, the SDK
 * version code, and the checks each request runs before it is sent.
 */
package com.velnefen.pushsdk.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.velnefen.pushsdk.BuildConfig;
import com.velnefen.pushsdk.PushException;

/**
 * 推送服务相关的系统工具
 */
public class PushSystemUtils {

    /**
     * The push service's component, which every request intent targets.
     */
    public static ComponentName getPushComp() {
        return new ComponentName(Constants.PUSH_PKG, Constants.PUSH_SERVICE_CLASS);
    }

    public static int getSdkVersion() {
        return BuildConfig.VERSION_CODE;
    }

    /**
     * Run conditions of every request: every request blocks up to 40 s, so the main thread is
     * refused, and the push service app must be installed.
     */
    public static void checkRunBefore(Context context) throws PushException {
        // myLooper is null on a thread without a looper, so this matches only on the main thread
        // itself.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new PushException(PushException.CODE_MAIN_THREAD, PushException.ERROR_MAIN_THREAD);
        }
        try {
            // Only presence is tested; a missing package throws NameNotFoundException, which
            // becomes CODE_SERVER_NOTEXIT.
            context.getPackageManager().getPackageInfo(Constants.PUSH_PKG, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new PushException(PushException.CODE_SERVER_NOTEXIT, PushException.ERROR_SERVER_NOTEXIT);
        }
    }
}
