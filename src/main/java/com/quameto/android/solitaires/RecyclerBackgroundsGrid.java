/*
 * Shows the background choices as a grid of previews and applies the one the user taps. Item 0
 * picks a gallery photo that is cropped to the screen size, item 1 opens a color picker, items 2
 * and 3 use bundled drawables, and higher positions are downloaded over HTTPS while the tapped
 * cell's progress indicator shows progress. Each choice first records a requested name in
 * BackgroundsProvider and locks the screen orientation. The bitmap paths decode, scale and save
 * the image as a private JPEG, then applyChanges turns the requested name into the selected one,
 * while failures and cancels go through discardChanges. Both endings refresh the grid and unlock
 * orientation.
 */
package com.quameto.android.solitaires;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.adwhirl.util.AdWhirlUtil;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.quameto.android.solitaire.klondike.R;
import com.quameto.android.solitaires.crop.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Receives taps from the grid adapter and colors from ColorPickerDialog, and routes each to one of
 * the apply paths chosen by adapter position.
 */
public class RecyclerBackgroundsGrid extends SolitaireStubActivity implements RecyclerViewAdapter.OnItemSelected, ColorPickerDialog.OnColorChangedListener {
    /**
     * onActivityResult dispatches on these codes: the first comes back from the gallery picker,
     * the second from CropImage once it has written the custom background file.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 1;
    private static final int REQUEST_CODE_APPLY_CHANGES = 3;

    /**
     * Set by getAllItemList; index i of this list matches index i of
     * BackgroundsProvider.backgroundsSet, and the adapter positions use the same numbering.
     */
    List<RecyclerItemObject> allItems;
    GridLayoutManager lLayout;

    /**
     * Static, so it is shared by every instance of this activity. onPreExecute sets it,
     * onPostExecute and onCancelled clear it, and while it is set onItemSelected ignores taps.
     */
    private static boolean downloadInProgress = false;

    /**
     * Called by the color picker for item 1: a solid color means the image background is switched
     * off and colors adapt, then the theme is rebuilt before applyChanges commits the requested
     * name.
     */
    @Override
    public void colorChanged(int color) {
        CardGameApplication.getAppPrefsEditor().putBoolean("backgroundOn", false).apply();
        switchAdaptiveColors(true);
        Utils.applyNewColorTheme();
        applyChanges();
    }

    /**
     * Writes the preference that tells the app whether to derive theme colors from the background
     * image.
     */
    private void switchAdaptiveColors(boolean isActive) {
        CardGameApplication.getAppPrefsEditor().putBoolean("extractColorsFromBackground", isActive).apply();
    }


