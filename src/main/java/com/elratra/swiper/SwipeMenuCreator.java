package com.elratra.swiper;

/**
 * Fills the menu of a row; SwipeMenuListView calls it once for every row layout it builds.
 */
public interface SwipeMenuCreator {
	/**
	 * menu arrives empty. Items added here become that row's buttons, left to right.
	 */
	void create(SwipeMenu menu);
}
