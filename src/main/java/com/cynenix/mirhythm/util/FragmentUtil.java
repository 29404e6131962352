/*
 * Opens the register and password-edit dialog on an activity, passing the phone number and two
 * flags through the fragment's argument Bundle.
 */
package com.cynenix.mirhythm.util;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.cynenix.mirhythm.fragment.UsersRegisterFragment;

public class FragmentUtil {
	/**
	 * The argument keys and the fragment tag are strings, so any reader must use the same
	 * spelling.
	 */
	public static void showRegisterDialog(Activity activity, String  phoneNumberStr,
										  boolean check,
										  boolean isEdit) {
		DialogFragment regiterEditHintFragment = new UsersRegisterFragment();
		FragmentTransaction regiterEditHintFragmentTransaction = activity.getFragmentManager().beginTransaction();
		Bundle data = new Bundle();
		data.putString(ConstValue.USER_PHONE, phoneNumberStr);
		data.putBoolean(ConstValue.LOGIN_REGISTE, check);
		data.putBoolean(ConstValue.EDIT_PASSWORD, isEdit);
		regiterEditHintFragment.setArguments(data);
		// The fragment is added with a tag and no container, so the DialogFragment shows itself as
		// a dialog, and findFragmentByTag can later locate it under this tag.
		regiterEditHintFragmentTransaction.add(regiterEditHintFragment, ConstValue.EDIT_AND_REGISTER_FRAGMENT);
		// Allows the commit after the activity has saved its state, without an exception, though
		// the dialog may then be lost on restore.
		regiterEditHintFragmentTransaction.commitAllowingStateLoss();
	}

}
