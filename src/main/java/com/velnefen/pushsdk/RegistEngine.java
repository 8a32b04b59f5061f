/*
 * Turns each push operation (register, unregister, user bind, pause, resume, app state, device id)
 * into a blocking request to the push service. A ...Before method runs
 * PushSystemUtils.checkRunBefore and builds an explicit intent for the service component. A
 * ...Wrap method adds that operation's extras, and an ...After method hands the intent to the
 * operation's wait object, which starts the service and blocks the caller. The reply comes back
 * through the matching on...Receive callback, which copies the result code, error text and any
 * payload from the Bundle into the same wait object and wakes the caller. clickNotification is the
 * one request sent without waiting for a reply.
 */
package com.velnefen.pushsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.velnefen.pushsdk.util.PushLogUtils;
import com.velnefen.pushsdk.util.PushSystemUtils;
import com.velnefen.pushsdk.util.ServiceHelper;

/**
 * Every public call except clickNotification blocks its thread until the reply arrives or the wait
 * runs out. It must not run on the thread that delivers the on...Receive callbacks, or the reply
 * cannot be stored before the wait ends, and the call fails with the timeout code.
 */
public class RegistEngine implements PushRegistInterface {

    private final Context context;
    /**
     * There is one wait object per reply callback, so a reply can wake only callers waiting on its
     * own operation's object.
     */
    private final WaitForResult mBindWait;
    private final WaitForResult mUnRegistWait;
    private final WaitForResult mPauseWait;
    private final WaitForResult mResumeWait;
    /**
     * The string waits carry a payload (registration id, app state, device id) besides the code;
     * the boolean waits carry only the code and error text.
     */
    private final WaitForString mGetAppStateWait;
    private final WaitForString mGetDeviceIdWait;
    private final WaitForString mRegistWait;
    /**
     * Resolved once here and set on every outgoing intent, so requests go to that component
     * explicitly rather than through action matching.
     */
    private ComponentName component;

    /**
     * All seven wait objects are built up front; nothing is sent to the service until a public
     * method runs.
     */
    RegistEngine(Context context) {
        this.context = context;
        component = PushSystemUtils.getPushComp();
        mRegistWait = new WaitForString(context);
        mUnRegistWait = new WaitForResult(context);
        mBindWait = new WaitForResult(context);
        mPauseWait = new WaitForResult(context);
        mResumeWait = new WaitForResult(context);
        mGetAppStateWait = new WaitForString(context);
        mGetDeviceIdWait = new WaitForString(context);
    }

    /**
     * With a token, the service also receives a "token" extra; the returned string is the
     * value_regid that onRegistReceive stores.
     */
    @Override
    public String register(String appid, String appKey, String token) throws PushException {
        Intent intent = registBefore();
        registerWrap(intent, appid, appKey, token);
        return registAfter(intent);
    }

    /**
     * Passes a null token, which registerWrap skips, so this form sends no "token" extra at all.
     */
    @Override
    public String register(String appid, String appKey) throws PushException {
        Intent intent = registBefore();
        registerWrap(intent, appid, appKey, null);
        return registAfter(intent);
    }

    @Override
    public boolean unRegister(String appid, String appkey) throws PushException {
        Intent intent = unRegistBefore();
        unRegisterWrap(intent, appid, appkey);
        return unRegistAfter(intent);
    }

    /**
     * Sends a null app id with the app key "[all]"; the reply is settled by onUnRegistReceive, as
     * in the two-argument form.
     */
    @Override
    public boolean unRegister() throws PushException {
        Intent intent = unRegistBefore();
        unRegisterWrap(intent, null, "[all]");
        return unRegistAfter(intent);
    }

    /**
     * TextUtils.isEmpty covers both null and "", so either one gets CODE_NULL_POINTER before any
     * intent is built or sent.
     */
    @Override
    public boolean bindUser(String token) throws PushException {
        if (TextUtils.isEmpty(token)) {
            throw new PushException(PushException.CODE_NULL_POINTER, "token can't be null");
        }
        Intent intent = bindBefore();
        bindUserWrap(intent, token);
        return bindAfter(intent);
    }

    @Override
    public boolean unbindUser() throws PushException {
        // Unbind shares bindBefore and mBindWait with bindUser, so both are settled by
        // onBindReceive.
        Intent intent = bindBefore();
        unBindUserWrap(intent);
        return bindAfter(intent);
    }

    @Override
    public boolean pause(String appId) throws PushException {
        Intent intent = pauseBefore();
        pauseWrap(intent, appId);
        return pauseAfter(intent);
    }


    /**
     * The intent is built with pauseBefore, but the call waits on mResumeWait, so its reply must
     * come back through onResumeReceive.
     */
    @Override
    public boolean resume(String appId) throws PushException {
        Intent intent = pauseBefore();
        resumeWrap(intent, appId);
        return resumeAfter(intent);
    }

