/*
 * Shows a text file from the app's assets in a dialog under a given title. The constructor reads
 * the whole file as UTF-8, fills the layout, shows the dialog at once and then resizes its window
 * to four fifths of the screen width and height. Creating the object is all it takes to display
 * it; no reference has to be kept.
 */
package com.cynenix.mirhythm.view.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.util.WindowUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * @Description: 隐私政策对话框
 */
public class PrivacyPolicyDialog {

    private Context mContext;

    public PrivacyPolicyDialog(Context context, String fileName, int titleRes) {
        mContext = context;

        // If reading fails initAssets returns null, and the TextView then shows empty text.
        String msgContent = initAssets(fileName);
        View msgView = View.inflate(mContext, R.layout.privacy_policy, null);
        TextView content = (TextView) msgView.findViewById(R.id.privacy_policy_content);
        TextView policyTitle = (TextView) msgView.findViewById(R.id.user_tv_title);
        policyTitle.setText(titleRes);
        content.setText(msgContent);
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setView(msgView)
                .show();
        // The size is set after show(), so these values replace the size the dialog was first
        // shown with.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        WindowUtil windowUtil = new WindowUtil(mContext);
        // Multiplying before dividing keeps the integer result close: a 1080 x 1920 window gives
        // an 864 x 1536 dialog.
        params.width = windowUtil.getWindowWidth() * 4 / 5;
        params.height = windowUtil.getWindowHeight() * 4 / 5;
        dialog.getWindow().setAttributes(params);
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Returns null when the asset cannot be opened or read.
     */
    private String initAssets(String fileName) {
        String result = null;
        try {
            InputStream in = mContext.getAssets().open(fileName);
            result = getString(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Rebuilds the text line by line with "\n" after each line, so the result always ends in a
     * newline and "\r\n" endings become "\n"; a read error keeps the lines read so far.
     */
    private String getString(InputStream in) {
        InputStreamReader inputReader = new InputStreamReader(in, StandardCharsets.UTF_8);
        BufferedReader bufReader = new BufferedReader(inputReader);
        String line = "";
        StringBuffer result = new StringBuffer("");
        try {
            while ((line = bufReader.readLine()) != null) {
                result.append(line);
                result.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

}
