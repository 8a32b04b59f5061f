/*
 * Holds the app-wide singleton that fronts the push service. Construction stores the application
 * context and creates the RegistEngine, the SubscribeEngine and a WaitForResult. It then verifies
 * the receiver permission and registers a broadcast receiver. Public request methods forward to
 * the engines. The push service answers with command broadcasts that RegistReceiver dispatches by
 * "value_command" to the matching on...Receive method, which forwards to the same engine instance.
 * setTimePush is the exception: its intent is built here and handed to mSetTimeWait, and
 * onSetTimeReceive delivers the result to that same object.
 */
package com.velnefen.pushsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Bundle;

import com.velnefen.pushsdk.util.Constants;
import com.velnefen.pushsdk.util.PushLogUtils;
import com.velnefen.pushsdk.util.PushSystemUtils;

import java.util.Set;

/**
 * Manager class for enabling push, disabling push
 * </p>
 * Use this class to register and unregister devices. Avoid extending this class,
 * instead, extend {@link com.velnefen.pushsdk.VelnefenPushBaseIntentService} and handle
 * received messages.
 */
public final class VelnefenPushManager {
    private Context context;
    /**
     * Static but written by the constructor, so it holds the application package only after the
     * first getInstance call.
     */
    public static String packageName;
	private PushRegistInterface registImpl;
	private SubscribeInterface subscribeImpl;
	/**
	 * Shared by setTimePush (waitFor) and onSetTimeReceive (setResult); both must use this one
	 * instance for a result to reach its request.
	 */
	private WaitForResult mSetTimeWait;

    /**
     * Guarded by the synchronized getInstance, so concurrent first calls build only one manager.
     */
    private static VelnefenPushManager sInstance;

    /**
     * Keeping the application context means the singleton never holds on to the Activity or
     * Service that happened to call getInstance.
     */
    private VelnefenPushManager(Context currContext) {
        context = currContext.getApplicationContext();
        packageName = context.getPackageName();
        registImpl = new RegistEngine(context);
        subscribeImpl = new SubscribeEngine(context);
        mSetTimeWait = new WaitForResult(context);
        // Only NameNotFoundException is caught. A SecurityException from checkPermission escapes
        // the constructor and getInstance, so the receiver is never registered, sInstance stays
        // null, and the next call tries again.
        try {
            checkPermission();
        } catch (NameNotFoundException e) {
            PushLogUtils.e("Can't find the permission.");
        }
        registerReceiver();
    }