    /**
     * Dialog id 0 is a modal, indeterminate "downloading" spinner; any other id yields no dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 0:
            ProgressDialog pdp = new ProgressDialog(this);
            pdp.setMessage(getString(R.string.downloading));
            pdp.setCancelable(false);
            pdp.setIndeterminate(true);
            return pdp;
        default:
            return null;
        }
    }

    /**
     * The toolbar's up arrow behaves like the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        this.onBackPressed();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        lifecycleBlockFor("onCreate", () -> {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.recycler_grid);

            {
                Toolbar toolbar = findViewById(R.id.solitaireToolbar);
                setSupportActionBar(toolbar);

                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setDisplayShowHomeEnabled(true);
                }
            }

            // Previews take 40% of each screen dimension; on a 1080x1920 screen that is 432x768,
            // and the grid below then gets 1080 / 432 = 2 columns.
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            BackgroundsProvider.imageWidth = (int) ( dm.widthPixels * 0.4 );
            BackgroundsProvider.imageHeight = (int)( dm.heightPixels * 0.4 );
            BackgroundsProvider.backgroundsProvider.loadBackgrounds();

            // getAllItemList sizes the list from backgroundsSet, so it has to follow
            // loadBackgrounds.
            List<RecyclerItemObject> backgrounds = getAllItemList();
            lLayout = new GridLayoutManager(this, dm.widthPixels / BackgroundsProvider.imageWidth);

            final RecyclerView rView = (RecyclerView) findViewById(R.id.recycler_view);
            rView.setHasFixedSize(true);
            rView.setLayoutManager(lLayout);

            // The adapter must be attached before fillList, because fillList reads it back from
            // the RecyclerView.
            RecyclerViewAdapter rcAdapter = new BackgroundsViewAdapter(backgrounds, this);
            rView.setAdapter(rcAdapter);

            fillList(backgrounds);

            String currentBackground = BackgroundsProvider.getSelectedName();

            // One-element array so the lambda posted below can read the index found by the loop.
            final int[] scrollPosition = new int[] {-1};

            for (BackgroundsProvider.BackgroundEntry entry : BackgroundsProvider.backgroundsSet) {
                if ((entry.title != null) && entry.title.equals(currentBackground)) {
                    // indexOf gives the first entry equal to the match, so with duplicate entries
                    // the grid scrolls to the earliest one.
                    scrollPosition[0] = BackgroundsProvider.backgroundsSet.indexOf(entry);
                    break;
                }
            }

            if (scrollPosition[0] >= 0) {
                // Posted to the view's queue so the scroll starts after onCreate has finished
                // setting up the grid.
                rView.post(() -> scrollTo(scrollPosition[0]));
            }
        });
    }


    /**
     * Position -1 (no adapter position) is ignored. The tap is logged before the download check,
     * so taps during a download are still logged.
     */
    public void onItemSelected(int position) {
        if (position == -1)
            return;

        String bgName = BackgroundsProvider.backgroundsSet.get(position).title;
        Utils.logAppItemSelected("Background selected", bgName + " (pos." + position + ")");

        if (downloadInProgress)
            return;

        // Re-tapping the current or pending entry does nothing, except at positions 0 and 1, so
        // the user can pick another photo or another color at any time.
        if ((BackgroundsProvider.getSelectedName().equals(bgName) || BackgroundsProvider.getRequestedName().equals(bgName)) && 
            (position > 1))
            return;

        // The requested name is set before the adapter refresh, so the grid can show the tapped
        // cell as pending.
        BackgroundsProvider.setRequestedName(bgName);

        RecyclerView rView = (RecyclerView) findViewById(R.id.recycler_view);

        scrollTo(position);

        postAndNotifyAdapter(rView);

        // Only the download path (positions above 3) calls this listener; the other positions
        // finish through onActivityResult, colorChanged or processSelectedPicture.
        updateCurrentBackground(position, (requestStatus) -> {
            if (requestStatus != RESULT_OK) {
                return;
            }

            // The downloaded file is decoded by path (isAsset true), scaled to the screen and
            // saved as the custom background, and adaptive colors are turned on.
            processSelectedPicture(-1, "downloadedBackground.jpg", true);
            switchAdaptiveColors(true);
        });
    }


    /**
     * Smooth-scrolls so the item at position ends up at the top of the grid. The scroller is built
     * in a posted runnable so it runs after any pending layout.
     */
    private void scrollTo(int position) {
        RecyclerView rView = (RecyclerView) findViewById(R.id.recycler_view);

        rView.post(() -> {
            LinearSmoothScroller smoothScroller = new LinearSmoothScroller(CardGameApplication.getAppContext()) {
                @Override
                protected int getVerticalSnapPreference() {
                    // make items snap to top of view
                    return LinearSmoothScroller.SNAP_TO_START;
                }
            };
            smoothScroller.setTargetPosition(position);

            rView.getLayoutManager().startSmoothScroll(smoothScroller);
        });
    }

    /**
     * Opens the credits link of an entry in a viewer app; links that are empty or lack an "http"
     * prefix are ignored.
     */
    public void onItemLinkSelected(int position) {
        if (position == -1)
            return;

        String url = BackgroundsProvider.backgroundsSet.get(position).creditsLink;

        if (url.isEmpty() || !url.startsWith("http"))
            return;
        Intent j = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(j);
    }

    /**
     * Builds one row per background entry, all sharing a single blank bitmap as a placeholder
     * until real previews arrive.
     */
    private List<RecyclerItemObject> getAllItemList() {
        List<RecyclerItemObject> allItems = new ArrayList<>();

        Bitmap bgDefPicLoader = MyBitmap.createBitmap(BackgroundsProvider.imageWidth, BackgroundsProvider.imageHeight, Bitmap.Config.ARGB_8888);

        int bundlesCount = BackgroundsProvider.backgroundsSet.size();

        for (int i = 0; i < bundlesCount; i++) {
            allItems.add(new RecyclerItemObject(bgDefPicLoader));
        }

        this.allItems = allItems;
        return allItems;
    }

