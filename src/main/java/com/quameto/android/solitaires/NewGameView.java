/*
 * Runs a bottom-sheet dialog for starting a new game, kept as one shared instance. show() slides
 * the panel up over a parent, building it asynchronously first if needed. The options page,
 * inflated asynchronously on first expand, sets the cards dealt, the scoring type and how the next
 * preset number is picked: at random, by difficulty, a typed number, or the next number. Those
 * choices live in static state (initialGameState, presetMode, _difficultyLevel) that getNextPreset
 * reads once the deal is confirmed. Dealing may first show a rating-loss warning, then stores the
 * choices, runs onDeal and slides the panel away.
 */
package com.quameto.android.solitaires;

import static com.quameto.android.solitaires.RuntimeColoring.runtimeColoring;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import com.adwhirl.util.AdWhirlUtil;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.quameto.android.solitaire.klondike.R;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Random;

/**
 * Listens to clicks of every button bound through MaterialButtonViewById and to the difficulty
 * seek bar; each button id is also used as the value of presetMode.
 */
class NewGameView extends ActivityX.ViewModelX implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    //
    // public data
    //
    public static final NewGameView newGameView = new NewGameView();
    //
    // model data
    //
    private static final InitialGameState initialGameState = new InitialGameState();
    /**
     * Set by the caller before a deal or replay; closeDialogAndSubmitDeal runs it.
     */
    public Runnable onDeal;
    //
    // helpers
    //
    private static float dpScale = 1.0f;
    /////////////////////////////////////////////////////////
    private static boolean _isLastGameScoringVegas = false;
    /**
     * Holds the id of the selected preset-mode button, not an enum; loadPrefs and storeParams map
     * it to and from PresetMode.
     */
    private static int presetMode = R.id.radioByDifficulty;
    /**
     * Zero-based index into _difficultyLevels and the seek bar's progress; stored one higher in
     * initialGameState.difficultyLevel.
     */
    private static int _difficultyLevel = 3;
    /**
     * Shared by getRandomPreset, which reseeds it, and by getNextRandomPreset, which draws from it
     * while searching presets by difficulty.
     */
    static final Random random = new Random();
    //
    // instance data
    //
    private AsyncLayoutInflater asyncInflater;
    /**
     * True until show() finishes and again from the start of hide(), so onClick ignores taps while
     * the panel is building or sliding away.
     */
    private boolean isDialogLocked = true;
    /**
     * Parent passed to show() before the layout existed; the inflation callback shows the dialog
     * there and clears it.
     */
    private ViewGroup pendingDialogParent;
    //
    // views
    //
    private FrameLayout rootBackground;
    private AnimatableLayout rootLayout;
    /**
     * Null until the options page has been inflated; showExtendedOptions and loadPrefs check it.
     */
    FlexboxLayout extendedOptions;

    /**
     * Each binding resolves its view on the first get(root) and then returns the cached view from
     * get().
     */
    private final ViewById<ScrollView> scrollable = new ViewById<>(R.id.scrollable);
    private final ViewById<FrameLayout> presetPicker = new ViewById<>(R.id.pickerFrame);
    private final MaterialButtonViewById buttonReplay = new MaterialButtonViewById(R.id.buttonReplay);
    private final MaterialButtonViewById buttonGameOptions = new MaterialButtonViewById(R.id.buttonGameOptions);
    private final MaterialButtonViewById buttonGameDeal = new MaterialButtonViewById(R.id.buttonGameDeal);
    private final MaterialButtonViewById buttonReviewAction = new MaterialButtonViewById(R.id.button_review_action);
    private final MaterialButtonViewById buttonReviewClose = new MaterialButtonViewById(R.id.button_review_close);
    //
    // views
    //
    private final ViewById<View> dealGroup = new ViewById<>(R.id.dealGroup);
    private final ViewById<View> reviewGroup = new ViewById<>(R.id.reviewGroup);
    private final ViewById<View> warningGroup = new ViewById<>(R.id.warningGroup);
    private final ViewById<TextView> warningText = new ViewById<>(R.id.warningText);
    private final MaterialButtonViewById confirmDeal = new MaterialButtonViewById(R.id.confirmDeal);
    private final MaterialButtonViewById cancelDeal = new MaterialButtonViewById(R.id.cancelDeal);

    private final ViewById<MaterialButtonToggleGroup> radiosShuffleType = new ViewById<>(R.id.radiosShuffleType);
    private final MaterialButtonViewById radioStandard = new MaterialButtonViewById(R.id.radioStandard);
    private final MaterialButtonViewById radioVegas = new MaterialButtonViewById(R.id.radioVegas);
    /**
     * Not final because filterControlsBySolitaireType sets it to null for games without difficulty
     * levels; code that uses it checks for null.
     */
    private MaterialButtonViewById radioByDifficulty = new MaterialButtonViewById(R.id.radioByDifficulty);
    private final MaterialButtonViewById radioIncremental = new MaterialButtonViewById(R.id.radioIncremental);
    private final MaterialButtonViewById radioPresetByNumber = new MaterialButtonViewById(R.id.radioPresetByNumber);
    private final MaterialButtonViewById radioCard1 = new MaterialButtonViewById(R.id.radioCard1);
    private final MaterialButtonViewById radioCard2 = new MaterialButtonViewById(R.id.radioCard2);
    private final MaterialButtonViewById radioCard3 = new MaterialButtonViewById(R.id.radioCard3);
    private final MaterialButtonViewById radioCard4 = new MaterialButtonViewById(R.id.radioCard4);
    private final MaterialButtonViewById radioRandomPreset = new MaterialButtonViewById(R.id.radioRandomPreset);


    private final ViewById<TextView> textPresets = new ViewById<>(R.id.textPresets);
    private final ViewById<TextView> textSelectedPreset = new ViewById<>(R.id.textSelectedPreset);
    /**
     * These bindings are set to null when the game type has no such control, and later code skips
     * them by testing for null.
     */
    private ViewById<MaterialButtonToggleGroup> radiosDealBy = new ViewById<>(R.id.radiosDealBy);
    private ViewById<MaterialButtonToggleGroup> radiosScoringType = new ViewById<>(R.id.radiosScoringType);
    private ViewById<TextView> textDealBy = new ViewById<>(R.id.textDealBy);
    private ViewById<TextView> textGameType = new ViewById<>(R.id.textGameType);
    private ViewById<SeekBar> seekBarDifficulty = new ViewById<>(R.id.seekBarDifficulty);
    private ViewById<TextView> textDifficulty = new ViewById<>(R.id.textDifficulty);
    private final ViewById<EditText> picker = new ViewById<>(R.id.editPreset);
    /**
     * Level names from resources; their count fixes the seek bar range and their widest text fixes
     * the label width.
     */
    private static String[] _difficultyLevels;

    /**
     * Marks a new game as requested in preferences before onDeal runs, then hides the dialog.
     * onDeal runs only through the non-null check on it.
     */
    public void closeDialogAndSubmitDeal()
    {
        CardGameApplication.getAppPrefsEditor().putBoolean("newGameRequest", true).apply();
        if (AdWhirlUtil.NonFatalError.checkAndReportIfNot( onDeal!=null ) )
            onDeal.run();
        hide();
    }

    /**
     * Resolves each binding under the given parent, so later get() calls need no root; button
     * bindings also get this object as click listener.
     */
    private void initBindings(View parent, ViewById<?> ... controls) {
        for (ViewById<?> control : controls)
            control.get(parent);
    }

    // OnClickListener
    public void onClick( View v ) {
        // Taps that arrive while the panel is building or closing are dropped.
        if ( isDialogLocked ) return;
        final int id = v.getId();
        if ( id == R.id.buttonReplay) {
            handleRestartButton();
        }
        else if ( id == R.id.buttonGameDeal) {
            // A deal from the main button may be stopped by the rating warning; the confirm button
            // below passes false to skip it.
            handleNewGameButton(true);
        }
        else if ( id == R.id.buttonGameOptions) {
            onGameOptionsClick();
        }
        else if ( id == R.id.radioCard1) {
            updateDealBy( 1 );
        }
        else if ( id == R.id.radioCard2) {
            updateDealBy( 2 );
        }
        else if ( id == R.id.radioCard3) {
            updateDealBy( 3 );
        }
        else if ( id == R.id.radioCard4) {
            updateDealBy( 4 );
        } else if (id == R.id.radioStandard) {
            updateScoringAsCustom(false);
            updatePresetValueControlsForMode(presetMode);
        } else if (id == R.id.radioVegas) {
            updateScoringAsCustom(true);
            updatePresetValueControlsForMode(R.id.radioByDifficulty);
        } else if (id == R.id.radioRandomPreset || id == R.id.radioByDifficulty || id == R.id.radioPresetByNumber || id == R.id.radioIncremental) {
            selectPresetMode(id);
        } else if (id == R.id.confirmDeal) {
            // Ticking the checkbox before confirming stores the flag that handleNewGameButton
            // checks, so the warning does not show again.
            AppCompatCheckBox checkDisableWarning = warningGroup.get().findViewById(R.id.checkDisableWarning);
            if (checkDisableWarning.isChecked())
                CardGameApplication.getAppPrefsEditor().putBoolean("noRatingWarning", true).apply();
            handleNewGameButton(false);
        } else if (id == R.id.cancelDeal) {
            hide();
        } else if (id == R.id.button_review_action){
            DrivenReviewsModel.drivenReviewsModel.reportUserAction( getAttachedActivity(), 1 );
            DrivenReviewsModel.drivenReviewsModel.launchReviewAction(getAttachedActivity());
            hideReviewPanel();
        } else if (id == R.id.button_review_close){
            DrivenReviewsModel.drivenReviewsModel.reportUserAction( getAttachedActivity(), 2 );
            hideReviewPanel();
        }
    }

    /**
     * Toggles the options area. Opening is immediate; closing animates the scroll view's height
     * from its current value down to 0 over 150 ms before hiding it. The new expanded state is
     * saved so prepareForShow can restore it next time.
     */
    private void onGameOptionsClick() {
        boolean nowVisible = scrollable.get().getVisibility() == View.GONE;
        if ( nowVisible ) {
            showExtendedOptions(true);
        }
        else {
            int heightCollapse = scrollable.get().getHeight();
            // A height of 0 means the area was never laid out, so there is nothing to animate and
            // it is hidden at once.
            if ( AdWhirlUtil.NonFatalError.checkAndReportIf(heightCollapse == 0) ) {
                showExtendedOptions(false);
            }
            else {
                // Stops AnimatableLayout.onSizeChanged from starting its own animation while the
                // height is shrinking frame by frame.
                rootLayout.secondaryAnimationInProgress = true;
                ValueAnimator va = ValueAnimator.ofInt(heightCollapse, 0);
                va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int newHeight = (Integer) animation.getAnimatedValue();
                        ViewGroup.LayoutParams lp = scrollable.get().getLayoutParams();
                        lp.height = newHeight;
                        scrollable.get().setLayoutParams(lp);
                        // The last frame clears the flag and hides the area; e.g. collapsing from
                        // 420 px ends with newHeight 0 and the icon switched back.
                        if (newHeight == 0) {
                            rootLayout.secondaryAnimationInProgress = false;
                            showExtendedOptions(false);
                        }
                    }
                });
                va.setDuration(150);
                va.start();
            }
        }
        CardGameApplication.getAppPrefsEditor().putBoolean("klondikeoptionsSectionExpanded", nowVisible).apply();
    }

    /**
     * Slides the whole panel down by the review group's height; when the slide ends or is
     * cancelled, the group is hidden and the panel is put back at translation 0, so the deal group
     * appears where the review group was.
     */
    private void hideReviewPanel() {
        int translation = reviewGroup.get().getHeight();
        AnimatableLayout.go( rootLayout.animate().translationY( translation )
            .setListener(new AnimatableLayout.OnAnimationEndListener(() -> {
                reviewGroup.get().setVisibility(View.GONE);
                // immediately but gradually show the deal group
                dealGroup.get().setAlpha(0.5f);
                AnimatableLayout.go( dealGroup.get().animate().alpha(1) );

                rootLayout.setTranslationY(0);
                // The listener stays on the view's animator after this run, so it is cleared here
                // to keep later slides from running this code again.
                rootLayout.animate().setListener(null);
            } ))
        );
    }

    /**
     * Only moves made by the player change the level, through updateDifficultyLevel.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The bar, inflated off the main thread, reports its setMax once attached: only the
        // player's changes count.
        if ( fromUser ) updateDifficultyLevel( progress );
    }
    public void onStartTrackingTouch(SeekBar seekBar) {
    }
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Maps presetMode to its button. When difficulty levels are not available in the build,
     * difficulty mode shows the random button instead.
     */
    private MaterialButtonViewById getPresetButtonByMode()
    {
        return !BuildConfig.DifficultyLevelsAvailable && presetMode == R.id.radioByDifficulty? radioRandomPreset:
             presetMode == R.id.radioByDifficulty?    radioByDifficulty:
             presetMode == R.id.radioPresetByNumber?  radioPresetByNumber:
             presetMode == R.id.radioIncremental?     radioIncremental:
                                                      radioRandomPreset;
    }

    /**
     * For number or next-number mode, opens the picker; if the picker was already open and the
     * same mode is chosen again, it closes and applies the typed value. Any other mode closes the
     * picker and applies it.
     */
    private void updatePresetValueControlsForMode( int value )
    {
        if ( value == R.id.radioPresetByNumber || value == R.id.radioIncremental ) {
            if ( ! showPresetPicker() )
                if ( presetMode == value )
                    hidePresetPickerWithApply();
        }
        else {
            hidePresetPickerWithApply();
        }
    }

    private void selectPresetMode( int mode )
    {
        // Must run before presetMode changes, because it compares the new mode with the old one to
        // tell a re-tap from a switch.
        updatePresetValueControlsForMode(mode);
        presetMode = mode;
        updatePresetModeControls();
    }

    /**
     * Syncs the mode-dependent controls with presetMode and the scoring type. The difficulty bar
     * and its label show only in difficulty mode without Vegas, and the bar gets focus once the
     * options are scrolled. The preset label shows only in the two custom modes; otherwise the
     * keyboard is closed and the picker is hidden without applying its value.
     */
    void updatePresetModeControls() {
        if (radioByDifficulty != null) {
            boolean visible = presetMode == R.id.radioByDifficulty && !initialGameState.isVegas;
            final int vis = visible ? View.VISIBLE : View.GONE;
            seekBarDifficulty.get().setVisibility(vis);
            textDifficulty.get().setVisibility(vis);
            if (visible)
                scrollOptionsAndThen( seekBarDifficulty.get()::requestFocus, false );
        }
        // With Vegas when D.klondikeGame is set, the random button is shown checked whatever
        // presetMode holds.
        checkSinglePresetButton(initialGameState.isVegas && D.klondikeGame ? radioRandomPreset : getPresetButtonByMode());
        boolean visible = (!initialGameState.isVegas || !D.klondikeGame) && isCustomPresetMode();
        textSelectedPreset.get().setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible)
            updateSelectedPreset();
        else {
            hideKeyboardForPicker(true);
            presetPicker.get().setVisibility(View.GONE);
        }
    }

    /**
     * Checks the given button and clears every other listed one; null entries are skipped, since
     * difficulty controls can be removed.
     */
    private void checkSingleButtonInGroup(MaterialButtonViewById check, MaterialButtonViewById... buttons) {
        for ( MaterialButtonViewById butt: buttons )
            if ( butt == check )
                check.get().setChecked(true);
            else if ( butt != null )
                butt.get().setChecked(false);
    }
    private void checkSinglePresetButton(MaterialButtonViewById check) {
        checkSingleButtonInGroup(check, radioRandomPreset, radioPresetByNumber, radioByDifficulty, radioIncremental);
    }

    /**
     * Stores the number picked from the card radios (1 to 4) and syncs the radios with it.
     */
    private void updateDealBy( int value )
    {
        initialGameState.dealBy = value;
        updateDealBy();
    }

    /**
     * Any dealBy other than 2, 3 or 4 checks the first card button.
     */
    private void updateDealBy() {
        checkSingleButtonInGroup(
                initialGameState.dealBy == 2 ? radioCard2 :
                initialGameState.dealBy == 3 ? radioCard3 :
                initialGameState.dealBy == 4 ? radioCard4 : radioCard1,
                                                            radioCard1, radioCard2, radioCard3, radioCard4);
    }

    /**
     * One radio pair sets both flags, Vegas scoring and the simple mode of other games, to the
     * same value.
     */
    private void updateScoringAsCustom(boolean isVegasSelected)
    {
        initialGameState.isVegas = initialGameState.pyramidSimple = isVegasSelected;
        updatePresetOptionsByScoring();
    }

    /**
     * Checks the scoring radio from the flags; e.g. isVegas false with pyramidSimple true still
     * checks the Vegas button. The preset section is adjusted only when D.klondikeGame is set.
     */
    private void updatePresetOptionsByScoring() {
        MaterialButtonViewById selected = !initialGameState.isVegas && !initialGameState.pyramidSimple ? radioStandard : radioVegas;
        checkSingleButtonInGroup(selected, radioStandard, radioVegas);

        if (!D.klondikeGame) return;

        // Vegas shows the random button checked but leaves presetMode unchanged, so switching back
        // to standard can restore the old mode.
        if ( initialGameState.isVegas && presetMode != R.id.radioRandomPreset ) {
            checkSinglePresetButton( radioRandomPreset );
            updatePresetModeControls();
        }

        boolean enableCustomPreset = !initialGameState.isVegas;
        // The enabled state of the presets label tracks whether custom presets are on, so the
        // buttons are toggled and the controls resynced only when that state changes.
        if (textPresets.get().isEnabled() != enableCustomPreset) {
            textPresets.get().setEnabled(enableCustomPreset);
            radioRandomPreset.get().setEnabled(enableCustomPreset);
            radioByDifficulty.get().setEnabled(enableCustomPreset);
            radioPresetByNumber.get().setEnabled(enableCustomPreset);
            radioIncremental.get().setEnabled(enableCustomPreset);
            updatePresetModeControls();
        }
        if (enableCustomPreset && presetMode != R.id.radioRandomPreset)
            checkSinglePresetButton(getPresetButtonByMode());
    }

    /**
     * Ignores repeats of the current level; otherwise updates the label and the bar.
     */
    private void updateDifficultyLevel( int value )
    {
        if ( _difficultyLevel == value ) return;
        _difficultyLevel = value;
        updateDifficultyLevel();
    }

    private void updateDifficultyLevel()
    {
        // _difficultyLevel indexes the names directly; loadPrefs derives it by taking one from the
        // stored 1-based level.
        textDifficulty.get().setText( _difficultyLevels[_difficultyLevel] );
        seekBarDifficulty.get().setProgress( _difficultyLevel );
    }

    /**
     * Sets the label to a single line as wide as the longest level name, so moving the bar does
     * not change its width.
     */
    private void stretchTextDifficultyView() {
        textDifficulty.get().setSingleLine();
        int width = getMaxStringWidth(textDifficulty.get(), _difficultyLevels);
        textDifficulty.get().setWidth(width);
    }

    /**
     * Measures each string with the view's typeface and text size and returns the widest, plus the
     * view's left and right padding.
     */
    private int getMaxStringWidth(TextView view, String[] stringList) {
        Paint paint = new Paint();
        Rect bounds = new Rect();
        paint.setTypeface(view.getTypeface());
        paint.setTextSize(view.getTextSize());
        int maxWidth = 0;
        for (String item : stringList) {
            paint.getTextBounds(item, 0, item.length(), bounds);
            maxWidth = Math.max(maxWidth, bounds.width());
        }
        return maxWidth + view.getPaddingLeft() + view.getPaddingRight();
    }

    @SuppressLint("SetTextI18n")
    private void updateSelectedPreset() {
        // The label is hidden while the picker is open, since the picker already shows the number.
        if ( presetPicker.get().getVisibility() == View.VISIBLE )
            textSelectedPreset.get().setVisibility(View.GONE);
        else {
            textSelectedPreset.get().setVisibility( View.VISIBLE );
            // Shows the preset string followed by the current seed, e.g. the string then 1234.
            textSelectedPreset.get().setText(CardGameApplication.getAppContext().getString(R.string.preset) + initialGameState.seed);
        }
    }

    /**
     * Inflates the options page off the main thread into the scroll view. The callback trims
     * controls for the game type before adding the page and binding them, because initOptionsPage
     * skips bindings that were set to null.
     */
    private void initExtendedOptions() {
        if (asyncInflater != null) return; // already running?
        asyncInflater = new AsyncLayoutInflater(getAttachedActivity());
        asyncInflater.inflate(R.layout.boeing_new_game, scrollable.get(), (view, id, parent) -> {
            extendedOptions = (FlexboxLayout) view;
            filterControlsBySolitaireType(extendedOptions);
            // Cleared once inflation is done; extendedOptions being non-null then keeps
            // showExtendedOptions from inflating again.
            asyncInflater = null;
            scrollable.get().addView(extendedOptions);
            initOptionsPage(extendedOptions);
            onExtendedOptionsReady();
            // Colours the new page now, since applyColorSet may have run before it existed.
            colorizeOptionsChild(scrollable.get());
        });
    }

    /**
     * Runs each time the options open. Custom number mode opens the picker or, if it was already
     * open, focuses it; difficulty mode refreshes its controls.
     */
    private void onExtendedOptionsReady() {
        if ( presetMode == R.id.radioPresetByNumber && !initialGameState.isVegas ) {
            if (!showPresetPicker())
                focusPresetPicker();
        }
        else if ( presetMode == R.id.radioByDifficulty )
            updatePresetModeControls();
    }

    /**
     * Shows or hides the options area, swapping the background shade of the area and the deal row
     * and the options button icon. The first expand starts inflation; later ones just refresh the
     * controls.
     */
    private void showExtendedOptions(boolean show) {
        if ( show ) {
            scrollable.get().setBackgroundColor(expandedBackground);
            dealGroup.get().setBackgroundColor(expandedBackground);
            buttonGameOptions.get().setIconResource(R.drawable.ic_unfold_less);
            scrollable.get().setVisibility(View.VISIBLE);

            if ( extendedOptions == null )
                initExtendedOptions();
            else
                onExtendedOptionsReady();
        } else {
            scrollable.get().setBackgroundColor(collapsedBackground);
            dealGroup.get().setBackgroundColor(collapsedBackground);
            buttonGameOptions.get().setIconResource(R.drawable.ic_unfold_more);
            scrollable.get().setVisibility(View.GONE);
        }
        // Setting the icon resource gives a new drawable, so the text colour filter is reapplied
        // after every swap.
        buttonGameOptions.get().getIcon().setColorFilter(runtimeColoring.colorText, PorterDuff.Mode.SRC_ATOP);

        // helps layout the options button as if scrollable.get() was detached properly
        ViewGroup.MarginLayoutParams lpOptions = (ViewGroup.MarginLayoutParams) buttonGameOptions.get().getLayoutParams();
        ViewGroup.MarginLayoutParams lpDeal = (ViewGroup.MarginLayoutParams) buttonGameDeal.get().getLayoutParams();
        // With the replay button hidden, both buttons take the options button's bottom margin as
        // their top margin; with it shown they get none.
        final int marginTop = buttonReplay.get().getVisibility() == View.VISIBLE? 0: lpOptions.bottomMargin;
        lpOptions.topMargin = marginTop;
        lpDeal.topMargin = marginTop;
    }

    /**
     * Binds and syncs the options page. Called after inflation and again from loadPrefs on every
     * show. Scoring is synced last because updatePresetOptionsByScoring may override the checked
     * preset button that updatePresetModeControls set.
     */
    void initOptionsPage(View newView) {
        if ( radiosDealBy != null ) {
            initBindings(radiosDealBy.get(newView), radioCard1, radioCard2, radioCard3, radioCard4);
            updateDealBy();
        }
        initBindings(newView, textPresets, textSelectedPreset);
        initBindings(radiosShuffleType.get(newView), radioRandomPreset, radioPresetByNumber, radioIncremental);
        if ( radioByDifficulty != null ) {
            // The difficulty button is looked up inside the shuffle-type group, like the other
            // preset buttons.
            radioByDifficulty.get(radiosShuffleType.get());
            initBindings(newView, textDifficulty, seekBarDifficulty);
            stretchTextDifficultyView();
            updateDifficultyLevel();
        }
        updatePresetPicker(presetPicker.get(newView));
        updatePresetModeControls();
        if (radiosScoringType != null) {
            initBindings(radiosScoringType.get(newView), radioStandard, radioVegas);
            updatePresetOptionsByScoring();
        }
    }

    /**
     * Builds the dialog once. A hidden full-screen frame is made right away, and the panel is
     * inflated asynchronously and anchored bottom-centre in it. The callback binds the buttons,
     * installs outside-tap closing, colours the panel, then shows it if show() was called
     * meanwhile.
     */
    @SuppressLint("InflateParams")
    public void ensureInflatedLayout(ViewGroup parent) {
        // A non-null frame means the build has already started, even if the panel inflation is
        // still running.
        if ( rootBackground != null )
            return;
        final Activity activity = SolitaireStubActivity.getActivityForView(parent);
        rootBackground = new FrameLayout( activity );
        rootBackground.setVisibility( View.GONE );
        ViewGroup.LayoutParams dialogParams = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        rootBackground.setLayoutParams( dialogParams );
        AsyncLayoutInflater inflater = new AsyncLayoutInflater(activity);
        inflater.inflate( R.layout.activity_new_game, null, (view, id, p) -> {
            rootLayout = (AnimatableLayout) view;

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT );
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            rootBackground.addView( rootLayout, params );

            initBindings(rootLayout,
                    buttonReplay, buttonGameDeal, buttonGameOptions, buttonReviewAction, buttonReviewClose,
                    scrollable,
                    reviewGroup, dealGroup, warningGroup);

            handleOutsideClicksToFinish();
            applyColorSet(activity);

            if (pendingDialogParent != null) {
                show(pendingDialogParent);
                pendingDialogParent = null;
            }
        } );
    }

    /**
     * Puts the dialog on the given parent and slides the panel up from below over 300 ms. The
     * parent must be a MyCoordinatorLayout, since its glass overlay is turned on. Clicks are
     * unlocked only at the end, after every view is reset.
     */
    public void show( ViewGroup parentView )
    {
        AdWhirlUtil.NonFatalError.checkAndReportIf(isActive(),"NewGame show() called when already shown");
        // First call: remembers the parent and starts the build; the inflation callback calls
        // show() again.
        if ( rootBackground == null ) {
            pendingDialogParent = parentView;
            ensureInflatedLayout(parentView);
            return;
        }
        // The frame exists but the panel is still inflating; this call does nothing.
        if ( rootLayout == null )
            return;

        this.attachActivity(SolitaireStubActivity.getActivityForView(parentView));

        // Add the root view to the activity if it's not already added
        ViewGroup currentParent = (ViewGroup) rootBackground.getParent();
        // Moves the frame to the new parent if it is attached elsewhere; a frame already on this
        // parent is left as is.
        if ( currentParent != parentView ) {
            if ( currentParent != null )
                currentParent.removeView( rootBackground );
            parentView.addView( rootBackground );
        }

        // Must come before the panel is placed, since it loads preferences and expands or
        // collapses the options, which changes the height used below.
        prepareForShow();

        // Starts the panel one full height below its resting place so the animation to 0 slides it
        // in.
        rootLayout.setTranslationY( rootLayout.getMeasuredHeight() );
        rootBackground.setVisibility( View.VISIBLE );

        dealGroup.get().setVisibility(View.VISIBLE);
        warningGroup.get().setVisibility(View.GONE);

        // The replay button shows only when a saved seed exists in preferences.
        boolean showResumePanel = CardGameApplication.getAppPrefs().contains("klondikeseed");
        buttonReplay.get().setVisibility(showResumePanel ? View.VISIBLE : View.GONE);

        processRatingsAndReviewBlock();

        ((MyCoordinatorLayout) rootBackground.getParent()).animateGlassOverlayVisible( true );

        AnimatableLayout.go( rootLayout.animate().translationY( 0f ) );

        isDialogLocked = false;
    }

    /**
     * Shown means the frame is attached to a parent; it stays so until the slide-out in hide()
     * ends.
     */
    public boolean isActive()
    {
        return rootBackground != null && rootBackground.getParent() != null;
    }

    /**
     * Locks clicks, turns off the overlay, and slides the panel down by its height; the frame is
     * removed from the parent when the slide ends or is cancelled.
     */
    void hide() {
        AdWhirlUtil.NonFatalError.checkAndReportIf(!isActive(),"NewGame hide() called when not shown");
        isDialogLocked = true;
        MyCoordinatorLayout parentView = (MyCoordinatorLayout) rootBackground.getParent();
        parentView.animateGlassOverlayVisible( false );
        AnimatableLayout.go( rootLayout.animate().translationY( rootLayout.getMeasuredHeight() ).setListener(new AnimatableLayout.OnAnimationEndListener(()->{
            // Clears the end listener so the next show() animation does not remove the frame
            // again.
            rootLayout.animate().setListener(null);
            parentView.removeView( rootBackground );
        } )));
    }

    /**
     * Applies the current colour scheme to the panel. It does nothing until the panel is inflated.
     */
    public void applyColorSet( Context ctx )
    {
        if ( rootLayout == null )
            return;

        ShapedBackgroundDrawable bg = new MyAlertDialogBuilder.DialogBackgroundDrawable(ctx);
        bg.setColors(runtimeColoring.colorPrimaryDark /*color */, null /* backgroundVignetteColor */, null /* highlight */, null /* designHorizon */ );
        bg.setElliptic( false );
        rootLayout.setBackground(bg);

        // Captured once: the collapsed shade comes from the colour of the reservedSpace view's
        // ColorDrawable, and the expanded shade is a darker colour composited over it. A value of
        // 0 marks them as not yet set.
        if ( expandedBackground == 0 ) {
            collapsedBackground = ((ColorDrawable) rootLayout.findViewById(R.id.reservedSpace).getBackground()).getColor();
            expandedBackground = ColorUtils.compositeColors(0x1F000000, collapsedBackground);
            pickerColorNormal = runtimeColoring.colorAccent;
            pickerColorError = ActivityX.getColorCompat(R.color.colorAccentPink);
        }
        colorizeMainChild(rootLayout);
        colorizeOptionsChild(scrollable.get());
    }

    /**
     * Recurses into frame and relative layouts and colours the buttons; the options button gets
     * darker tint and a light icon. Inside the review and warning groups the id test skips every
     * child, so those keep their own colours.
     */
    void colorizeMainChild(ViewGroup group) {
        for (int x = 0; x < group.getChildCount(); x++) {
            View v = group.getChildAt(x);
            if (group.getId() == R.id.reviewGroup || group.getId() == R.id.warningGroup) continue;
            if ( v instanceof FrameLayout || v instanceof RelativeLayout)
                colorizeMainChild((ViewGroup) v);
            else if (v instanceof MaterialButton) {
                MaterialButton button = (MaterialButton) v;
                button.setTextColor( runtimeColoring.colorText );
                v.setBackgroundTintList(ColorStateList.valueOf(v.getId() == R.id.buttonGameOptions ? runtimeColoring.colorPrimaryDarker : runtimeColoring.colorPrimary));
                button.setIconTint( ColorStateList.valueOf(v.getId() == R.id.buttonGameOptions ? runtimeColoring.colorPrimaryLight : runtimeColoring.colorText));
            }
        }
    }
    /**
     * Colours the picker: frame backgrounds get the primary colour, button icons and text views
     * the text colour, and the edit field is left alone.
     */
    void colorizePresetPickerChild(ViewGroup group) {
        for (int x = 0; x < group.getChildCount(); x++) {
            View v = group.getChildAt(x);
            if (v instanceof EditText) {
                // the edit field keeps its own colors
            } else if ( v instanceof FrameLayout) {
                Drawable background = v.getBackground();
                if (background != null)
                    background.setColorFilter(new PorterDuffColorFilter(runtimeColoring.colorPrimary, PorterDuff.Mode.SRC_ATOP));
                colorizePresetPickerChild((ViewGroup) v);
            } else if (v instanceof MaterialButton) {
                ((MaterialButton) v).getIcon().setColorFilter(new PorterDuffColorFilter(runtimeColoring.colorText, PorterDuff.Mode.SRC_ATOP));
            } else if (v instanceof TextView) {
                ((TextView) v).setTextColor( runtimeColoring.colorText );
            }
        }
    }
    /**
     * Recurses into flexbox and linear layouts. Buttons get a tint list picked by state; labels
     * and the seek bar get the scheme colours, with the difficulty label in the accent colour.
     */
    void colorizeOptionsChild(ViewGroup group) {
        for (int x = 0; x < group.getChildCount(); x++) {
            View v = group.getChildAt(x);
            if ( v instanceof FlexboxLayout || v instanceof LinearLayout ) {
                colorizeOptionsChild((ViewGroup) v);
            } else if ( v instanceof MaterialButton) {
                // ColorStateList uses the first row that matches, so checked and enabled must come
                // before enabled only; a disabled button matches only the last, empty row.
                int[][] states = {
                        {android.R.attr.state_checked, android.R.attr.state_enabled}, // checked
                        {android.R.attr.state_enabled},                     // unchecked
                        new int[]{}
                };
                int[] colors = {
                        runtimeColoring.colorPrimary,                     // Checked state
                        Color.TRANSPARENT,                                // Unchecked state
                        0x30000000
                };

                ColorStateList colorStateList = new ColorStateList(states, colors);
                MaterialButton button = (MaterialButton) v;
                button.setTextColor(runtimeColoring.colorText);
                v.setBackgroundTintList(colorStateList);
                ((MaterialButton) v).setStrokeColor(ColorStateList.valueOf(runtimeColoring.colorPrimary));

                Drawable state = button.getIcon();
                if (state != null) {
                    state.setTintList(ColorStateList.valueOf(runtimeColoring.colorPrimaryDark));
                }
            } else if ( v instanceof SeekBar) {
                SeekBar seekBar = (SeekBar) v;
                Drawable progressLineDrawable = DrawableCompat.wrap(seekBar.getProgressDrawable());
                DrawableCompat.setTint(progressLineDrawable, runtimeColoring.colorPrimary);
                Drawable thumbDrawable = DrawableCompat.wrap(seekBar.getThumb());
                DrawableCompat.setTint(thumbDrawable, runtimeColoring.colorPrimaryLight);
            } else if ( v instanceof TextView) {
                TextView textView = (TextView) v;
                textView.setTextColor( v.getId() == R.id.textDifficulty? runtimeColoring.colorAccent :runtimeColoring.colorText );
            }
        }
    }

    /**
     * Checks each edit to the preset field by parsing the text it would produce. A number from 1
     * to 200000 is accepted in the normal colour. Another number is accepted but stays in the
     * error colour. Text that does not parse is rejected, so deleting the last digit or typing a
     * letter leaves the field unchanged.
     */
    class MinMaxInputFilter implements InputFilter {

        @Override public CharSequence filter( CharSequence source, int sourceStart, int sourceEnd, Spanned destinationSpanned, int destinationStart, int destinationEnd )
        {
            String oldVal = destinationSpanned.toString();
            String newVal = source.toString();

            // Set to the error colour first, so every path except a valid number leaves it that
            // way.
            picker.get().setTextColor(pickerColorError );
            try {
                // Builds the text after the edit: old text before the range, the inserted text,
                // then old text after the range; e.g. "1500" with "9" typed at the end gives
                // 15009.
                int val = Integer.parseInt( oldVal.substring( 0, destinationStart ) + newVal.substring( sourceStart, sourceEnd ) + oldVal.substring( destinationEnd ) );
                if ( val < 1 || val > 200000 )
                    return null;
                picker.get().setTextColor(pickerColorNormal );
            }
            catch ( Throwable ex ) {
                // Returning the replaced slice keeps the old characters, which cancels the edit.
                return oldVal.substring( destinationStart, destinationEnd );
            }
            return null;
        }
    }
    //
    // helpers
    //
    void prepareForShow() {
        // Reads the display density before dpToPx is used; e.g. 300 dp at a density of 2.625 gives
        // 788 px.
        dpScale = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 1, getAttachedActivity().getResources().getDisplayMetrics() );
        boolean isPortrait = SolitaireStubActivity.isPortrait(getAttachedActivity());
        int dpWidth = dpToPx( isPortrait? 300: 390 );
        MaterialButton dealButton = buttonGameDeal.get();
        dealButton.setMinimumWidth( dpWidth );
        dealButton.setMinWidth( dpWidth );

        loadPrefs();
        // Must follow loadPrefs, which sets presetMode. Custom number mode opens the options even
        // if the player closed them last time.
        boolean showExtendedOptions = CardGameApplication.getAppPrefs().getBoolean("klondikeoptionsSectionExpanded", true) || presetMode == R.id.radioPresetByNumber;
        showExtendedOptions( showExtendedOptions );
    }

    /**
     * Marks a pending review request visible only when there is no ad manager or more than 60
     * seconds have passed since the last ad. A visible request that is not allowed is hidden and
     * reported with code 3. The review group then follows the result.
     */
    private void processRatingsAndReviewBlock()
    {
        if ( CardGameApplication.getInterstitialAdManager() == null || CardGameApplication.getInterstitialAdManager().getSecFromLastAdShown() > 60 )
            if ( DrivenReviewsModel.drivenReviewsModel.isReviewRequestPending() )
                DrivenReviewsModel.drivenReviewsModel.setReviewRequestVisibility( true );

        if ( DrivenReviewsModel.drivenReviewsModel.getReviewRequestVisibility() )
            if ( ! DrivenReviewsModel.drivenReviewsModel.isReviewRequestAllowed() ) {
                DrivenReviewsModel.drivenReviewsModel.setReviewRequestVisibility( false );
                DrivenReviewsModel.drivenReviewsModel.reportUserAction( getAttachedActivity(), 3 );
            }

        int visibility = DrivenReviewsModel.drivenReviewsModel.getReviewRequestVisibility()? View.VISIBLE : View.GONE;
        reviewGroup.get().setVisibility( visibility );
    }

    /**
     * A press on the background frame closes the dialog, but only while a game is in progress;
     * otherwise the event is not consumed and the dialog stays.
     */
    private void handleOutsideClicksToFinish() {
        rootBackground.setOnTouchListener(( view, event ) -> {
            if ( ! CardGameApplication.getSolitaireStat().isGameInProgress() )
                return false;
            if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
                hide();
                return true;
            }
            return false;
        });
    }

    /**
     * Removes option controls that the current game does not use and sets their bindings to null,
     * which later code checks. Must run before initOptionsPage.
     */
    private void filterControlsBySolitaireType( ViewGroup root ) {
        // remove Deal by
        if ( ! D.spideretteGame && ! D.spiderGame && ! D.klondikeGame && ! D.gladiatorGame ) {
            textDealBy.removeSelf(root);
            radiosDealBy.removeSelf(root);
            textDealBy = null;
            radiosDealBy = null;
        }
        else if ( D.spideretteGame || D.spiderGame ) {
            // The deal-by row is relabelled as suits for the spider games.
            textDealBy.get(root).setText(R.string.suits);
        }

        if ( ! D.klondikeGame && ! D.pyramidGame && ! D.spiderGame ) {
            radiosScoringType.removeSelf(root);
            textGameType.removeSelf(root);
            radiosScoringType = null;
            textGameType = null;
        }
        else if ( D.pyramidGame || D.spiderGame ) {
            textGameType.get(root).setText(R.string.gameMode);
            radioVegas.get(radiosScoringType.get(root)).setText(R.string.simple);
        }

        // remove difficulty
        if ( ! D.klondikeGame && ! D.pyramidGame && ! D.freecellGame ) {
            seekBarDifficulty.removeSelf(root);
            textDifficulty.removeSelf(root);
            radioByDifficulty.removeSelf(radiosShuffleType.get(root));
            seekBarDifficulty = null;
            textDifficulty = null;
            radioByDifficulty = null;
            // With no difficulty controls, difficulty mode cannot be picked, so the mode falls
            // back to random.
            presetMode = R.id.radioRandomPreset;
        }
        else {
            _difficultyLevels = CardGameApplication.getAppContext().getResources().getStringArray(R.array.gameLevelV3Strings);
            // The bar runs from 0 to the last index; with five level names, progress goes from 0
            // to 4.
            seekBarDifficulty.get( root ).setMax( _difficultyLevels.length - 1 );
            seekBarDifficulty.get().setOnSeekBarChangeListener( this );
        }
    }

    /**
     * After layout, scrolls the options so the bottom of their last child comes into view, then
     * runs the action. With mustScroll false it always animates; with mustScroll true it animates
     * only when the child is below the view, and otherwise runs the action at once.
     */
    private void scrollOptionsAndThen( Runnable runnable, boolean mustScroll )
    {
        ScrollView sv = scrollable.get();
        sv.post(() -> {
            // Calculate the position we need to scroll to
            int childAtBottom = sv.getChildAt(sv.getChildCount() - 1).getBottom(); // Get the bottom of the last child
            // This is the distance needed to bring the last child's bottom into view. "scrollY" is
            // animated to the current position plus this delta.
            int deltaScrollY = childAtBottom + sv.getPaddingBottom() - ( sv.getScrollY() + sv.getHeight() );
            if ( ! mustScroll || deltaScrollY > 0 ) {
                ObjectAnimator.ofInt(sv, "scrollY", sv.getScrollY() + deltaScrollY)
                    .setDuration(500)
                    .start();
                // Posted, not run when the 500 ms scroll finishes; it runs on the next pass of the
                // main loop.
                sv.post( runnable );
            }
            else
                runnable.run();
        });
    }

    /**
     * Binds the number field, installs the range filter, wires the up and down buttons with
     * auto-repeat, and fills in the current seed.
     */
    private void updatePresetPicker(FrameLayout presetPicker) {
        initBindings(presetPicker, picker);
        picker.get().setFilters(new InputFilter[]{ new MinMaxInputFilter() });

        MaterialButton up = presetPicker.findViewById( R.id.presetUp );
        up.setOnClickListener(view -> changePickerInDirection(1));
        up.setOnTouchListener( new ActivityX.AutoRepeatTouchListener() );

        MaterialButton down = presetPicker.findViewById( R.id.presetDown );
        down.setOnClickListener(view -> changePickerInDirection(-1));
        down.setOnTouchListener( new ActivityX.AutoRepeatTouchListener() );

        setPickerToCurrentPreset();
    }

    /**
     * Steps the picker by one from its last valid value, wrapping at both ends: 200000 plus one
     * gives 1, and 1 minus one gives 200000.
     */
    private void changePickerInDirection( int direction ) {
        long oldVal = getNewPickerValueIfValid();
        long newVal = oldVal + direction;
        if ( newVal < 1 )
             newVal = 200000;
        else if ( newVal > 200000 )
             newVal = 1;
        picker.get().setText( String.valueOf(newVal) );
        hideKeyboardForPicker();
    }

    /**
     * Opens, colours and focuses the picker; returns true only if it was hidden before, which
     * callers use to tell opening apart from a re-tap.
     */
    private boolean showPresetPicker() {
        boolean picker_was_hidden = presetPicker.get().getVisibility() != View.VISIBLE;
        if ( picker_was_hidden ) {
            presetPicker.get().setVisibility(View.VISIBLE);
            colorizePresetPickerChild(presetPicker.get());
            updateSelectedPreset();
            focusPresetPicker();
        }
        return picker_was_hidden;
    }

    /**
     * Waits for the scroll, then closes the keyboard but keeps focus, and puts the focus on the
     * number field.
     */
    private void focusPresetPicker() {
        scrollOptionsAndThen( () -> {
            hideKeyboardForPicker(false);
            picker.get().requestFocus();
        }, true );
    }

    /**
     * Closing the picker commits its value to the seed; an invalid entry leaves the seed as it
     * was.
     */
    private void hidePresetPickerWithApply() {
        if ( presetPicker.get().getVisibility() == View.GONE ) return;
        presetPicker.get().setVisibility(View.GONE);

        hideKeyboardForPicker();
        initialGameState.seed = getNewPickerValueIfValid();
        updateSelectedPreset();
    }

    /**
     * Errors from the input method service are ignored; clearing focus is optional so callers can
     * keep the field focused.
     */
    private void hideKeyboardForPicker(boolean looseFocus) {
        try {
            InputMethodManager imm = (InputMethodManager) CardGameApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow( picker.get().getWindowToken(), 0 );
        } catch ( Exception ignored ) {}
        if ( looseFocus )
            picker.get().clearFocus();
    }
    private void hideKeyboardForPicker() {
        hideKeyboardForPicker(true);
    }

    private void setPickerToCurrentPreset() {
        picker.get().setText( String.valueOf( initialGameState.seed ));
    }

    /**
     * Returns the typed number if it is from 1 to 200000. Otherwise it puts the current seed back
     * in the field and returns the seed, e.g. 250000 or an empty field both give the seed.
     */
    private long getNewPickerValueIfValid() {
        try {
            int val = Integer.parseInt( picker.get().getText().toString() );
            if ( val >= 1 && val <= 200000 )
                return val;
        }
        catch ( Throwable ignored ) {}
        setPickerToCurrentPreset();
        return initialGameState.seed;
    }

    /**
     * The two modes where the player sees and can type the preset number.
     */
    private boolean isCustomPresetMode() {
        return presetMode == R.id.radioPresetByNumber || presetMode == R.id.radioIncremental;
    }

    /**
     * Reloads settings into the dialog state: the 1-based stored level becomes a 0-based index,
     * e.g. 3 becomes 2. The stored preset mode is mapped to its button id, and Vegas also needs
     * the scoring preference on. The options page is resynced if it exists.
     */
    void loadPrefs()
    {
        initialGameState.loadParams();
        _difficultyLevel = initialGameState.difficultyLevel - 1;

        // simple mode applies to pyramid and spider only
        if (  ! D.pyramidGame && ! D.spiderGame ) {
            initialGameState.pyramidSimple = false;
        }

        switch (initialGameState.presetMode) {
            case RANDOM: presetMode = R.id.radioRandomPreset; break;
            case CUSTOM: presetMode = R.id.radioPresetByNumber; break;
            case DIFFICULTY: presetMode = R.id.radioByDifficulty; break;
            case INCREMENTAL: presetMode = R.id.radioIncremental; break;
            default:
                AdWhirlUtil.NonFatalError.collectReport("unexpected preset mode: " + initialGameState.presetMode);
                presetMode = R.id.radioRandomPreset; break;
        }

        CardGameApplication.SolitairePreferences preferences = CardGameApplication.getAppPrefs();
        initialGameState.isVegas = initialGameState.isVegas && preferences.getBoolean("klondikescoringOn", true);
        _isLastGameScoringVegas = initialGameState.isVegas;
        // The cast keeps only the low 32 bits of the seed.
        initialGameState.seed = (int) initialGameState.seed;

        if ( extendedOptions != null )
            initOptionsPage( extendedOptions );
    }

    /**
     * Maps the selected button back to PresetMode, stores the level as 1-based, and picks the seed
     * for the next deal before saving. Must run after the picker value is applied, since
     * getNextPreset reads the seed.
     */
    private void storeParams()
    {
        if (presetMode == R.id.radioPresetByNumber) {
            initialGameState.presetMode = PresetMode.CUSTOM;
        }
        else if (presetMode == R.id.radioRandomPreset) {
            initialGameState.presetMode = PresetMode.RANDOM;
        }
        else if (presetMode == R.id.radioByDifficulty) {
            initialGameState.presetMode = PresetMode.DIFFICULTY;
        }
        else if (presetMode == R.id.radioIncremental) {
            initialGameState.presetMode = PresetMode.INCREMENTAL;
        }
        else {
            AdWhirlUtil.NonFatalError.collectReport("unexpected preset control: " + presetMode );
            initialGameState.presetMode = PresetMode.RANDOM;
        }

        initialGameState.difficultyLevel = _difficultyLevel + 1;
        initialGameState.seed = getNextPreset();
        initialGameState.storeParams(true);
    }

    /**
     * Starts a deal, unless a game is in progress and a loss would change the rating. Then the
     * warning panel shows instead, with buttons to confirm or cancel. The warning is skipped when
     * allowWarning is false, when the player turned it off, or when the scoreLoopEnabled
     * preference is false.
     */
    private void handleNewGameButton(boolean allowWarning)
    {
        if ( CardGameApplication.getSolitaireStat().isGameInProgress() && allowWarning &&
                ! CardGameApplication.getAppPrefs().getBoolean("noRatingWarning", false) &&
                CardGameApplication.getAppPrefs().getBoolean("scoreLoopEnabled", true) ) {

            float delta = CardGameApplication.getSolitaireStat().getDeltaIfLost();
            // A delta of exactly 0 means no rating change, so the deal goes ahead without warning.
            if (delta != 0.0) {
                initBindings( warningGroup.get(), warningText, confirmDeal, cancelDeal );
                TextView warningTextView = warningGroup.get().findViewById(R.id.warningText);

                // display loss details only if it could apply
                if ( delta <= -0.001f ) {
                    String warningFormat = CardGameApplication.getAppContext().getString(R.string.warningUnsolved) + CardGameApplication.getAppContext().getString(R.string.expectedRatingChange);
                    String warningText = String.format( warningFormat, delta );
                    if ( CardsParameters.cardsParameters.isWideScreen() )
                        warningText = warningText.replace("<sub> </sub><br/>", " ");
                    warningTextView.setText(Utils.fromHtmlCompat(warningText), TextView.BufferType.SPANNABLE);
                } else {
                    warningTextView.setText(R.string.warningUnsolved);
                }

                // This trick synchronizes the layouts with or without loss details
                int linkRuleToView = R.id.warningText;
                if ( ! CardsParameters.cardsParameters.isWideScreen() )
                    linkRuleToView = R.id.checkDisableWarning;
                RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) cancelDeal.get().getLayoutParams();
                buttonParams.addRule( RelativeLayout.BELOW, linkRuleToView);
                buttonParams = (RelativeLayout.LayoutParams) confirmDeal.get().getLayoutParams();
                buttonParams.addRule( RelativeLayout.BELOW, linkRuleToView);

                // The background is built on the first warning and reused after that.
                if ( warningGroup.get().getBackground() == null ) {
                    ShapedBackgroundDrawable bg = new MyAlertDialogBuilder.DialogBackgroundDrawable(warningGroup.get().getContext());
                    bg.setColors(0xFF560000, null /* backgroundVignetteColor */, null /* highlight */, null /* designHorizon */ );
                    bg.setScrollDirections(0, 1);
                    bg.setElliptic(false);
                    bg.setContours(0, 0, null);
                    warningGroup.get().setBackground(bg);
                }

                warningGroup.get().setVisibility(View.VISIBLE);
                reviewGroup.get().setVisibility(View.GONE);
                dealGroup.get().setVisibility(View.GONE);

                // gradually blend with new visuals
                warningGroup.get().setAlpha(0.0f);
                AnimatableLayout.go( warningGroup.get().animate().alpha(1) );
                return;
            }
        }

        // Applies an open picker's value to the seed before storeParams picks the next preset.
        if ( presetPicker.get() != null )
            hidePresetPickerWithApply();

        storeParams();
        closeDialogAndSubmitDeal();
    }

    /**
     * Replays without storing new settings. It is refused with a toast when the last game used
     * Vegas scoring and the score is above 0.
     */
    private void handleRestartButton()
    {
        if (_isLastGameScoringVegas && GameStates._score > 0) {
            Toast toast = Toast.makeText(CardGameApplication.getAppContext(),
                    CardGameApplication.getAppContext().getText(R.string.disabledForVegas), Toast.LENGTH_LONG);
            toast.setGravity( Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        } else {
            closeDialogAndSubmitDeal();
        }
    }

    /**
     * Reseeds the shared generator from the time since boot, then draws a preset.
     */
    static long getRandomPreset() {
        random.setSeed(SystemClock.elapsedRealtime());
        return getNextRandomPreset();
    }

    static long getNextRandomPreset() {
        // E.g. a draw of 400000 gives 400000 % 199999 = 2, plus 1, so preset 3.
        return Math.abs(random.nextLong()) % (200000-1) + 1;
    }

    /**
     * Searches for a preset with the given level using a file with one byte per preset, where
     * preset n is at offset n - 1 and holds the level as a digit. It draws random presets until a
     * byte matches. A level outside 1 to 5 is reported and replaced by 3. A read error is reported
     * and the last preset tried is returned.
     */
    static long iteratePresetsForDifficulty(long preset, int difficultyLevel) {
        if ( difficultyLevel < 1 || difficultyLevel > 5 ) {
            AdWhirlUtil.NonFatalError.collectReport("Wrong difficulty level " + difficultyLevel + ", using default", new IllegalArgumentException());
            difficultyLevel = 3;
        }
        String fileName = "klondike-" + initialGameState.dealBy + '-' + ( D.klondikeGame || !initialGameState.pyramidSimple ? '0' : '1' ) + ".stat";

        try (RandomAccessFile file = new RandomAccessFile(CardGameApplication.getAppContext().getFileStreamPath(fileName), "r")) {
            while ( true ) {
                file.seek(preset - 1);
                // E.g. preset 42 with level 3: reads offset 41, and a byte of '3' minus '0' gives
                // 3, so 42 is returned.
                if ( file.read() - '0' == difficultyLevel ) break;
                preset = getNextRandomPreset();
            }
        }
        catch ( Throwable e ) {
            AdWhirlUtil.NonFatalError.collectReport(".stat failure", e);
        }

        return preset;
    }

    /**
     * Picks the seed for the next deal from the stored mode. Vegas always uses random. Custom
     * keeps the current seed, and incremental adds one, wrapping 200000 to 1. Random reseeds and
     * draws. Difficulty draws and then searches the level file unless the build has no difficulty
     * levels.
     */
    static long getNextPreset()
    {
        long currentPreset = initialGameState.seed;
        // A seed of 399998 is returned unchanged whatever the mode.
        if ( currentPreset == (199999*2) ) {
            return currentPreset;
        }

        PresetMode mode = initialGameState.presetMode;
        if ( initialGameState.isVegas )
            mode = PresetMode.RANDOM;
        if ( mode == PresetMode.CUSTOM )
            return currentPreset;

        if ( mode == PresetMode.INCREMENTAL ) {
            currentPreset = currentPreset + 1;
            return currentPreset <= 200000? currentPreset: 1;
        }

        long newPreset = getRandomPreset();
        if ( mode == PresetMode.RANDOM )
            return newPreset;
        if ( mode == PresetMode.DIFFICULTY ) {
            if ( !BuildConfig.DifficultyLevelsAvailable )
                return newPreset;
            // Unpacks the level file before the search opens it.
            prepareLevelStats();
            return iteratePresetsForDifficulty(newPreset, initialGameState.difficultyLevel);
        }
        AdWhirlUtil.NonFatalError.collectReport("Unhandled preset mode, fallback to random");
        return newPreset;
    }

    /**
     * In difficulty mode, makes sure the level file for the current deal count and mode exists in
     * app storage, unzipping it from the STAT assets if not. If that fails,
     * enforceRandomPresetMode is called on the game state.
     */
    private static void prepareLevelStats() {
        Context ctx = CardGameApplication.getAppContext();
        if (initialGameState.presetMode == PresetMode.DIFFICULTY) {
            boolean pyramidSimple = D.klondikeGame ? initialGameState.isVegas : initialGameState.pyramidSimple;
            String prefix = "klondike-" + initialGameState.dealBy + "-" + (pyramidSimple? "1" : "0");
            String dbFileName = prefix + ".stat";
            if ( ctx.getFileStreamPath(dbFileName).exists() == false ) {
                String assetFilePath = "STAT/" + prefix + ".zip";
                try (InputStream stream = CardGameApplication.getAppContext().getAssets().open(assetFilePath))
                {
                    Utils.saveUnzippedFilesFromStream(stream);
                } catch (Throwable e) {
                    initialGameState.enforceRandomPresetMode();
                }
            }
        }
    }

    /**
     * Rounds to the nearest pixel, e.g. 390 dp at density 2.0 gives 780.
     */
    private static int dpToPx( int dp ) {
        return (int) ( dp * dpScale + 0.5f );
    }

    /**
     * Panel root that animates its own size changes; the dialog slides and fades go through go().
     */
    public static class AnimatableLayout extends LinearLayout {
        /**
         * Set while the options collapse, so onSizeChanged leaves each frame alone.
         */
        boolean secondaryAnimationInProgress;

        /**
         * Gives every panel animation the same 300 ms duration and starts it.
         */
        static void go( ViewPropertyAnimator animator )
        {
            animator.setDuration( 300 ).start();
        }

        public AnimatableLayout(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
        }
        public AnimatableLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
            super(context, attributeSet, defStyleAttr);
        }
        /**
         * Smooths size changes on hardware-accelerated views. Because the panel sits at the
         * bottom, a taller panel is first moved down by the growth and then slid back to 0. A
         * width change starts at the old-to-new ratio, kept between 0.8 and 1.25, and scales back
         * to 1.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldW, int oldH) {
            if ( secondaryAnimationInProgress )
                return;
            if ((w != oldW || h != oldH) && w != 0 && isHardwareAccelerated()) {
                ViewPropertyAnimator animate = null;

                if (h > oldH) {
                    setTranslationY(h - oldH);
                    animate = animate().translationY(0.0f);
                }

                if (oldW != w) {
                    // E.g. a width going from 400 to 500 starts at 0.8; going from 600 to 400
                    // gives 1.5, limited to 1.25.
                    setScaleX(Math.min(1.25f, Math.max(0.8f, (float) oldW / w)));
                    if (animate == null)
                        animate = animate();
                    animate.scaleX(1.0f);
                }

                if (animate != null)
                    go( animate );
            }
        }

        /**
         * Runs one action when an animation ends or is cancelled, so the cleanup in hide and
         * hideReviewPanel is not skipped.
         */
        static class OnAnimationEndListener implements Animator.AnimatorListener {

            private final Runnable action;

            OnAnimationEndListener(Runnable action) {
                super();
                this.action = action;
            }

            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                action.run();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                action.run();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        }
    }
    /**
     * Colours captured once in applyColorSet; expandedBackground being 0 marks them as not
     * captured yet.
     */
    private static int collapsedBackground;
    private static int expandedBackground;
    /**
     * Colours for the preset field, chosen by MinMaxInputFilter for valid and invalid numbers.
     */
    private static int pickerColorNormal;
    private static int pickerColorError;

    /**
     * Button binding that, on its first lookup, also makes the dialog its click listener; later
     * calls return the cached button whatever root is passed.
     */
    class MaterialButtonViewById extends ViewById<MaterialButton> {
        MaterialButtonViewById( int id ) { super(id); }

        @Override
        public MaterialButton get( View root )
        {
            if ( object == null ) {
                object = super.get(root);
                object.setOnClickListener( NewGameView.this );
            }
            return object;
        }
    }
}
