/*
 * Starts a service from the given intent through the context, adding nothing.
 */
package com.velnefen.pushsdk.util;

import android.content.Context;
import android.content.Intent;

/**
 * 启动服务
 */
public class ServiceHelper {

    public static void startService(Context context, Intent intent) {
        context.startService(intent);
    }
}
