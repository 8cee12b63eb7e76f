/*
 * Drag-to-reorder GridView. On touch-down over an item it snapshots that item into a bitmap and
 * schedules a long-press runnable; moving off the item, any scrolling, or release cancels it. When
 * the runnable fires with dragging enabled, it hides the item and floats the bitmap in a
 * WindowManager overlay. While dragging, onTouchEvent moves the overlay, auto-scrolls near the top
 * or bottom quarter and reports each new item position to OnChangeListener. Release or cancel
 * shows the item again and removes the overlay.
 */
package com.box.satrizon.widget.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;

public class DragGridView extends GridView {

	/**
	 * Touch-down point in this view's coordinates; the overlay is first placed from it.
	 */
	private int downX;
	private int downY;
	
	private int touchX;
	private int touchY;
	
	/**
	 * Offset between screen and view coordinates, taken from the touch-down event's raw and local
	 * positions.
	 */
	private int rawOffsetX;
	private int rawOffsetY;
	
	/**
	 * Distance from the pressed item's top-left corner to the finger, so the overlay keeps the
	 * same grip point.
	 */
	private int offsetX;
	private int offsetY;
	
	/**
	 * Set on each touch-down to a quarter and three quarters of the view height; for a height of
	 * 800 they are 200 and 600.
	 */
	private int upperScrollZone;
	private int lowerScrollZone;
	
	private int statusBarHeight;
	
	private int position;
	
	/**
	 * Delay before a press counts as a long press and can start a drag.
	 */
	private long dragResponseMs = 1000;

	private boolean dragging = false;
	
	private boolean enableDrag = true;
	
	private View dragItemView = null;
	private WindowManager windowManager;
	private WindowManager.LayoutParams dragParams;
	private ImageView dragImage;
	private Bitmap dragBitmap;
	private OnChangeListener changeListener;
	private OnLongPressListener longPressListener;
	
	/**
	 * Created on the constructing thread, so the runnables run on the UI thread.
	 */
	private Handler handler = new Handler();
	private Runnable longPressRunnable = new Runnable() {
		
		@Override
		public void run() {
			// The listener is told of every long press, even when dragging is disabled.
			longPressListener.onLongPress(position, enableDrag);
			if (!enableDrag) return;
			dragging = true;
			dragItemView.setVisibility(View.INVISIBLE);
			addDragView(dragBitmap, downX, downY);
		}
	};
	
	private Runnable autoScrollRunnable = new Runnable() {
		
		@Override
		public void run() {
			int moveY;
			// Keeps rescheduling itself every 25 ms while the finger stays in a scroll zone; with
			// zones at 200 and 600, touchY 650 scrolls 20 px down per tick.
			if (touchY > lowerScrollZone) {
				moveY = 20;
				handler.postDelayed(autoScrollRunnable, 25);
			} else if (touchY < upperScrollZone) {
				moveY = -20;
				handler.postDelayed(autoScrollRunnable, 25);
			} else {
				moveY = 0;
				// Outside both zones it scrolls by 0 and stops rescheduling.
				handler.removeCallbacks(autoScrollRunnable);
			}
			// Rechecks the item under the finger, because scrolling changes it even when the
			// finger is still.
			updateDragPosition(touchX, touchY);
			smoothScrollBy(moveY, 10);
		}
	};
	
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Any scroll or fling cancels a pending long press so scrolling never starts a drag.
			if (scrollState != SCROLL_STATE_IDLE) {
				handler.removeCallbacks(longPressRunnable);
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	/**
	 * The context must be an Activity, because getStatusBarHeight casts it to one.
	 */
	public DragGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		statusBarHeight = getStatusBarHeight(context);
		initListeners();
	}

