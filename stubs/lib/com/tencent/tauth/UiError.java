package com.tencent.tauth;

/**
 * Stand-in for the QQ sign-in SDK's UiError: an error reported to an IUiListener.
 */
public class UiError {
}
