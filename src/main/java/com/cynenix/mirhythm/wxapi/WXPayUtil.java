/*
 * Runs a WeChat in-app payment: it posts form requests to a payment server to get a prepay order
 * or check its status, and opens the WeChat client with the returned order fields. Results go to
 * the caller's Handler as Messages. The message is the caller's request code with a parsed
 * PayJsonResult on success, 1002 when the server answers unsuccessfully or the pay request fails
 * its argument check, and 923 when the network call fails. The timeout counter belongs to each
 * instance and is reset on every request.
 */
package com.cynenix.mirhythm.wxapi;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cynenix.mirhythm.bean.PayJsonResult;
import com.cynenix.mirhythm.util.JsonUtil;
import com.cynenix.mirhythm.util.PreferenceUtil;
import com.cynenix.mirhythm.util.log.GlobalConfig;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class WXPayUtil {

    /**
     * These are static, so every instance shares one client and whichever request was built last.
     */
    private static OkHttpClient mOkHttpClient = new OkHttpClient();
    private static Request mRequest;

    private IWXAPI mIWXAPI;

    private Handler mHandler;

    // 网络超时次数
    private int mTimeOutTimes;

    public WXPayUtil(Handler handler, Context context) {
        mHandler = handler;
        // The WeChat API must be created and the app registered before isWXInstalled or toWXPay
        // can use it.
        mIWXAPI = WXAPIFactory.createWXAPI(context, null);
        // 将该app注册到微信
        mIWXAPI.registerApp("YOUR_WX_APP_ID");
    }

    /**
     * 判断微信客户端是否存在
     */
    public boolean isWXInstalled() {
        return mIWXAPI.isWXAppInstalled();
    }

    /**
     * 调起微信支付
     *
     * @param map 将订单信息转成map传输过来
     */
    public void toWXPay(Map<String, String> map) {
        if (mIWXAPI != null) {
            PayReq request = new PayReq();
            request.appId = "YOUR_WX_APP_ID";
            request.partnerId = map.get("partnerid");
            request.packageValue = map.get("package");
            request.prepayId = map.get("prepayid");
            request.nonceStr = map.get("noncestr");
            request.timeStamp = map.get("timestamp");
            request.sign = map.get("sign");

            // checkArgs validates the filled request locally before WeChat is opened; a missing
            // order field sends 1002 and does not launch WeChat.
            if (request.checkArgs()) {
                mIWXAPI.sendReq(request);
            } else {
                mHandler.sendEmptyMessage(1002);
            }
        }
    }

    /**
     * 获取订单prepay_id
     */
    public void toGetPrepayId(String sn,int what) {
        // 从url中截取端口号
        String url = PreferenceUtil.getInstance().getWebAddress();
        // The second colon-separated part is taken as the port, so "host:8080" gives "8080"; an
        // address without a colon makes split[1] throw.
        String[] split = url.split(":");
        String webPort = split[1];

        FormBody.Builder builder = new FormBody.Builder();
        builder.addEncoded("mercid", sn);
        builder.addEncoded("webPort", webPort);
        RequestBody body = builder.build();

        payCall(body, what);
    }

    /**
     * 查询订单状态
     */
    public void toQueryPayState(String prepayId,int what) {
        FormBody.Builder builder = new FormBody.Builder();
        builder.addEncoded("prepayId", prepayId);
        RequestBody body = builder.build();

        payCall(body, what);
    }

    /**
     * 微信支付请求
     * @param what
     *         1000:获取微信订单prepay_id
     *         1001:查询订单状态
     */
    private void payCall(RequestBody body, int what) {
        // Reset here so each new request gets its own retry budget.
        mTimeOutTimes = 0;
        // The code 1000 posts to the prepay endpoint and 1001 to the query endpoint; both send the
        // same form body they are given.
        if (what == 1000) {
            mRequest = new Request.Builder()
                    .url(GlobalConfig.getConfig("PAY_URL") + "/service/pay")
                    .post(body)
                    .build();
        } else if (what == 1001) {
            mRequest = new Request.Builder()
                    .url(GlobalConfig.getConfig("PAY_URL") + "/service/pay/query")
                    .post(body)
                    .build();
        }
        mOkHttpClient.newCall(mRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // 判断是否超时
                if (e.getClass().equals(SocketTimeoutException.class) && mTimeOutTimes < 2) {
                    mTimeOutTimes++;
                    // This re-sends the same request with this callback, so a retry's result comes
                    // back through the same logic.
                    mOkHttpClient.newCall(call.request()).enqueue(this);
                } else {
                    mHandler.sendEmptyMessage(923);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        // The body can be read only once; the parsed result reaches the Handler
                        // with the caller's code.
                        PayJsonResult result = JsonUtil.fromJson(response.body().string(), PayJsonResult.class);
                        Message message = mHandler.obtainMessage();
                        message.what = what;
                        message.obj = result;
                        mHandler.sendMessage(message);
                    }
                } else {
                    // Closed here because the body is never read on this path.
                    response.close();
                    mHandler.sendEmptyMessage(1002);
                }
            }
        });
    }
}