    /**
     * Returns the "app_state" string of the reply.
     */
    @Override
    public String getAppState(String appId) throws PushException {
        Intent intent = getAppStateBefore();
        getAppStateWrap(intent, appId);
        return getAppStateAfter(intent);
    }


    /**
     * The check runs first, so a PushException from it stops the call before any intent exists.
     */
    private Intent getAppStateBefore() throws PushException {
        PushSystemUtils.checkRunBefore(context);
        Intent intent = new Intent(
                "com.velnefen.pushservice.ACTION_SERVICE_PUSH");
        intent.setComponent(component);
        // The app-state, device-id and register builders add sdk_version; the unregister, bind and
        // pause builders do not.
        intent.putExtra("sdk_version", VelnefenPushManager.getSdkVersion());
        return intent;
    }

    @Override
    public String getDeviceId() throws PushException {
        Intent intent = getDeviceIdBefore();
        getDeviceIdWrap(intent);
        return getDeviceIdAfter(intent);
    }

    /**
     * The intent is started directly rather than through a wait object, so no reply is awaited and
     * no on...Receive callback settles this call.
     */
    @Override
    public void clickNotification(long msgId) throws PushException {
        // Reuses the app-state builder for its target, action and sdk_version extra;
        // clickNotificationWrap adds the click-specific extras.
        Intent intent = getAppStateBefore();
        clickNotificationWrap(intent, msgId);
        ServiceHelper.startService(context, intent);
    }

    private Intent getDeviceIdBefore() throws PushException {
        PushSystemUtils.checkRunBefore(context);
        Intent intent = new Intent(
                "com.velnefen.pushservice.ACTION_SERVICE_PUSH");
        intent.setComponent(component);
        intent.putExtra("sdk_version", VelnefenPushManager.getSdkVersion());
        return intent;
    }


    private Intent registBefore() throws PushException {
        PushSystemUtils.checkRunBefore(context);
        Intent intent = new Intent(
                "com.velnefen.pushservice.ACTION_SERVICE_PUSH");
        intent.setComponent(component);
        intent.putExtra("sdk_version", VelnefenPushManager.getSdkVersion());
        return intent;
    }

    /**
     * The wait object starts the service itself; the intent is not sent anywhere before this
     * point.
     */
    private String registAfter(Intent intent) throws PushException {
        return mRegistWait.waitFor(intent);
    }

    private Intent unRegistBefore() throws PushException {
        PushSystemUtils.checkRunBefore(context);
        Intent intent = new Intent(
                "com.velnefen.pushservice.ACTION_SERVICE_PUSH");
        intent.setComponent(component);
        return intent;
    }

    private Intent bindBefore() throws PushException {
        PushSystemUtils.checkRunBefore(context);
        Intent intent = new Intent(
                "com.velnefen.pushservice.ACTION_SERVICE_PUSH");
        intent.setComponent(component);
        return intent;
    }

    private Intent pauseBefore() throws PushException {
        PushSystemUtils.checkRunBefore(context);
        Intent intent = new Intent(
                "com.velnefen.pushservice.ACTION_SERVICE_PUSH");
        intent.setComponent(component);
        return intent;
    }

    /**
     * Returns true for result code 0. Any other code, including the timeout code left when no
     * reply arrives, is thrown as PushException, so these boolean calls never return false.
     */
    private boolean unRegistAfter(Intent intent) throws PushException {
        return mUnRegistWait.waitFor(intent);
    }

    private boolean bindAfter(Intent intent) throws PushException {
        return mBindWait.waitFor(intent);
    }

    private boolean pauseAfter(Intent intent) throws PushException {
        return mPauseWait.waitFor(intent);
    }


    private boolean resumeAfter(Intent intent) throws PushException {
        return mResumeWait.waitFor(intent);
    }

    private String getAppStateAfter(Intent intent) throws PushException {
        return mGetAppStateWait.waitFor(intent);
    }

    private String getDeviceIdAfter(Intent intent) throws PushException {
        return mGetDeviceIdWait.waitFor(intent);
    }

    private void clickNotificationWrap(Intent intent, long msgId) {
        intent.putExtra("msg_id", msgId);
        intent.putExtra("pkg", context.getPackageName());
        intent.putExtra("extra_push", "com.velnefen.pushservice.EXTRA_VALUE_CLICKNOTICE");
    }

    /**
     * errorInfo stays "" on success, and value_error_info is read only when resultCode is not 0.
     * value_regid is read either way; for example, a reply with code 0 and value_regid "abc" makes
     * register return "abc".
     */
    @Override
    public void onRegistReceive(Bundle result, int resultCode) {
        String errorInfo = "";
        if (resultCode != 0)
            errorInfo = result.getString("value_error_info");
        String regID = result.getString("value_regid");
        mRegistWait.setResult(regID, resultCode, errorInfo);
    }