    /**
     * Replaces the first four rows with the built-in choices, so backgroundsSet must hold at least
     * four entries. Rows 0, 2 and 3 get drawn previews, and row 1 gets a blank bitmap labelled
     * Solid.
     */
    private void fillList(List<RecyclerItemObject> items) {
        RecyclerItemObject custom = new RecyclerItemObject(createPreview(0));
        custom.setName(getString(R.string.pref_Custom));
        items.set(0, custom);

        custom = new RecyclerItemObject(Bitmap.createBitmap(BackgroundsProvider.imageWidth, BackgroundsProvider.imageHeight, Bitmap.Config.ARGB_8888));
        custom.setName(getString(R.string.pref_Solid));
        items.set(1, custom);

        custom = new RecyclerItemObject(createPreview(2));
        custom.setName(getString(R.string.pref_DefPattern));
        items.set(2, custom);

        custom = new RecyclerItemObject(createPreview(3));
        custom.setName(getString(R.string.pref_LegPattern));
        items.set(3, custom);

        RecyclerView rView = (RecyclerView) findViewById(R.id.recycler_view);
        RecyclerViewAdapter adapter = (RecyclerViewAdapter) rView.getAdapter();

            // Posted so the adapter is marked full and redrawn after the current layout pass, once
            // all four built-in rows are in place.
            rView.post(() -> {
                adapter.setListFull(true);
                adapter.notifyDataSetChanged();
            });
    }



    /**
     * RecyclerView rejects notifyDataSetChanged while it computes a layout, so this re-posts
     * itself until the layout has finished and then refreshes the whole list.
     */
    private void postAndNotifyAdapter(RecyclerView rView)
    {
        rView.post(()->
        {
            if(rView.isComputingLayout())
                postAndNotifyAdapter(rView);
            else
                rView.getAdapter().notifyDataSetChanged();
        });
    }

    /**
     * Compares the preview aspect ratio with the bitmap's and returns the bitmap's size in preview
     * units along the height when the preview is narrower, otherwise along the width. Each
     * division here is between ints, so every ratio is truncated before the float cast.
     */
    private float calcScale(Bitmap bgBitmap) {
        return ((float) (BackgroundsProvider.imageWidth / BackgroundsProvider.imageHeight) < (bgBitmap.getWidth() / bgBitmap.getHeight())) ? (bgBitmap.getHeight() / BackgroundsProvider.imageHeight) : (bgBitmap.getWidth() / BackgroundsProvider.imageWidth);
    }


    /**
     * Type 0 is a blank card with the add-photo icon centered at 66% size. Types 2 and 3 decode
     * the bundled pattern near preview size, resize it and round its corners. Any other type
     * returns null.
     */
    private Bitmap createPreview (int type) {
        Bitmap bgDefPicLoader;
        Bitmap bitmap = null;

        switch (type) {
        case 0:
            bitmap = Bitmap.createBitmap(BackgroundsProvider.imageWidth, BackgroundsProvider.imageHeight, Bitmap.Config.ARGB_8888);

            MyBitmap.drawDrawableToBitmapCenter(this, R.drawable.add_photo, bitmap, 0.66f);
            break;
        case 2:
            bgDefPicLoader = MyBitmap.decodeScaledResource(R.drawable.background, BackgroundsProvider.imageWidth, BackgroundsProvider.imageHeight);
            bgDefPicLoader = MyBitmap.resizeBitmap(bgDefPicLoader, BackgroundsProvider.imageHeight, BackgroundsProvider.imageWidth, calcScale(bgDefPicLoader));
            bitmap = RoundedBitmap.roundedBitmap.cutCornersBitmap(bgDefPicLoader, BackgroundsProvider.cornersRadius);
            break;
        case 3:
            bgDefPicLoader = MyBitmap.decodeScaledResource(R.drawable.backgroundleg, BackgroundsProvider.imageWidth, BackgroundsProvider.imageHeight);
            bgDefPicLoader = MyBitmap.resizeBitmap(bgDefPicLoader, BackgroundsProvider.imageHeight, BackgroundsProvider.imageWidth, calcScale(bgDefPicLoader));
            bitmap = RoundedBitmap.roundedBitmap.cutCornersBitmap(bgDefPicLoader, BackgroundsProvider.cornersRadius);
            break;
        }
        return bitmap;
    }


