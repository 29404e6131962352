/*
 * Shows a scroll picker over ConstValue.SAMPLING_TIMES_ARRY, preselects the saved position and
 * keeps the user's latest pick in memory. The pick is written to preferences only when the
 * fragment stops.
 */
package com.cynenix.mirhythm.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.forward.androids.views.ScrollPickerView;
import cn.forward.androids.views.StringScrollPicker;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.PreferenceUtil;

import java.util.Arrays;

public class FragmentSamplingTime extends Fragment {

    /**
     * A position in SAMPLING_TIMES_ARRY, not the sampling time itself.
     */
    private int mTimeIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sampling_time, container, false);
        init(view);
        return view;
    }

    private void init(View view) {

        // The stored index sets the initial selection, so it must stay within the array's bounds.
        mTimeIndex = PreferenceUtil.getInstance().getSamplingTimes();

        StringScrollPicker stringscrollpicker = (StringScrollPicker) view.findViewById(R.id.sampling_time_picker);
        stringscrollpicker.setData(Arrays.asList(ConstValue.SAMPLING_TIMES_ARRY));
        stringscrollpicker.setSelectedPosition(mTimeIndex);
        stringscrollpicker.setOnSelectedListener(new ScrollPickerView.OnSelectedListener() {
            @Override
            public void onSelected(ScrollPickerView scrollPickerView, int position) {
                // Only the field changes here; nothing is saved until onStop.
                mTimeIndex = position;
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving in onStop keeps the last pick whenever the fragment leaves view, even without a
        // confirm action.
        PreferenceUtil.getInstance().persist(ConstValue.SAMPLING_TIMES, mTimeIndex);
    }
}
