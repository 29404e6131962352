package com.tencent.tauth;

import android.content.Intent;

/**
 * Stand-in for the QQ sign-in SDK's entry point. No sign-in service is here: results handed back
 * are ignored and the listener is not called.
 */
public class Tencent {

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data,
                                               IUiListener listener) {
        return false;
    }
}
