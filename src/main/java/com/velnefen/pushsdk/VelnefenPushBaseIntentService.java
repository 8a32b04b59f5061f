/*
 * Receives push deliveries as JobIntentService work. For each intent it first sends an
 * acknowledgement to the push service's PushService, naming this package, the message id and type,
 * and the SDK version. Only then does it parse the payload. A payload carried by the
 * receive-push-message action is parsed as JSON and handed to the overridable onMessage(Context,
 * int, String). Finally it completes the wakeful intent.
 */
package com.velnefen.pushsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.velnefen.pushsdk.util.PushLogUtils;
import com.velnefen.pushsdk.util.PushSystemUtils;
import com.velnefen.pushsdk.util.ServiceHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for the push SDK receiver. Extends
 * {@link JobIntentService}.
 */
public abstract class VelnefenPushBaseIntentService extends JobIntentService {

	/**
	 * Always uses the fixed JOB_ID, so all work enqueued through this helper shares one job id for
	 * the component.
	 */
	public static void enqueueWork(Context context, ComponentName component, Intent work) {
		enqueueWork(context, component, JOB_ID, work);
    }

	private static final String EXTRA_VALUE_MESSAGE = "value_message";
	public static final int JOB_ID = 1;

	/**
	 * Fetched in onCreate, which forces the manager singleton to exist, together with its
	 * permission check and receiver registration, before any work is handled.
	 */
	private VelnefenPushManager manager;
	private ArrayList<Integer> mDownloadStack;

	@Override
	public void onCreate() {
		super.onCreate();
		manager = VelnefenPushManager.getInstance(this);
		mDownloadStack = new ArrayList<Integer>();
	}

	/**
	 * Called when message is received.
	 * 
	 * @param context
	 *            Received context
	 * @param code
	 *            code.
	 * @param message
	 *            payload.
	 */
	protected void onMessage(Context context, int code, String message) {

	}

	/**
	 * Called when message is received.
	 * 
	 * @param context
	 *            Received context
	 * @param message
	 *            payload.
	 */
	protected void onMessage(Context context, String message) {
		// Reads "code" and "content", defaulting to 0 and "" when a key is missing;
		// {"code":5,"content":"hi"} becomes onMessage(ctx, 5, "hi"). On malformed JSON only a
		// stack trace is printed and the subclass callback is not called.
		try {
			JSONObject contentJson = new JSONObject(message);
			int code = contentJson.optInt("code");
			String content = contentJson.optString("content");
			onMessage(context, code, content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected final void onHandleWork(Intent intent) {
		if (null == intent) {
			// 接收到空值
			return;
		}
		String action = intent.getAction();
		String message = intent.getStringExtra(EXTRA_VALUE_MESSAGE);
		// When the extras are absent, the acknowledgement uses msg_id 0 and msg_type 2.
		long msg_id = intent.getLongExtra("value_message_id", 0);
		int msg_type = intent.getIntExtra("msg_type", 2);
		// The reply is sent before the action is checked, so every non-null intent is
		// acknowledged, even one whose action is not the receive-message action.
		reply(msg_id, msg_type);

		PushLogUtils.d("Receive messageId: " + msg_id + "  message: " + message);
		if ("com.velnefen.pushservice.ACTION_RECEIVE_PUSH_MESSAGE".equals(action)) {
			onMessage(this, message);
		}
		// Runs for every non-null intent after dispatch. A null intent returns early and never
		// reaches this call.
		VelnefenPushWakefulReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Builds an explicit intent aimed at the push service package's PushService and asks it to
	 * count this message for the calling package.
	 */
	private void reply(long msg_id, int msg_type) {
		ComponentName componentName = new ComponentName(
				"com.velnefen.pushservice",
				"com.velnefen.pushservice.service.PushService");

		Intent replyIntent = new Intent("com.velnefen.pushservice.ACTION_SERVICE_PUSH");
		replyIntent.setComponent(componentName);
		replyIntent.putExtra("extra_push",
				"com.velnefen.pushservice.EXTRA_VALUE_COUNTMESSAGE");
		replyIntent.putExtra("pkg", getPackageName());  
		replyIntent.putExtra("msg_id", msg_id);
		replyIntent.putExtra("msg_type", msg_type);
		replyIntent.putExtra("sdk_version", PushSystemUtils.getSdkVersion());
		ServiceHelper.startService(this, replyIntent);
	}
}