    /**
     * Downloads one background file on a background thread while animating the progress indicator
     * of the tapped grid cell. It passes RESULT_OK to the listener on success, shows an alert on
     * failure, and discards the request when cancelled.
     */
    class DownloadFileFromURL extends AsyncTask<String, Integer, Integer> {
        private OnCompleteListener onCompleteListener;
        private CircularProgressIndicator progress;

        public DownloadFileFromURL(OnCompleteListener listener, RecyclerViewHolders parent) {
            this.onCompleteListener = listener;
            this.progress = parent.processingProgress;
        }

        /**
         * Shows the error message. Dismissing the alert goes through finishWithResult with
         * RESULT_CANCELED, which discards the pending request and unlocks orientation.
         */
        private void showErrorAlert(int messgId) {
            MyAlertDialogBuilder builder = new MyAlertDialogBuilder(RecyclerBackgroundsGrid.this, null);
            builder.setMessage(messgId);
            builder.setPositiveButton(getString(R.string.close), null);
            builder.setOnDismissListener(dlg -> finishWithResult(RESULT_CANCELED));
            builder.show();
        }

        /**
         * RESULT_OK needs no cleanup here; any other result rolls back the requested background.
         */
        private void finishWithResult(int result) {
            if (result == RESULT_OK)
                return;
        
            discardChanges();
        }

        /**
         * If a download is already running, the clash is reported and the UI setup is skipped.
         * Otherwise the flag is raised and the indicator is prepared as an indeterminate spinner
         * with a close icon behind it.
         */
        @Override
        protected void onPreExecute() {
            if (AdWhirlUtil.NonFatalError.checkAndReportIf(downloadInProgress))
                return;    
            
            super.onPreExecute();
            downloadInProgress = true;

            progress.setVisibility(View.GONE);
            progress.setIndeterminate(true);

            int dim = (int) getResources().getDimension(R.dimen.cardview_progress_diameter);
            Bitmap bgDefPicLoader = MyBitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
            MyBitmap.drawDrawableToBitmapCenter(RecyclerBackgroundsGrid.this, R.drawable.ic_close, bgDefPicLoader, 0.5f);
            progress.setBackground(new BitmapDrawable(getResources(), bgDefPicLoader));

            // Starts fully transparent and fades in over 300 ms; the fade is posted so it begins
            // after the view becomes visible.
            progress.setAlpha(0);
            progress.setVisibility(View.VISIBLE);

            Handler handler = new Handler();
            handler.post(() -> {
                progress.animate()
                    .alpha(1)
                    .setDuration(300);
            });

            // Tapping the indicator cancels the task. The download loop notices on its next check,
            // and AsyncTask then calls onCancelled instead of onPostExecute.
            progress.setOnClickListener((viewClose) -> {
                this.cancel(true);
            });
        }

