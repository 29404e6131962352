/*
 * Lists countries in a ListView, grouped under letter headers taken from each model's sort letter.
 * A section is the character code of that letter's first character. getView shows a row's header
 * only when the row is the first position with that section, so rows with the same letter need to
 * sit together for each group to get exactly one header.
 */
package com.cynenix.mirhythm.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.bean.model.CountrySortModel;

import java.util.List;

public class CountryListAdapter extends BaseAdapter implements SectionIndexer {

    private List<CountrySortModel> mCountrySortModelList;
    private Context mContext;

    public CountryListAdapter(Context mContext, List<CountrySortModel> mCountrySortModelList) {
        this.mContext = mContext;
        this.mCountrySortModelList = mCountrySortModelList;
    }

    /**
     * Keeps the caller's list itself and redraws, so later changes to that list show on the next
     * redraw.
     */
    public void updateListView(List<CountrySortModel> list) {
        this.mCountrySortModelList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.mCountrySortModelList.size();
    }

    @Override
    public Object getItem(int position) {
        return mCountrySortModelList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        final CountrySortModel countrySortModel = mCountrySortModelList.get(position);
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.country_list_item, null);
            viewHolder.countryNameTV = (TextView) convertView.findViewById(R.id.country_list_name);
            viewHolder.letterTV = (TextView) convertView.findViewById(R.id.country_list_letter_title);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Example: for rows A, A, B, row 1 has section 65 ('A'), whose first position is 0, so its
        // header is hidden. Row 2 is the first with 66 and shows 'B'.
        int section = getSectionForPosition(position);
        if (position == getPositionForSection(section)) {
            viewHolder.letterTV.setVisibility(View.VISIBLE);
            viewHolder.letterTV.setText(countrySortModel.getSortLetter());
        } else {
            viewHolder.letterTV.setVisibility(View.GONE);
        }
        viewHolder.countryNameTV.setText(countrySortModel.getCountryName());
        return convertView;
    }

    static final class ViewHolder {
        TextView countryNameTV;
        TextView letterTV;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Linear scan, so each lookup is one pass over the list. Every sort letter must be
        // non-empty, or charAt(0) throws. Returns -1 when no row starts with that character.
        for (int i = 0; i < getCount(); i++) {
            char firstChar = mCountrySortModelList.get(i).getSortLetter().charAt(0);
            if (firstChar == sectionIndex) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int pos) {
        return mCountrySortModelList.get(pos).getSortLetter().charAt(0);
    }
}