    @Override
    public void onUnRegistReceive(Bundle result, int resultCode) {

        String errorInfo = "";
        if (resultCode != 0)
            errorInfo = result.getString("value_error_info");
        mUnRegistWait.setResult(resultCode, errorInfo);

    }

    @Override
    public void onBindReceive(Bundle result, int resultCode) {
        String errorInfo = "";
        if (resultCode != 0)
            errorInfo = result.getString("value_error_info");
        mBindWait.setResult(resultCode, errorInfo);
    }


    private void registerWrap(Intent intent, String appid, String appKey,
                              String token) {
        intent.putExtra("pkg", context.getPackageName());
        intent.putExtra("app_id", appid);
        intent.putExtra("app_key", appKey);
        // putExtra replaces the sdk_version that registBefore stored from VelnefenPushManager, so
        // the service receives the PushSystemUtils value.
        intent.putExtra("sdk_version", PushSystemUtils.getSdkVersion());
        if (token != null) {
            intent.putExtra("token", token);
        }

        // Logs only whether a token was given, never its value.
        PushLogUtils.d("register:appid=" + appid
                + "\nhasToken=" + (token != null));
        // All requests share one action and component, so extra_push is what marks this intent as
        // a register request.
        intent.putExtra("extra_push", "com.velnefen.pushservice.EXTRA_VALUE_REGISTER");
    }

    private void unRegisterWrap(Intent intent, String appid, String appKey) {
        intent.putExtra("pkg", context.getPackageName());
        intent.putExtra("app_id", appid);
        intent.putExtra("app_key", appKey);
        intent.putExtra("extra_push", "com.velnefen.pushservice.EXTRA_VALUE_UNREGISTER");
    }

    private void bindUserWrap(Intent intent, String token) {
        intent.putExtra("pkg", context.getPackageName());
        if (token != null) {
            intent.putExtra("token", token);
        }
        intent.putExtra("extra_push", "com.velnefen.pushservice.EXTRA_VALUE_BIND_USER");
    }

    private void unBindUserWrap(Intent intent) {
        intent.putExtra("pkg", context.getPackageName());
        intent.putExtra("extra_push", "com.velnefen.pushservice.EXTRA_VALUE_UNBIND_USER");
    }

    /**
     * Pause and resume send the same extras except for the extra_push value.
     */
    private void pauseWrap(Intent intent, String appId) {
        intent.putExtra("extra_push", "com.velnefen.pushservice.EXTRA_VALUE_PAUSE");
        intent.putExtra("pkg", context.getPackageName());
        intent.putExtra("app_id", appId);
    }

    private void resumeWrap(Intent intent, String appId) {
        intent.putExtra("extra_push", "com.velnefen.pushservice.EXTRA_VALUE_RESUME");
        intent.putExtra("pkg", context.getPackageName());
        intent.putExtra("app_id", appId);
    }

    private void getAppStateWrap(Intent intent, String appId) {
        intent.putExtra("extra_push", "com.velnefen.pushservice.EXTRA_VALUE_GET_APP_STATE");
        intent.putExtra("pkg", context.getPackageName());
        intent.putExtra("app_id", appId);
    }


    private void getDeviceIdWrap(Intent intent) {
        intent.putExtra("extra_push", "com.velnefen.pushservice.EXTRA_VALUE_GET_DEVICE_ID");
        intent.putExtra("pkg", context.getPackageName());
    }

    @Override
    public void onPauseReceive(Bundle result, int resultCode) {
        String errorInfo = "";
        if (resultCode != 0)
            errorInfo = result.getString("value_error_info");

        mPauseWait.setResult(resultCode, errorInfo);
    }

    @Override
    public void onResumeReceive(Bundle result, int resultCode) {
        String errorInfo = "";
        if (resultCode != 0)
            errorInfo = result.getString("value_error_info");
        mResumeWait.setResult(resultCode, errorInfo);
    }

    /**
     * app_state is read and stored even on failure, but waitFor throws before returning it.
     */
    @Override
    public void onGetAppStateReceive(Bundle result, int resultCode) {
        String errorInfo = "";
        if (resultCode != 0)
            errorInfo = result.getString("value_error_info");
        String responseString = result.getString("app_state");
        mGetAppStateWait.setResult(responseString, resultCode, errorInfo);
    }


    /**
     * The reply's "dev_id" string becomes the return value of getDeviceId when the code is 0.
     */
    @Override
    public void onGetDeviceIdReceive(Bundle result, int resultCode) {
        String errorInfo = "";
        if (resultCode != 0)
            errorInfo = result.getString("value_error_info");
        String responseString = result.getString("dev_id");
        mGetDeviceIdWait.setResult(responseString, resultCode, errorInfo);
    }

}
