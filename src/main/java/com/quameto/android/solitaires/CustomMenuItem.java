/*
 * Holds the caption, id, image resource id and bitmap of one menu entry through plain getters and
 * setters. Both ids start at -1, and the caption and bitmap start at null until set.
 */
package com.quameto.android.solitaires;

import android.graphics.drawable.BitmapDrawable;

public class CustomMenuItem {
	private String mCaption = null;
	private int mImageResourceId = -1;
	private int mId = -1;
	private BitmapDrawable mImageBitmap = null;
	
	public String getCaption() {
		return mCaption;
	}

	public int getId() {
		return mId;
	}

	public BitmapDrawable getImageBitmap() {
		return mImageBitmap;
	}
	
	public int getImageResourceId() {
		return mImageResourceId;
	}

	public void setCaption(String caption) {
		this.mCaption = caption;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public void setImageBitmap(BitmapDrawable imageBitmap) {
		this.mImageBitmap = imageBitmap;
	}
	
	public void setImageResourceId(int imageResourceId) {
		this.mImageResourceId = imageResourceId;
	}
}
