package com.elratra.swiper;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose rows reveal a menu when swiped to the left. Each row is a SwipeMenuLayout around
 * the adapter's view, with a menu built by the SwipeMenuCreator. One row is open at a time.
 */
public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		/**
		 * Returning false closes the menu.
		 */
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	private SwipeMenuCreator menuCreator;
	private OnMenuItemClickListener onMenuItemClickListener;
	private ListAdapter adapter;

	/**
	 * The minimum sideways travel before a move counts as a swipe.
	 */
	private int touchSlop;
	private float downX;
	private float downY;
	/**
	 * touchLayout's offset at the down, so a drag can start from an already open row.
	 */
	private int downOffset;
	private boolean dragging;
	// Set when a touch only closed the open row; the rest of that touch is swallowed.
	private boolean closing;
	private SwipeMenuLayout touchLayout;
	/**
	 * The row left open, if any. The next down anywhere but its visible menu closes it.
	 */
	private SwipeMenuLayout openLayout;

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		this.menuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
		this.onMenuItemClickListener = onMenuItemClickListener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		// The list sees the wrapper, while the original adapter supplies views, counts and the
		// swipe check. Null clears both.
		super.setAdapter(adapter == null ? null : new MenuAdapter());
	}

	void menuItemClicked(SwipeMenuLayout layout, SwipeMenu menu, int index) {
		// Without a listener, every button click closes the menu.
		if (onMenuItemClickListener == null || !onMenuItemClickListener.onMenuItemClick(layout.getPosition(), menu, index)) {
			layout.setOffset(0, true);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				touchDown(ev);
				// A down that only closed another row is taken from the children, so no row or
				// button click fires.
				if (closing) {
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Once a sideways drag starts, the list takes the gesture from the row's children.
				if (startDragging(ev)) {
					return true;
				}
				break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		// Swallows every event until the touch ends, then clears the flag for the next touch.
		if (closing) {
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				closing = false;
			}
			return true;
		}
		switch (action) {
			case MotionEvent.ACTION_MOVE:
				if (dragging || startDragging(ev)) {
					// Moving left grows the offset: a down at x 500 on a closed row, then a finger
					// at 380, gives offset 120.
					touchLayout.setOffset(downOffset + (int) (downX - ev.getX()), false);
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					dragging = false;
					// Settles open past half of the menu, closed otherwise.
					boolean open = touchLayout.getOffset() > touchLayout.getMenuWidth() / 2;
					touchLayout.setOffset(open ? touchLayout.getMenuWidth() : 0, true);
					// Only a row that settled open is remembered.
					openLayout = open ? touchLayout : null;
					return true;
				}
				break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Every down passes onInterceptTouchEvent first, so it is only handled there.
	 */
	private void touchDown(MotionEvent ev) {
		downX = ev.getX();
		downY = ev.getY();
		dragging = false;
		// Off the rows, pointToPosition gives -1. getChildAt then returns null, and so does
		// touchLayout.
		View child = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
		touchLayout = child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
		// A down on the open row's own visible menu keeps it open, so the button can take the
		// click.
		if (openLayout != null && openLayout.isOpen() && !(openLayout == touchLayout && openLayout.isInMenu(downX))) {
			openLayout.setOffset(0, true);
			openLayout = null;
			closing = true;
		}
		downOffset = touchLayout == null ? 0 : touchLayout.getOffset();
	}

	/**
	 * Starts a drag once the finger moved sideways past the touch slop, more than up or down, on a
	 * row the adapter lets swipe.
	 */
	private boolean startDragging(MotionEvent ev) {
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		// E.g. with slop 16, dx 20 and dy 10 starts a drag, while dx 20 and dy 25 does not. Equal
		// dx and dy still start one.
		if (touchLayout == null || Math.abs(dx) < touchSlop || Math.abs(dx) < Math.abs(dy) || !swipeEnabled(touchLayout.getPosition())) {
			return false;
		}
		dragging = true;
		// The row counts as open from the start of the drag; the up clears this if it settles
		// closed.
		openLayout = touchLayout;
		// Keeps a scrolling parent from taking the touch mid-swipe.
		getParent().requestDisallowInterceptTouchEvent(true);
		// Ends the list's own press or scroll tracking for this touch.
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		// Sent to ListView's own handler so that it drops the press highlight and any scroll
		// start.
		super.onTouchEvent(cancel);
		cancel.recycle();
		return true;
	}

	private boolean swipeEnabled(int position) {
		// Adapters that are not BaseSwipListAdapter let every row swipe.
		return !(adapter instanceof BaseSwipListAdapter) || ((BaseSwipListAdapter) adapter).getSwipEnableByPosition(position);
	}

	/**
	 * Wraps each of the adapter's views in a SwipeMenuLayout. The recycled layout's content view is
	 * handed back to the adapter, and the layout is rebuilt when the adapter returns another view
	 * (its rows can be of different kinds under one view type).
	 */
	private class MenuAdapter extends BaseAdapter {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// This adapter returns only SwipeMenuLayouts, so a recycled view is always one.
			SwipeMenuLayout layout = (SwipeMenuLayout) convertView;
			View contentView = adapter.getView(position, layout == null ? null : layout.getContentView(), parent);
			// The adapter made a new view instead of reusing the old content, so the row and its
			// menu are built again.
			if (layout == null || layout.getContentView() != contentView) {
				SwipeMenu menu = new SwipeMenu();
				if (menuCreator != null) {
					menuCreator.create(menu);
				}
				layout = new SwipeMenuLayout(contentView, menu, SwipeMenuListView.this);
				// AbsListView params so the list measures the row at its full width.
				layout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			} else {
				// A reused row always starts closed.
				layout.setOffset(0, false);
			}
			layout.setPosition(position);
			return layout;
		}

		@Override
		public int getCount() {
			return adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return adapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return adapter.getItemId(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// Observers go to the wrapped adapter, so its notifyDataSetChanged refreshes this
			// list.
			adapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			adapter.unregisterDataSetObserver(observer);
		}
	}
}
