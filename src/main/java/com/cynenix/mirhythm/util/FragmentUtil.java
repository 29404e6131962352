package com.cynenix.mirhythm.util;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.cynenix.mirhythm.fragment.UsersRegisterFragment;

public class FragmentUtil {
	/**
	 * The argument keys and the fragment tag are plain strings, so any reader must use the same
	 * spelling.
	 */
	public static void showRegisterDialog(Activity activity, String  phoneNumberStr,
										  boolean check,
										  boolean isEdit) {
		DialogFragment regiterEditHintFragment = new UsersRegisterFragment();
		FragmentTransaction regiterEditHintFragmentTransaction = activity.getFragmentManager().beginTransaction();
		Bundle data = new Bundle();
		data.putString("phone", phoneNumberStr);
		data.putBoolean("login_registe", check);
		data.putBoolean("edit_password", isEdit);
		regiterEditHintFragment.setArguments(data);
		regiterEditHintFragmentTransaction.add(regiterEditHintFragment, "edit_and_register_fragment");
		// Allowing state loss lets this run after the activity saved its state, but the dialog may
		// then be dropped on restore.
		regiterEditHintFragmentTransaction.commitAllowingStateLoss();
	}

}
