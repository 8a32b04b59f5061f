/*
 * Serves each request intent by its command extra, keeping device-wide data in the pushservice
 * preferences and each package's data in pushservice_ plus the package name, where per-app keys
 * are named kind:appId. serve calls handle, then broadcasts the result to the package as the
 * command reply, turning a PushException into its code and error text; click and count commands
 * are only recorded and get no reply. push is the only way a message reaches an app: it checks
 * registration, pause and the minute window, takes the next device-wide id and broadcasts the JSON
 * message.
 */
package com.velnefen.pushservice.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.velnefen.pushsdk.PushException;
import com.velnefen.pushsdk.util.Constants;
import com.velnefen.pushsdk.util.PushUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Stand-in for the push service app (com.velnefen.pushservice), which can't be had here. It serves
 * the SDK's requests for real, keeping its state in its own preferences (one file for the device,
 * one for each app package), answers with the broadcast the SDK waits for, and pushes messages to
 * registered apps. There is no push server behind it: {@link #push} is where a message arrives.
 */
public class PushService extends Service {
    public static final String STATE_UNREGISTERED = "unregistered";
    public static final String STATE_RUNNING = "running";
    public static final String STATE_PAUSED = "paused";
    /** The message type this stand-in pushes; the SDK echoes it back in its acknowledgement. */
    public static final int MSG_TYPE = 2;
    private static final String ALL = "[all]";

    @Override
    public void onCreate() {
        super.onCreate();
        device(this).edit().putBoolean("started", true).apply();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent && Constants.ACTION_SERVICE_PUSH.equals(intent.getAction())) {
            serve(intent);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void serve(Intent intent) {
        String command = intent.getStringExtra(Constants.EXTRA_PUSH);
        String pkg = intent.getStringExtra(Constants.EXTRA_PKG);
        Bundle answer = new Bundle();
        try {
            if (!handle(command, pkg, intent, answer)) {
                return;
            }
            answer(pkg, command, 0, answer);
        } catch (PushException e) {
            answer.putString(Constants.EXTRA_VALUE_ERROR_INFO, e.getMessage());
            answer(pkg, command, e.getCode(), answer);
        }
    }

    /** Serves one command; false when the SDK waits for no answer to it. */
    private boolean handle(String command, String pkg, Intent intent, Bundle answer) throws PushException {
        SharedPreferences app = app(this, pkg);
        SharedPreferences.Editor edit = app.edit();
        String appId = intent.getStringExtra(Constants.EXTRA_APP_ID);
        if (Constants.EXTRA_VALUE_REGISTER.equals(command)) {
            required(intent, Constants.EXTRA_APP_ID);
            String appKey = required(intent, Constants.EXTRA_APP_KEY);
            edit.putString("key:" + appId, appKey);
            if (null != intent.getStringExtra(Constants.EXTRA_TOKEN)) {
                edit.putString("user", intent.getStringExtra(Constants.EXTRA_TOKEN));
            }
            String seed = deviceId(this) + "/" + pkg + "/" + appId;
            answer.putString(Constants.EXTRA_VALUE_REGID, UUID.nameUUIDFromBytes(seed.getBytes()).toString());
        } else if (Constants.EXTRA_VALUE_UNREGISTER.equals(command)) {
            boolean all = ALL.equals(required(intent, Constants.EXTRA_APP_KEY));
            if (!all) {
                required(intent, Constants.EXTRA_APP_ID);
            }
            for (String key : app.getAll().keySet()) {
                // an app's own keys are named kind:appId
                if (all ? key.contains(":") : key.endsWith(":" + appId)) {
                    edit.remove(key);
                }
            }
        } else if (Constants.EXTRA_VALUE_BIND_USER.equals(command)) {
            edit.putString("user", required(intent, Constants.EXTRA_TOKEN));
        } else if (Constants.EXTRA_VALUE_UNBIND_USER.equals(command)) {
            edit.remove("user");
        } else if (Constants.EXTRA_VALUE_SUBSCRIBE.equals(command)
                || Constants.EXTRA_VALUE_UNSUBSCRIBE.equals(command)) {
            registered(intent, app);
            Set<String> topics = new HashSet<>(app.getStringSet("topics:" + appId, new HashSet<String>()));
            if (Constants.EXTRA_VALUE_SUBSCRIBE.equals(command)) {
                topics.add(required(intent, Constants.EXTRA_TOPIC));
            } else {
                topics.remove(required(intent, Constants.EXTRA_TOPIC));
            }
            edit.putStringSet("topics:" + appId, topics);
        } else if (Constants.EXTRA_VALUE_QUERY_SUBSCRIBE.equals(command)) {
            registered(intent, app);
            answer.putString(Constants.EXTRA_VALUE_TOPICS,
                    TextUtils.join(",", new TreeSet<>(app.getStringSet("topics:" + appId, new HashSet<String>()))));
        } else if (Constants.EXTRA_VALUE_PAUSE.equals(command) || Constants.EXTRA_VALUE_RESUME.equals(command)) {
            registered(intent, app);
            edit.putBoolean("paused:" + appId, Constants.EXTRA_VALUE_PAUSE.equals(command));
        } else if (Constants.EXTRA_VALUE_GET_APP_STATE.equals(command)) {
            required(intent, Constants.EXTRA_APP_ID);
            answer.putString(Constants.EXTRA_APP_STATE, !app.contains("key:" + appId) ? STATE_UNREGISTERED
                    : app.getBoolean("paused:" + appId, false) ? STATE_PAUSED : STATE_RUNNING);
        } else if (Constants.EXTRA_VALUE_GET_DEVICE_ID.equals(command)) {
            answer.putString(Constants.EXTRA_DEVICE_ID, deviceId(this));
        } else if (Constants.EXTRA_VALUE_TIMEPUSH.equals(command)) {
            int start = minutes(intent, "start_hour", "start_min");
            int end = minutes(intent, "end_hour", "end_min");
            edit.putInt("window_start", start).putInt("window_end", end);
        } else if (Constants.EXTRA_VALUE_CLICKNOTICE.equals(command)
                || Constants.EXTRA_VALUE_COUNTMESSAGE.equals(command)) {
            String record = Constants.EXTRA_VALUE_CLICKNOTICE.equals(command) ? "clicked" : "counted";
            Set<String> ids = new HashSet<>(app.getStringSet(record, new HashSet<String>()));
            ids.add(String.valueOf(intent.getLongExtra(Constants.EXTRA_MSG_ID, 0)));
            edit.putStringSet(record, ids).apply();
            return false;
        } else {
            throw new PushException(PushException.CODE_ILLEGAL_ARGUMENT, PushException.ERROR_Illegal_Argument + command);
        }
        edit.apply();
        return true;
    }

    private void answer(String pkg, String command, int result, Bundle answer) {
        Intent reply = new Intent(Constants.ACTION_RECEIVE_PUSH_COMMAND);
        reply.addCategory(pkg);
        reply.putExtras(answer);
        reply.putExtra(Constants.EXTRA_VALUE_COMMAND, command);
        reply.putExtra(Constants.EXTRA_VALUE_RESULT, result);
        sendBroadcast(reply);
    }

    private static String required(Intent intent, String name) throws PushException {
        String value = intent.getStringExtra(name);
        if (TextUtils.isEmpty(value)) {
            throw new PushException(PushException.CODE_NULL_POINTER, name + PushException.ERROR_Null_Pointer);
        }
        return value;
    }

    private static void registered(Intent intent, SharedPreferences app) throws PushException {
        String appId = required(intent, Constants.EXTRA_APP_ID);
        if (!app.contains("key:" + appId)) {
            throw new PushException(PushException.CODE_ILLEGAL_ARGUMENT,
                    PushException.ERROR_Illegal_Argument + appId + " is not registered");
        }
    }

    private static int minutes(Intent intent, String hourName, String minName) throws PushException {
        int hour = intent.getIntExtra(hourName, -1);
        int min = intent.getIntExtra(minName, -1);
        if (hour < 0 || hour > 23 || min < 0 || min > 59) {
            throw new PushException(PushException.CODE_ILLEGAL_ARGUMENT,
                    PushException.ERROR_Illegal_Argument + hour + ":" + min);
        }
        return hour * 60 + min;
    }

    /**
     * A message arriving for an app: broadcast to its package when the app is registered, not
     * paused and inside its push time window (start to end, across midnight when end is earlier).
     *
     * @return the message id, or -1 when the app does not get it now
     */
    public static long push(Context context, String pkg, String appId, int code, String content) throws JSONException {
        SharedPreferences app = app(context, pkg);
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int start = app.getInt("window_start", 0);
        int end = app.getInt("window_end", 24 * 60 - 1);
        boolean inWindow = start <= end ? minute >= start && minute <= end : minute >= start || minute <= end;
        if (!app.contains("key:" + appId) || app.getBoolean("paused:" + appId, false) || !inWindow) {
            return -1;
        }
        long id = device(context).getLong("next_msg_id", 1);
        device(context).edit().putLong("next_msg_id", id + 1).apply();
        Intent message = new Intent(Constants.ACTION_RECEIVE_PUSH_MESSAGE);
        message.setPackage(pkg);
        message.putExtra("value_message", new JSONObject().put("code", code).put("content", content).toString());
        message.putExtra(Constants.EXTRA_VALUE_MESSAGE_ID, id);
        message.putExtra(Constants.EXTRA_MSG_TYPE, MSG_TYPE);
        context.sendBroadcast(message);
        return id;
    }

    /** Ids of the messages of a package that were clicked ("clicked") or acknowledged ("counted"). */
    public static Set<String> recorded(Context context, String pkg, String record) {
        return app(context, pkg).getStringSet(record, new HashSet<String>());
    }

    /** Connected once the service runs; it has no server, so nothing breaks the connection. */
    public static int status(Context context) {
        return device(context).getBoolean("started", false) ? PushUtils.STATE_CONNECTED : PushUtils.STATE_UNCONNECT;
    }

    private static String deviceId(Context context) {
        SharedPreferences device = device(context);
        if (!device.contains("dev_id")) {
            device.edit().putString("dev_id", UUID.randomUUID().toString()).apply();
        }
        return device.getString("dev_id", null);
    }

    private static SharedPreferences device(Context context) {
        return context.getSharedPreferences("pushservice", Context.MODE_PRIVATE);
    }

    private static SharedPreferences app(Context context, String pkg) {
        return context.getSharedPreferences("pushservice_" + pkg, Context.MODE_PRIVATE);
    }
}
