package com.tencent.tauth;

/**
 * Stand-in for the QQ sign-in SDK's IUiListener: the outcome of a sign-in screen.
 */
public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
