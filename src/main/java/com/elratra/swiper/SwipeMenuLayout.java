package com.elratra.swiper;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One list row: the adapter's content view on top of a menu view that sits just past the right
 * edge. Swiping moves both left by the offset, from 0 (closed) to the menu width (open).
 */
class SwipeMenuLayout extends FrameLayout {

	private View contentView;
	private LinearLayout menuView;
	private int menuWidth;
	private int offset;
	private int position;

	SwipeMenuLayout(View contentView, final SwipeMenu menu, final SwipeMenuListView listView) {
		super(contentView.getContext());
		Context context = getContext();
		this.contentView = contentView;

		menuView = new LinearLayout(context);
		int index = 0;
		for (SwipeMenuItem item : menu.getMenuItems()) {
			LinearLayout itemView = new LinearLayout(context);
			itemView.setOrientation(LinearLayout.VERTICAL);
			itemView.setGravity(Gravity.CENTER);
			// A null background leaves the button transparent.
			itemView.setBackground(item.getBackground());
			if (item.getIcon() != null) {
				ImageView iconView = new ImageView(context);
				iconView.setImageDrawable(item.getIcon());
				itemView.addView(iconView);
			}
			if (item.getTitle() != null) {
				TextView titleView = new TextView(context);
				titleView.setText(item.getTitle());
				titleView.setGravity(Gravity.CENTER);
				if (item.getTitleSize() > 0) {
					titleView.setTextSize(item.getTitleSize());
				}
				if (item.getTitleColor() != 0) {
					titleView.setTextColor(item.getTitleColor());
				}
				itemView.addView(titleView);
			}
			// Each button keeps its own index in menu order for the click callback.
			final int itemIndex = index++;
			itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					listView.menuItemClicked(SwipeMenuLayout.this, menu, itemIndex);
				}
			});
			// Each button is full height at its own width. menuWidth is their sum, e.g. two 90 px
			// buttons give 180.
			menuView.addView(itemView, new LinearLayout.LayoutParams(item.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
			menuWidth += item.getWidth();
		}

		// The menu goes first so the content covers it while the row is closed.
		addView(menuView, new LayoutParams(menuWidth, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
		addView(contentView);
		// Places the menu just past the right edge before the first draw.
		setOffset(0, false);
	}

	/**
	 * The row is as tall as its content; the menu gets that height.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChild(contentView, widthMeasureSpec, heightMeasureSpec);
		menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(contentView.getMeasuredHeight(), MeasureSpec.EXACTLY));
		// Height comes from the content only, so the menu never makes a row taller.
		setMeasuredDimension(resolveSize(contentView.getMeasuredWidth(), widthMeasureSpec), contentView.getMeasuredHeight());
	}

	View getContentView() {
		return contentView;
	}

	int getMenuWidth() {
		return menuWidth;
	}

	int getOffset() {
		return offset;
	}

	boolean isOpen() {
		return offset > 0;
	}

	int getPosition() {
		return position;
	}

	void setPosition(int position) {
		this.position = position;
	}

	/**
	 * x is in the list's coordinates.
	 */
	boolean isInMenu(float x) {
		// The visible part of the menu starts offset pixels left of the row's right edge. E.g.
		// right 1080 and offset 180 accept x >= 900.
		return isOpen() && x >= getRight() - offset;
	}

	void setOffset(int offset, boolean animate) {
		// Clamped to 0..menuWidth, so a drag past either end stops there.
		this.offset = Math.max(0, Math.min(offset, menuWidth));
		// Running animations are cancelled first; otherwise an older animation finishing would
		// override this offset.
		contentView.animate().cancel();
		menuView.animate().cancel();
		if (animate) {
			contentView.animate().translationX(-this.offset);
			// The menu's translation is menuWidth - offset: fully past the edge at 0, in place at
			// menuWidth.
			menuView.animate().translationX(menuWidth - this.offset);
		} else {
			contentView.setTranslationX(-this.offset);
			menuView.setTranslationX(menuWidth - this.offset);
		}
	}
}
