/*
 * Country picker dialog: a sorted, searchable list of country names with their zones, plus a
 * letter side bar for jumping. initData parses a string array into CountrySortModel entries.
 * onLazyLoad sorts them with ComparatorPY and binds the adapter. Each edit of the search text
 * refilters and re-sorts through filter. Tapping a row returns the chosen model to the target
 * fragment through onActivityResult with mResultRequest and then dismisses. The side-bar and
 * search listeners both use mCountryListAdapter, so they work only after onLazyLoad has created
 * it.
 */
package com.cynenix.mirhythm.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.bean.model.CountrySortModel;
import com.cynenix.mirhythm.util.StringUtil;
import com.cynenix.mirhythm.util.assist.ComparatorPY;
import com.cynenix.mirhythm.view.adapter.CountryListAdapter;
import com.cynenix.mirhythm.view.edittext.ClearEditText;
import com.cynenix.mirhythm.view.popup.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DFragmentCountryList extends BaseDFragment {


    private ListView mCountryListView;
    private ClearEditText mSearchEditText;
    private SideBar mLettersSideBar;

    private ComparatorPY mComparatorPY;
    /**
     * The complete country list; filter reads it as its source, and the adapter is first built on
     * this same list.
     */
    private List<CountrySortModel> mCountryTotalList;
    /**
     * One list object is reused: it is cleared and refilled on every filter call and passed to
     * updateListView each time.
     */
    private List<CountrySortModel> mCountryFilterList;

    private CountryListAdapter mCountryListAdapter;

    /**
     * The new instance is stored in the static mBaseDFragment as well as returned.
     */
    public static BaseDFragment newInstance() {
        mBaseDFragment = new DFragmentCountryList();

        return mBaseDFragment;
    }

    @Override
    protected void initData(Bundle savedInstanceState){
        mComparatorPY = new ComparatorPY();

        String[] countries = getResources().getStringArray(R.array.countries_group_names);

        // On a repeated initData the existing list is reused and cleared so entries are not added
        // twice.
        if (mCountryTotalList == null) {
            mCountryTotalList = new ArrayList<>();
        }

        mCountryTotalList.clear();

        for (String country : countries) {

            CountrySortModel model = new CountrySortModel();

            // Each array entry must hold "name,zone". For example, "A,1" gives name "A" and zone
            // "1". An entry without a comma throws ArrayIndexOutOfBoundsException at fields[1], and
            // any fields after the second are ignored.
            String[] fields = country.split(",");

            model.setCountryName(fields[0]);
            model.setCountryZone(fields[1]);

            mCountryTotalList.add(model);
        }
    }

    @Override
    protected void onLazyLoad() {
        // Sorting happens in place, so mCountryTotalList itself ends up in display order.
        Collections.sort(mCountryTotalList, mComparatorPY);
        mCountryListAdapter = new CountryListAdapter(mContext, mCountryTotalList);
        mCountryListView.setAdapter(mCountryListAdapter);
    }

    @Override
    protected int setLayoutResId() {
        return R.layout.country_list_layout;
    }

    @Override
    protected void initView() {
        mCountryListView = (ListView) fvb(R.id.country_listview);
        mSearchEditText = (ClearEditText) fvb(R.id.country_list_clear_edittext);
        mLettersSideBar = (SideBar) fvb(R.id.country_sidebar);
        TextView mLettersDialog = (TextView) fvb(R.id.country_list_shown_letter);
        mLettersSideBar.setTextView(mLettersDialog);

        Toolbar mToolbar = (Toolbar) fvb(R.id.country_list_toolbar);
        mToolbar.setTitle(getResources().getString(R.string.country_list_toolbar_title));
    }

    @Override
    protected void initListener() {
        mLettersSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // Only the first character of the touched letter is looked up; -1 means no row
                // starts that section, and the list stays where it is.
                int position = mCountryListAdapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    mCountryListView.setSelection(position);
                }
            }
        });

        mCountryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // isConFirm is set before dismiss() so the dialog counts as confirmed when it
                // closes.
                isConFirm = true;
                Intent intent = new Intent();
                // The position indexes the adapter's current data, which after a search is the
                // filtered list, not the full list.
                CountrySortModel model = (CountrySortModel) mCountryListAdapter.getItem(position);
                intent.putExtra("country", model);
                // The opener must have set a target fragment, or getTargetFragment() is null here;
                // the model travels under the "country" extra with RESULT_OK.
                getTargetFragment().onActivityResult(mResultRequest, Activity.RESULT_OK, intent);

                dismiss();
            }
        });

        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, including clearing the field, which brings back the whole
                // list.
                filter(s.toString());
            }
        });
    }

    /**
     * When StringUtil.isEmpty accepts the text, every country is shown; otherwise a model matches
     * if its name contains the text exactly as typed or its getCountryPY value starts with the
     * upper-cased text. For example, typing "b" matches a name containing lowercase "b" and any
     * entry whose getCountryPY begins with "B".
     */
    private void filter(String filterStr) {

        if (mCountryFilterList == null) {
            mCountryFilterList = new ArrayList<>();
        }

        mCountryFilterList.clear();

        if (StringUtil.isEmpty(filterStr)) {
            mCountryFilterList.addAll(mCountryTotalList);
        } else {
            for (CountrySortModel model : mCountryTotalList) {
                String name = model.getCountryName();
                String fstLetters = model.getCountryPY();
                if (name.contains(filterStr) || fstLetters.startsWith(filterStr.toUpperCase())) {
                    mCountryFilterList.add(model);
                }
            }
        }

        // 根据a-z进行排序
        Collections.sort(mCountryFilterList, mComparatorPY);
        // Re-sorting keeps filtered results in the same order as the full list before the adapter
        // is updated.
        mCountryListAdapter.updateListView(mCountryFilterList);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog is sized again on every resume, for example after returning from another
        // screen.
        mWindowUtil.setDialogSize(getDialog());
    }
}
