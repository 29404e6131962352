/*
 * Checks whether the app named by TAOBAO_PACKAGE is installed, using the context from
 * MyApplication.getInstance(), and opens a link in that app with an intent bound to its package.
 */
package com.cynenix.mirhythm.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.cynenix.mirhythm.MyApplication;

/**
 * 跳转淘宝客户端
 */
public class JumpToTaobaoUtils {

    private static final String TAOBAO_PACKAGE = "com.taobao.taobao";

    /**
     * 淘宝客户端是否已安装
     */
    public static boolean isExistTaobao() {
        Context context = MyApplication.getInstance();
        if (context == null) {
            return false;
        }
        try {
            // Flag 0 asks for no extra details; a NameNotFoundException is the not-installed
            // signal.
            context.getPackageManager().getPackageInfo(TAOBAO_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 用淘宝客户端打开商品链接
     */
    public static void toTaoBao(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // With the package fixed, startActivity throws ActivityNotFoundException when the app is
        // absent, so isExistTaobao is the check to make first; NEW_TASK lets a non-Activity
        // context start it.
        intent.setPackage(TAOBAO_PACKAGE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
