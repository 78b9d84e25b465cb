package com.elratra.swiper;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a swipe menu. Resource ids are resolved when set.
 */
public class SwipeMenuItem {

	private Context context;
	private Drawable background;
	private Drawable icon;
	private String title;
	private int titleSize;
	/**
	 * 0 means unset, so the TextView keeps its default colour; fully transparent black cannot be
	 * chosen.
	 */
	private int titleColor;
	/**
	 * The row's menu width is the sum of these, so 0 gives a button with no width.
	 */
	private int width;

	public SwipeMenuItem(Context context) {
		this.context = context;
	}

	/**
	 * A colour or drawable resource.
	 */
	public void setBackground(int resId) {
		// Resolved at once with the held context; an unknown id throws
		// Resources.NotFoundException.
		background = context.getResources().getDrawable(resId);
	}

	public void setIcon(int resId) {
		icon = context.getResources().getDrawable(resId);
	}

	public void setTitle(int resId) {
		title = context.getString(resId);
	}

	/**
	 * In sp, as TextView.setTextSize(float) takes it; 0 keeps the default size.
	 */
	public void setTitleSize(int titleSize) {
		this.titleSize = titleSize;
	}

	public void setTitleColor(int titleColor) {
		this.titleColor = titleColor;
	}

	/**
	 * In pixels.
	 */
	public void setWidth(int width) {
		this.width = width;
	}

	Drawable getBackground() {
		return background;
	}

	Drawable getIcon() {
		return icon;
	}

	String getTitle() {
		return title;
	}

	int getTitleSize() {
		return titleSize;
	}

	int getTitleColor() {
		return titleColor;
	}

	int getWidth() {
		return width;
	}
}
