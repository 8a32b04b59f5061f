/*
 * Works like WaitForResult but also carries a string payload. setResult stores the response beside
 * the code and error text. waitFor returns that response when the code is 0 and otherwise throws
 * PushException with the stored code and text.
 */
package com.velnefen.pushsdk;

import android.content.Context;
import android.content.Intent;

import com.velnefen.pushsdk.util.PushLogUtils;
import com.velnefen.pushsdk.util.ServiceHelper;

/**
 * 该类将等待结果返回。(阻塞当前线程)
 */
class WaitForString {
    /**
     * 超时时间，40s
     */
    private static final int TIMEOUT = 40 * 1000;
    Context mContext;
    String response;
    int result;
    String errorInfo;

    public WaitForString(Context context) {
        mContext = context;
    }

    String waitFor(Intent intent) throws PushException {

        synchronized (this) {
            try {
                setTimeoutInfo();
                // 随Intent消息向服务发送消息
                ServiceHelper.startService(mContext, intent);
                // wait takes milliseconds, so 40 * 1000 waits 40 seconds. An interrupt is only
                // logged, and with no reply stored, the preset timeout code is then thrown.
                wait(TIMEOUT);
            } catch (InterruptedException ex) {
                PushLogUtils.w("The wait thread is interrupted.");
            }
        }
        PushLogUtils.d("result=" + result);
        if (result != 0) {
            throw new PushException(result, errorInfo);
        }
        // Returns exactly what setResult received, so a successful reply that lacks its payload
        // field yields null.
        return response;
    }

    private void setTimeoutInfo() {
        result = PushException.CODE_TIME_OUT;
        errorInfo = PushException.ERROR_TIME_OUT;
    }

    /**
     * 客户端接收到结果，通过该接口将读取到的结果传进来。
     *
     * @param response
     * @param result
     * @param errorInfo
     */
    synchronized void setResult(String response, int result, String errorInfo) {

        PushLogUtils.d("setResult:result=" + result + ",errorInfo=" + errorInfo);
        this.response = response;
        this.result = result;
        this.errorInfo = errorInfo;
        notifyAll();
    }
}
