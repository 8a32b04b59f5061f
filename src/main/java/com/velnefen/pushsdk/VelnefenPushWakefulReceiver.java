/*
 * Forwards each incoming push message broadcast to the service in the app's own package that
 * declares the push-message action, queuing it as JobIntentService work; with no such service the
 * message is logged and dropped.
 */
package com.velnefen.pushsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.velnefen.pushsdk.util.Constants;
import com.velnefen.pushsdk.util.PushLogUtils;

import java.util.List;

/**
 * Receives the push service's messages and hands each to the app's own subclass of
 * {@link VelnefenPushBaseIntentService}, which the app declares with an intent-filter for
 * ACTION_RECEIVE_PUSH_MESSAGE.
 */
public class VelnefenPushWakefulReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent query = new Intent(Constants.ACTION_RECEIVE_PUSH_MESSAGE);
        query.setPackage(context.getPackageName());
        // Limited to this package, so another app's service with the same action is never chosen.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
        if (null == services || services.isEmpty()) {
            PushLogUtils.e("No service handles " + Constants.ACTION_RECEIVE_PUSH_MESSAGE
                    + " in " + context.getPackageName() + ", message dropped.");
            return;
        }
        // When several services match, only the first one returned gets the message.
        ComponentName component = new ComponentName(services.get(0).serviceInfo.packageName,
                services.get(0).serviceInfo.name);
        VelnefenPushBaseIntentService.enqueueWork(context, component, intent);
    }
}
