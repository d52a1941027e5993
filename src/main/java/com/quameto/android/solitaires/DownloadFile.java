/*
 * Downloads a card set, either one sheet or a zip of sheets, into private storage and installs it.
 * startForResult builds the address and file name from the current card size and starts the
 * activity, which locks the orientation and runs DownloadFileFromURL. The task streams the body
 * into a temporary file behind a percentage dialog. finalizeDownload then renames the file, unzips
 * it when needed and loads the sheets; on success the activity sets RESULT_OK and finishes. A
 * failure shows an alert, held back while the activity is paused, whose button finishes the
 * activity.
 */
package com.quameto.android.solitaires;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quameto.android.solitaire.klondike.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadFile extends Activity{
	/**
	 * Dialog id for the horizontal download progress bar.
	 */
	public	static final int progress_bar_type = 0; 
	static final int REQUEST_CODE = 15085;
	/**
	 * Every download is written under this name first and renamed to CARDSET_NAME only after the
	 * stream has completed.
	 */
	private static final String tempName = "cardset.bin";
	private ProgressDialog pDialog;
	private Context _ctx;
	private String _url;
	private String _name;
	/**
	 * Set by the background download and by the loader's failure callback; finalizeDownload reads
	 * it to choose between installing and showing the error alert.
	 */
	public boolean error;
	/**
	 * Index into D's size tables. applyCardset reads the card size from it, and a value above 13
	 * makes finalizeDownload unzip the file.
	 */
	private int cardSizeIndex;
	private String _prefix;
	private int cardsetType;
	SharedPreferences prefs;

	/**
	 * The address of a download, or, when the "cardsets.server" setting names one, the same path
	 * on that server (runs and tests point it at a server on this machine).
	 */
	static String serverUrl(String url) {
		String server = System.getProperty("cardsets.server");
		// This is a system property, not a stored preference. Without it, or for a null url, the
		// url is returned as given; replace swaps every occurrence of the fixed prefix.
		return server == null || url == null ? url : url.replace("https://cardsets.example", server);
	}

	/**
	 * Downloads the card set of the given type at the current card size (one sheet, or a zip of
	 * four); on success its sheets draw the cards and it becomes the selected set.
	 */
	public static void startForResult(Activity activity, int cardsetIndex) {
		CardsParameters cp = CardsParameters.cardsParameters;
		int w = cp.getCardWidth();
		int h = cp.getCardHeight();
		// Searches linearly for the index whose width and height both equal the current card size.
		// The size must be in D's tables, or the index runs past the end and the array access
		// throws.
		int sizeIndex = 0;
		while (D.cardWidthForResolution[sizeIndex] != w || D.cardHeightForResolution[sizeIndex] != h) sizeIndex++;
		String suffix = cp.getCardsetSuffix(w, h);
		Intent intent = new Intent(activity, DownloadFile.class);
		intent.putExtra("URL", serverUrl(cp.getCardsetFileURLPrefix(cardsetIndex) + suffix));
		// A zip is saved as "cards" plus the suffix and unpacked later; a single sheet goes
		// straight to the file name used for saved sheet 0.
		intent.putExtra("CARDSET_NAME", suffix.endsWith(".zip") ? "cards" + suffix : CardsParameters.getSavedSheetFileName(0, w, h));
		intent.putExtra("CARDS_SIZE", sizeIndex);
		intent.putExtra("PREFIX", "klondike");
		intent.putExtra("CARDSET_TYPE", cardsetIndex);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}
	
	/**
	 * An error alert raised while the activity is paused is stored in _pendingAlert instead of
	 * being shown, and onResume runs it.
	 */
	private boolean _isPaused;
	private Runnable _pendingAlert;
	
	/**
	 * Fixes the requested orientation to the current one so that rotation does not restart the
	 * activity during the download. The API level is parsed from Build.VERSION.SDK, with 0 if
	 * parsing fails. From GINGERBREAD on, the sensor variants still let the device turn 180
	 * degrees; older levels get the fixed orientation. Any other orientation value leaves the
	 * setting unchanged.
	 */
	private void mLockScreenRotation()
	{
		// Stop the screen orientation changing during an event
	   switch (this.getResources().getConfiguration().orientation)
	   {
	      case Configuration.ORIENTATION_PORTRAIT:
	    	  int currentapiVersion = 0;
	    	  try{
	    		  currentapiVersion = Integer.parseInt(Build.VERSION.SDK);
	    	  } catch (NumberFormatException e){
	    		  e.printStackTrace();
	    	  }
	    	if (currentapiVersion >= android.os.Build.VERSION_CODES.GINGERBREAD){
	    		new OrientationHelper().setPortraitOrientation(this);
	    	   } else { 
		       this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    	   }
	         break;
	      case Configuration.ORIENTATION_LANDSCAPE:
	    	  currentapiVersion = 0;
	    	  try{
	    		  currentapiVersion = Integer.parseInt(Build.VERSION.SDK);
	    	  } catch (NumberFormatException e){
	    		  e.printStackTrace();
	    	  }
	    	if (currentapiVersion >= android.os.Build.VERSION_CODES.GINGERBREAD){
	    		new OrientationHelper().setLandscapeOrientation(this);
	         } else { 
	        		 this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	         }
	         break;
	   }   
	}
	
	class OrientationHelper {
		   public void setPortraitOrientation(Activity aInstance) {
			   aInstance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);  
		   } 
		   public void setLandscapeOrientation(Activity aInstance) {
			   aInstance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);  
		   }
		}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _ctx = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(_ctx);
    
        Intent intent = getIntent();
		_url = intent.getStringExtra("URL");
		_name = intent.getStringExtra("CARDSET_NAME");
		_prefix = getIntent().getStringExtra("PREFIX");
		cardSizeIndex = intent.getIntExtra("CARDS_SIZE", 0);
		cardsetType = intent.getIntExtra("CARDSET_TYPE", -1);
		
		 mLockScreenRotation();
		new DownloadFileFromURL().execute(_url); 
    }
     
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case progress_bar_type: 
        	try{
            pDialog = new ProgressDialog(this);
	            pDialog.setMessage(getString(R.string.downloading));
	            pDialog.setIndeterminate(false);
	            pDialog.setMax(100);
	            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	            pDialog.setCancelable(false);
	            pDialog.setProgressNumberFormat(null);
	            pDialog.show();
            return pDialog;
        	}
        	catch (NullPointerException e) {
			}
        default:
            return null;
        }
    }

	@Override
	protected void onPause() {
		_isPaused = true;
		super.onPause();
	}

	@Override
    public void onResume() {
		super.onResume();
		_isPaused = false;
		// The pending alert is cleared before it runs, so it runs once; if the activity is paused
		// again, the alert stores itself anew.
		if (_pendingAlert != null) { Runnable r = _pendingAlert; _pendingAlert = null; r.run(); }
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dismisses a showing progress dialog when the activity stops; onPostExecute checks
		// isShowing again before its own dismiss.
		if (pDialog != null && pDialog.isShowing()) dismissDialog(progress_bar_type);
	}

	/**
	 * Runs one download. The dialog opens before the background work starts, and the result string
	 * is always null.
	 */
	public class DownloadFileFromURL extends AsyncTask<String, String, String> {
		 
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(progress_bar_type);
        }
        
        @Override
        protected String doInBackground(String... f_url) {
        	error = false;
            int count;
            FileOutputStream fos = null;
            InputStream input = null;
            try {
                error = false;
                byte data[] = new byte[4096];
                fos = _ctx.openFileOutput(tempName, MODE_PRIVATE);
                
                URL url = new URL(f_url[0]);
                URLConnection conection = url.openConnection();
                conection.connect();                
               
                int lenghtOfFile = conection.getContentLength();
                // When the length is unknown, the dialog turns indeterminate on the UI thread and
                // no progress is published.
                if (lenghtOfFile <= 0) runOnUiThread(() -> { if (pDialog != null) pDialog.setIndeterminate(true); });
     
                input = conection.getInputStream();
 
                long total = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    if (lenghtOfFile > 0) publishProgress(""+(int)((total*100)/lenghtOfFile));
                    fos.write(data, 0, count);
                }              
                fos.flush();
                fos.close();
 
                input.close();
                System.gc(); 
            } catch (Exception e) {
            	try{
            		_ctx.deleteFile(tempName);
            		error = true;
            	} 
            	catch (Exception ignored) {
            		_ctx.deleteFile(tempName);
            		error = true;
            	}
            } finally {
            	try { if (fos != null) fos.close(); } catch (Exception ignored) {}
            	try { if (input != null) input.close(); } catch (Exception ignored) {}
            }
            finalizeDownload();
            return null;
        }
 
        /**
         * Updating progress bar
         * */
        @Override
        protected void onProgressUpdate(String... progress) {
        	// Progress arrives as a string and is parsed back to the 0 to 100 percentage.
        	if (pDialog != null && pDialog.isShowing()) pDialog.setProgress(Integer.parseInt(progress[0])); 
        }
 
        /**
         * After completing background task
         * Dismiss the progress dialog after the file was downloaded
         * **/
        @Override
        protected void onPostExecute(String file_url) {
        	if (pDialog != null && pDialog.isShowing())
        		dismissDialog(progress_bar_type);
        }

	    /**
	     * Do unzip here
	     */
		public void unzip(File zipFilePath) {
			ZipInputStream zin = null;
			FileOutputStream fout = null;

			try {				
				String destinationPath = _ctx.getFilesDir().toString();
				
				String zipFilePathStr = String.format("%s/%s", destinationPath, zipFilePath.getPath());  
				 
				FileInputStream fin = new FileInputStream(zipFilePathStr);    

			 	zin = new ZipInputStream(fin);  
		 	
			 	ZipEntry ze = null;  

			 	while ((ze = zin.getNextEntry()) != null) {  
	
					Log.v("Decompress", "Unzipping " + ze.getName());  
	
					String name = String.format("%s/%s", destinationPath, ze.getName());  
					
					String canonicalDestination = new File(destinationPath).getCanonicalPath();
					if (!new File(name).getCanonicalPath().startsWith(canonicalDestination + File.separator)) {
						Log.w("Decompress", "Skipping " + ze.getName());
						zin.closeEntry();
						continue;
					}
					
					fout = new FileOutputStream(name);    
					
					final int BUFFERSIZE = 4096;		
											
					byte[] buf = new byte[BUFFERSIZE];  
					int n = -1;  
			
					n = zin.read(buf); 
					// Copies until read returns -1, which marks the end of this entry, not of the
					// whole zip.
					while ((n) != -1)  {
						fout.write(buf, 0, n);
						n = zin.read(buf);
					}  
	       
					zin.closeEntry(); 
					fout.close(); 
			    	
				}//end of while  
	
				zin.close(); 
						
				new File(zipFilePathStr).delete();
			} catch (Exception e) {			
				Log.e("Decompress", "unzip", e);
			} finally {
				try { if (fout != null) fout.close(); } catch (Exception ignored) {}
				try { if (zin != null) zin.close(); } catch (Exception ignored) {}
			}
	    }
		
		/** The downloaded sheets draw the cards from now on, and their set becomes the selected one. */
		private void applyCardset() {
			// The loader gets the size for cardSizeIndex. Its success callback installs the
			// sheets, selects the set when a type was passed, clears the requested index, returns
			// RESULT_OK and finishes. Its failure callback sets error and calls finalizeDownload
			// again, which then goes straight to the alert.
			int w = (int) D.cardWidthForResolution[cardSizeIndex];
			int h = (int) D.cardHeightForResolution[cardSizeIndex];
			new CardsetProvider.CardsetLoader(w, h, (cardW, cardH, sheets) -> {
				CardsParameters.cardsParameters.setCardsDesign(cardW, cardH, sheets);
				if (cardsetType >= 0) CardsParameters.cardsParameters.setSelectedCardset(cardsetType);
				CardsetProvider.setRequestedCardsetIndex(-1);
				setResult(RESULT_OK);
				finish();
				return true;
			}, () -> {
				error = true;
				finalizeDownload();
			});
		}

		/**
		 * Without an error, the temporary file must exist and is renamed to the set's name; a
		 * missing file becomes an error. This is called from the background task, and again by the
		 * loader's failure callback.
		 */
		private void finalizeDownload() {
			if(error == false) {
				File temp = _ctx.getFileStreamPath(tempName);
				if (temp.exists() == false) error = true;
				else {
					File newPath = _ctx.getFileStreamPath(_name);
					temp.renameTo(newPath);
				}
			}
			if(error == true) {
				runOnUiThread(new Runnable() {
			        @Override
			        public void run() {
					// While paused, the alert waits and is shown when the activity resumes.
					if (_isPaused) { _pendingAlert = this; return; }
			        AlertDialog.Builder localBuilder = new AlertDialog.Builder(DownloadFile.this);
			        localBuilder.setMessage(getString(R.string.downCardsetError));	        
			        localBuilder.setNeutralButton(getString(R.string.close), 
			        		new DialogInterface.OnClickListener() {
		                	@Override
		                	public void onClick(DialogInterface dialog, int whichButton) {
		                		// Closing the alert clears the requested set and finishes without
		                		// setting a result, so the caller receives RESULT_CANCELED.
		                		CardsetProvider.setRequestedCardsetIndex(-1);
		                		finish();
		                	}
		              }
			        )
			         .setIcon(R.drawable.icon)
			         .create()
			         .show();
			        }
				});
			}
			else {
				// A value above 13 is unpacked here, on the thread that called finalizeDownload,
				// before the sheets are loaded.
				if(cardSizeIndex > 13) {
					unzip(new File(_name));
				}
				SharedPreferences.Editor editor = prefs.edit();
				// Sets prefix+"lcardshown" to true before loading starts; applyCardset then runs
				// on the UI thread.
				editor.putBoolean(_prefix + "lcardshown", true);
				editor.commit();
				runOnUiThread(this::applyCardset);
			}
		}
    }
}
