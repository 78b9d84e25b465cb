package com.elratra.swiper;

import java.util.LinkedList;

/**
 * The items of one row's menu, in the order they are shown from left to right.
 */
public class SwipeMenu {

	private LinkedList<SwipeMenuItem> menuItems = new LinkedList<>();

	public void addMenuItem(SwipeMenuItem item) {
		menuItems.add(item);
	}

	/**
	 * Returns the live list, which SwipeMenuLayout reads once when it builds a row.
	 */
	LinkedList<SwipeMenuItem> getMenuItems() {
		return menuItems;
	}
}
