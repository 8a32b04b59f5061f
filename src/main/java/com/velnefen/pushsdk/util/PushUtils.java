/*
 * Reads the push service's connection state through its content provider and maps it to one of the
 * STATE_ constants.
 */
package com.velnefen.pushsdk.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class PushUtils {
    public static final int STATE_UNKNOWN = -1;
    public static final int STATE_UNCONNECT = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_INITING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_CONNECT_DELAY = 4;

    public static int getPushStatus(Context context) {
        // Stays STATE_UNKNOWN (-1) if the query throws, returns no rows, or returns a null cursor,
        // whose NPE the catch absorbs.
        int status = STATE_UNKNOWN;
        Cursor cursor = null;
        try {
            Uri uri = Uri.parse("content://com.velnefen.pushservice.provider/push_status");
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            // With several rows, the last row's push_status wins.
            while (cursor.moveToNext()) {
                status = cursor.getInt(cursor.getColumnIndex("push_status"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        PushLogUtils.d("Push_Service status:" + status);
        return status;
    }
}
