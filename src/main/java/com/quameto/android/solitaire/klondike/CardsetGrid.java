/*
 * Shows a grid of card-face previews and, when one is tapped, saves its position as the chosen
 * cardset and hands off to DownloadFile. onCreate reads screen size, orientation-specific size
 * correction and the FreeCell flag from the intent and preferences, then builds a CardsParameters
 * that both the grid adapter and download() query. Previews are loaded through a Resources object
 * whose metrics are forced to density 1, so bitmaps come back at their stored pixel size. The
 * adapter picks each preview from previewForResolution using the resolution index from
 * CardsParameters plus the item position.
 */
package com.quameto.android.solitaire.klondike;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.lang.reflect.Field;

@SuppressLint("NewApi")
public class CardsetGrid extends Activity {
	/**
	 * Five blocks of 18 drawables, one block per grid item. Within a block the entry is chosen by
	 * the resolution index, so that index must stay in 0..17.
	 */
	private static final int[] previewForResolution = new int[] {
		R.drawable.previewcl40x60, R.drawable.previewcl40x60, R.drawable.previewcl60x90, R.drawable.previewcl60x90, R.drawable.previewcl90x135,
		R.drawable.previewcl90x135,	R.drawable.previewcl300x450, R.drawable.previewcl300x450, R.drawable.previewcl300x450, R.drawable.previewcl300x450,
		R.drawable.previewcl300x450, R.drawable.previewcl300x450, R.drawable.previewcl300x450, R.drawable.previewcl300x450, R.drawable.previewcl300x450,
		R.drawable.previewcl300x450, R.drawable.previewcl300x450, R.drawable.previewcl300x450,
		R.drawable.previewleg40x60, R.drawable.previewleg40x60, R.drawable.previewleg60x90, R.drawable.previewleg60x90, R.drawable.previewleg90x135,
		R.drawable.previewleg90x135,	R.drawable.previewleg195x292, R.drawable.previewleg195x292, R.drawable.previewleg195x292, R.drawable.previewleg195x292,
		R.drawable.previewleg195x292, R.drawable.previewleg195x292, R.drawable.previewleg195x292, R.drawable.previewleg195x292, R.drawable.previewleg195x292,
		R.drawable.previewleg195x292, R.drawable.previewleg195x292, R.drawable.previewleg195x292,
		R.drawable.previewshp40x60, R.drawable.previewshp40x60, R.drawable.previewshp60x90, R.drawable.previewshp60x90, R.drawable.previewshp90x135,
		R.drawable.previewshp90x135,	R.drawable.previewshp195x292, R.drawable.previewshp195x292, R.drawable.previewshp195x292, R.drawable.previewshp195x292,
		R.drawable.previewshp195x292, R.drawable.previewshp195x292, R.drawable.previewshp195x292, R.drawable.previewshp195x292, R.drawable.previewshp195x292,
		R.drawable.previewshp195x292, R.drawable.previewshp195x292, R.drawable.previewshp195x292,
		R.drawable.previewthn40x60, R.drawable.previewthn40x60, R.drawable.previewthn60x90, R.drawable.previewthn60x90, R.drawable.previewthn90x135,
		R.drawable.previewthn90x135,	R.drawable.previewthn195x292, R.drawable.previewthn195x292, R.drawable.previewthn195x292, R.drawable.previewthn195x292,
		R.drawable.previewthn195x292, R.drawable.previewthn195x292, R.drawable.previewthn195x292, R.drawable.previewthn195x292, R.drawable.previewthn195x292,
		R.drawable.previewthn195x292, R.drawable.previewthn195x292, R.drawable.previewthn195x292,
		R.drawable.previewxxl40x60, R.drawable.previewxxl40x60, R.drawable.previewxxl60x90, R.drawable.previewxxl60x90, R.drawable.previewxxl90x135,
		R.drawable.previewxxl90x135,	R.drawable.previewxxl195x292, R.drawable.previewxxl195x292, R.drawable.previewxxl195x292, R.drawable.previewxxl195x292,
		R.drawable.previewxxl195x292, R.drawable.previewxxl195x292, R.drawable.previewxxl195x292, R.drawable.previewxxl195x292, R.drawable.previewxxl195x292,
		R.drawable.previewxxl195x292, R.drawable.previewxxl195x292, R.drawable.previewxxl195x292
	};
	
	private SharedPreferences prefs;
	private GridView gView;
	private Resources _noScaleResouces;
	int CARD_WIDTH;
	int CARD_HEIGHT;
	/**
	 * Size offset read from preferences and passed to every CardsParameters size and file query,
	 * so widths, file names and URLs all agree.
	 */
	private int cardsSizeCorrection;
	private int SCREEN_WIDTH;
	private int SCREEN_HEIGHT;
	private float _realDensity;
	boolean _isFreeCellCardset;
	/**
	 * Request code for the DownloadFile activity started in download().
	 */
	private static final int REQUEST_DOWNLOAD = 15085;
	private CardsParameters cp;
    int DIALOG_DOWNLOAD = 0;
    Context ctx = this;
	private Handler mHandler = new Handler();
    
