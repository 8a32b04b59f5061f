/*
 * Declares the package-private contract that VelnefenPushManager uses through its RegistEngine
 * field: request methods that send register, unregister, bind, pause, resume, state and device-id
 * requests, plus on...Receive callbacks that the manager's broadcast receiver invokes when the
 * push service answers. Requests and their results are therefore decoupled. A request method
 * returns, and its outcome later arrives as a Bundle and an int result code through the matching
 * callback.
 */
package com.velnefen.pushsdk;

import android.os.Bundle;

/**
 * 推送服务接口
 */
interface PushRegistInterface {
	/**
	 * register to the push server.
	 * 
	 * @param appId
	 *            application id
	 * @param appKey
	 *            application key
	 * @param uid
	 *            user id
	 * @return requestid: request id.
	 */
	public String register(String appId, String appKey, String uid)
			throws PushException;

	/**
	 * same as {@link #register(String, String, String)} without uid
	 * 
	 * @param appId
	 *            application id
	 * @param appKey
	 *            application key
	 * @return requestid: request id.
	 */
	public String register(String appId, String appKey) throws PushException;

	/**
	 * unRegister from the push server.
	 * 
	 * @param appId
	 *            application id
	 * @param appKey
	 *            application key
	 * @return result
	 */
    public boolean unRegister(String appId, String appKey) throws PushException;

    /**
     * unRegister from the push server.
     * 
     * @return result
     */
	public boolean unRegister() throws PushException;

	/**
	 * 绑定用户
	 * @param uid 用户id
	 * @return result
	 */
	public boolean bindUser(String uid) throws PushException;

	/**
	 * 解绑用户
	 * @return result
	 */
	public boolean unbindUser() throws PushException;

	/**
	 * 异步通知register请求结果。
	 * 收到广播后，可以调用onRegistReceive
	 * 
	 * @param bundle
	 *            the request's bundle
	 * @param resultCode
	 *            the result code
	 */
	public void onRegistReceive(Bundle bundle, int resultCode);
	
	/**
	 * 异步通知unregister请求结果。
	 * 收到广播后，可以调用onUnRegistReceive
	 * 
	 * @param bundle
	 *            the request's bundle
	 * @param resultCode
	 *            the result code
	 */
	public void onUnRegistReceive(Bundle bundle, int resultCode);
    
    /**
     * The manager routes both the bind-user and the unbind-user result commands here, so an
     * implementation must tell them apart from the bundle.
     */
    public void onBindReceive(Bundle bundle, int resultCode);
    
    /**
     * Receives the answer to pause(String), routed by the manager when the pause command comes
     * back.
     */
    public void onPauseReceive(Bundle bundle, int resultCode);
    
    public void onResumeReceive(Bundle bundle, int resultCode);
    
	/**
	 * Receives the answer to getAppState(String).
	 */
	public void onGetAppStateReceive(Bundle bundle, int resultCode);

	/**
	 * Receives the answer to getDeviceId().
	 */
	public void onGetDeviceIdReceive(Bundle bundle, int resultCode);
    
	/**
	 * The result of this request is reported separately through onPauseReceive; resume and
	 * onResumeReceive follow the same pattern.
	 */
	public boolean pause(String appId) throws PushException;
	
	public boolean resume(String appId) throws PushException;
	
	public String getAppState(String appId) throws PushException;
	
	public String getDeviceId() throws PushException;
	/**
	 * Takes the message id that the base intent service reads from "value_message_id".
	 */
	public void clickNotification(long msg_id) throws PushException;
}