	public DragGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		initListeners();
	}
	
	private static int getStatusBarHeight(Context context) {
		int statusBarHeight;
		// The top of the visible display frame is taken as the status bar height; it can be 0
		// before layout.
		Rect rect = new Rect();
		((Activity)context).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		statusBarHeight = rect.top;
		// Looks up the platform's internal status-bar dimension by reflection; if that fails the
		// height stays 0.
		if (statusBarHeight == 0) {
			// Fall back to the internal status bar dimension resource.
			try {
				Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
				Object object = dimenClass.newInstance();
				int dimenId = Integer.parseInt(dimenClass.getField("status_bar_height").get(object).toString());
				statusBarHeight = context.getResources().getDimensionPixelSize(dimenId);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		return statusBarHeight;
	}
	
	private void finishDrag() {
		// Child indexes count from the first visible item, so the adapter position is converted
		// first; null means the item has scrolled out of view.
		View view = getChildAt(position - getFirstVisiblePosition());
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
		removeDragView();
	}
	
	/**
	 * Repositions the overlay, updates the item under the finger and restarts auto-scrolling for
	 * every move event.
	 */
	private void moveDragView(int x, int y) {
		// For example, downX 150 with item left 100 gives offsetX 50, and rawX 170 gives
		// rawOffsetX 20, so x 150 places the overlay at 120.
		dragParams.x = x - offsetX + rawOffsetX;
		// Window coordinates start below the status bar here, hence the subtraction.
		dragParams.y = y - offsetY + rawOffsetY - statusBarHeight;
		windowManager.updateViewLayout(dragImage, dragParams);
		updateDragPosition(x, y);
		handler.removeCallbacks(autoScrollRunnable);
		handler.post(autoScrollRunnable);
	}
	
	private void addDragView(Bitmap bitmap, int x, int y) {
		dragParams = new WindowManager.LayoutParams();
		dragParams.format = PixelFormat.TRANSLUCENT;
		dragParams.gravity = Gravity.TOP + Gravity.LEFT;
		dragParams.x = x - offsetX + rawOffsetX;
		dragParams.y = y - offsetY + rawOffsetY - statusBarHeight;
		// Semi-transparent so the items underneath stay visible.
		dragParams.alpha = 0.55f;
		dragParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		dragParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		// Not focusable and not touchable, so touches keep reaching the grid while the overlay is
		// shown.
		dragParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		dragParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		dragImage = new ImageView(getContext());
		dragImage.setImageBitmap(bitmap);
		windowManager.addView(dragImage, dragParams);
	}
	
	/**
	 * Uses the view's bounds in parent coordinates, inclusive of the right and bottom edges.
	 */
	private boolean isPointInView(View view, int x, int y) {
		if (view == null) return false;
		int left = view.getLeft();
		int top = view.getTop();
		int right = left + view.getWidth();
		int bottom = top + view.getHeight();
		return x >= left && x <= right && y >= top && y <= bottom;
	}
	
	private void removeDragView() {
		if (dragImage != null) {
			windowManager.removeView(dragImage);
			dragImage = null;
		}
	}
	
	/**
	 * Swaps visibility as the finger crosses items: the item under the finger is hidden and the
	 * one it left is shown, so only one slot looks empty.
	 */
	private void updateDragPosition(int x, int y) {
		int currentPosition = pointToPosition(x, y);
		if (currentPosition != position && currentPosition != -1) { // skip an invalid position.
			if (changeListener != null) {
				changeListener.onPositionChanged(position, currentPosition);
			}
			// The new position comes from pointToPosition, so that child is on screen.
			getChildAt(currentPosition - getFirstVisiblePosition()).setVisibility(View.INVISIBLE);
			getChildAt(position - getFirstVisiblePosition()).setVisibility(View.VISIBLE);
			position = currentPosition;
		}
	}
	
	/**
	 * Installs no-op listeners so callbacks never hit a null listener before the setters run.
	 */
	private void initListeners() {
		changeListener = new OnChangeListener() {
			
			@Override
			public void onPositionChanged(int fromPosition, int toPosition) {
			}
		};
		
		longPressListener = new OnLongPressListener() {
			
			@Override
			public void onLongPress(int position, boolean dragging) {
	
			}
		};
		
		setOnScrollListener(scrollListener);
	}
	
	/**
	 * Runs before onTouchEvent, so press tracking and cancelling happen even when a child handles
	 * the event.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			this.downX = (int) event.getX();
			this.downY = (int) event.getY();
			position = pointToPosition(this.downX, this.downY);
			// Outside any item nothing is scheduled, so no drag can start.
			if (position == GridView.INVALID_POSITION) {
				return super.dispatchTouchEvent(event);
			}
			// The bitmap and offsets below are prepared right away so the delayed runnable can
			// show the overlay without further work.
			this.handler.postDelayed(longPressRunnable, this.dragResponseMs);
			dragItemView = getChildAt(position - getFirstVisiblePosition());
			this.offsetY = this.downY - this.dragItemView.getTop();
			this.offsetX = this.downX - this.dragItemView.getLeft();
			this.rawOffsetY = (int)(event.getRawY() - this.downY);
			this.rawOffsetX = (int)(event.getRawX() - this.downX);
			this.upperScrollZone = getHeight() / 4;
			this.lowerScrollZone = (getHeight() * 3) / 4;
			this.dragItemView.setDrawingCacheEnabled(true);
			// Copies the drawing cache before destroying it, so the bitmap stays valid.
			this.dragBitmap = Bitmap.createBitmap(this.dragItemView.getDrawingCache());
			this.dragItemView.destroyDrawingCache();
			break;
		case MotionEvent.ACTION_MOVE:
			int movingX = (int) event.getX();
			int movingY = (int) event.getY();
			// Leaving the pressed item's bounds before the delay ends cancels the long press.
			if (!isPointInView(this.dragItemView, movingX, movingY)) {
				this.handler.removeCallbacks(this.longPressRunnable);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Release or cancel stops both runnables even when no drag started.
			this.handler.removeCallbacks(this.longPressRunnable);
			this.handler.removeCallbacks(this.autoScrollRunnable);
			break;
		}
		return super.dispatchTouchEvent(event);
	}
	
	/**
	 * Reports only the flag; a drag still needs a long press.
	 */
	public boolean getEnableDrag() {
		return this.enableDrag;
	}
	
	/**
	 * Height of the first visible child, or 0 when no child is laid out.
	 */
	public int getItemHeight() {
		int result = 0;
		View v = this.getChildAt(0);
		if (v != null) {
			return v.getHeight();
		}
		return result;
	}

	/**
	 * Moves the dragging view, or finishes the drag on release, when in dragging mode.
	 * Otherwise, falls back to the default touch handling.
	 */
	@Override	
	public boolean onTouchEvent(MotionEvent event) {
		if (this.dragging && dragImage != null) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				this.touchX = (int) event.getX();
				this.touchY = (int) event.getY();
				moveDragView(this.touchX, this.touchY);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				finishDrag();
				this.dragging = false;
				break;
			}
			// Consumes every event while dragging, so the grid itself neither scrolls nor clicks.
			return true;
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * Applies from the next touch-down.
	 */
	public void setDragResponseMS(long dragResponseMs) {
		this.dragResponseMs = dragResponseMs;
	}
	
	public void setEnableDrag(boolean enableDrag) {
		this.enableDrag = enableDrag;
	}
	
	public void setOnChangeListener(OnChangeListener l) {
		this.changeListener = l;
	}
	
	public void setOnLongPressListener(OnLongPressListener l) {
		this.longPressListener = l;
	}
	
	public interface OnChangeListener {
		/**
		 * Called during position changes while in dragging mode.
		 * @param fromPosition the previous item position
		 * @param toPosition the new item position
		 */
		void onPositionChanged(int fromPosition, int toPosition);
	}
	
	public interface OnLongPressListener {
		/**
		 * Called when a long press is detected. 
		 * The dragging mode will be enabled, if enableDrag is true. 
		 * @param position the pressed item position
		 * @param enableDrag whether dragging is enabled
		 */
		void onLongPress(int position, boolean enableDrag);
	}

}