    /**
     * Stores the tapped position as the "cardset" preference, then asks CardsParameters for the
     * file name, corrected size index and URL for that id and passes them to DownloadFile as
     * extras.
     */
    public void download(int id) {
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("cardset", id);
		ed.commit();
		
		String cardsetName = cp.getCardsetFileName(cardsSizeCorrection);
		int cardsSize = cp.getCorrectedIndex(cardsSizeCorrection);
		String fileURL = cp.getCardsetFileURL(cardsSizeCorrection, id);
		
		Intent intent = new Intent(CardsetGrid.this, DownloadFile.class);
		intent.putExtra("CARDSET_NAME", cardsetName);
		intent.putExtra("CARDS_SIZE", cardsSize);
		intent.putExtra("URL", fileURL);
		
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivityForResult(intent, REQUEST_DOWNLOAD);
		// Closes the grid as soon as the download activity is launched, so it is removed from the
		// back stack.
		finish();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cardsetgrid);

        gView = (GridView) findViewById(R.id.cardsetgrid);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The real density is kept before the metrics are flattened to 1.0 for unscaled resource
		// loading.
		_realDensity = metrics.density;
		metrics.density = 1.0f;
		metrics.scaledDensity = 1.0f;
		// densityDpi is set by reflection to the default density; any failure is swallowed and the
		// real value stays in place.
		try {
			Field f = metrics.getClass().getField("densityDpi");
			f.setInt(metrics, DisplayMetrics.DENSITY_DEFAULT);
		} catch (Exception e) {}
		
    	Intent intent = getIntent();
		// Falls back to 480x320 when the caller supplies no screen size.
		SCREEN_WIDTH = intent.getIntExtra("SCREEN_WIDTH", 480);
		SCREEN_HEIGHT = intent.getIntExtra("SCREEN_HEIGHT", 320);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Wider-than-tall screens use the landscape key "cardsCorrection", others
		// "cardsVCorrection"; both default to "0".
		String value = prefs.getString(
				SCREEN_WIDTH > SCREEN_HEIGHT ? "cardsCorrection" : "cardsVCorrection", "0");
		// A stored value that is not an integer string makes parseInt throw NumberFormatException
		// here.
		cardsSizeCorrection = Integer.parseInt(value);
		
		_isFreeCellCardset = intent.getBooleanExtra("IS_FREECELL", false);
		
		cp = new CardsParameters(SCREEN_WIDTH, SCREEN_HEIGHT, _isFreeCellCardset);
		
		// Drawables from this Resources object use the density-1 metrics above, so they are not
		// rescaled for the screen.
		_noScaleResouces = new Resources(getAssets(), metrics, getResources().getConfiguration());
        
		int g = cp.getResolutionIndex(SCREEN_WIDTH, SCREEN_HEIGHT);
		int i = previewForResolution[g];
		BitmapDrawable d = (BitmapDrawable)_noScaleResouces.getDrawable(i);
		d.getBitmap();
		
		// Each cell is three card widths plus 16 pixels, leaving a margin around the
		// three-card-wide image view.
		gView.setColumnWidth(cp.getCardsWidth(cardsSizeCorrection)*3 + 16);
        gView.setAdapter(new ImageAdapter(this));

        // The grid position is used directly as the cardset id.
        gView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	download(position);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only DIALOG_DOWNLOAD (0) builds a dialog, a non-cancelable indeterminate progress box;
        // any other id returns null.
        if (id == DIALOG_DOWNLOAD) {
    		ProgressDialog progressDialog = new ProgressDialog(this);
    		progressDialog.setMessage(getString(R.string.downloading));
    		progressDialog.setCancelable(false);
    		progressDialog.setIndeterminate(true);
            return progressDialog;
        }
        return null;
    }

    public class ImageAdapter extends BaseAdapter {
        private Context mContext;

        public ImageAdapter(Context c) {
            mContext = c;
        }

        /**
         * Matches the five 18-entry blocks in previewForResolution.
         */
        public int getCount() {
            return 5;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
			int resId = cp.getResolutionIndex(SCREEN_WIDTH, SCREEN_HEIGHT);
        	// For example resolution index 4 and position 2 give entry 4 + 36 = 40, the fifth
        	// entry of the third block.
        	int i = previewForResolution[resId + position*18];
			BitmapDrawable d = (BitmapDrawable)_noScaleResouces.getDrawable(i);
        	
            ImageView imageView;
            // Recycled views keep their earlier layout and scale type; only the drawable is
            // replaced.
            if (convertView == null) {
                imageView = new ImageView(mContext);
                // Width is three card widths and height one card height at the current size
                // correction.
                imageView.setLayoutParams(new AbsListView.LayoutParams(cp.getCardsWidth(cardsSizeCorrection)*3, cp.getCardsHeight(cardsSizeCorrection)));
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            } else {
                imageView = (ImageView) convertView;
            }
            imageView.setImageDrawable(d);
            return imageView;
        }
    }
}
