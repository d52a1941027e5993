/*
 * Builds a pop-up menu laid out as a table of CustomMenuItem entries and reports taps to a
 * listener. loadMenuItems fills the item list. The first show or showAt calls initWindow, which
 * calls init to inflate the table and measure it. Dragging the close button calls showAt, which
 * slides the pop-up between fully open and showing only the button. Releasing the button calls
 * hide, which drops the window so the next show rebuilds it from the current items. initBattery
 * and then updateMenu redraw the title item's icon as a coloured battery gauge with a percentage
 * or charging overlay, and refresh its caption with the time.
 */
package com.quameto.android.solitaires;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class CustomMenu  {

	private OnMenuItemSelectedListener mListener = null;
	private Context mContext = null;
	private LayoutInflater mLayoutInflater = null;
	private PopupWindow mPopupWindow = null;
	private boolean mIsShowing = false;
	private boolean mHideOnSelect = true;
	/**
	 * Row count computed by init from the item count and the items per row for the current
	 * orientation.
	 */
	private int mRows = 0; 
	private int mItemsPerLineInPortraitOrientation = 3;
	private int mItemsPerLineInLandscapeOrientation = 6;
	View mView;
	private ViewGroup _mainView;
	public interface OnMenuItemSelectedListener {
		public void MenuItemSelectedEvent(CustomMenuItem menuItem);
	}
	
	public final static int NEWGAME_MENU_ID = 0;
	public final static int UNDO_MENU_ID = 1;
	public final static int TITLE_MENU_ID = 2;
	public final static int OPTIONS_MENU_ID = 3;
	public final static int HELP_MENU_ID = 4;
	public final static int EXIT_MENU_ID = 5;
	public final static int HOME_MENU_ID = 6;
	public final static int SEND_LOG_MENU_ID = 7;
	private ArrayList<CustomMenuItem> mMenuItems;
	
	/**
	 * Title item, whose icon and caption updateMenu replaces in place.
	 */
	public CustomMenuItem _menuIconItem = null;
	
	public CustomMenu(Context c, OnMenuItemSelectedListener l, LayoutInflater lo) {
		mListener = l;
		mMenuItems = new ArrayList<CustomMenuItem>();
		mContext = c;
		mLayoutInflater = lo;
	}
	
	
	public boolean isShowing() {
		return mIsShowing;
	}
	
	public void setHideOnSelect(boolean doHideOnSelect) {
		mHideOnSelect = doHideOnSelect;
	}
	
	public void setItemsPerLineInPortraitOrientation(int count) {
		mItemsPerLineInPortraitOrientation = count;
	}
	
	public void setItemsPerLineInLandscapeOrientation(int count) {
		mItemsPerLineInLandscapeOrientation = count;
	}
	
	/**
	 * Refuses changes while the menu is shown. The list is kept by reference, not copied.
	 */
	public synchronized void setMenuItems(ArrayList<CustomMenuItem> menuItems) throws Exception {
		
		if(mIsShowing)
			throw new Exception("Menu list may not be modified while menu is displayed.");
		else
			mMenuItems = menuItems;
	}
	
	/**
	 * Height of the host view, recorded when initWindow creates the pop-up; showAt clamps
	 * positions against it.
	 */
	private int mainHeight;
	/**
	 * Natural height of the menu view, set by init and re-read after every showAt.
	 */
	public int height;
	private ImageView closeBut;
	
	/**
	 * Returns null when there is no host view, there are no items, or inflation fails. The layout
	 * counts as landscape when the host's measured width exceeds its measured height.
	 */
	public synchronized View init(ViewGroup mainView) {
		
		if (mainView == null)
			return null;
		
		_mainView = mainView;
		
		boolean isLandscape = false;
		
		int numItems = mMenuItems.size();
		if (numItems < 1)
			return null;
		
		int width = mainView.getMeasuredWidth();
		int mainViewHeight = mainView.getMeasuredHeight();
		if (width > mainViewHeight)
			isLandscape = true;
		
		try {
			mView = mLayoutInflater.inflate(R.layout.custom_menu, null);
			
			closeBut = (ImageView)mView.findViewById(R.id.closeBut);
			closeBut.setAdjustViewBounds(true);
			closeBut.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			closeBut.setMaxHeight(CardGameActivity.menuButtonHeight );
			buttonHeight = CardGameActivity.menuButtonHeight ;
			// While the finger moves, the pop-up's top follows it so that the finger stays at the
			// middle of the button. Lifting the finger clears the activity's hide timeout and
			// closes the menu.
			closeBut.setOnTouchListener(new View.OnTouchListener() {
				
				int first_y = 0;
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						break;
					case MotionEvent.ACTION_MOVE:
						showAt(_mainView, (int)(event.getRawY()+0.5) - buttonHeight/2);
						break;
					case MotionEvent.ACTION_UP://1
						CardGameActivity.hideMenuTimeout = 0;
						hide();
						break;

					case MotionEvent.ACTION_CANCEL:
						break;
					}
					return true;
				}
			});
			
		} catch (Exception e) {
			return null;
		}

		int itemsPerLine = mItemsPerLineInPortraitOrientation;
		if (isLandscape)
			itemsPerLine = mItemsPerLineInLandscapeOrientation;
		
		// Rounds up. With 3 items per row, 2 items give 1 row, 6 items give 2 rows, and 7 items
		// give 3 rows.
		if (numItems < itemsPerLine)
			mRows = 1;
		else {
			mRows = numItems / itemsPerLine;
			if (numItems % itemsPerLine != 0)
				mRows++;
		}
		
		TableLayout tl = (TableLayout)mView.findViewById(R.id.custom_menu_table);
		tl.removeAllViews();
		for(int i=0; i<mRows; i++) {
			TableRow row = new TableRow(mContext);
			row.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
			// Items are filled row by row at index i*itemsPerLine+j, and the bound on numItems
			// stops the last row part-way.
			for(int j=0; j<itemsPerLine && ((i * itemsPerLine) + j) < numItems; j++) {
				final CustomMenuItem cmi = mMenuItems.get((i * itemsPerLine) + j);
				View item_view = mLayoutInflater.inflate(R.layout.custom_menu_item, null);
				Button tv = (Button)item_view.findViewById(R.id.custom_menu_item_caption);
				tv.setText(cmi.getCaption());
				
				ImageView iv = (ImageView)item_view.findViewById(R.id.custom_menu_item_icon);
				Bitmap b = null;
				try {
					BitmapDrawable bd=cmi.getImageBitmap();
					if(bd!=null)
						b = bd.getBitmap();
					if (b != null)
						iv.setImageBitmap(b);
					else
						iv.setImageResource(cmi.getImageResourceId());
				}
				catch(OutOfMemoryError e) {
					e.printStackTrace();
				}
				
				// The caption button handles its own taps and they do not reach the item view, so
				// both get the same handler.
				item_view.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						mListener.MenuItemSelectedEvent(cmi);
						if (mHideOnSelect)
							hide();
					}
				});
				tv.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						mListener.MenuItemSelectedEvent(cmi);
						if (mHideOnSelect)
							hide();
					}
				});
				tv.setOnFocusChangeListener(new View.OnFocusChangeListener() {						
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Any focus change, gained or lost, resets the activity's hide timeout to
						// 4.
						CardGameActivity.hideMenuTimeout = 4;
					}
				});
				// Only the first item's caption requests focus.
				if (i == 0 && j == 0)
					tv.requestFocus();
				
				row.addView(item_view);
			}
			tl.addView(row);
		}
		
		// Measuring with UNSPECIFIED gives the menu's natural height without a parent to constrain
		// it.
		mView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		height = mView.getMeasuredHeight();

		return mView;
		
	}

	private int buttonHeight;
	
	/**
	 * Builds the window on first use and anchors it to the bottom of the host. If the build fails,
	 * it returns without showing anything.
	 */
	public void show(ViewGroup view) {
		_mainView = view;
		if (mPopupWindow == null) {
			if (initWindow() < 0)
				return;
		}		
		try {
			mPopupWindow.setAnimationStyle(R.style.Animation_InputMethod);
			mPopupWindow.showAtLocation(_mainView, Gravity.BOTTOM, 0, 0);
			mIsShowing = true;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * y is the requested top of the pop-up. It is clamped between mainHeight-height (fully open)
	 * and mainHeight-buttonHeight (only the button visible). Returns true when the request had to
	 * be raised to the fully open position. For example, with mainHeight 800, height 300 and
	 * buttonHeight 60, y 400 becomes 500 and returns true, while y 780 becomes 740.
	 */
	public boolean showAt(ViewGroup view, int y) {
		
		boolean bHasReachedEnd = false;
		_mainView = view; 
		int lHeight = mainHeight - height;
		if (y < lHeight) {
			bHasReachedEnd = true; 
			y = lHeight;
		}
		if (y > mainHeight-buttonHeight)
			y = mainHeight-buttonHeight;
		if (mPopupWindow == null) {
			if (initWindow() < 0)
				return false;
			try {
				mPopupWindow.showAtLocation(_mainView, Gravity.TOP, 0, y);
				mIsShowing = true;
				mPopupWindow.setAnimationStyle(R.style.Animation_InputMethod);				
			}
			catch(Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		else {
			// An existing window is re-anchored and then moved to the new y through update.
			mPopupWindow.showAtLocation(_mainView, Gravity.TOP, 0, y);
			mPopupWindow.update(_mainView, -1, -1, -1, -1);
			mPopupWindow.update(-1, y, -1, -1);
			mIsShowing = true;
		}			
		
		height = mView.getMeasuredHeight();
		
		return bHasReachedEnd;
		
	}

	/**
	 * Steps the top up by one pixel, repositioning the pop-up each time, until showAt reports that
	 * the fully open position has been passed. With mainHeight 800, height 300 and a start of 700,
	 * that takes 202 calls, the last one at 499.
	 */
	public void bring(int y) {
		int i = y;
		while (!showAt(_mainView, i))
			i--;
			
	}
	
	/**
	 * Returns -1 when init cannot build the view, and 1 otherwise, including when a window already
	 * exists. The host height is recorded even when the build fails.
	 */
	public int initWindow() {
		View view = null;
		if (mPopupWindow == null) {
			view = init(_mainView);
			mainHeight = _mainView.getHeight();
			if (view == null)
				return -1;
			// The true flag makes the popup focusable.
			mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			mPopupWindow.setClippingEnabled(false);
			mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			// The width is set to the host's current width, overriding MATCH_PARENT.
			mPopupWindow.setWidth(_mainView.getWidth());
		}		
		return 1;
	}
	
	/**
	 * Discards the window, so the next show or showAt rebuilds the view and picks up changes to
	 * the items and orientation.
	 */
	public synchronized void hide() {
		if(mPopupWindow != null) {
	        mPopupWindow.dismiss();
	        mPopupWindow = null;
		}
		mIsShowing = false;
	}
	
	/**
	 * Builds six items in a fixed order with ids 0 to 5. The title item's caption is the current
	 * time. With 3 items per portrait row, this gives two full rows.
	 */
	public void loadMenuItems() {
		// Prepare the collection
		ArrayList<CustomMenuItem> menuItems = new ArrayList<CustomMenuItem>();
		
		// New Game
		CustomMenuItem cmi = new CustomMenuItem();
		try {
			cmi.setCaption(mContext.getString(R.string.new_g));
			cmi.setImageResourceId(R.drawable.ic_menu_refresh);
		}catch(OutOfMemoryError e) {
			System.gc();
			e.printStackTrace();
		}
		cmi.setId(NEWGAME_MENU_ID);
		menuItems.add(cmi);
		
		cmi = new CustomMenuItem();		
		try {
			// Undo
			cmi.setCaption(mContext.getString(R.string.undo));
			cmi.setImageResourceId(R.drawable.ic_menu_revert);
		
		}catch(OutOfMemoryError e) {
			System.gc();
			e.printStackTrace();
		}
		cmi.setId(UNDO_MENU_ID);
		menuItems.add(cmi);
		
		// Logo
		_menuIconItem = new CustomMenuItem();
		try {
			_menuIconItem.setCaption(getCurrentTime());
			_menuIconItem.setImageResourceId(R.drawable.icon);
		
		}catch(OutOfMemoryError e) {
			System.gc();
			e.printStackTrace();
		}
		_menuIconItem.setId(TITLE_MENU_ID);
		menuItems.add(_menuIconItem);
		
		cmi = new CustomMenuItem();
		try {
			// Options
			cmi.setCaption(mContext.getString(R.string.options));
			cmi.setImageResourceId(R.drawable.ic_menu_preferences);
		
		}catch(OutOfMemoryError e) {
			System.gc();
			e.printStackTrace();
		}
		cmi.setId(OPTIONS_MENU_ID);
		menuItems.add(cmi);
		
		
		cmi = new CustomMenuItem();
		try {
			// Help
			cmi.setCaption(mContext.getString(R.string.solution));
			cmi.setImageResourceId(R.drawable.ic_menu_notifications);
		
		}catch(OutOfMemoryError e) {
			System.gc();
			e.printStackTrace();
		}
		cmi.setId(HELP_MENU_ID);
		menuItems.add(cmi);
		
		cmi = new CustomMenuItem();
		try {
			// Exit		
			cmi.setCaption(mContext.getString(R.string.close));
			cmi.setImageResourceId(R.drawable.ic_menu_close_clear_cancel);
	
		}
		catch(OutOfMemoryError e) {
			System.gc();
			e.printStackTrace();
		}
		cmi.setId(EXIT_MENU_ID);
		menuItems.add(cmi);
		
		// The list is replaced only while the menu is hidden, so the alert runs only if
		// setMenuItems still throws.
		if (!isShowing())
			try {
				setMenuItems(menuItems);
			} catch (Exception e1) {
				AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
				alert.setTitle("Egads!");
				alert.setMessage(e1.getMessage());
				alert.show();
			}
	}


	
	public String getCurrentTime() {
		Calendar cal = Calendar.getInstance();
		Date time =cal.getTime();
		// Formats the time following the user's 12 or 24 hour setting.
		return DateFormat.getTimeFormat(mContext).format(time);			
	}
	
	
	Paint _batteryPaint;
	Bitmap _batteryBitmap;
	Rect _batteryRect;
	Bitmap overlay;
	
	/**
	 * Does nothing until initBattery has loaded the battery bitmap.
	 */
	public void updateMenu(float _batteryValue, boolean _batteryCharging, Random random) {
		if(_batteryBitmap!=null ) {
			float[] hsv =new float[3];
			// The hue scales the value by 1.2: 0 gives hue 0 (red), 50 gives 60 (yellow), and 100
			// gives 120 (green). The MULTIPLY filter tints the base icon with that colour.
			hsv[0] = _batteryValue * 1.2f;
			hsv[1] = 1f;
			hsv[2] = 0.9f;

			// Create and set the color filter
			_batteryPaint.setColorFilter(new PorterDuffColorFilter(Color.HSVToColor(255, hsv), PorterDuff.Mode.MULTIPLY));
			Bitmap resultIcon = MyBitmap.createBitmap(_batteryBitmap.getWidth(), _batteryBitmap.getHeight(), _batteryBitmap.getConfig());
			
			if(resultIcon!=null) {
				Canvas resultCanvas = new Canvas(resultIcon);

				// Draw a base icon
				resultCanvas.drawBitmap(_batteryBitmap, null, _batteryRect, _batteryPaint);

				// The filter is cleared so that the charging overlay and the text keep their own
				// colours.
				_batteryPaint.setColorFilter(null);
				
				if(_batteryCharging) {
					if(overlay != null)
						resultCanvas.drawBitmap(overlay, _batteryRect.centerX()-overlay.getWidth()/2, _batteryRect.centerY()-overlay.getHeight()/2, _batteryPaint);
				}
				else {
					// Draw text
					int ts=_batteryBitmap.getHeight()/2;
					_batteryPaint.setTextSize(ts);
					_batteryPaint.setTextAlign(Paint.Align.CENTER);
					
					// The value is truncated and right-aligned to three characters, so 7.9 gives "
					// 7%".
					String S=String.format("%3d%%",(int)_batteryValue);
					resultCanvas.drawText(S, _batteryRect.centerX(), _batteryRect.centerY()+ts/2-2 * _k, _batteryPaint);
				}
			}
			// Now set the icon
			if (_menuIconItem != null)
				_menuIconItem.setImageBitmap(new BitmapDrawable(resultIcon));
			if (_menuIconItem != null)
				_menuIconItem.setCaption(getCurrentTime());
		}
	}
	
	/**
	 * Scale factor. Below 1, initBattery stops before loading anything, which leaves updateMenu
	 * inactive.
	 */
	float _k;
	
	public void initBattery(float k, Resources r) {
		_k = k;
		if(k<1)return;
		_batteryBitmap = MyBitmap.decodeResource(r, R.drawable.battery);
		if(_batteryBitmap != null) {
			_batteryPaint = new Paint();
			_batteryPaint.setAntiAlias(true);
			_batteryRect= new Rect(0,0, _batteryBitmap.getWidth(), _batteryBitmap.getHeight());
			overlay = MyBitmap.decodeResource(r, R.drawable.flash);
		}	
	}
}
