package com.quameto.android.solitaires;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.quameto.android.solitaire.klondike.R;

/**
 * Activity to select card back image: the backs at the table's card size, with their border. The
 * chosen one becomes the table's back, in place of a random one or an own photo.
 */
public class RecyclerCardBacks extends Activity
{
	int CARD_WIDTH;
	int CARD_HEIGHT;

	Activity _activity;
	
	Context ctx = this;
	
	private CardsParameters cp;

	/** Called when the activity is first created. */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		_activity=this;
		
		CardGameApplication.ensureGlobalsInitialized(this);
		cp = CardsParameters.cardsParameters;
		CARD_WIDTH = cp.getCardWidth();
		CARD_HEIGHT = cp.getCardHeight();
		
		// A zero card size means nothing can be drawn, so the activity closes at once.
		if(CARD_WIDTH!=0 && CARD_HEIGHT!=0)
		{
			setContentView(R.layout.grid);
			GridView gridview = (GridView) findViewById(R.id.grid);
			gridview.setColumnWidth(CARD_WIDTH + 2);
			gridview.setAdapter(new ImageAdapter(this));
	
			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					cp.setCardBackIndex(position);
					// the chosen back replaces an own photo
					ctx.deleteFile(cp.customCardsBackFileName);
					CardGameApplication.setModifiedState(16);
					finish();
				}
			});
			// This puts the previously chosen back in view.
			gridview.setSelection(cp.getCardBackIndex());
		}
		else
		{
			finish();
		}
	}

	public class ImageAdapter extends BaseAdapter {
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return RoundedBitmap.roundedBitmap.getBacksCount();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("NewApi")
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) {  // if it's not recycled, initialize some attributes
				imageView = new ImageView(mContext);
				imageView.setLayoutParams(new AbsListView.LayoutParams(CARD_WIDTH+1, CARD_HEIGHT+1));
				imageView.setAdjustViewBounds(true);
				imageView.setScaleType(ImageView.ScaleType.CENTER);
				imageView.setPadding(8, 8, 8, 8);
			} else {
				imageView = (ImageView) convertView;
			}
			imageView.setImageBitmap(RoundedBitmap.roundedBitmap.getRoundedBack(position));
			return imageView;
		}
	}
}
