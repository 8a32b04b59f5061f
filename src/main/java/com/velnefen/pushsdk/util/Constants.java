package com.velnefen.pushsdk.util;

/**
 * 一些常量
 */

public class Constants {
    public static final String PUSH_PKG = "com.velnefen.pushservice";
    /**
     * Fully qualified class name of the service, formed from the package prefix, so it can target
     * that component directly.
     */
    public static final String PUSH_SERVICE_CLASS = PUSH_PKG + ".service.PushService";

    /**
     * Held by the push service app alone; the SDK takes command replies only from a sender that
     * holds it.
     */
    public static final String PERMISSION_SEND = PUSH_PKG + ".permission.SEND";

    /**
     * The three receive actions separate command replies, pass-through messages and notifications,
     * so each can have its own handler.
     */
    public static final String ACTION_SERVICE_PUSH = PUSH_PKG + ".ACTION_SERVICE_PUSH";
    public static final String ACTION_RECEIVE_PUSH_COMMAND = PUSH_PKG + ".ACTION_RECEIVE_PUSH_COMMAND";
    public static final String ACTION_RECEIVE_PUSH_MESSAGE = PUSH_PKG + ".ACTION_RECEIVE_PUSH_MESSAGE";
    public static final String ACTION_RECEIVE_PUSH_NOTIFICATION = PUSH_PKG + ".ACTION_RECEIVE_PUSH_NOTIFICATION";
    /**
     * Prefix for command values, e.g. EXTRA_VALUE_REGISTER becomes
     * "com.velnefen.pushservice.EXTRA_VALUE_REGISTER".
     */
    public static final String EXTRA_VALUE = PUSH_PKG + ".EXTRA_VALUE_";

    public static final String EXTRA_VALUE_REGISTER = EXTRA_VALUE + "REGISTER";
    public static final String EXTRA_VALUE_UNREGISTER = EXTRA_VALUE + "UNREGISTER";
    public static final String EXTRA_VALUE_SUBSCRIBE = EXTRA_VALUE + "SUBSCRIBE";
    public static final String EXTRA_VALUE_UNSUBSCRIBE = EXTRA_VALUE + "UNSUBSCRIBE";
    /**
     * The stored value ends in QUERY_TOPIC rather than QUERY_SUBSCRIBE, so any comparison must use
     * this constant, not a string built from its name.
     */
    public static final String EXTRA_VALUE_QUERY_SUBSCRIBE = EXTRA_VALUE + "QUERY_TOPIC";
    public static final String EXTRA_VALUE_BIND_USER = EXTRA_VALUE + "BIND_USER";
    public static final String EXTRA_VALUE_UNBIND_USER = EXTRA_VALUE + "UNBIND_USER";
    public static final String EXTRA_VALUE_PAUSE = EXTRA_VALUE + "PAUSE";
    public static final String EXTRA_VALUE_RESUME = EXTRA_VALUE + "RESUME";
    public static final String EXTRA_VALUE_GET_APP_STATE = EXTRA_VALUE + "GET_APP_STATE";
    public static final String EXTRA_VALUE_TIMEPUSH = EXTRA_VALUE + "TIMEPUSH";
    public static final String EXTRA_VALUE_COUNTMESSAGE = EXTRA_VALUE + "COUNTMESSAGE";
    public static final String EXTRA_VALUE_GET_DEVICE_ID = EXTRA_VALUE + "GET_DEVICE_ID";
    public static final String EXTRA_VALUE_CLICKNOTICE = EXTRA_VALUE + "CLICKNOTICE";
    /**
     * Unlike the command constants above, these keys carry no package prefix: they label the
     * command, its result, error text and registration id inside a reply.
     */
    public static final String EXTRA_VALUE_COMMAND = "value_command";
    public static final String EXTRA_VALUE_RESULT = "value_result";
    public static final String EXTRA_VALUE_ERROR_INFO = "value_error_info";
    public static final String EXTRA_VALUE_REGID = "value_regid";
    public static final String EXTRA_VALUE_TOPICS = "topics";

    public static final String EXTRA_PUSH = "extra_push";
    /**
     * Same string as EXTRA_PACKAGE, so the two keys read and write one and the same extra.
     */
    public static final String EXTRA_PKG = "pkg";

    public static final String EXTRA_APP_ID = "app_id";
    public static final String EXTRA_APP_STATE = "app_state";
    public static final String EXTRA_DEVICE_ID = "dev_id";
    public static final String EXTRA_TOPIC = "topic";
    public static final String EXTRA_APP_KEY = "app_key";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_SEND = "sendid";
    public static final String EXTRA_SENDS = "sendids";
    public static final String EXTRA_MSG_ID = "msg_id";
    public static final String EXTRA_SDK_VERSION = "sdk_version";
    public static final String EXTRA_VALUE_MESSAGE_ID = "value_message_id";
    public static final String EXTRA_MSG_TYPE = "msg_type";
    /**
     * Duplicates EXTRA_PKG's value "pkg"; either constant reaches the same extra.
     */
    public static final String EXTRA_PACKAGE = "pkg";
    public static final String EXTRA_ACTION = "action";


    /**
     * Prefixed like the other actions so the click action stays distinct from other apps' actions.
     */
    public static final String ACTION_CLICK_NOTIFICATION = PUSH_PKG + ".ACTION_CLICK_NOTIFICATION";
}
