/*
 * Maps a registration step index to its fragment: 0 gives the phone step and 1 the code step.
 */
package com.cynenix.mirhythm.util.assist;

import android.support.v4.app.Fragment;

import com.cynenix.mirhythm.fragment.FragmentRegisterICode;
import com.cynenix.mirhythm.fragment.FragmentRegisterPhone;

public class ContentFragment extends Fragment {

	public static Fragment newInstance(int id) {
		Fragment f = null;
		switch (id) {
		case 0:
			f = new FragmentRegisterPhone();
			break;
		case 1:
			f = new FragmentRegisterICode();
			break;
		// Any other id falls through and returns null.
		default:
			break;
		}
		return f;
	}
}