        /**
         * Expects three arguments: the URL, the target file name in app storage, and the entry
         * name. Returns RESULT_OK only if the file was fully read and renamed into place.
         */
        protected Integer doInBackground(String... strings) {
            // Tags this thread's sockets so their traffic is accounted under this tag in network
            // statistics.
            TrafficStats.setThreadStatsTag(1252712388);
            String requestUrl = strings[0];
            String targetFileName = strings[1];
            String name = strings[2];
            // One-element array so the attempt lambda can report success back to this method.
            final boolean[] result = {false};

            // each attempt gets its own timeout; a returned error asks for another attempt
            AdWhirlUtil.doWithProgressiveTimeoutAttempts(timeout -> {
                HttpsURLConnection connection = null;
                try {
                    URL url = new URL(requestUrl);
    
                    connection = (HttpsURLConnection) url.openConnection();
                    connection.setConnectTimeout(timeout);
                    connection.setReadTimeout(timeout);
                    connection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
                    connection.connect();

                    // Checked once after connecting and again for every chunk; throwing
                    // InterruptedException leaves through the catch below, which ends the attempts
                    // without a retry.
                    if (isCancelled()) {
                        throw new InterruptedException();
                    }

                    // this will be useful so that you can show a tipical 0-100% progress bar
                    int length = connection.getContentLength();

                    // Data goes to a temporary file first, so the target name only ever holds a
                    // file that was read to the end of the stream.
                    File tempDownload = getFileStreamPath("_tempDownload");

                    // download the file
                    try (InputStream input = connection.getInputStream();
                        FileOutputStream output = new FileOutputStream(tempDownload);)
                    {
                        byte[] data = new byte[16384];
                        int count;
                        long total = 0;

                        while ((count = input.read(data)) != -1) {
                            if (isCancelled()) {
                                throw new InterruptedException();
                            }
                            total += count;

                            // Reports the bytes read so far and the total length; the length is -1
                            // when the server sends none.
                            publishProgress((int)total, length);
                            output.write(data, 0, count);
                        }
                    }
                    // The rename decides success; if it fails, the result stays false even though
                    // the data was read.
                    result[0] = tempDownload.renameTo(getFileStreamPath(targetFileName));
                    return null;
                }
    
                catch (InterruptedException e) {
                    // Cancellation returns null so no further attempt is made.
                    result[0] = false;
                    return null;
                }
    
                catch (Throwable e) {
                    // Any other failure is reported and returned, which asks the retry helper for
                    // another attempt with its next timeout.
                    AdWhirlUtil.NonFatalError.collectReport("::DownloadFile:: exception", e);
                    result[0] = false;
                    return e;
                }
    
                finally {
                    if (connection != null)
                        connection.disconnect();
                }
            });

            // Maps the flag to the activity result codes that onPostExecute and the listener
            // compare against.
            return new Integer(result[0] ? RESULT_OK : RESULT_CANCELED);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // With no content length the bar stays indeterminate, as onPreExecute left it.
            if (progress[1] <= 0) return;
            // Updates the indicator with the current byte count and the total length, in bytes.
            this.progress.setProgressCompat(progress[0], true); // animate progress bar
            this.progress.setMax(progress[1]);
            this.progress.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The flag is cleared before anything else so the grid accepts taps again whatever the
            // outcome.
            downloadInProgress = false;

            progress.setBackground(null);
            progress.setVisibility(View.GONE);

            // Success without a listener is handled like a failure and shows the error alert.
            if ((result == RESULT_OK) && (onCompleteListener != null)) {
                onCompleteListener.onComplete(result);
            }
            else {
                showErrorAlert(R.string.downBackgroundError);
            }
        }

        /**
         * Runs instead of onPostExecute after cancel(true); no alert is shown, and the request is
         * rolled back directly.
         */
        @Override
        protected void onCancelled(Integer result) {
            downloadInProgress = false;

            progress.setBackground(null);
            progress.setVisibility(View.GONE);

            discardChanges();
        }
    }

    @Override
    protected void onPause() {
        lifecycleBlockFor("onPause", () -> {
            super.onPause();
            // Applies a fade animation to the transition as this screen goes to the background.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        lifecycleBlockFor("onActivityResult", () -> {
            super.onActivityResult(requestCode, resultCode, data);

            // Any result other than RESULT_OK from the picker or the cropper rolls back the
            // request and unlocks orientation.
            if (resultCode != RESULT_OK) {
                discardChanges();
                return;
            }

            switch (requestCode) {
            case REQUEST_CODE_PICK_IMAGE:
                Uri mImageCaptureUri = null;
                if (data != null) {
                    mImageCaptureUri = data.getData();
                }

                /*
                 * If user select image but there is no image received - show
                 * error message
                 */
                if (mImageCaptureUri == null) {
                    // A successful pick that carries no image URI only shows a toast; nothing is
                    // cropped.
                    AdWhirlUtil.NonFatalError.showLongUIToast(R.string.externalIntentError);
                }
                else {
                    /*
                     * Start image cropping activity with received image uri
                     */
                    cropImage(mImageCaptureUri);
                }
                break;

            case REQUEST_CODE_APPLY_CHANGES:
                // CropImage has written the custom background file by now, so the image background
                // is switched on and the request is committed.
                CardGameApplication.getAppPrefsEditor().putBoolean("backgroundOn", true).apply();
                applyChanges();
                break;
            }
        });
    }

