package com.quameto.android.solitaire.klondike;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.lang.reflect.Field;

/**
 * Activity to select card back image
 * 
 *
 */
public class Grid extends Activity
{
	private int SCREEN_WIDTH;
	private int SCREEN_HEIGHT;

	int CARD_WIDTH;
	int CARD_HEIGHT;

	Bitmap backsSheetRefNoScale;

	private Resources _noScaleResouces;
	
	Activity _activity;
	String _prefix;
	
	Context ctx = this;
	
	private CardsParameters cp;

	SharedPreferences preferences;
	
	boolean _isFreeCellCardset;
	/** Called when the activity is first created. */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		_activity=this;
		
		DisplayMetrics m = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(m);
		// Forcing density 1 and medium dpi makes resources loaded through these metrics come back
		// at their stored pixel size, so the 180-pixel stride in the adapter matches the decoded
		// sheet.
		m.density = 1; 
		m.scaledDensity = 1;
		try 
	    {
	        // The field is set by reflection so the call still compiles and runs where densityDpi
	        // is absent; any failure is ignored and the earlier density values stay.
	        Field densityDpi = m.getClass().getField("densityDpi");
	        densityDpi.setInt(m, DisplayMetrics.DENSITY_MEDIUM);
	    } catch (Exception e) {
	    }

		Intent intent=getIntent();
		
		SCREEN_WIDTH = intent.getIntExtra("SCREEN_WIDTH", 480);
		SCREEN_HEIGHT = intent.getIntExtra("SCREEN_HEIGHT", 320);
		
		_isFreeCellCardset = intent.getBooleanExtra("IS_FREECELL", false);
		
		cp = new CardsParameters(SCREEN_WIDTH, SCREEN_HEIGHT,_isFreeCellCardset);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		// Landscape and portrait keep separate size corrections; the stored value is a string and
		// must parse as an integer.
		int cardsCorrection=Integer.parseInt(preferences.getString((SCREEN_WIDTH>SCREEN_HEIGHT)?"cardsCorrection":"cardsVCorrection", "0"));
	
		CARD_WIDTH = cp.getCardsWidth(cardsCorrection);
		CARD_HEIGHT = cp.getCardsHeight(cardsCorrection);
		
		_noScaleResouces = new Resources(getAssets(), m, getResources().getConfiguration());
		
		// A zero card size means nothing can be drawn, so the activity closes at once.
		if(CARD_WIDTH!=0 && CARD_HEIGHT!=0)
		{
			int version=0;
			BitmapFactory.Options options = new BitmapFactory.Options();
			try 
		    {
		        version = Integer.parseInt(Build.VERSION.SDK) ;
		    } 
		    catch (NumberFormatException exception) 
		    {
		    	exception.printStackTrace();
		    }
			// On API levels above 15 inScaled is turned off so the decoder does not rescale the
			// sheet from its density bucket.
			if(version>15)
			{
				options.inScaled = false;
			}
			backsSheetRefNoScale = MyBitmap.decodeResource(_noScaleResouces, R.drawable.back, options);
			
			_prefix = intent.getStringExtra("PREFIX");
			
			setContentView(R.layout.grid);
			GridView gridview = (GridView) findViewById(R.id.grid);
			gridview.setColumnWidth(CARD_WIDTH + 2);
			gridview.setAdapter(new ImageAdapter(this));
	
			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					if(_prefix!=null)
					{
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(_activity).edit();
						// The clicked index is stored first, so it is kept even if the image write
						// below fails.
						editor.putInt(_prefix + "backIndex", position);
						editor.commit();
						
						Bitmap bm=((BitmapDrawable)((ImageView)v).getDrawable()).getBitmap();
						
						try
						{
							// The file name carries the card size, so each size keeps its own
							// saved back, for example "klondike71x96customBack.png".
							FileOutputStream output = ctx.openFileOutput(_prefix + String.format("%dx%d", CARD_WIDTH, CARD_HEIGHT) + "customBack.png",
									0);
							bm.compress(Bitmap.CompressFormat.PNG, 100, output);
							output.close();
							
							// Once the image is saved, the index -1 marks that the saved file
							// should be used.
							editor.putInt(_prefix + "backIndex", -1);
							editor.commit();
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
					finish();
				}
			});
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			// This puts the previously chosen back in view; -1 or a missing prefix selects nothing
			// useful but does not fail.
			gridview.setSelection(pref.getInt(_prefix + "backIndex", 0));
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
			// The sheet holds one back per 180 pixels of width, so a 1800-pixel-wide sheet gives
			// 10 items and any remainder is dropped.
			return backsSheetRefNoScale.getWidth()/180;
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
			RoundedBitmap rb=new RoundedBitmap();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			// The sheet is decoded again for every item so each view draws from an unscaled copy.
			backsSheetRefNoScale = MyBitmap.decodeResource(_noScaleResouces, R.drawable.back, options);
			
			imageView.setImageBitmap(rb.getRoundedBack(_activity, backsSheetRefNoScale,position,_prefix,CARD_WIDTH,CARD_HEIGHT,false));
			return imageView;
		}
	}
}
