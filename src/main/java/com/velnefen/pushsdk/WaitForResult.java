/*
 * Blocks a caller until the push service replies to one request or the timeout passes. waitFor
 * presets the timeout code, starts the service with the intent and waits on this object's monitor.
 * setResult, called with the reply from another thread, stores the code and error text and wakes
 * the caller. A code of 0 returns true; any other code is thrown as PushException.
 */
package com.velnefen.pushsdk;

import android.content.Context;
import android.content.Intent;

import com.velnefen.pushsdk.util.PushLogUtils;
import com.velnefen.pushsdk.util.ServiceHelper;

class WaitForResult {
    /**
     * 超时时间，40s
     */
    private static final int TIMEOUT = 40 * 1000;
    Context mContext;
    int result;
    String errorInfo;

    public WaitForResult(Context context) {
        mContext = context;
    }

    boolean waitFor(Intent intent) throws PushException {

        synchronized (this) {
            // The code is preset before the service starts, so a wake-up with no reply still
            // reports the timeout.
            setTimeoutInfo();
            try {
                // 随Intent消息向服务发送消息
                ServiceHelper.startService(mContext, intent);
                wait(TIMEOUT);
            } catch (InterruptedException ex) {
                PushLogUtils.w("The wait thread is interrupted.");
            }
        }
        PushLogUtils.d("result=" + result);
        if (result != 0) {
            throw new PushException(result, errorInfo);
        }
        return true;
    }

    private void setTimeoutInfo() {
        result = PushException.CODE_TIME_OUT;
        errorInfo = PushException.ERROR_TIME_OUT;
    }

    /**
     * 客户端接收到结果，通过该接口将读取到的结果传进来。
     *
     * @param result
     * @param errorInfo
     */
    synchronized void setResult(int result, String errorInfo) {
        this.result = result;
        this.errorInfo = errorInfo;
        notifyAll();
    }
}
