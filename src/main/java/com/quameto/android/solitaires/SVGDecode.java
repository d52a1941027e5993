/*
 * Renders a card set's SVG pictures one at a time in a hidden WebView, rounds each capture and
 * packs it into a grid of sheet bitmaps, then saves the sheets as PNG files and finishes with
 * RESULT_OK. onCreate unzips the set named by CARDSET_NAME into the files folder, sizes the
 * WebView to one card and loads card0_0.svg. Each time a page reaches 100 percent a DecodeSVGFile
 * task captures it, draws it into a sheet and loads the next card, so cardSuit and cardValue carry
 * the position from one task to the next. After 13 values of 4 suits the sheets are written and
 * the activity ends.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.quameto.android.solitaire.klondike.R;
import com.quameto.android.solitaire.klondike.RoundedBitmap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SVGDecode extends Activity {
	
	final public static int progress_bar_type = 0; 
	
	private WebView webview;
	private ProgressDialog pDialog;
    /**
     * %s is the app data directory and the two %d are suit and value; %% yields a literal 100% so
     * the SVG fills the WebView width.
     */
    private String htmlCode = "<body style=\"margin: 0; padding: 0\"> <object data=\"%s/files/card%d_%d.svg\" width=\"100%%\"   type=\"image/svg+xml\"> </body>"; 
	private int cardSuit, cardValue;
	
	SharedPreferences prefs;
	private LinearLayout rootLayout;
	private int valueCounter;
	private RoundedBitmap rounder = new RoundedBitmap();
	private int cardW;
	private int cardH;
	private String path;
	/**
	 * Up to four sheets; the smaller sizes use only the first two entries.
	 */
	private Bitmap[] sheet = new Bitmap[4];
	private Canvas[] sheetCanvas = new Canvas[4];
	private int cardSizeIndex;
	private static final String tempName = "cardset.bin";
	private Context _ctx;
	private boolean _isPaused;

	public boolean error;
	private String _name;
	private String _prefix;
	private String _url;
	ImageView imageview;


	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		
        // Must run before any WebView is created, so that draw can capture the whole page rather
        // than only its visible part.
        WebView.enableSlowWholeDocumentDraw();		
        webview= new WebView(getApplicationContext());
        _ctx = this;

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		Intent curIntent = getIntent();
		_name = curIntent.getStringExtra("CARDSET_NAME");
        _prefix = getIntent().getStringExtra("PREFIX");
		cardSizeIndex = curIntent.getIntExtra("CARDS_SIZE",0);
		// cardSizeIndex picks the card height and width; the WebView and every sheet cell use
		// these sizes.
		cardH = (int)D.cardHeightForResolution[cardSizeIndex];
		cardW = (int)D.cardWidthForResolution[cardSizeIndex];
		
				
		try {
		    PackageInfo p = getPackageManager().getPackageInfo(getPackageName(), 0);   
		    // Data directory root; the card files are read from its files subfolder.
		    path = p.applicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e) {
		    Log.w("Klondike", "Error Package name not found ", e);    
		}
	    
		mLockScreenRotation();
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
			    LinearLayout.LayoutParams.FILL_PARENT, 
			    LinearLayout.LayoutParams.FILL_PARENT);
		rootLayout = new LinearLayout(this);
		// The rendering view is hidden in release builds; in debug the layout stays visible and
		// shows a preview image of each card.
		if (!D.DEBUG)
		rootLayout.setVisibility(View.INVISIBLE);
		
		rootLayout.setLayoutParams(p);    
		setContentView(rootLayout);
		rootLayout.addView(webview);
		webview.setVisibility(View.INVISIBLE);
		ViewGroup.LayoutParams lp = webview.getLayoutParams();
		// Sizing the WebView to one card makes each capture exactly cardW by cardH.
		lp.width = cardW;
		lp.height = cardH;
		webview.setLayoutParams(lp);

		webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		if (D.DEBUG) {
			imageview = new ImageView(getApplicationContext());
			rootLayout.addView(imageview);
			lp = imageview.getLayoutParams();
			lp.width = cardW;
			lp.height = cardH;
			imageview.setLayoutParams(lp);

		}
		webview.getSettings().setJavaScriptEnabled(true);
		
        cardSuit = 0;
        cardValue = 0;
        // Above index 13 the 13 values are split over four sheets of 4, 3, 4 and 2 rows; otherwise
        // over two sheets of 7 and 6 rows. Each sheet has one column per suit. Example: cardW 100
        // and cardH 140 give a first small sheet of 400x980 pixels, about 1.5 MB at 4 bytes a
        // pixel.
        if (cardSizeIndex > 13) {
	        sheet[0] = MyBitmap.createBitmap(cardW * 4, cardH * 4, Bitmap.Config.ARGB_8888);
	        sheet[1] = MyBitmap.createBitmap(cardW * 4, cardH * 3, Bitmap.Config.ARGB_8888);
	        sheet[2] = MyBitmap.createBitmap(cardW * 4, cardH * 4, Bitmap.Config.ARGB_8888);
	        sheet[3] = MyBitmap.createBitmap(cardW * 4, cardH * 2, Bitmap.Config.ARGB_8888);
	        
	        sheetCanvas[0] = new Canvas(sheet[0]);
	        sheetCanvas[1] = new Canvas(sheet[1]);
	        sheetCanvas[2] = new Canvas(sheet[2]);
	        sheetCanvas[3] = new Canvas(sheet[3]);
        } else {
	        sheet[0] = MyBitmap.createBitmap(cardW * 4, cardH * 7, Bitmap.Config.ARGB_8888);
	        sheet[1] = MyBitmap.createBitmap(cardW * 4, cardH * 6, Bitmap.Config.ARGB_8888);
	        
	        sheetCanvas[0] = new Canvas(sheet[0]);
	        sheetCanvas[1] = new Canvas(sheet[1]);
        }
        
		webview.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// Progress 100 means the page finished loading, so it is captured now; each
				// loadSvgImage call leads to one such capture.
				if(progress == 100) {
		        	new DecodeSVGFile().execute();
				}
			}
		});
		// The card pictures come as the zip that CARDSET_NAME names, unpacked into the files folder.
		if (_name != null && getFileStreamPath(_name).exists()) {
			try {
				// openFileInput reads from the same files folder that unzip writes into.
				unzip(openFileInput(_name));
			} catch (IOException e) {
				Log.e("Decompress", "unzip", e);
			}
		}
		// Only the first card is checked; without it nothing can be rendered, so the activity
		// finishes with the default RESULT_CANCELED.
		File svg = new File(String.format("%s/files/card%d_%d.svg", path, cardSuit, cardValue));
		if (!svg.exists()) {
			finish();
			return;
		}
		loadSvgImage(path, cardSuit, cardValue);
	}
	

    private void loadSvgImage(String workPath, int _prevCardSuit, int _prevCardValue) {
        String calculatedCode = String.format(htmlCode, workPath, _prevCardSuit, _prevCardValue);
        webview.loadDataWithBaseURL("file://", calculatedCode, "text/html", "utf-8", null);
    }
    
    
	private void mLockScreenRotation(){
	    // Stop the screen orientation changing during an event
        try{
        	Integer.parseInt(android.os.Build.VERSION.SDK);
    	}catch(java.lang.NumberFormatException nfe){
    		nfe.printStackTrace();
    	}
	         OrientationHelper orientationHelper = new OrientationHelper(); 
	         // Locks to the current orientation while still letting the sensor flip it 180
	         // degrees; any other orientation value leaves the request unchanged.
	         switch (this.getResources().getConfiguration().orientation)
	         {
	         case Configuration.ORIENTATION_PORTRAIT:
	            orientationHelper.setPortraitOrientation(this); 
	            break;
	         case Configuration.ORIENTATION_LANDSCAPE:
	            orientationHelper.setLandscapeOrientation(this); 
	            break;
	         }
	}
	   

	class OrientationHelper { 
		public void setPortraitOrientation(Activity a) {
			a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		public void setLandscapeOrientation(Activity a) {
			a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}

	
	/**
	 * Captures the WebView into a bitmap and advances the render. The capture happens in
	 * onPreExecute on the UI thread, where view drawing is allowed; doInBackground only passes the
	 * bitmap through to onPostExecute.
	 */
	public class DecodeSVGFile extends AsyncTask<Void, String, Bitmap> {
		Bitmap bitmap = null;
		 @Override
		 protected void onPreExecute() {
		 super.onPreExecute();
		 // The first call creates the progress dialog through onCreateDialog; later calls show the
		 // same one.
		 showDialog(progress_bar_type);
			// Draws the WebView on the UI thread; a failure ends the activity with
			// RESULT_CANCELED.
			try {
			      bitmap = MyBitmap.createBitmap(webview.getWidth(), 
			      									webview.getHeight(), 
			      									Bitmap.Config.ARGB_8888);
			      Canvas canvas = new Canvas(bitmap);
			      webview.draw(canvas);
			} catch (Exception e) {
				finishWithError();
				bitmap = null;
			}
		 }
		 
		 @Override
		 protected Bitmap doInBackground(Void... params) {
			return bitmap;
		 }
		 
		 @Override
		 protected void onPostExecute(Bitmap bytes) {
				// A failed capture has already finished the activity, so nothing more is done.
				if (bytes == null)
					return;
				
				// The capture is of card (cardValue, cardSuit); once cardValue reaches 13 it
				// matches no card and the sheets are complete.
				if (cardValue < 13 && cardSuit < 4) {
					Bitmap card = rounder.getRoundedCornerBitmap(bytes,
							0xFF7F7F7F, cardW, cardH, false);
					if (D.DEBUG)imageview.setImageBitmap(card);
					drawCardToSheet(card, cardValue, cardSuit);
					// Percent done: the last card, value 12 suit 3, gives (4 + 48) * 1.9 = 98.8,
					// cast to 98; the first card gives 1.
					publishProgress(""+ (int)((cardSuit + 1 + cardValue * 4) * 1.9));
					// the next card: the next suit, or the first suit of the next value
					loadSvgImage(path, (cardSuit + 1) % 4, cardValue + (cardSuit + 1) / 4);
				} else {
					publishProgress("99");
					writeCardSets();
					if (pDialog != null && pDialog.isShowing())
						dismissDialog(progress_bar_type);
					finishWithOK();
				}
				// Advances the counters after the next load has been started, so when its capture
				// arrives they name that card. After value 12 suit 3 they become value 13 suit 0,
				// and the following capture takes the finishing branch.
				cardSuit++;
				if (cardSuit == 4) {
					cardValue++;
					cardSuit = 0;
				}

		 }
		 
		 @Override
		 protected void onProgressUpdate(String... progress) {
			  if (pDialog != null && pDialog.isShowing())
				  pDialog.setProgress(Integer.parseInt(progress[0]));
			  
		 }
		 
		 /**
		  * Maps value v to a sheet and row, and suit s to the column. Example in the four-sheet
		  * layout: v = 9 falls in the 7-10 band, so it goes to sheet 2, row 2, drawn at x = cardW
		  * * s, y = cardH * 2.
		  */
		 private void drawCardToSheet(Bitmap card, int v, int s) {
		 int sv;
		 int sn = 0;
		   sv = v;
		   if (cardSizeIndex > 13) {
		    if (sv > 10) {
		     sv -= 11;
		     sn = 3;
		    } else if (sv > 6) {
		     sv -= 7;
		     sn = 2;
		    } else if (sv > 3) {
		     sv -= 4;
		     sn = 1;
		    }
		   } else {
		    if (sv > 6) {
		     sv -= 7;
		     sn = 1;
		    }
		   }
		   sheetCanvas[sn].drawBitmap(card, cardW * s, cardH * sv, null);
		 }

		 private void writeCardSets() {
		  // Writes sheet_0.png through sheet_1.png or sheet_3.png, matching the number of sheets
		  // allocated in onCreate.
		  int setCount = (cardSizeIndex > 13) ? 4 : 2;
		   
		  for (int i = 0; i < setCount; i++) {
			   String tmpImg = String.format("sheet_%d", i) + ".png";
			   try {
					try (FileOutputStream outputStream = openFileOutput(tmpImg, MODE_PRIVATE)) {
						// PNG is lossless, so the quality value 100 has no effect.
						sheet[i].compress(Bitmap.CompressFormat.PNG, 100, outputStream);
					}
			   } catch (IOException e) {
				   finishWithError();
			   }
		   }

		 }
		 private void finishWithOK() {
			 Intent _result = new Intent();
			 setResult(RESULT_OK,_result);
			 finish();
		 }		 
		 private void finishWithError() {
			 Intent _result = new Intent();
			 setResult(RESULT_CANCELED,_result);
			 finish();
		 }

		}

	@Override
	protected void onStop() {
		super.onStop();
		// Dismisses the dialog when the activity leaves the screen, including after finish.
		if (pDialog != null && pDialog.isShowing())
		dismissDialog(progress_bar_type);
	}

 /**
  * Extracts a zip into the files directory, writing each entry under its own name; the stream is
  * read to its end and closed, also on error.
  */
 public void unzip(InputStream in) {
   try {
	    String path = _ctx.getFilesDir().toString(); 
	    // The trailing separator makes the prefix test match only paths inside the folder, not a
	    // sibling folder whose name starts the same way.
	    String basePath = new File(path).getCanonicalPath() + File.separator;
     ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in));
     try {
     ZipEntry ze = null;
     // Any exception, such as an entry that names a directory, stops the remaining entries; it is
     // logged and unzip returns normally.
     while ((ze = zin.getNextEntry()) != null) {
      Log.v("Decompress", "Unzipping " + ze.getName());
      String outName = String.format("%s/%s", path, ze.getName());
      // skip entries that would be written outside the files directory
      if (!new File(outName).getCanonicalPath().startsWith(basePath)) {
       zin.closeEntry();
       continue;
      }
      FileOutputStream fout = new FileOutputStream(outName);
      try {
      // Copies the current entry in 4096-byte chunks; read returns -1 at the end of this entry,
      // not of the whole zip.
      byte[] buffer = new byte[4096];
      int c = zin.read(buffer);
      while (c != -1) {
       fout.write(buffer, 0, c);
       c = zin.read(buffer);
      }
      } finally {
      fout.close();
      }
      zin.closeEntry();
     }
     } finally {
     zin.close();
     }
    } catch (Exception e) {
     Log.e("Decompress", "unzip", e);
    }
	 }


	@Override
	protected Dialog onCreateDialog(int id) {
	 Dialog dialog = null; 
	 switch (id) {
	 // The managed-dialog mechanism builds this once per id; pDialog keeps it for progress updates
	 // and dismissal checks.
	 case progress_bar_type:
	  try {
	     pDialog = new ProgressDialog(this);
	     pDialog.setMessage(getString(R.string.preparing));
	     pDialog.setIndeterminate(false);
	     // A maximum of 100 matches the percent values the task publishes.
	     pDialog.setMax(100);
	     pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);  
	     pDialog.setCancelable(false);
	     // A null format hides the "current/max" count, leaving only the percentage.
	     pDialog.setProgressNumberFormat(null);
	     pDialog.show();
	     dialog = pDialog;
	  } catch(NullPointerException npe) {}
	  break;
	 default:
	 }
	 return dialog;
	}

}
