/*
 * Lets the player replace the card back with a picture from the gallery. Picking the "backCustom"
 * entry disables the screen and opens the image picker. The picked image goes to the crop screen
 * at the card size that cp gives for the orientation's correction preference. The cropped file is
 * then decoded, scaled and saved as a private PNG on a worker thread, behind a progress dialog.
 * Screen size, the FreeCell flag and the key prefix come from the launching intent and are reread
 * in onCreate, onResume and some result paths. The "cardsBack" entry passes these same extras to
 * Grid and closes this screen.
 */
package com.quameto.android.solitaire.klondike;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.util.Log;

import com.droid4you.util.cropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CustomBacks extends PreferenceActivity {

	final static int SELECT_CARDSBACK = 1;
	/**
	 * Request code for the gallery pick; onActivityResult matches on it, so
	 * REQUEST_CODE_CROP_IMAGE must stay different from it.
	 */
	static final int SELECT_PICTURE = 1;
	final static int REQUEST_CODE_CROP_IMAGE = 2;
	/**
	 * Id passed to showDialog and removeDialog; onCreateDialog builds the progress dialog for it.
	 */
	static final int DIALOG_PROGRESS = 1;
	
	int counter = 0;
	int resIndex = 0;
	/**
	 * Screen size read from the intent extras, 480 and 320 when absent; a width greater than the
	 * height selects the landscape correction preference.
	 */
	int SCREEN_WIDTH;	
	int SCREEN_HEIGHT;
	/**
	 * Pixel size that the crop and the final scaling aim for. It is set from cp with the
	 * correction before the crop starts, or when the crop result arrives.
	 */
	float targetWidth;	
	float targetHeight;
	
	static RoundedBitmap round = new RoundedBitmap();
	
	boolean _isFreeCellCardset;
	
	/**
	 * Rebuilt from the intent extras in onCreate and onResume; it supplies the card size and the
	 * range of sized file names to delete.
	 */
	CardsParameters cp;
	
	/**
	 * Picked image that the crop screen reads.
	 */
	private Uri mImageCaptureInUri;
	/**
	 * File the crop screen writes to; processSelectedPicture reads it and then deletes it.
	 */
	private Uri mImageCaptureOutUri;
	private final Handler mHandler = new Handler();
		
	Intent _data;
		
	/**
	 * Static, so it is shared by all instances and each read from the intent overwrites it; it
	 * starts every preference key and file name written here.
	 */
	static String _prefix;
	
	/**
	 * Returns a .jpg File in the mypics folder on external storage, named by the prefix plus the
	 * current milliseconds, with "IMG_" for a null or empty prefix; "SHRT_CROP_" gives
	 * SHRT_CROP_<millis>.jpg. The file is created here only when one of that name already exists,
	 * in which case it is deleted and recreated empty; otherwise the caller creates it.
	 */
	private File createNewFile(String prefix) {
		if (prefix == null || "".equalsIgnoreCase(prefix)) {
			prefix = "IMG_";
		}
		File directory = new File(Environment.getExternalStorageDirectory() + "/mypics/");
		
		// create directory if it doesn't exist
		if (!directory.exists()) {
			// mkdir creates only the mypics level under the external storage root.
			directory.mkdir();
		}
		File newFile = new File(directory,prefix + System.currentTimeMillis() + ".jpg");
		if(newFile.exists())
		{
			newFile.delete();
			try{
				newFile.createNewFile();
			}
			catch (IOException e) {
				Log.d("CardsBack", "Crash at createNewFile");
			}
		}
		return newFile;
	}
	
	/**
	 * Starts CropImage on the picked image with both the output size and the aspect set to the
	 * target card size, so the crop frame has the card's proportions. With return-data false, the
	 * cropped image is written to mImageCaptureOutUri instead of being returned in the result
	 * intent.
	 */
	private void doCrop() {
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("imageUri", mImageCaptureInUri);
		intent.putExtra("outputX", (int)targetWidth);
		intent.putExtra("outputY", (int)targetHeight);
		intent.putExtra("aspectX", (int)targetWidth);
		intent.putExtra("aspectY", (int)targetHeight);								
		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra("output", mImageCaptureOutUri);	
		
		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}

	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
			    
	    if (requestCode == SELECT_PICTURE && resultCode == Activity.RESULT_OK) {
		    _data = data;	
		    
        	mImageCaptureInUri = data.getData();
        	        	
        	// The crop output file has to exist before CropImage writes to its URI, so it is
        	// created explicitly here.
        	File newFile = createNewFile("SHRT_CROP_");
        	try {
        		newFile.createNewFile();
			}
        	catch (IOException e) {				
				Log.d("CardsBack", "Crash at onActivityResult");
			}
        	mImageCaptureOutUri = Uri.fromFile(newFile);
        	
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CustomBacks.this);
    			String customCorrection;
    			// Equal width and height count as vertical. The preference holds a decimal string
    			// and defaults to "0"; a non-numeric value makes parseInt throw.
    			if(SCREEN_WIDTH > SCREEN_HEIGHT) {/*horizontall layout*/
    				customCorrection = prefs.getString("cardsCorrection", "0");
    			} else {/*vertical layout*/
    				customCorrection = prefs.getString("cardsVCorrection", "0");
    			}
    			
    			int correction = Integer.parseInt(customCorrection);
    			
			targetWidth = cp.getCardsWidth(correction);
			targetHeight = cp.getCardsHeight(correction);

        	doCrop();
	    }	
	    else if (requestCode == REQUEST_CODE_CROP_IMAGE && resultCode == Activity.RESULT_OK) {
	        if (resultCode == Activity.RESULT_OK) {
	        	
	        	// A null URI means the fields set before cropping are gone. The URI is then read
	        	// from the result's "output" extra, and the screen data and target size are
	        	// rebuilt the same way as on the pick path.
	        	if(mImageCaptureOutUri == null) {
		        	Bundle extras = data.getExtras();
		        	mImageCaptureOutUri = (Uri) extras.getParcelable("output");
		        	
		    		Intent intent = getIntent();
		    		
		    		SCREEN_WIDTH = intent.getIntExtra("SCREEN_WIDTH", 480);
		    		SCREEN_HEIGHT = intent.getIntExtra("SCREEN_HEIGHT", 320);		    		
		    		_isFreeCellCardset = intent.getBooleanExtra("IS_FREECELL", false);		    		
    				_prefix = intent.getStringExtra("PREFIX");
    				
		        	
		    		cp = new CardsParameters(SCREEN_WIDTH, SCREEN_HEIGHT, _isFreeCellCardset);		    		

		    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CustomBacks.this);
	    			String customCorrection;
	    			if(SCREEN_WIDTH > SCREEN_HEIGHT) {/*horizontall layout*/
	    				customCorrection = prefs.getString("cardsCorrection", "0");
	    				
	    			} else {/*vertical layout*/
	    				customCorrection = prefs.getString("cardsVCorrection", "0");
	    			}
	    			
	    			int correction = Integer.parseInt(customCorrection);
		    		
	    			
	    			targetWidth = cp.getCardsWidth(correction);
	    			targetHeight = cp.getCardsHeight(correction);
	        	}
	        	// Decoding and saving run off the UI thread; the dialog cannot be cancelled and is
	        	// removed when processSelectedPicture finishes.
	        	showDialog(DIALOG_PROGRESS);
	                new Thread() {
	                    @Override
	                    public void run() {
	                    	processSelectedPicture();
	                    }
	                }.start();
	        } 
	        else if (resultCode == Activity.RESULT_CANCELED) {
	        	
	        	 getPreferenceScreen().setEnabled(true);
	        } else {
	        	MyBitmap.showNoMemoryAlert(this, true);
	        }
	    }
	    else {
	    	 getPreferenceScreen().setEnabled(true);
	    }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.backs);
		Intent intent = getIntent();
		
		SCREEN_WIDTH = intent.getIntExtra("SCREEN_WIDTH", 480);
		SCREEN_HEIGHT = intent.getIntExtra("SCREEN_HEIGHT", 320);				
		_isFreeCellCardset = intent.getBooleanExtra("IS_FREECELL", false);		
		_prefix = intent.getStringExtra("PREFIX");		
    		
		cp = new CardsParameters(SCREEN_WIDTH, SCREEN_HEIGHT, _isFreeCellCardset);
	}
	
    
	@Override
    protected void onResume(){
		super.onResume();		
		Intent intent = getIntent();
		
		SCREEN_WIDTH = intent.getIntExtra("SCREEN_WIDTH", 480);
		SCREEN_HEIGHT = intent.getIntExtra("SCREEN_HEIGHT", 320);		
		_isFreeCellCardset = intent.getBooleanExtra("IS_FREECELL", false);		
		_prefix = intent.getStringExtra("PREFIX");		
        	
		cp = new CardsParameters(SCREEN_WIDTH, SCREEN_HEIGHT, _isFreeCellCardset);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    switch (id) {
	    case DIALOG_PROGRESS: {
	        ProgressDialog dialog = new ProgressDialog(this);
	        dialog.setMessage(getString(R.string.procbackgr));
	        dialog.setCancelable(false);
	        dialog.setIndeterminate(true);
	        return dialog;
	    }
	    default:
	        return super.onCreateDialog(id);
	    }	    
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		boolean result = false;
		String key = preference.getKey();
		if (key != null)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			
			if (key.equals("backCustom")) {
				
				// The screen stays disabled through the whole pick, crop and processing chain,
				// which blocks a second pick; onActivityResult and processSelectedPicture enable
				// it again.
				getPreferenceScreen().setEnabled(false);;
				
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			        startActivityForResult(intent, SELECT_PICTURE);
				
				result = true;
			}
			else if (key.equals("cardsBack")) {
				// Grid receives the same prefix, screen size and FreeCell flag that this screen
				// was started with, and this screen finishes right after.
				Intent intent = new Intent(this, Grid.class);
				
				intent.putExtra("PREFIX", _prefix);
				intent.putExtra("SCREEN_WIDTH", SCREEN_WIDTH);
				intent.putExtra("SCREEN_HEIGHT", SCREEN_HEIGHT);				
				intent.putExtra("IS_FREECELL", _isFreeCellCardset);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
								
				editor.commit();
				finish();
				result = true;
			}

		}
		return result;
	}
	
	/**
	 * Runs on the worker thread. It stores 10 under prefix+"backIndex", then decodes the cropped
	 * file at a reduced sample size and scales it to the target. It writes the result as
	 * prefix+"customBack.png" in private storage, deletes older sized files and the crop file, and
	 * finally enables the screen again on the UI thread.
	 */
	void processSelectedPicture() {
        	if(getContentResolver() == null) {
        		Log.d("CardsBack", "getContentResolver() == null");
        	}
        	if(mImageCaptureOutUri == null) {
        		Log.d("CardsBack", "mImageCaptureOutUri == null");
        	}
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CustomBacks.this);
    		SharedPreferences.Editor editor = prefs.edit();
    		
			Intent intent = getIntent();
			_prefix = intent.getStringExtra("PREFIX");
    		// This write is committed before decoding starts, so it is already stored when a later
    		// step returns or throws.
    		editor.putInt(_prefix + "backIndex", 10);
    		editor.commit();
    		    		    		
    		try{
            	Uri imageFileUri = mImageCaptureOutUri; 

            	InputStream imageFileInputStream = getContentResolver().openInputStream(imageFileUri);
     		
    			BitmapFactory.Options opts = new BitmapFactory.Options();			
                // The first pass reads only the image bounds into opts; the stream is then closed,
                // and MyBitmap.decodeFile reads the URI again for the pixels.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(imageFileInputStream, null, opts);
                			
                double targetRatio = targetWidth/targetHeight;                
                double originalBitmapRatio = (float)opts.outWidth/(float)opts.outHeight;
                
                double scale;
                // The side that fits the target ratio sets the scale: an image wider than the
                // target ratio is matched on height, any other on width. A 2000x3000 image for a
                // 100x150 target has equal ratios, so width is used and scale = 2000/100 = 20.
                if (targetRatio < originalBitmapRatio)
                {
                	// Target dimensions are fit to height
                	scale = opts.outHeight / targetHeight;
       			}
                else
                {
                	// Target dimensions are fit to width
                	scale = opts.outWidth / targetWidth;
                }
                
                opts.inJustDecodeBounds = false;
                // RGB_565 uses two bytes per pixel and keeps no alpha.
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                // inSampleSize is the largest power of two not above scale, capped at 64, so the
                // fitted side still decodes at least at target size. Scale 20 gives 16, and a
                // 2000x3000 image decodes to about 125x187.
                if (scale >= 64) opts.inSampleSize = 64;
                else if (scale >= 32) opts.inSampleSize = 32;
                else if (scale >= 16) opts.inSampleSize = 16;
                else if (scale >= 8) opts.inSampleSize = 8;
                else if (scale >= 4) opts.inSampleSize = 4;
                else if (scale >= 2) opts.inSampleSize = 2;
                else opts.inSampleSize = 1;
                
                imageFileInputStream.close();
                Bitmap bm = MyBitmap.decodeFile(this, imageFileUri, null, opts);
                if (bm == null)
                {
                	MyBitmap.showNoMemoryAlert(this, true);
                	return;
                }
                
                double scaleHeight, scaleWidth;
                // The same side is fitted again on the decoded bitmap to get the remaining factor;
                // in the example, 100/125 gives 0.8.
                if (targetRatio < originalBitmapRatio)
                {
                	// Target dimensions are fit to height
                	scaleHeight = scaleWidth = targetHeight/bm.getHeight();
       			}
                else
                {
                	// Target dimensions are fit to width
                	scaleHeight = scaleWidth = targetWidth/bm.getWidth();
                }
                
                Bitmap scaledBm = MyBitmap.resizeBitmap(bm, targetHeight, targetWidth, scaleWidth);
                if (scaledBm == null)
                {
                	MyBitmap.showNoMemoryAlert(this, true);
                	return;
                }
                bm = scaledBm;

                if (bm != null){
    		    	try{
	            		// PNG is lossless, so the quality value 100 does not change the output;
	            		// MODE_PRIVATE replaces any earlier file of that name.
	            		try (FileOutputStream out = openFileOutput(_prefix + "customBack.png", MODE_PRIVATE)) {
	            			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
	            			out.flush();
	            		}
    			
	    				editor.commit();
			    	
	    			// Deletes files named prefix + "WxH" + "customBack.png", in both orientations,
	    			// for each index of D's tables from 0 through cp.getCorrectedIndex(1). For a
	    			// 60x90 entry, both p60x90customBack.png and p90x60customBack.png are removed.
	    			// A failed delete is logged and the loop goes on.
	    			for(int i=0; i<=cp.getCorrectedIndex(1); i++) {
	    					String nameH = _prefix + String.format("%dx%d", (int)D.cardWidthForResolution[i], (int)D.cardHeightForResolution[i]) + "customBack.png";				
	    					try{    				    
	    						deleteFile(nameH);
	    					}
	    					catch (Exception e) {
	    						Log.d("CardsBack", "Cant delete nameH");
	    					}
	    					
	    					String nameV = _prefix + String.format("%dx%d", (int)D.cardHeightForResolution[i], (int)D.cardWidthForResolution[i]) + "customBack.png";
	    					try{
	  				    			deleteFile(nameV);
	    					}
	    					catch (Exception e) {
	    						Log.d("CardsBack", "Cant delete nameV");
	    					}
	    				}
	    			}
        			catch (Exception e) {
        				Log.d("CardsBack", "Crash at processSelectedPicture()1");
					}
    			}
                
                // The crop output is a file URI made by Uri.fromFile, so its path names the
                // temporary file, which is removed once the PNG is saved.
                if(mImageCaptureOutUri != null) {
                	File file = new File(mImageCaptureOutUri.getPath());
                	if(file != null && file.exists()) {
                		file.delete();
                	}
                }
                
                bm.recycle();
                bm = null;
    		}
    		catch(Exception ex){					
    				Log.d("CardsBack", "Crash at processSelectedPicture()2");
    				ex.printStackTrace();
    		}

    		// Reached after the try finishes or after its exception is caught; the view change and
    		// the dialog removal must run on the UI thread.
    		runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_PROGRESS);
                getPreferenceScreen().setEnabled(true);
            }
        });
   	}
}
