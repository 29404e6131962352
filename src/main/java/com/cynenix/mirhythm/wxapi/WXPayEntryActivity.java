/*
 * Receives the result intent from the payment SDK, and handleIntent passes it to this handler's
 * onReq or onResp. A pay response is sent on as a broadcast with its error code under
 * "payErrorCode". The activity finishes after any response.
 */
package com.cynenix.mirhythm.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cynenix.mirhythm.util.ConstValue;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat hands the pay result back to this activity; it is passed on as a broadcast.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI mIWXAPI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIWXAPI = WXAPIFactory.createWXAPI(this, ConstValue.WX_APP_ID);
        mIWXAPI.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so a later getIntent returns this result and not the one the
        // activity was created with.
        setIntent(intent);
        mIWXAPI.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // errCode 0 is paid, -1 failed, -2 cancelled
            Intent intent = new Intent("com.cynenix.pay.ACTION_PAY_SUCCESS_RESULT");
            intent.putExtra("payErrorCode", resp.errCode);
            sendBroadcast(intent);
        }
        // Outside the pay branch, so a response of any other type also closes the activity.
        finish();
    }
}
