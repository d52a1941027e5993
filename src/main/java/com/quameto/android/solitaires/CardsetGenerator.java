/*
 * Activity that renders one set of card sheets in the background and reports RESULT_OK or
 * RESULT_CANCELED to its caller. The CARDS_SIZE extra fixes the card width, height and sheet
 * layout, and CARDSET_TYPE picks the source image, which is decoded at baseline density. Each of
 * the 52 cards is cut and rounded by RoundedBitmap and drawn onto a sheet through drawCardToSheet,
 * and the sheet or sheets are written as PNGs to app-private storage. A progress dialog tracks the
 * work, and each stage appends a short code to the cardsetFlow preference through
 * addCardsetsFlowCode.
 */
package com.quameto.android.solitaires;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.solitaire.klondike.R;
import com.quameto.android.solitaire.klondike.RoundedBitmap;

import java.io.FileOutputStream;

public class CardsetGenerator extends AppCompatActivity {

    private Bitmap sheet;
    private Canvas sheetCanvas;
    private ProgressDialog pDialog;
    private final RoundedBitmap rounder = new RoundedBitmap();
    private int cardSizeIndex;
    private int cardsetType;
    private int cardH;
    private int cardW;
    private int cardSuit;
    private int cardValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setDimAmount(0);

        Intent intent = getIntent();
        cardSizeIndex = intent.getIntExtra("CARDS_SIZE", 0);
        cardsetType = intent.getIntExtra("CARDSET_TYPE", 0);