    /**
     * Portrait and landscape keep separate files: "VcustomBackground.jpg" for portrait,
     * "customBackground.jpg" otherwise. saveBackground builds the same names.
     */
    public String getCustomBackgroundFileName (boolean isPortraitModeNow) {
        StringBuilder fileNameBuilder = new StringBuilder(24);

        if (isPortraitModeNow) {
            fileNameBuilder.append('V');
        }
        fileNameBuilder.append("customBackground.jpg");

        return fileNameBuilder.toString();
    }


    /**
     * Sends the picked image to CropImage at the full screen size. The result returns with
     * REQUEST_CODE_APPLY_CHANGES, and the output goes to the file for the current orientation.
     */
    private void cropImage(Uri imageUri) {
        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int screenW = dm.widthPixels;
        int screenH = dm.heightPixels;

        // A square screen counts as landscape here.
        boolean isPortraitModeNow = (screenW < screenH);
        final String customFileName = getCustomBackgroundFileName(isPortraitModeNow);

        Intent mCropIntent = new Intent(this, CropImage.class);
        mCropIntent.putExtra("imageUri", imageUri);
        mCropIntent.putExtra("outputX", screenW);
        // Aspect and output size both equal the screen size, so the crop frame keeps the screen's
        // shape; 1080x1920 gives a 1080:1920 frame and a 1080x1920 image.
        mCropIntent.putExtra("aspectX", screenW);
        mCropIntent.putExtra("outputY", screenH);
        mCropIntent.putExtra("aspectY", screenH);
        mCropIntent.putExtra("quality", 85);
        mCropIntent.putExtra("scaleUpIfNeeded", true);
        mCropIntent.putExtra("scale", true);
        mCropIntent.putExtra("return-data", false);
        mCropIntent.putExtra("extractPalette", true); // Allways extract color palette from custom background
        mCropIntent.putExtra(MediaStore.EXTRA_OUTPUT, customFileName);
        startActivityForResult(mCropIntent, REQUEST_CODE_APPLY_CHANGES);
    }


    /**
     * Starts applying the entry at position. Orientation is locked first, and every path must
     * finish with applyChanges or discardChanges to release it.
     */
    public void updateCurrentBackground (int position, OnCompleteListener onCompleteListener) {
        BackgroundsProvider.BackgroundEntry entry = BackgroundsProvider.backgroundsSet.get(position);
        String name = entry.title;
        // Orientation stays locked while a background is applied, so the screen size used for
        // decoding does not change mid-way. applyChanges or discardChanges unlocks it.
        lockOrientation();

        switch (position) {
        case 0:
            {/* Pick image from Media store Intent */
                Intent intentPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                intentPhoto.setType("image/*");
                Utils.safeStartActivityWrapper(() -> startActivityForResult(intentPhoto, REQUEST_CODE_PICK_IMAGE));
            }
            break;

        case 1: {
                // The picker starts from the saved color, or 0xFF007000 if none is stored, and
                // also gets 0xFF007000 as its second color.
                ColorPickerDialog dialog = new ColorPickerDialog(new ContextThemeWrapper(this, R.style.SolitaireDialogThemeExtraWide), this,
                                        CardGameApplication.getAppPrefs().getInt("klondikebackGroundColor",
                                                0xFF007000),
                                        0xFF007000);

                dialog.setTitle(R.string.pref_BackgrColor);
                // Closing the picker without choosing rolls back the request; choosing a color
                // arrives through colorChanged.
                dialog.setOnCancelListener((dlgCancel) -> {
                    discardChanges();                    
                });
                dialog.show();
            }
            break;

        // The default pattern is applied with adaptive colors off, while the legacy pattern at
        // position 3 turns them on. In both cases the selected name is set at once, before the
        // decode thread has finished.
        case 2:
        {
            setBackgroundFromRes(R.drawable.background);

            BackgroundsProvider.setSelectedName(name);
            switchAdaptiveColors(false);
        }
        break;

        case 3:
        {
            setBackgroundFromRes(R.drawable.backgroundleg);

            BackgroundsProvider.setSelectedName(name);
            switchAdaptiveColors(true);
        }
        break;

        default: {
                // The progress indicator comes from the tapped cell's view holder; scrollTo and
                // the adapter refresh in onItemSelected run first.
                RecyclerViewHolders frontDeckHolder = getHolder(position);

                DownloadFileFromURL downloadBackground = new DownloadFileFromURL(onCompleteListener, frontDeckHolder);
                String root = entry.rootUrl;
                // The download URL is the entry's root URL followed by its src path, with no
                // separator added.
                String file = root + entry.src;
                downloadBackground.execute(file, "downloadedBackground.jpg", name);
            }
            break;
        }
    }


