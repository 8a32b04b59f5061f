/*
 * Declares the three blocking topic requests and the three callbacks through which the service's
 * reply Bundle and result code are handed back to settle them.
 */
package com.velnefen.pushsdk;

import android.os.Bundle;

interface SubscribeInterface {

    boolean subscribe(String appid, String topic)
            throws PushException;

    String querySubscribe(String appid)
            throws PushException;

    boolean unsubscribe(String appid, String topic)
            throws PushException;

    void onSubscribeReceive(Bundle result, int resultCode);

    void onUnSubscribeReceive(Bundle result, int resultCode);

    void onQuerySubscribeReceive(Bundle result, int resultCode);
}
