package com.cynenix.mirhythm.util.assist;

import com.cynenix.mirhythm.bean.model.CountrySortModel;

import java.util.Comparator;

/**
 * Sorts by sort letter, "@" first and "#" last.
 */
public class ComparatorPY implements Comparator<CountrySortModel> {

	@Override
	public int compare(CountrySortModel o1, CountrySortModel o2) {
		// Equal letters compare as 0. Then "@" on the left or "#" on the right returns -1 first, so
		// comparing "@" with "#" puts "@" ahead.
		if (o1.getSortLetter().equals(o2.getSortLetter())) {
			return 0;
		} else if (o1.getSortLetter().equals("@") || o2.getSortLetter().equals("#")) {
			return -1;
		}else if (o1.getSortLetter().equals("#") || o2.getSortLetter().equals("@")) {
			return 1;
		} else {
			return o1.getSortLetter().compareTo(o2.getSortLetter());
		}
	}

}