    void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.velnefen.pushservice.ACTION_RECEIVE_PUSH_COMMAND");
        // The category is this app's package, so the receiver matches only command broadcasts
        // addressed to this package.
        filter.addCategory(context.getPackageName());
        // Each call registers a new receiver. The constructor calls this once, and further calls
        // would deliver each result more than once.
        RegistReceiver regReceiver = new RegistReceiver();
        // Only the push service, which holds PERMISSION_SEND, may answer; from API 33 an exported
        // receiver must say so.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(regReceiver, filter, Constants.PERMISSION_SEND, null, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(regReceiver, filter, Constants.PERMISSION_SEND, null);
        }
    }

    /**
     * Get instance of this class
     * 
     * @param curContext
     *            {@link Context} instance.
     * @return the singleton instance of this class
     */
    public static synchronized VelnefenPushManager getInstance(Context curContext) {
        // The instance is created lazily, using whatever context the first caller passes.
        if (sInstance == null) {
            sInstance = new VelnefenPushManager(curContext);
        }
        return sInstance;
    }

	/**
	 * @param appId
	 *            the app id
	 * @param appKey
	 *            the app key
	 * @param uid
	 *            the user id
	 * @return requestId
	 */
	public String register(String appId, String appKey, String uid)
			throws PushException {
		// registImpl is set in the constructor, so this branch only rebuilds an engine if the
		// field is null. The same guard repeats in every forwarding method below.
		if (null == registImpl) {
			registImpl = new RegistEngine(context);
		}
		return registImpl.register(appId, appKey, uid);
	}

	/**
	 * @param appId
	 *            the app id
	 * @param appKey
	 *            the app key
	 * @return requestId
	 */
	public String register(String appId, String appKey) throws PushException {
		if (null == registImpl) {
			registImpl = new RegistEngine(context);
		}
		return registImpl.register(appId, appKey);
	}

    /**
     * @param appId
     *            the app id
     * @param appKey
     *            the app key
     * @return result
     */
    public boolean unRegister(String appId, String appKey) throws PushException {
        if (null == registImpl) {
            registImpl = new RegistEngine(context);
        }
        return registImpl.unRegister(appId, appKey);
    }
    
	/**
	 * @return result
	 */
	public boolean unRegister() throws PushException {
		if (null == registImpl) {
			registImpl = new RegistEngine(context);
		}
		return registImpl.unRegister();
	}

	public boolean bindUser(String uid) throws PushException {
		if(null == registImpl) {
			registImpl = new RegistEngine(context);
		}
		return registImpl.bindUser(uid);
	}
	
	public boolean unbindUser() throws PushException {
		if(null == registImpl) {
			registImpl = new RegistEngine(context);
		}
		return registImpl.unbindUser();
	}
	
	/**
	 * The topic methods go to subscribeImpl, whose answers come back through onSubscribeReceive,
	 * onUnSubscribeReceive and onQuerySubscribeReceive.
	 */
	public boolean subscribe(String appId, String topic) throws PushException {
		if (null == subscribeImpl) {
			subscribeImpl = new SubscribeEngine(context);
		}
		return subscribeImpl.subscribe(appId, topic);
	}
	
	public String querySubscribe(String appId) throws PushException {
		if (null == subscribeImpl) {
			subscribeImpl = new SubscribeEngine(context);
		}
		return subscribeImpl.querySubscribe(appId);
	}
	
	public boolean unsubscribe(String appId, String topic) throws PushException {
		if (null == subscribeImpl) {
			subscribeImpl = new SubscribeEngine(context);
		}
		return subscribeImpl.unsubscribe(appId, topic);
	}
	
	/**
	 * 暂停服务
	 * @param appId
	 */
	public boolean pause(String appId) throws PushException {
		if (null == registImpl) {
			registImpl = new RegistEngine(context);
		}
		return registImpl.pause(appId);
	}
	
	/**
	 * 恢复服务
	 * @param appId
	 */
	public boolean resume(String appId) throws PushException {
		if (null == registImpl) {
			registImpl = new RegistEngine(context);
		}
		return registImpl.resume(appId);
	}
	
	public String getAppState(String appId) throws PushException {
		if (null == registImpl) {
			registImpl = new RegistEngine(context);
		}
		return registImpl.getAppState(appId);
	}

	public String getDeviceId() throws PushException {
		if (null == registImpl) {
			registImpl = new RegistEngine(context);
		}
		return registImpl.getDeviceId();
	}
	
	/**
	 * 通知被点击时调用
	 * @param msg_id
	 */
	public void clickNotification(long msg_id) throws PushException {
		if (null == registImpl) {
			registImpl = new RegistEngine(context);
		}
		registImpl.clickNotification(msg_id);
	}

    // check packageinfo.
    private void checkPermission() throws NameNotFoundException {
        // Passes only when the app both declares and requests
        // "<package>.permission.PUSH_RECEIVER". For package com.example that is
        // com.example.permission.PUSH_RECEIVER. Anything else ends in the SecurityException below.
        PackageManager packageManager = context.getPackageManager();
        String pkgName = context.getPackageName();
        PackageInfo pack = packageManager
                .getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
        PermissionInfo[] infos = pack.permissions;
        boolean havePermission = false;
        String permission = pkgName + ".permission.PUSH_RECEIVER";
        for (int i = 0; i < infos.length; i++) {
            if (permission.equals(infos[i].name)) {
                havePermission = true;
                break;
            }
        }

        // A declared permission is not enough: the loop returns early only if the app's requested
        // permissions also list it.
        if (havePermission) {
            String[] usesPermissionsArray = pack.requestedPermissions;

            for (int i = 0; i < usesPermissionsArray.length; i++) {
                if (permission.equals(usesPermissionsArray[i])) {
                    return;
                }
            }
        }
        throw new SecurityException("Permission denied (missing " + permission
                + " permission?)");
    }

    /**
     * 异步接收接口
     */
    private class RegistReceiver extends BroadcastReceiver {
        /**
         * Broadcasts without extras are dropped. Otherwise every key is logged, and the command
         * string selects one handler; unknown commands are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();
            if (null == bundle) {
                return;
            }
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                PushLogUtils.d("onReceive:key=" + key + ",value="
                        + bundle.get(key));
            }
            String command = bundle.getString("value_command");
            // When the service sends no "value_result", handlers receive -2.
            int resultCode = bundle.getInt("value_result", -2);

            if ("com.velnefen.pushservice.EXTRA_VALUE_REGISTER".equals(command)) {
                onRegistReceive(bundle, resultCode);
            } else if ("com.velnefen.pushservice.EXTRA_VALUE_UNREGISTER".equals(command)) {
                onUnRegistReceive(bundle, resultCode);
            } else if ("com.velnefen.pushservice.EXTRA_VALUE_BIND_USER".equals(command) || "com.velnefen.pushservice.EXTRA_VALUE_UNBIND_USER".equals(command)) {
            	onBindReceive(bundle, resultCode);
            } else if ("com.velnefen.pushservice.EXTRA_VALUE_SUBSCRIBE".equals(command)) {
            	onSubscribeReceive(bundle, resultCode);
            } else if ("com.velnefen.pushservice.EXTRA_VALUE_UNSUBSCRIBE".equals(command)) {
            	onUnSubscribeReceive(bundle, resultCode);
            } else if ("com.velnefen.pushservice.EXTRA_VALUE_QUERY_TOPIC".equals(command)) {
            	onQuerySubscribeReceive(bundle, resultCode);
            } else if ("com.velnefen.pushservice.EXTRA_VALUE_TIMEPUSH".equals(command)) {
            	onSetTimeReceive(bundle, resultCode);
            } else if ("com.velnefen.pushservice.EXTRA_VALUE_PAUSE".equals(command)) {
            	onPauseReceive(bundle, resultCode);
            } else if ("com.velnefen.pushservice.EXTRA_VALUE_RESUME".equals(command)) {
            	onResumeReceive(bundle, resultCode);
            } else if ("com.velnefen.pushservice.EXTRA_VALUE_GET_APP_STATE".equals(command)) {
            	onGetAppStateReceive(bundle, resultCode);
            } else if ("com.velnefen.pushservice.EXTRA_VALUE_GET_DEVICE_ID".equals(command)) {
                onGetDeviceIdReceive(bundle, resultCode);
            }
        }
    }

	/**
	 * 通知register请求结果
	 * 
	 * @param bundle
	 * @param resultCode
	 */
	public void onRegistReceive(Bundle bundle, int resultCode) {
		if (null == registImpl) {
			registImpl = new RegistEngine(context);
		}
		registImpl.onRegistReceive(bundle, resultCode);
	}

	public void onPauseReceive(Bundle bundle, int resultCode) {
		if (null == registImpl) {
			registImpl = new RegistEngine(context);
		}
		registImpl.onPauseReceive(bundle, resultCode);
	}
    
	public void onResumeReceive(Bundle bundle, int resultCode) {
		if (null == registImpl) {
			registImpl = new RegistEngine(context);
		}
		registImpl.onResumeReceive(bundle, resultCode);
	}
    
    public void onGetDeviceIdReceive(Bundle bundle, int resultCode) {
        if (null == registImpl) {
            registImpl = new RegistEngine(context);
        }
        registImpl.onGetDeviceIdReceive(bundle, resultCode);
    }
	public void onGetAppStateReceive(Bundle bundle, int resultCode) {
		if (null == registImpl) {
			registImpl = new RegistEngine(context);
		}
		registImpl.onGetAppStateReceive(bundle, resultCode);
	}
	
	/**
	 * 通知deregister请求结果
	 * 
	 * @param bundle
	 * @param resultCode
	 */
	public void onUnRegistReceive(Bundle bundle, int resultCode) {
		if (null == registImpl) {
			registImpl = new RegistEngine(context);
		}
		registImpl.onUnRegistReceive(bundle, resultCode);
	}
    
    public void onBindReceive(Bundle bundle, int resultCode) {
    	if (null == registImpl) {
			registImpl = new RegistEngine(context);
		}
    	registImpl.onBindReceive(bundle, resultCode);
    }
    
    public void onSubscribeReceive(Bundle bundle, int resultCode) {
    	if (null == subscribeImpl) {
			subscribeImpl = new SubscribeEngine(context);
		}
    	subscribeImpl.onSubscribeReceive(bundle, resultCode);    	
    }
    
    public void onUnSubscribeReceive(Bundle bundle, int resultCode) {
    	if (null == subscribeImpl) {
			subscribeImpl = new SubscribeEngine(context);
		}
    	subscribeImpl.onUnSubscribeReceive(bundle, resultCode);
    }
    
    public void onQuerySubscribeReceive(Bundle bundle, int resultCode) {
    	if (null == subscribeImpl) {
			subscribeImpl = new SubscribeEngine(context);
		}
    	subscribeImpl.onQuerySubscribeReceive(bundle, resultCode);
    }
    
	public void setTimePush(int startHour, int startMin,
                            int endHour, int endMin)
			throws PushException {
		// Runs before any intent is built, so a PushException raised there stops the request from
		// being sent.
		PushSystemUtils.checkRunBefore(context);
		Intent intent = new Intent(Constants.ACTION_SERVICE_PUSH);
		// The intent is explicit, addressed to the push component with this app's package, and
		// carries the start and end hour and minute unchanged.
		intent.setComponent(PushSystemUtils.getPushComp());
		intent.putExtra("extra_push", Constants.EXTRA_VALUE_TIMEPUSH);
		intent.putExtra("pkg", context.getPackageName());
		intent.putExtra("start_hour", startHour);
		intent.putExtra("start_min", startMin);
		intent.putExtra("end_hour", endHour);
		intent.putExtra("end_min", endMin);
		mSetTimeWait.waitFor(intent);
	}
	

	/**
	 * 通知setTimePush请求结果
	 * 
	 * @param bundle
	 * @param resultCode
	 */
	public void onSetTimeReceive(Bundle bundle, int resultCode) {
		// On success (0) the error text stays empty; otherwise it is read from "value_error_info",
		// which Bundle.getString returns as null when the key is absent.
		String errorInfo = "";
		if (resultCode != 0)
			errorInfo = bundle.getString("value_error_info");
		mSetTimeWait.setResult(resultCode, errorInfo);
	}

    /**
     * The static logging and version helpers delegate to PushSystemUtils or PushLogUtils and need
     * no instance.
     */
    public static int getSdkVersion() {
        return PushSystemUtils.getSdkVersion();
    }

    public static void setDebug(boolean debug) {
        PushLogUtils.setDebug(debug);
    }
    
    public static void setTag(String tag) {
        PushLogUtils.setTag(tag);
    }
    
    public static void setSaveLog(boolean saveLog) {
        PushLogUtils.setSaveLog(saveLog);
    }

	/**
	 * Returns the application context stored at construction, not the context passed to
	 * getInstance.
	 */
	public Context getContext() {
		return context;
	}

}