    /**
     * Decodes and saves the drawable on a worker thread, so the preference below is written before
     * that work ends.
     */
    private void setBackgroundFromRes(int resId) {
                Thread t = new Thread("Solitaire.SettingsBackgroundImage") {
                    public void run() {
                        processSelectedPicture(resId, null, false);
                    }
                };
                t.start();

        CardGameApplication.getAppPrefsEditor().putBoolean("backgroundOn", true).apply();
    }


    /**
     * Decodes a drawable (isAsset false, by resId) or a file in app storage (isAsset true, by
     * resourcePath), scales it to fit the screen, takes its base color, and saves it through
     * saveBackground. Out-of-memory or other failures roll back the request and show the no-memory
     * alert.
     */
    private void processSelectedPicture(int resId, String resourcePath, boolean isAsset) {

        // Cleared first and set again only by saveBackground after the file is written, so a
        // failure here leaves the custom flag off.
        CardGameApplication.getAppPrefsEditor().putBoolean("backgroundCustom", false).apply();
        // Load the image in "optimal" size for requested display size
        try {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            float screenWidth = dm.widthPixels;
            float screenHeight = dm.heightPixels;

            Bitmap.Config decodeFormat = Bitmap.Config.ARGB_8888;

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass reads only the image size into opts; no pixels are decoded.
            opts.inJustDecodeBounds = true;

            if (isAsset)
                MyBitmap.decodeFile(this, resourcePath, opts);
            else
                BitmapFactory.decodeResource(getResources(), resId, opts);

            float displayRatio = screenWidth / screenHeight;
            float opWidth = opts.outWidth;
            float opHeight = opts.outHeight;
            float imgRatio = opWidth / opHeight;

            /*
             * decode image with scaling to single bitmap memory equal to
             * *1-1.5*screen bitmap memory (depending on requested bitmap format)
             */
            float scale = 1;

            // Scale is the image size divided by the screen size along the axis that fits. For a
            // 6000x4000 image on a 1080x1920 screen, 0.5625 < 1.5, so scale = 4000 / 1920 ≈ 2.08.
            if (displayRatio < imgRatio) { // display is narrower than image
                scale = opHeight / screenHeight;
            }
            else { // display is non narrower than image 
                scale = opWidth / screenWidth;
            }

            opts.inJustDecodeBounds = false;
            opts.inPreferredConfig = decodeFormat;

            // Scale is rounded down to a sample size of 8, 4, 2 or 1; the 2.08 above becomes 2 and
            // the image decodes at 3000x2000.
            opts.inSampleSize = scale >= ((float) 8) ? 8 : scale >= ((float) 4) ? 4 : scale >= ((float) 2) ? 2 : 1;

            Bitmap bmp = null;

            if (isAsset)
                bmp = MyBitmap.decodeFile(this, resourcePath, opts);
            else
                bmp = MyBitmap.decodeResource(getResources(), resId, opts);

            /*
             * If image is not loaded - show error that there is no ennough
             * memory for operation
             */
            if (bmp == null) {
                // A null decode is treated as lack of memory; the request is rolled back before
                // the alert is shown.
                discardChanges();
                MyBitmap.showNoMemoryAlert(this, true);
                return;
            }

            // Save image color
            RuntimeColoring.runtimeColoring.saveBaseColorFromBitmap(bmp);

            // The ratio comes from the bounds pass, which matches the decoded bitmap's ratio. The
            // scale makes the bitmap's height match the screen height on a narrower display (1920
            // / 2000 = 0.96 in the example), otherwise its width match the screen width.
            float bmpRatio = opWidth / opHeight;
            scale = displayRatio < bmpRatio ? screenHeight / (float) bmp.getHeight() : screenWidth
                    / (float) bmp.getWidth();
            bmp = MyBitmap.resizeBitmap(bmp, screenHeight, screenWidth, scale);
            // The orientation is judged from the current screen size, so the image lands in the
            // portrait or the landscape file.
            saveBackground(bmp, (screenWidth < screenHeight)); // Save resized bitmap as file

        }
        catch (Throwable e) {
            e.printStackTrace();
            discardChanges();
            MyBitmap.showNoMemoryAlert(this, true);
        }
    }


