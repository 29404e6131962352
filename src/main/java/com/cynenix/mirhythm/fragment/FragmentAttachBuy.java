/*
 * Shows a fixed product page in an embedded Tencent smtt WebView, with a progress bar while it
 * loads. onCreateView inflates the layout and calls onDataLoad. onDataLoad turns on JavaScript,
 * blocks network images until the page finishes, starts the load, and installs clients that show,
 * advance and hide the progress bar. onDestroy pauses and destroys the WebView, and onKeyDown lets
 * a host route the Back key into web history.
 */
package com.cynenix.mirhythm.fragment;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.cynenix.mirhythm.R;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class FragmentAttachBuy extends Fragment {

    private WebView mBuyWebView;
    private ProgressBar mProgressBar;
    private WebSettings mWebSettings;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_attach_buy,container,false);
        mBuyWebView = (WebView)view.findViewById(R.id.taobao_buy_link);
        mProgressBar = (ProgressBar) view.findViewById(R.id.taobao_load_progressbar);
        onDataLoad();
        return view;
    }

    protected void onDataLoad(){
        mWebSettings = mBuyWebView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setBlockNetworkImage(true);  //页面加载完成前不加载网络图片
        mBuyWebView.requestFocus();
        mBuyWebView.loadUrl("https://h5.m.taobao.com/awp/core/detail.htm?id=556056239301&spm=a2141.7631565.hotsell_goods_17732186334.556056239301&pvid=c65054ab-531b-423d-a32a-4b25c36514ca");
        mBuyWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Re-shows the bar only if an earlier finish hid it, so each later navigation,
                // including a back step, starts with a visible bar.
                if (View.GONE == mProgressBar.getVisibility())
                    mProgressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (mProgressBar.getVisibility() == View.VISIBLE) {
                    // Progress is reset to 0 before hiding, so the next load does not briefly show
                    // the old value. Images blocked in onDataLoad are then allowed.
                    mProgressBar.setProgress(0);
                    mProgressBar.setVisibility(View.GONE);
                }
                mWebSettings.setBlockNetworkImage(false);
                super.onPageFinished(view, url);
            }
        });
        mBuyWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView webView, int i) {
                mProgressBar.setProgress(i);
                super.onProgressChanged(webView, i);
            }
        });
    }

    @Override
    public void onDestroy() {
        // The null check covers destruction before onCreateView has created the view.
        if (mBuyWebView != null) {
            mBuyWebView.onPause();
            mBuyWebView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Not a Fragment callback, so a host has to call it. Returns true after stepping back in web
     * history. Returns false when the key is not Back or there is no history, leaving the key to
     * the caller.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mBuyWebView.canGoBack()) {
            mBuyWebView.goBack();
            return true;
        }
        return false;
    }
}