        // cardSizeIndex also chooses the layout later: below 6 one sheet of 4 columns by 13 rows,
        // 6 to 13 one sheet of 8 columns by 7 rows, 14 and up four separate sheets.
        cardH = (int) D.cardHeightForResolution[cardSizeIndex];
        cardW = (int) D.cardWidthForResolution[cardSizeIndex];
        cardSuit = 0;
        cardValue = 0;
        new Generate().execute();
    }

    class Generate extends AsyncTask<Void, String, Integer> {

        /**
         * Set by drawCardToSheet, which returns nothing, so the drawing loops check it after each
         * card and stop with -1.
         */
        private boolean drawFailed;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            addCardsetsFlowCode("G1");
            // Id 0 makes onCreateDialog build the progress dialog, which onPostExecute and onStop
            // dismiss with the same id.
            showDialog(0);
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            Resources res;
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            metrics.setTo(metrics);
            // Forcing density 1.0 and densityDpi to DENSITY_DEFAULT (160) on the Resources built
            // below makes the source image decode as on a baseline-density screen rather than at
            // this device's density.
            metrics.density = 1.0f;
            metrics.scaledDensity = metrics.density;
            try {
                metrics.getClass().getField("densityDpi").setInt(metrics, DisplayMetrics.DENSITY_DEFAULT);
            } catch (final Throwable ex) {
                addCardsetsFlowCode("G2");
                finishWithError();
            }
            res = new Resources(getAssets(), metrics, getResources().getConfiguration());
            Bitmap wholeCardset;
            switch (cardsetType) {
                case 0:
                    addCardsetsFlowCode("G3");
                    wholeCardset = MyBitmap.decodeResource(res, R.drawable.sourcecardset300x450);
                    break;
                case 5:
                    addCardsetsFlowCode("G4");
                    wholeCardset = MyBitmap.decodeResource(res, R.drawable.largecardset300x450);
                    break;
                default:
                    // Only types 0 and 5 have a source image; any other value ends with -1, which
                    // onPostExecute turns into RESULT_CANCELED.
                    return -1;
            }
            if (wholeCardset == null) {
                addCardsetsFlowCode("G20");
            }
            if (cardSizeIndex < 14) {
                addCardsetsFlowCode("G5:" + cardW + "x" + cardH);
                cardSuit = 0;
                cardValue = 0;
                if (cardSizeIndex < 6) {
                    // Column is the suit and row the value, so four suits by thirteen values fill
                    // the sheet.
                    sheet = MyBitmap.createBitmap(cardW * 4, cardH * 13, Bitmap.Config.ARGB_8888);
                } else {
                    // Values 0 to 6 use columns 0 to 3, and drawCardToSheet moves values 7 to 12
                    // into columns 4 to 7 of rows 0 to 5.
                    sheet = MyBitmap.createBitmap(cardW * 8, cardH * 7, Bitmap.Config.ARGB_8888);
                }
                sheetCanvas = new Canvas(sheet);
                while (true) {
                    Bitmap rounded = rounder.getRoundedCard(wholeCardset, cardValue, cardSuit, cardW, cardH);
                    if (rounded != null) {
                        drawCardToSheet(rounded, cardValue, cardSuit);
                        if (drawFailed) {
                            return -1;
                        }
                        // Percent done is the card's 1-based position times 1.9, truncated: the
                        // first card gives 1 and the 52nd gives 98, so the final 100 comes from
                        // the publish after the loops.
                        publishProgress(String.valueOf((int) (((double) (cardSuit + 1 + cardValue * 4)) * 1.9)));
                        cardSuit++;
                        if (cardSuit == 4) {
                            cardValue++;
                            cardSuit = 0;
                        }
                        // After the suit wraps, cardSuit is back under 4, so the loop ends only
                        // when cardValue reaches 13, after 52 cards.
                        if (!(cardValue < 13 && cardSuit < 4)) {
                            break;
                        }
                    } else {
                        addCardsetsFlowCode("G7");
                        return -1;
                    }
                }
                writeCardSet();
            } else {
                addCardsetsFlowCode("G8:" + cardW + "x" + cardH);
                // Value rows per part sheet: 4+3+4+2 = 13, so the parts hold values 0-3, 4-6, 7-10
                // and 11-12.
                int[] rows = new int[]{4, 3, 4, 2};
                cardSuit = 0;
                // cardValue and cardSuit are not reset between parts, so each part continues from
                // the value where the previous one stopped.
                cardValue = 0;
                for (int i = 0; i < 4; i++) {
                    sheet = MyBitmap.createBitmap(cardW * 4, cardH * rows[i], Bitmap.Config.ARGB_8888);
                    sheetCanvas = new Canvas(sheet);
                    int r = 0;
                    while (true) {
                        Bitmap rounded = rounder.getRoundedCard(wholeCardset, cardValue, cardSuit, cardW, cardH);
                        if (rounded != null) {
                            drawCardToSheet(rounded, cardValue, cardSuit);
                            if (drawFailed) {
                                return -1;
                            }
                            publishProgress(String.valueOf((int) (((double) (cardSuit + 1 + cardValue * 4)) * 1.9)));
                            cardSuit++;
                            if (cardSuit == 4) {
                                // r counts the completed value rows on the current part; reaching
                                // rows[i] ends that part.
                                r++;
                                cardValue++;
                                cardSuit = 0;
                            }
                            if (!(r < rows[i] && cardSuit < 4)) {
                                break;
                            }
                        } else {
                            addCardsetsFlowCode("G10");
                            return -1;
                        }
                    }
                    // Each part is saved to its own file before the next iteration replaces sheet.
                    writeCardsetPart(i);
                }
            }
            publishProgress(String.valueOf(100));
            addCardsetsFlowCode("G11");
            return 1;
        }

        /**
         * After completing background task Dismiss the progress dialog
         **/
        @Override
        protected void onPostExecute(Integer result) {
            // dismiss the progress dialog
            if (pDialog != null && pDialog.isShowing()) {
                dismissDialog(0);
            }
            // 1 comes only from the end of doInBackground; every early exit returns -1.
            if (result == 1) {
                addCardsetsFlowCode("G12");
                finishWithOK();
            } else {
                addCardsetsFlowCode("G13");
                finishWithError();
            }
        }

        protected void onProgressUpdate(String... p) {
            if (pDialog != null && pDialog.isShowing()) {
                // Progress travels as a string and is parsed back into the 0-100 range set in
                // onCreateDialog.
                pDialog.setProgress(Integer.parseInt(p[0]));
            }
        }

        /**
         * yIndex is the card value and xIndex the suit, turned here into a row and column on the
         * current sheet. In the 8x7 layout, value 9, suit 2 becomes row 2, column 6, drawn at
         * (6*cardW, 2*cardH). In the four-part layout the value is made relative to its part, so
         * value 8 lands in row 1 of the third part.
         */
        private void drawCardToSheet(Bitmap card, int yIndex, int xIndex) {
            if (cardSizeIndex > 13) {
                if (yIndex > 10) {
                    yIndex -= 11;
                } else if (yIndex > 6) {
                    yIndex -= 7;
                } else if (yIndex > 3) {
                    yIndex -= 4;
                }
            } else if (cardSizeIndex > 5) {
                if (yIndex > 6) {
                    yIndex -= 7;
                    xIndex += 4;
                }
            }
            try {
                sheetCanvas.drawBitmap(card, cardW * xIndex, cardH * yIndex, null);
            } catch (final Throwable e) {
                AdWhirlUtil.NonFatalError.collectReport(e);
                addCardsetsFlowCode("G15:" + yIndex + "," + xIndex);
                drawFailed = true;
                finishWithError();
            }
        }

        private void writeCardSet() {
            addCardsetsFlowCode("G16");
            try {
                // MODE_PRIVATE overwrites an earlier file of the same name.
                try (FileOutputStream cardsStream = openFileOutput(getSmallAndMediumFileName(), MODE_PRIVATE)) {
                    sheet.compress(Bitmap.CompressFormat.PNG, 100, cardsStream);
                }
            } catch (Throwable th) {
                addCardsetsFlowCode("G17");
                finishWithError();
            }
        }

        private void writeCardsetPart(int part) {
            addCardsetsFlowCode("G18:" + part);
            try {
                // Named cards{W}x{H}n-{part}.png, the same form
                // convertExternalCardsetNameToInternal produces.
                String fileName = "cards" + cardW + "x" + cardH + "n-" + part + ".png";
                try (FileOutputStream cardsStream = openFileOutput(fileName, MODE_PRIVATE)) {
                    sheet.compress(Bitmap.CompressFormat.PNG, 100, cardsStream);
                }
            } catch (Throwable th) {
                addCardsetsFlowCode("G19");
                finishWithError();
            }
        }

        private void finishWithOK() {
            Intent in = new Intent();
            setResult(RESULT_OK, in);
            finish();
        }

        private void finishWithError() {
            // Removes any file under the single-sheet name for this card size before reporting
            // failure.
            deleteFile(getSmallAndMediumFileName());
            Intent in = new Intent();
            setResult(RESULT_CANCELED, in);
            finish();
        }

        private String getSmallAndMediumFileName() {
            //generate card set file name
            StringBuilder sb = new StringBuilder(32);
            sb.append("cardset");
            sb.append(cardW);
            sb.append("x");
            sb.append(cardH);
            // Indexes from 6 up add an n, so 100x150 cards at index 7 give cardset100x150n.png.
            if (cardSizeIndex > 5) {
                sb.append("n");
            }
            sb.append(".png");
            return sb.toString();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (pDialog != null && pDialog.isShowing()) {
            dismissDialog(0);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0:
                pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.preparing));
                pDialog.setIndeterminate(false);
                pDialog.setMax(100);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Not cancelable, so the user cannot close the dialog while the sheets are being
                // built.
                pDialog.setCancelable(false);
                pDialog.show();
                return pDialog;
            default:
                return null;
        }
    }

    // convert external card-set file name to internal
    public static String convertExternalCardsetNameToInternal(String old, int index) {
        // Maps an external sheet name to the internal part name with index minus one as suffix:
        // cardset100x150n.png with index 1 becomes cards100x150n-0.png, and a .zip name is handled
        // the same way.
        return (old.replace("cardset", "cards")).replace(".png", "-" + (index - 1) + ".png")
                .replace(".zip", "-" + (index - 1) + ".png");
    }

    // Save logger codes from card sets generation
    public static void addCardsetsFlowCode(String str) {
        String p = CardGameApplication.getAppPrefs().getString("cardsetFlow", "");
        // The code 0 starts a new trail and any other code is appended after a dash, so 0, then
        // G1, then G3 is stored as 0-G1-G3.
        if (!"0".equals(str)) {
            p = p + "-" + str;
        } else {
            p = str;
        }
        CardGameApplication.getAppPrefsEditor().putString("cardsetFlow", p).apply();
    }
}