    /**
     * Writes the bitmap as a JPEG at quality 90 to the file for the given orientation in app
     * storage, then marks it as the active custom background and commits the request. A write
     * failure rolls back the request and is reported.
     */
    private void saveBackground(Bitmap bgBitmap, boolean isPortrait) {
        try {
            try (FileOutputStream fos = openFileOutput((isPortrait ? "V" : "") + "customBackground.jpg", Context.MODE_PRIVATE)) {
                bgBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.flush();
            }

            CardGameApplication.getAppPrefsEditor().putBoolean("backgroundCustom", true)
                .putBoolean("backgroundOn", true).apply();

            applyChanges();
        }
        catch (Throwable e) {
            discardChanges();
            AdWhirlUtil.NonFatalError.collectReport(e);
        }

        // Runs after success and after failure alike, so the base color always comes from this
        // bitmap.
        RuntimeColoring.runtimeColoring.saveBaseColorFromBitmap(bgBitmap);
    }


    /**
     * Looks up the view holder currently shown for position; RecyclerView returns null when no
     * view is bound there.
     */
    private RecyclerViewHolders getHolder(int position) {
        RecyclerView rView = (RecyclerView) findViewById(R.id.recycler_view);

        RecyclerView.ViewHolder holder = rView.findViewHolderForAdapterPosition(position);

        return ((RecyclerViewHolders) holder);
    }


    /**
     * Commits the requested background. Stored names equal to Solid are replaced with Custom while
     * the image background is on, the requests are cleared, and the grid is refreshed. This and
     * discardChanges are the two places that unlock orientation.
     */
    private void applyChanges() {

        BackgroundsProvider.setSelectedName(BackgroundsProvider.getRequestedName());

        CardGameApplication.SolitairePreferences prefs;
        prefs = CardGameApplication.getAppPrefs();

        if (prefs.getBoolean("backgroundOn", true)) {
            String name = getResources().getString(R.string.pref_Solid);

            if (name.equals(prefs.getString("backgroundName", "")))
                CardGameApplication.getAppPrefsEditor().putString("backgroundName", getString(R.string.pref_Custom)).apply();

            if (name.equals(prefs.getString("backgroundNamePortrait", "")))
                CardGameApplication.getAppPrefsEditor().putString("backgroundNamePortrait", getString(R.string.pref_Custom))
                    .apply();
        }

        BackgroundsProvider.backgroundsProvider.clearRequests();

        RecyclerView rView = (RecyclerView) findViewById(R.id.recycler_view);
        // Sets the application's modified state to 1 after a change has been committed.
        CardGameApplication.setModifiedState(1);
        postAndNotifyAdapter(rView);

        unLockOrientation();
    }


    /**
     * Clears the pending request name so no cell is shown as pending, then refreshes the grid and
     * unlocks orientation; the selected background is left unchanged.
     */
    private void discardChanges() {

        BackgroundsProvider.setRequestedName("");

        RecyclerView rView = (RecyclerView) findViewById(R.id.recycler_view);
        postAndNotifyAdapter(rView);

        unLockOrientation();
    }


    /**
     * Holds the current orientation so a rotation cannot change the screen size while a background
     * is being decoded or cropped.
     */
    private void lockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    /**
     * Returns rotation control to the device sensor.
     */
    private void unLockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * DownloadFileFromURL calls this only when the download succeeded, so requestStatus is
     * RESULT_OK on that path; the listener in onItemSelected still checks it.
     */
    interface OnCompleteListener {
        public void onComplete(int requestStatus);
    }
}
