/*
 * Adds per-row swipe menus to a ListView by wrapping whatever adapter it is given. MenuAdapter
 * asks the wrapped adapter for each row's view and gets a fresh SwipeMenu filled by the creator.
 * MenuRow then lays the content and the menu buttons side by side. Touch handling only decides
 * which row is open: a sideways move sets openPosition, and invalidateViews() rebinds every
 * visible row. Each row shows its menu exactly when its position equals openPosition, and item
 * clicks close it through the same field.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.widget.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * A ListView whose rows carry a menu built by the SwipeMenuCreator, one SwipeMenu per row with
 * that row's view type. Swiping a row to the left, or smoothOpenMenu(position), shows the row's
 * menu items beside it; swiping it to the right hides them again. At most one row is open at a
 * time. Tapping a menu item calls OnMenuItemClickListener.onMenuItemClick(position, menu, index);
 * the menu closes unless the listener returns true.
 */
public class SwipeMenuListView extends ListView {
	
	/**
	 * position is the adapter position of the row, and index is the button's place in
	 * menu.getMenuItems().
	 */
	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}
	
	/**
	 * May be null; rows then get empty menus, which stay hidden even when their row is the open
	 * one.
	 */
	private SwipeMenuCreator menuCreator = null;
	private OnMenuItemClickListener onMenuItemClickListener = null;
	
	// position of the row whose menu is shown
	private int openPosition = INVALID_POSITION;
	
	// swipe tracking
	private int touchSlop = 0;
	/**
	 * Where the current gesture went down and the adapter position under it, recorded by
	 * startTouch on ACTION_DOWN.
	 */
	private float downX = 0;
	private float downY = 0;
	private int downPosition = INVALID_POSITION;
	/**
	 * True from the moment a move is taken as a swipe until the gesture ends; while it is set,
	 * every move is consumed.
	 */
	private boolean swiping = false;
	
	public SwipeMenuListView(Context context) {
		super(context);
		init(context);
	}
	
	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		// The minimum travel, in pixels for this display, before a move counts as a swipe rather
		// than jitter.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}
	
	/**
	 * The creator is used only when rows are bound, so a change shows after the next getView, for
	 * example after invalidateViews().
	 */
	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		this.menuCreator = menuCreator;
	}
	
	public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
		this.onMenuItemClickListener = onMenuItemClickListener;
	}
	
	/**
	 * Each row the given adapter makes is shown inside a row that also holds its menu.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		// A null adapter is passed on as null rather than wrapped, so MenuAdapter never holds
		// null.
		super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
	}
	
	/**
	 * Shows the menu of the row at position (closing any other one). The menu appears at once.
	 */
	public void smoothOpenMenu(int position) {
		// Only one position is stored, so opening this row closes whichever row was open before.
		// invalidateViews rebinds the visible rows so they pick up the new state.
		openPosition = position;
		invalidateViews();
	}
	
	private void closeMenu() {
		// INVALID_POSITION never equals a real row position, so every row hides its menu on the
		// rebind.
		openPosition = INVALID_POSITION;
		invalidateViews();
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Rows with clickable children take the touch themselves, so a swipe over them is caught
		// here.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// DOWN is recorded here too, because when a child handles the touch, the list's
			// onTouchEvent may never see the DOWN.
			startTouch(ev);
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && checkSwipe(ev)) {
			// Returning true takes the rest of the gesture away from the child, and later events
			// go to this list's onTouchEvent.
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startTouch(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			// Once a swipe has started, moves are swallowed so the list neither scrolls nor
			// highlights a row.
			if (swiping || checkSwipe(ev)) {
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The UP or CANCEL that ends a swipe is consumed and the flag cleared, so no click
			// fires for the row.
			if (swiping) {
				swiping = false;
				return true;
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}
	
	private void startTouch(MotionEvent ev) {
		downX = ev.getX();
		downY = ev.getY();
		// pointToPosition gives INVALID_POSITION when the touch lands between or below rows, and
		// checkSwipe then never starts a swipe for this gesture.
		downPosition = pointToPosition((int) downX, (int) downY);
		// Clears a swipe left over from a gesture whose ending never reached this view.
		swiping = false;
	}
	
	/**
	 * A move that goes further sideways than up or down, beyond the touch slop, is a swipe: to the
	 * left it opens the touched row's menu, to the right it closes it. The list then sees the
	 * gesture as cancelled, so it neither scrolls nor clicks.
	 */
	private boolean checkSwipe(MotionEvent ev) {
		// Once decided, the answer holds for the rest of the gesture, so the menu is opened or
		// closed only once per swipe.
		if (swiping || downPosition == INVALID_POSITION) {
			return swiping;
		}
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		// Both tests must pass. With a slop of 16, dx=-20 and dy=5 is a swipe, dx=-20 and dy=25 is
		// a vertical move, and dx=-10 is still undecided, so a later move can still qualify.
		if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) {
			return false;
		}
		
		swiping = true;
		// Left opens the touched row even if another row is open. Right closes only when the
		// touched row is the open one, so swiping right on a closed row changes nothing.
		if (dx < 0) {
			smoothOpenMenu(downPosition);
		} else if (openPosition == downPosition) {
			closeMenu();
		}
		
		// The copy keeps the coordinates and time and changes only its action. It goes straight to
		// ListView's own handler, so the list drops its pressed row and its scroll tracking.
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		// obtain takes the copy from a shared pool, so it is handed back once used; ev itself
		// still belongs to the caller.
		cancel.recycle();
		return true;
	}
	
	/**
	 * A row: the adapter's own view, followed by the menu items, which are hidden unless the row
	 * is the open one.
	 */
	private class MenuRow extends LinearLayout {
		/**
		 * The adapter's view currently in this row, kept so it can be offered back to the adapter
		 * as the convertView.
		 */
		private View contentView = null;
		/**
		 * The menu is added in the constructor and the content is always inserted in front of it,
		 * so the menu stays the last child.
		 */
		private LinearLayout menuView = null;
		
		MenuRow(Context context) {
			super(context);
			setOrientation(LinearLayout.HORIZONTAL);
			menuView = new LinearLayout(context);
			menuView.setOrientation(LinearLayout.HORIZONTAL);
			addView(menuView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}
		
		void bind(final int position, View content, final SwipeMenu menu) {
			// Recycling adapters return the same view, so the content is swapped only when a
			// different one comes back. The old view is removed first so the row never holds two.
			if (content != contentView) {
				if (contentView != null) {
					removeView(contentView);
				}
				contentView = content;
				// A width of 0 with weight 1 gives the content all the space left after the
				// buttons' widths, so an open menu narrows the content.
				addView(content, 0, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			}
			
			// Buttons are rebuilt on every bind because the menu object is new each time, and the
			// click handlers capture this bind's position and menu.
			menuView.removeAllViews();
			List<SwipeMenuItem> items = menu.getMenuItems();
			for (int i = 0; i < items.size(); i++) {
				final int index = i;
				SwipeMenuItem item = items.get(i);
				
				TextView itemView = new TextView(getContext());
				itemView.setGravity(Gravity.CENTER);
				itemView.setText(item.getTitle());
				itemView.setTextColor(item.getTitleColor());
				if (item.getTitleSize() > 0) {
					itemView.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
				}
				itemView.setBackground(item.getBackground());
				// The handler uses the position and menu captured at bind time, which stay current
				// because every rebind replaces the buttons.
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean keepOpen = false;
						if (onMenuItemClickListener != null) {
							keepOpen = onMenuItemClickListener.onMenuItemClick(position, menu, index);
						}
						if (!keepOpen) {
							closeMenu();
						}
					}
				});
				
				int width = item.getWidth() > 0 ? item.getWidth() : LinearLayout.LayoutParams.WRAP_CONTENT;
				menuView.addView(itemView, new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
			}
			
			// A row shows its menu only if it is the open one and the menu has at least one
			// button. GONE rather than INVISIBLE means a closed menu takes no width.
			menuView.setVisibility(position == openPosition && items.size() > 0 ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Passes everything on to the wrapped adapter, including its data set observers, and puts each
	 * of its views in a MenuRow with a freshly built menu.
	 */
	private class MenuAdapter extends BaseAdapter {
		/**
		 * The adapter given to setAdapter; never null, because setAdapter does not wrap null.
		 */
		private ListAdapter adapter = null;
		
		MenuAdapter(ListAdapter adapter) {
			this.adapter = adapter;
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
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}
		
		@Override
		public int getViewTypeCount() {
			// Passing the view types on keeps the list's recycled rows sorted by type, so the
			// content of a convertView came from a row of the same type.
			return adapter.getViewTypeCount();
		}
		
		@Override
		public int getItemViewType(int position) {
			return adapter.getItemViewType(position);
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return adapter.areAllItemsEnabled();
		}
		
		@Override
		public boolean isEnabled(int position) {
			return adapter.isEnabled(position);
		}
		
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// Observers are registered on the wrapped adapter, so its notifyDataSetChanged reaches
			// the list directly.
			adapter.registerDataSetObserver(observer);
		}
		
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			adapter.unregisterDataSetObserver(observer);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView may be null or of another class; anything that is not a MenuRow is
			// ignored and a new row is built.
			MenuRow row = (convertView instanceof MenuRow) ? (MenuRow) convertView : new MenuRow(getContext());
			// The row's previous content is handed back as convertView so the wrapped adapter can
			// reuse its own view; for a new row it is null.
			View content = adapter.getView(position, row.contentView, parent);
			
			// A new menu is built on every call, so the creator runs for every bind and can give
			// each view type its own items.
			SwipeMenu menu = new SwipeMenu(adapter.getItemViewType(position));
			if (menuCreator != null) {
				menuCreator.create(menu);
			}
			row.bind(position, content, menu);
			return row;
		}
	}
}
