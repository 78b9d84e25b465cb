package com.elratra.swiper;

import android.widget.BaseAdapter;

/**
 * Adapter for SwipeMenuListView; the list asks it before letting a row swipe.
 */
public abstract class BaseSwipListAdapter extends BaseAdapter {

	/**
	 * Override to keep chosen rows from swiping; by default every row swipes.
	 */
	public boolean getSwipEnableByPosition(int position) {
		return true;
	}
}
