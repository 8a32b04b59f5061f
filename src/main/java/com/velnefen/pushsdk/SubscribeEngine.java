/*
 * Sends topic subscribe, unsubscribe and query requests to the push service and blocks until the
 * reply arrives, using the same build-intent, add-extras, wait steps as RegistEngine. Each
 * operation has its own wait object. Subscribe and unsubscribe use WaitForResult and return true
 * or throw PushException, while the query uses WaitForString and returns the reply's "topics"
 * string. The on...Receive callbacks copy the result code and, for a failure, value_error_info
 * into the matching wait object, which wakes the blocked caller.
 */
package com.velnefen.pushsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velnefen.pushsdk.util.PushLogUtils;
import com.velnefen.pushsdk.util.PushSystemUtils;

public class SubscribeEngine implements SubscribeInterface {

    private final Context context;
    private final WaitForString mQuerySubWait;
    /**
     * Resolved once in the constructor and set on every request intent, so requests always target
     * that component.
     */
    ComponentName component;
    VelnefenPushManager manager;
    private final WaitForResult mSubscribeWait;
    private final WaitForResult mUnSubscribeWait;
    SubscribeEngine(Context context) {
        this.context = context;
        component = PushSystemUtils.getPushComp();

        mSubscribeWait = new WaitForResult(context);
        mUnSubscribeWait = new WaitForResult(context);
        mQuerySubWait = new WaitForString(context);
    }

    /**
     * Blocks up to the wait object's timeout. A reply code other than 0, or no reply at all,
     * surfaces as PushException.
     */
    @Override
    public boolean subscribe(String appId, String topic) throws PushException {
        Intent intent = subscribeBefore();
        subscribeWrap(intent, appId, topic);
        return subscribeAfter(intent);
    }

    @Override
    public String querySubscribe(String appId) throws PushException {
        Intent intent = querySubscribeBefore();
        querySubscribeWrap(intent, appId);
        return querySubscribeAfter(intent);
    }

    @Override
    public boolean unsubscribe(String appId, String topic) throws PushException {
        Intent intent = unSubscribeBefore();
        unsubscribeWrap(intent, appId, topic);
        return unSubscribeAfter(intent);
    }

    /**
     * Only the query builder adds sdk_version; subscribe and unsubscribe intents carry none.
     */
    private Intent subscribeBefore() throws PushException {
        PushSystemUtils.checkRunBefore(context);
        Intent intent = new Intent(
                "com.velnefen.pushservice.ACTION_SERVICE_PUSH");
        intent.setComponent(component);
        return intent;
    }

    private boolean subscribeAfter(Intent intent) throws PushException {
        return mSubscribeWait.waitFor(intent);
    }

    private Intent unSubscribeBefore() throws PushException {
        PushSystemUtils.checkRunBefore(context);
        Intent intent = new Intent(
                "com.velnefen.pushservice.ACTION_SERVICE_PUSH");
        intent.setComponent(component);
        return intent;
    }

    private boolean unSubscribeAfter(Intent intent) throws PushException {
        return mUnSubscribeWait.waitFor(intent);
    }

    private Intent querySubscribeBefore() throws PushException {
        PushSystemUtils.checkRunBefore(context);
        Intent intent = new Intent(
                "com.velnefen.pushservice.ACTION_SERVICE_PUSH");
        intent.setComponent(component);
        intent.putExtra("sdk_version", VelnefenPushManager.getSdkVersion());
        return intent;
    }

    private String querySubscribeAfter(Intent intent) throws PushException {
        return mQuerySubWait.waitFor(intent);
    }

    /**
     * value_regid is read only for the log line; the subscribe wait receives just the code and
     * error text.
     */
    @Override
    public void onSubscribeReceive(Bundle result, int resultCode) {
        String errorInfo = "";
        if (resultCode != 0)
            errorInfo = result.getString("value_error_info");

        String regID = result.getString("value_regid");
        mSubscribeWait.setResult(resultCode, errorInfo);

        PushLogUtils.d("onSubscribeReceive:regID=" + regID);
    }

    @Override
    public void onUnSubscribeReceive(Bundle result, int resultCode) {
        String errorInfo = "";
        if (resultCode != 0)
            errorInfo = result.getString("value_error_info");
        mUnSubscribeWait.setResult(resultCode, errorInfo);
        PushLogUtils.d("onUnSubscribeReceive:result=" + resultCode);
    }

    /**
     * topics is stored even on failure, but querySubscribe throws before returning it.
     */
    @Override
    public void onQuerySubscribeReceive(Bundle result, int resultCode) {
        String errorInfo = "";
        if (resultCode != 0) {
            errorInfo = result.getString("value_error_info");
        }
        String topics = result.getString("topics");
        mQuerySubWait.setResult(topics, resultCode, errorInfo);

        PushLogUtils.d("onQuerySubscribeReceive:topics=" + topics);
    }

    /**
     * appId and topic are not checked here; they go into the intent as given.
     */
    void subscribeWrap(Intent intent, String appId, String topic) {

        PushLogUtils.d("subscribe:appId=" + appId + "\ntopic=" + topic);
        intent.putExtra("extra_push", "com.velnefen.pushservice.EXTRA_VALUE_SUBSCRIBE");
        intent.putExtra("pkg", context.getPackageName());
        intent.putExtra("app_id", appId);
        intent.putExtra("topic", topic);
    }

    /**
     * Puts the same extras as subscribeWrap; only the extra_push value differs.
     */
    void unsubscribeWrap(Intent intent, String appId, String topic) {

        PushLogUtils.d("unsubscribe:appId=" + appId + "\ntopic=" + topic);
        intent.putExtra("extra_push", "com.velnefen.pushservice.EXTRA_VALUE_UNSUBSCRIBE");
        intent.putExtra("pkg", context.getPackageName());
        intent.putExtra("app_id", appId);
        intent.putExtra("topic", topic);
    }

    void querySubscribeWrap(Intent intent, String appId) {

        PushLogUtils.d("querySubscribe:appId=" + appId);
        intent.putExtra("extra_push", "com.velnefen.pushservice.EXTRA_VALUE_QUERY_TOPIC");
        intent.putExtra("pkg", context.getPackageName());
        intent.putExtra("app_id", appId);
    }
}
