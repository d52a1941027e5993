/*
 * Runs the new-game options panel as a bottom-anchored activity and turns the user's choices into
 * a stored game setup and an activity result. The activity creates or reuses one
 * NewGameV3ViewModel through a static weak reference. That model inflates the root layout
 * asynchronously, then inflates the extended options page the first time it is expanded. Button
 * clicks are routed through onClick into small update methods that edit the static
 * InitialGameState and the model's static fields (preset mode, difficulty, picker colors). Dealing
 * or replaying persists that state through storeParams and finishes with a result code; leaving
 * without dealing only saves the state in onPause.
 */
package com.quameto.android.solitaires;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.core.graphics.ColorUtils;

import com.adwhirl.InterstitialAdManager;
import com.adwhirl.util.AdWhirlUtil;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.quameto.android.solitaire.klondike.R;

import java.lang.ref.WeakReference;

/**
 * Hosts the panel, while the view model outlives it through the weak cache, so a recreated
 * activity can reattach to views that are already inflated instead of inflating them again.
 */
public class NewGameV3Dialog extends ActivityX {
    /**
     * Returns the previous model only while something still holds it strongly, such as a live
     * activity's dialog field; once it has been collected, onCreate builds and inflates a fresh
     * model.
     */
    private static WeakReference<NewGameV3ViewModel> dialogCache = new WeakReference<>(null);
    private NewGameV3ViewModel dialog;
    /**
     * Shared by every model instance and edited in place by the option handlers; storeParams
     * persists it and loadPrefs refills it.
     */
    private static final InitialGameState initialGameState = new InitialGameState();
    /**
     * Created on the first back press that needs it and cancelled in onPause.
     */
    private Toast toast;

    /**
     * Root layout of the panel that animates its own size changes, so growing or narrowing the
     * panel slides and scales into place instead of jumping.
     */
    public static class AnimatableLayout extends LinearLayout {
        /**
         * Every animation in this file goes through here, so they all run for 300 ms.
         */
        static void go(@NonNull ViewPropertyAnimator anim) {
            anim.setDuration(300).start();
        }

        public AnimatableLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public AnimatableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Skips unchanged sizes, a zero new width and software rendering; the first layout
            // (old size 0) still animates.
            if ((w != oldw || h != oldh) && w != 0 && isHardwareAccelerated()) {
                ViewPropertyAnimator anim = null;
                // Only growth slides: the layout starts shifted down by the added height and moves
                // up to 0, so a 400 to 520 px change starts 120 px lower; shrinking does not
                // translate.
                if (h > oldh) {
                    setTranslationY(h - oldh);
                    anim = animate().translationY(0);
                }
                if (oldw != w) {
                    // The old/new width ratio is clamped to 0.8..1.25, so 600 to 400 px gives 1.5,
                    // clamped to 1.25, and an old width of 0 gives 0.8.
                    setScaleX(Math.min(1.25f, Math.max(0.8f, oldw / (float) w)));
                    if (anim == null) {
                        anim = animate();
                    }
                    anim.scaleX(1);
                }
                // Stays null when the height only shrank and the width is unchanged, so nothing is
                // started.
                if (anim != null) {
                    go(anim);
                }
            }
        }

        /**
         * Runs the same action when an animation ends and when it is cancelled, so the cleanup in
         * the callers still happens if the animation is interrupted.
         */
        static class OnAnimationEndListener implements Animator.AnimatorListener {
            private final Runnable action;

            OnAnimationEndListener(Runnable action) {
                this.action = action;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                action.run();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                action.run();
            }

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }
    }

    /**
     * Owns the panel's view bindings and click handling; its static fields keep the selections
     * across model instances, so a newly built model starts from the last choices.
     */
    static class NewGameV3ViewModel extends ViewModelX<AnimatableLayout> implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
        /**
         * Zero-based index into _difficultyLevels, also used as the seek bar progress;
         * InitialGameState stores it one higher.
         */
        private static int _difficultyLevel = 3; // medium
        private static String[] _difficultyLevels;
        private static boolean _isLastGameScoringVegas;
        /**
         * Holds the view id of the selected shuffle-mode button, not an enum; loadPrefs and
         * storeParams translate between the id and PresetMode.
         */
        private static int presetMode = R.id.radioByDifficulty;
        /**
         * Read from the "curScore" intent extra on each attach; handleRestartButton uses it.
         */
        private static int scores;
        private static int pickerColorNormal, pickerColorError;
        /**
         * A value of 0 means the colors have not been computed yet; inflateAsync fills them once
         * per process.
         */
        private static int expandedBackground = 0;
        private static int collapsedBackground;

        /**
         * Theme used by both asynchronous inflations.
         */
        private final Context themedContext = new ContextThemeWrapper(CardGameApplication.getAppContext(), R.style.SolitaireNewGameTheme);
        private final ViewById<ScrollView> scrollable = new ViewById<>(R.id.scrollable);

        private AnimatableLayout rootLayout;
        private final ViewById<FrameLayout> presetPicker = new ViewById<>(R.id.pickerFrame);
        /**
         * Null until the options page has been inflated; showExtendedOptions uses that to choose
         * between inflating and refreshing.
         */
        private FlexboxLayout extendedOptions;

        private final MaterialButtonViewById buttonReplay = new MaterialButtonViewById(R.id.buttonReplay);
        private final MaterialButtonViewById buttonGameOptions = new MaterialButtonViewById(R.id.buttonGameOptions);
        private final MaterialButtonViewById buttonGameDeal = new MaterialButtonViewById(R.id.buttonGameDeal);
        private final MaterialButtonViewById buttonReviewAction = new MaterialButtonViewById(R.id.button_review_action);
        private final MaterialButtonViewById buttonReviewClose = new MaterialButtonViewById(R.id.button_review_close);

        private final ViewById<View> dealGroup = new ViewById<>(R.id.dealGroup);
        private final ViewById<View> reviewGroup = new ViewById<>(R.id.reviewGroup);
        private final ViewById<View> warningGroup = new ViewById<>(R.id.warningGroup);
        private final ViewById<TextView> warningText = new ViewById<>(R.id.warningText);

        private final MaterialButtonViewById confirmDeal = new MaterialButtonViewById(R.id.confirmDeal);
        private final MaterialButtonViewById cancelDeal = new MaterialButtonViewById(R.id.cancelDeal);

        // Preset mode
        private final ViewById<MaterialButtonToggleGroup> radiosShuffleType = new ViewById<>(R.id.radiosShuffleType);
        /**
         * Not final: filterControlsBySolitaireType sets this and similar fields to null when the
         * game has no such control, so later users check for null first.
         */
        private ViewById<MaterialButtonToggleGroup> radiosDealBy = new ViewById<>(R.id.radiosDealBy);
        private ViewById<MaterialButtonToggleGroup> radiosScoringType = new ViewById<>(R.id.radiosScoringType);
        private final MaterialButtonViewById radioCard1 = new MaterialButtonViewById(R.id.radioCard1);
        private final MaterialButtonViewById radioCard2 = new MaterialButtonViewById(R.id.radioCard2);
        private final MaterialButtonViewById radioCard3 = new MaterialButtonViewById(R.id.radioCard3);
        private final MaterialButtonViewById radioCard4 = new MaterialButtonViewById(R.id.radioCard4);
        private final MaterialButtonViewById radioVegas = new MaterialButtonViewById(R.id.radioVegas);
        private final MaterialButtonViewById radioStandard = new MaterialButtonViewById(R.id.radioStandard);

        private final MaterialButtonViewById radioRandomPreset = new MaterialButtonViewById(R.id.radioRandomPreset);
        private final MaterialButtonViewById radioPresetByNumber = new MaterialButtonViewById(R.id.radioPresetByNumber);
        // Difficulty controls
        private MaterialButtonViewById radioByDifficulty = new MaterialButtonViewById(R.id.radioByDifficulty);
        private final MaterialButtonViewById radioIncremental = new MaterialButtonViewById(R.id.radioIncremental);
        private ViewById<SeekBar> seekBarDifficulty = new ViewById<>(R.id.seekBarDifficulty);
        private ViewById<TextView> textDifficulty = new ViewById<>(R.id.textDifficulty);

        private ViewById<TextView> textDealBy = new ViewById<>(R.id.textDealBy);
        private final ViewById<TextView> textPresets = new ViewById<>(R.id.textPresets);
        private final ViewById<TextView> textSelectedPreset = new ViewById<>(R.id.textSelectedPreset);
        private ViewById<TextView> textGameType = new ViewById<>(R.id.textGameType);

        private final ViewById<EditText> picker = new ViewById<>(R.id.editPreset);

        /**
         * Non-null only while the options inflation is running, which stops a second expand from
         * starting another one.
         */
        private AsyncLayoutInflater asyncInflater;

        /**
         * Static, so the saved parameters are loaded once and not reloaded over the user's edits;
         * starting or replaying a game clears it so the next panel reloads the stored values.
         */
        private static boolean prefsLoaded = false;

        /**
         * Looks the button up on the first get and registers the model as its click listener then,
         * so each button is wired once and its clicks reach onClick.
         */
        class MaterialButtonViewById extends ViewById<MaterialButton> {
            MaterialButtonViewById(int id) {
                super(id);
            }

            @NonNull
            @Override
            public MaterialButton get(@NonNull View parentView) {
                if (object == null) {
                    object = super.get(parentView);
                    object.setOnClickListener(NewGameV3ViewModel.this);
                }
                return object;
            }
        }

        @Override
        public void finishActivityWithResult(int result) {
            super.finishActivityWithResult(result);
            getAttachedActivity().overridePendingTransition(0, 0);
        }

        /**
         * Resolves each binding against parentView, so later no-argument get() calls return those
         * views; it has to run before them.
         */
        private void initBindings(@NonNull View parentView, @NonNull ViewById<?>... views) {
            for (ViewById<?> viewById : views) {
                viewById.get(parentView);
            }
        }

        @Override
        public void onClick(View v) {
            // Deal (buttonGameDeal) goes through the rating warning check, while confirmDeal later
            // bypasses it.
            switch (v.getId()) {
                case R.id.buttonGameDeal:
                    handleNewGameButton(true);
                    break;
                case R.id.buttonGameOptions:
                    onGameOptionsClick();
                    break;
                case R.id.buttonReplay:
                    handleRestartButton();
                    break;
                case R.id.radioRandomPreset:
                case R.id.radioPresetByNumber:
                case R.id.radioByDifficulty:
                case R.id.radioIncremental:
                    selectPresetMode(v.getId());
                    break;
                // Switching back to standard restores the picker state for the mode that is still
                // stored in presetMode.
                case R.id.radioStandard:
                    updateScoringAsCustom(false);
                    updatePresetValueControlsForMode(presetMode);
                    break;
                case R.id.radioVegas:
                    updateScoringAsCustom(true);
                    // Vegas scoring passes the difficulty id only to reach the hide branch, which
                    // closes the picker and applies its value.
                    updatePresetValueControlsForMode(R.id.radioByDifficulty);
                    break;
                case R.id.radioCard1:
                    updateDealBy(1);
                    break;
                case R.id.radioCard2:
                    updateDealBy(2);
                    break;
                case R.id.radioCard3:
                    updateDealBy(3);
                    break;
                case R.id.radioCard4:
                    updateDealBy(4);
                    break;
                case R.id.confirmDeal:
                    // A checked box writes a pref that handleNewGameButton reads, so the warning
                    // no longer appears.
                    if (((AppCompatCheckBox) warningGroup.get().findViewById(R.id.checkDisableWarning)).isChecked()) {
                        CardGameApplication.getAppPrefsEditor().putBoolean("noRatingWarning", true).apply();
                    }
                    // False skips the warning check, so the confirmed deal goes ahead.
                    handleNewGameButton(false);
                    break;
                case R.id.cancelDeal:
                    finishActivityWithResult(Activity.RESULT_CANCELED);
                    break;
                case R.id.button_review_action:
                    // The review model gets action code 1 for this button, 2 for closing and 3
                    // when processRatingsAndReviewBlock withdraws the request.
                    DrivenReviewsModel.drivenReviewsModel.reportUserAction(getAttachedActivity(), 1);
                    DrivenReviewsModel.drivenReviewsModel.launchReviewAction(getAttachedActivity());
                    hideReviewPanel();
                    break;
                case R.id.button_review_close:
                    DrivenReviewsModel.drivenReviewsModel.reportUserAction(getAttachedActivity(), 2);
                    hideReviewPanel();
                    break;
            }
        }

        /**
         * Toggles the options section; collapsing animates the panel down before hiding it, while
         * expanding shows it at once and lets AnimatableLayout animate the growth.
         */
        private void onGameOptionsClick() {
            // A GONE scroll area means the section is collapsed, so this click expands it.
            boolean isExpand = scrollable.get().getVisibility() == View.GONE;
            if (isExpand) {
                showExtendedOptions(true);
            }
            else {
                // Collapsing slides the whole root down by the options height and hides the
                // options only after that; a zero height would make the slide empty, so that case
                // is reported and collapses immediately.
                int h = scrollable.get().getHeight();
                boolean zeroHeight = h == 0;
                AdWhirlUtil.NonFatalError.checkAndReportIf(zeroHeight);
                if (zeroHeight) {
                    showExtendedOptions(false);
                }
                else {
                    AnimatableLayout.go(rootLayout.animate().translationY(h).setListener(new AnimatableLayout.OnAnimationEndListener(() -> {
                        showExtendedOptions(false);
                        dealGroup.get().setAlpha(0.5f);
                        AnimatableLayout.go(dealGroup.get().animate().alpha(1));
                        rootLayout.setTranslationY(0f);
                        // The animator keeps its listener for later animations of rootLayout, so
                        // it is removed here to keep this cleanup from running again.
                        rootLayout.animate().setListener(null);
                    })));
                }
            }
            // Saved at once, even before the collapse animation ends; initStateForRoot reads it to
            // restore the section.
            CardGameApplication.getAppPrefsEditor().putBoolean("klondikeoptionsSectionExpanded", isExpand).apply();
        }

        /**
         * Uses the same slide-then-hide sequence as collapsing, with the review block's height as
         * the distance.
         */
        private void hideReviewPanel() {
            int h = reviewGroup.get().getHeight();
            AnimatableLayout.go(rootLayout.animate().translationY(h).setListener(new AnimatableLayout.OnAnimationEndListener(() -> {
                reviewGroup.get().setVisibility(View.GONE);
                dealGroup.get().setAlpha(0.5f);
                AnimatableLayout.go(dealGroup.get().animate().alpha(1));
                rootLayout.setTranslationY(0f);
                rootLayout.animate().setListener(null);
            })));
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int level, boolean fromUser) {
            updateDifficultyLevel(level);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        /**
         * Any id other than the three named modes maps to the random button.
         */
        private MaterialButtonViewById getPresetButtonByMode() {
            return presetMode == R.id.radioByDifficulty ? radioByDifficulty :
                    presetMode == R.id.radioPresetByNumber ? radioPresetByNumber :
                            presetMode == R.id.radioIncremental ? radioIncremental : radioRandomPreset;
        }

        /**
         * For number and incremental modes, the picker opens; clicking the mode that is already
         * selected while the picker is open closes it and applies its value, because
         * showPresetPicker returns false when nothing was switched on. Any other mode hides the
         * picker and applies its value.
         */
        private void updatePresetValueControlsForMode(int id) {
            if (id == R.id.radioPresetByNumber || id == R.id.radioIncremental) {
                if (!showPresetPicker() && presetMode == id) {
                    hidePresetPickerWithApply();
                }
            }
            else {
                hidePresetPickerWithApply();
            }
        }

        /**
         * presetMode is assigned only after the picker update, so that update can tell a re-click
         * of the current mode from a change of mode.
         */
        private void selectPresetMode(int id) {
            updatePresetValueControlsForMode(id);
            presetMode = id;
            updatePresetModeControls();
        }

        /**
         * Updates the visible/hidden state of the difficulty controls and the preset label,
         * and assigns preset mode button state according to {@link #presetMode}.
         */
        private void updatePresetModeControls() {
            // Null when the game has no difficulty levels; the rest still updates the mode buttons
            // and the label.
            if (radioByDifficulty != null) {
                int visibility = presetMode == R.id.radioByDifficulty ?
                        View.VISIBLE : View.GONE;
                seekBarDifficulty.get().setVisibility(visibility);
                textDifficulty.get().setVisibility(visibility);
                if (visibility == View.VISIBLE) {
                    final ScrollView scrollView = scrollable.get();
                    // scroll to the bottom, then focus the difficulty seek bar
                    scrollView.post(() -> {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        scrollView.post(seekBarDifficulty.get()::requestFocus);
                    });
                }
            }
            checkSinglePresetButton(getPresetButtonByMode());
            // The preset label appears only for number or incremental modes and not under vegas
            // scoring.
            boolean showPresetLabel = !initialGameState.isVegas && isCustomPresetMode();
            textSelectedPreset.get().setVisibility(showPresetLabel ? View.VISIBLE : View.GONE);
            if (showPresetLabel) {
                updateSelectedPreset();
            }
        }

        /**
         * Makes a group of MaterialButtons act as radio buttons; null entries, such as a removed
         * difficulty button, are skipped.
         */
        private void checkSingleButtonInGroup(@NonNull MaterialButtonViewById button, @NonNull MaterialButtonViewById... group) {
            for (ViewById<MaterialButton> idButton : group) {
                if (idButton == button) {
                    button.get().setChecked(true);
                }
                else if (idButton != null) {
                    idButton.get().setChecked(false);
                }
            }
        }

        private void checkSinglePresetButton(@NonNull MaterialButtonViewById button) {
            checkSingleButtonInGroup(button, radioRandomPreset, radioPresetByNumber, radioByDifficulty, radioIncremental);
        }

        private void updateDealBy(int dealBy) {
            initialGameState.dealBy = dealBy;
            updateDealBy();
        }

        private void updateDealBy() {
            // Any value other than 2, 3 or 4 selects the one-card button.
            MaterialButtonViewById dealByButton = initialGameState.dealBy == 2 ? radioCard2 :
                    initialGameState.dealBy == 3 ? radioCard3 : initialGameState.dealBy == 4 ? radioCard4 : radioCard1;
            checkSingleButtonInGroup(dealByButton, radioCard1, radioCard2, radioCard3, radioCard4);
        }

        /**
         * One toggle drives both flags, so vegas scoring and the simple pyramid mode are always
         * set together.
         */
        private void updateScoringAsCustom(boolean value) {
            initialGameState.isVegas = value;
            initialGameState.pyramidSimple = value;
            updatePresetOptionsByScoring();
        }

        private void updatePresetOptionsByScoring() {
            MaterialButtonViewById scoringButton = !initialGameState.isVegas && !initialGameState.pyramidSimple ?
                    radioStandard : radioVegas;
            checkSingleButtonInGroup(scoringButton, radioStandard, radioVegas);
            // The shuffle-mode restrictions below apply only when D.klondikeGame is set.
            if (!D.klondikeGame) {
                return;
            }
            // Vegas only shows random as checked and leaves presetMode alone, so returning to
            // standard re-checks the earlier mode further down.
            if (initialGameState.isVegas && presetMode != R.id.radioRandomPreset) {
                checkSinglePresetButton(radioRandomPreset);
            }
            boolean enable = !initialGameState.isVegas;
            // Enabled states change only when they differ from the current one, using textPresets
            // as the reference.
            if (textPresets.get().isEnabled() != enable) {
                textPresets.get().setEnabled(enable);
                radioRandomPreset.get().setEnabled(enable);
                radioByDifficulty.get().setEnabled(enable);
                radioPresetByNumber.get().setEnabled(enable);
                radioIncremental.get().setEnabled(enable);
                seekBarDifficulty.get().setEnabled(enable);
                textDifficulty.get().setEnabled(enable);
            }
            if (enable && presetMode != R.id.radioRandomPreset) {
                checkSinglePresetButton(getPresetButtonByMode());
            }
        }

        private void updateDifficultyLevel(int level) {
            if (_difficultyLevel == level) {
                return;
            }
            _difficultyLevel = level;
            updateDifficultyLevel();
        }

        private void updateDifficultyLevel() {
            // _difficultyLevels must be loaded first; the seek bar maximum keeps the index within
            // the array.
            textDifficulty.get().setText(_difficultyLevels[_difficultyLevel]);
            seekBarDifficulty.get().setProgress(_difficultyLevel);
        }

        /**
         * Makes the difficulty label wide enough for the longest difficulty string.
         */
        private void stretchTextDifficultyView() {
            // Single-line mode is set before measuring so the width matches one-line rendering.
            textDifficulty.get().setSingleLine();
            int stringSize = getMaxStringWidth(textDifficulty.get(), _difficultyLevels);
            textDifficulty.get().setWidth(stringSize);
        }

        /**
         * Measures each string with the view's typeface and size and adds the horizontal padding;
         * for example, a widest string of 180 px with 8 px padding on each side gives 196.
         */
        private int getMaxStringWidth(TextView textView, String[] texts) {
            Paint paint = new Paint();
            Rect bounds = new Rect();
            paint.setTypeface(textView.getTypeface());
            paint.setTextSize(textView.getTextSize());
            int size = 0;
            for (String text : texts) {
                paint.getTextBounds(text, 0, text.length(), bounds);
                size = Math.max(size, bounds.width());
            }
            size += textView.getPaddingLeft() + textView.getPaddingRight();
            return size;
        }

        @SuppressLint("SetTextI18n")
        private void updateSelectedPreset() {
            if (presetPicker.get().getVisibility() == View.VISIBLE) {
                textSelectedPreset.get().setVisibility(View.GONE);
            }
            else {
                textSelectedPreset.get().setVisibility(View.VISIBLE);
                textSelectedPreset.get().setText(CardGameApplication.getAppContext().getString(R.string.preset) + initialGameState.seed);
            }
        }

        /**
         * Inflates the options page off the main thread. The callback filters unsupported controls
         * before initOptionsPage, so removed controls are nulled before any binding or update
         * touches them.
         */
        private void initExtendedOptions() {
            if (asyncInflater != null) {
                return;
            }
            asyncInflater = new AsyncLayoutInflater(themedContext);
            // AsyncLayoutInflater uses the parent only for layout params and does not attach the
            // view, so the callback adds it to the scroll view itself.
            asyncInflater.inflate(R.layout.boeing_new_game, scrollable.get(), (inflated, resid, parent) -> {
                extendedOptions = ((FlexboxLayout) inflated);
                filterControlsBySolitaireType(extendedOptions);
                // Cleared before the page is added, which lets a later expand take the refresh
                // path through the non-null extendedOptions.
                asyncInflater = null;
                scrollable.get().addView(extendedOptions);
                initOptionsPage(extendedOptions);
                onExtendedOptionsReady();
            });
        }

        /**
         * Runs each time the options become visible: it reopens the picker for number mode and,
         * for difficulty mode, re-runs the control update that scrolls to the seek bar.
         */
        private void onExtendedOptionsReady() {
            if (presetMode == R.id.radioPresetByNumber && !initialGameState.isVegas) {
                showPresetPicker();
            }
            if (presetMode == R.id.radioByDifficulty) {
                updatePresetModeControls();
            }
        }

        /**
         * Changes the background, the toggle icon and the visibility of the section; expanding
         * inflates the page on first use and refreshes it after that.
         */
        private void showExtendedOptions(boolean show) {
            if (show) {
                scrollable.get().setBackgroundColor(expandedBackground);
                dealGroup.get().setBackgroundColor(expandedBackground);
                buttonGameOptions.get().setIconResource(R.drawable.ic_unfold_less);
                scrollable.get().setVisibility(View.VISIBLE);
                if (extendedOptions == null) {
                    initExtendedOptions();
                }
                else {
                    onExtendedOptionsReady();
                }
            }
            else {
                scrollable.get().setBackgroundColor(collapsedBackground);
                dealGroup.get().setBackgroundColor(collapsedBackground);
                buttonGameOptions.get().setIconResource(R.drawable.ic_unfold_more);
                scrollable.get().setVisibility(View.GONE);
            }
            ViewGroup.MarginLayoutParams lp1 = ((ViewGroup.MarginLayoutParams) buttonGameOptions.get().getLayoutParams());
            ViewGroup.MarginLayoutParams lp2 = ((ViewGroup.MarginLayoutParams) buttonGameDeal.get().getLayoutParams());
            // When expanded, or when the Replay button is hidden, the top margin copies the
            // options button's bottom margin; collapsed with Replay visible, it is 0. The same
            // value goes to both buttons.
            int margin = show || buttonReplay.get().getVisibility() != View.VISIBLE ? lp1.bottomMargin : 0;
            lp1.topMargin = margin;
            lp2.topMargin = margin;
        }

        /**
         * Binds controls on the page before updating them from the current state; each block is
         * skipped when filtering removed its controls.
         */
        private void initOptionsPage(@NonNull View parentView) {
            if (radiosDealBy != null) {
                initBindings(radiosDealBy.get(parentView), radioCard1, radioCard2, radioCard3, radioCard4);
                updateDealBy();
            }
            initBindings(parentView, textPresets, textSelectedPreset);
            initBindings(radiosShuffleType.get(parentView), radioRandomPreset, radioPresetByNumber, radioIncremental);
            if (radioByDifficulty != null) {
                // Bound inside the toggle group rather than parentView, matching where
                // filterControlsBySolitaireType removes it.
                radioByDifficulty.get(radiosShuffleType.get());
                initBindings(parentView, textDifficulty, seekBarDifficulty);
                stretchTextDifficultyView();
                updateDifficultyLevel();
            }
            updatePresetPicker(presetPicker.get(parentView));
            updatePresetModeControls();

            if (radiosScoringType != null) {
                initBindings(radiosScoringType.get(parentView), radioStandard, radioVegas);
                updatePresetOptionsByScoring();
            }
        }

        @SuppressLint("InflateParams")
        private void inflateAsync() {
            // Inflated with no parent, so the root's layout params are set by hand: wrap content,
            // anchored to the bottom and centered.
            AsyncLayoutInflater inflater = new AsyncLayoutInflater(themedContext);
            inflater.inflate(R.layout.activity_new_game, null, (inflated, resid, parent) -> {
                rootLayout = (AnimatableLayout) inflated;
                setRootView(rootLayout);
                rootLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
                // Computed once: the expanded background is the overlay color composited over the
                // collapsed background read from the reserved-space view.
                if (expandedBackground == 0) {
                    collapsedBackground = ((ColorDrawable) rootLayout.findViewById(R.id.reservedSpace).getBackground()).getColor();
                    expandedBackground = getColorCompat(R.color.cardOverlayColor);
                    expandedBackground = ColorUtils.compositeColors(expandedBackground, collapsedBackground);
                    pickerColorNormal = getColorCompat(R.color.colorAccent);
                    pickerColorError = getColorCompat(R.color.colorAccentPink);
                }
                // Runs once inflation finishes; when the model was already attached, this is where
                // the content view gets set.
                initStateForRoot();
            });
        }

        @Override
        public void attachActivity(Activity activity) {
            super.attachActivity(activity);

            NewGameV3ViewModel.scores = activity.getIntent().getIntExtra("curScore", 0);
            rootLayout = getRootView();
            if (rootLayout != null) {
                initStateForRoot();
            }
            // otherwise it happens when the async inflation finishes
        }

        @Override
        public void detachActivity(Activity activity) {
            // Clears the decor touch listener, whose lambda refers to this model and its layout.
            super.detachActivity(activity);
            activity.getWindow().getDecorView().setOnTouchListener(null);
        }

        /**
         * Binds the root views, resets the groups to the deal state, loads the prefs if needed,
         * restores the options section and installs the layout in the attached activity.
         */
        private void initStateForRoot() {
            initBindings(rootLayout, buttonReplay, buttonGameDeal, buttonGameOptions, buttonReviewAction, buttonReviewClose, scrollable, reviewGroup, dealGroup, warningGroup);

            dealGroup.get().setVisibility(View.VISIBLE);
            warningGroup.get().setVisibility(View.GONE);

            // Show the Replay button only if a seed of a previous game is stored.
            buttonReplay.get().setVisibility(CardGameApplication.getAppPrefs().contains("klondikeseed") ? View.VISIBLE : View.GONE);

            processRatingsAndReviewBlock();

            if (!prefsLoaded) {
                loadPrefs();
            }
            // Defaults to expanded; number mode always expands so its picker can be reached.
            boolean expanded = CardGameApplication.getAppPrefs().getBoolean("klondikeoptionsSectionExpanded", true)
                    || presetMode == R.id.radioPresetByNumber;
            showExtendedOptions(expanded);

            final Activity activity = getAttachedActivity();
            if (activity != null) {
                // A cached root can still belong to the previous activity, and a view with a
                // parent cannot be added again, so it is detached before setContentView.
                ViewGroup parent = (ViewGroup) rootLayout.getParent();
                if (parent != null) {
                    parent.removeView(rootLayout);
                }
                activity.setContentView(rootLayout);
                handleOutsideClicksToFinish(activity);
            }
        }

        /**
         * Decides whether the review block shows; when there is no ad manager, the 60-second gap
         * counts as met.
         */
        private void processRatingsAndReviewBlock() {
            InterstitialAdManager interstitialAdManager = CardGameApplication.interstitialAdManager;
            // start review flow only at least a minute since the last interstitial was shown
            if (interstitialAdManager == null || interstitialAdManager.getSecFromLastAdShown() > 60) {
                if (DrivenReviewsModel.drivenReviewsModel.isReviewRequestPending()) {
                    DrivenReviewsModel.drivenReviewsModel.setReviewRequestVisibility(true);
                }
            }

            if (DrivenReviewsModel.drivenReviewsModel.getReviewRequestVisibility() && !DrivenReviewsModel.drivenReviewsModel.isReviewRequestAllowed()) {
                // review request was visible but is no longer allowed
                DrivenReviewsModel.drivenReviewsModel.setReviewRequestVisibility(false);
                DrivenReviewsModel.drivenReviewsModel.reportUserAction(getAttachedActivity(), 3);
            }
            reviewGroup.get().setVisibility(DrivenReviewsModel.drivenReviewsModel.getReviewRequestVisibility() ? View.VISIBLE : View.GONE);
        }

        /**
         * Any touch-up outside the panel's bounds cancels the activity; touches inside are left to
         * the panel.
         */
        private void handleOutsideClicksToFinish(@NonNull Activity activity) {
            try {
                final View layout = rootLayout;
                activity.getWindow().getDecorView().setOnTouchListener((v, event) -> {
                    int action = event.getAction();
                    // Only ACTION_UP is checked, so a gesture finishes the activity once, on
                    // release.
                    if (action != MotionEvent.ACTION_UP) {
                        return false;
                    }
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    if (x >= layout.getLeft() && x <= layout.getRight() && y >= layout.getTop() && y <= layout.getBottom()) {
                        // clicking on dialog area does nothing
                        return false;
                    }
                    // handle clicks on the outside
                    finishActivityWithResult(Activity.RESULT_CANCELED);
                    // Consuming the touch also reports it as a click on the layout.
                    layout.performClick();
                    return true;
                });
            } catch (Throwable e) {
                AdWhirlUtil.NonFatalError.collectReport(e);
            }
        }

        /**
         * Adapts the inflated page to the current game through the D flags: it relabels some
         * controls, removes the unsupported ones and sets their fields to null. Each removal uses
         * the binding before its field is nulled.
         */
        private void filterControlsBySolitaireType(@NonNull ViewGroup parentView) {
            if (D.spideretteGame) {
                textDealBy.get(parentView).setText(R.string.suits);
            }
            else if (D.klondikeGame || D.gladiatorGame) {
                // don't remove
            }
            else {
                // no deal size control
                textDealBy.removeSelf(parentView);
                radiosDealBy.removeSelf(parentView);
                textDealBy = null;
                radiosDealBy = null;
            }
            if (D.klondikeGame || D.pyramidGame) {
                if (D.pyramidGame) {
                    textGameType.get(parentView).setText(R.string.gameMode);
                    radioVegas.get(radiosScoringType.get(parentView)).setText(R.string.simple);
                }
            }
            else {
                // no scoring control
                radiosScoringType.removeSelf(parentView);
                textGameType.removeSelf(parentView);
                radiosScoringType = null;
                textGameType = null;
            }
            if (D.klondikeGame || D.pyramidGame || D.freecellGame) {
                // The seek bar maximum is the count minus one, so its progress equals the array
                // index.
                _difficultyLevels = CardGameApplication.getAppContext().getResources().getStringArray(R.array.gameLevelV3Strings);
                seekBarDifficulty.get(parentView).setMax(_difficultyLevels.length - 1);
                seekBarDifficulty.get().setOnSeekBarChangeListener(this);
            }
            else {
                seekBarDifficulty.removeSelf(parentView);
                textDifficulty.removeSelf(parentView);
                radioByDifficulty.removeSelf(radiosShuffleType.get(parentView));
                seekBarDifficulty = null;
                textDifficulty = null;
                radioByDifficulty = null;

                // Without a difficulty control, the mode falls back to random, so
                // getPresetButtonByMode never needs the removed button.
                presetMode = R.id.radioRandomPreset;
            }
        }

        /**
         * Two posts: the first scrolls after the pending layout, the second focuses the picker
         * after the scroll, hiding the keyboard without clearing that focus.
         */
        private void scrollOptionsDown() {
            final ScrollView scrollView = scrollable.get();
            scrollView.post(() -> {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                scrollView.post(() -> {
                    hideKeyboardForPicker(false);
                    picker.get().requestFocus();
                });
            });
        }

        /**
         * Binds the picker, installs its range filter and step buttons, then shows the current
         * seed.
         */
        private void updatePresetPicker(@NonNull FrameLayout parentView) {
            initBindings(parentView, picker);
            picker.get().setFilters(new InputFilter[]{new MinMaxInputFilter()});
            MaterialButton buttonUp = parentView.findViewById(R.id.presetUp);
            buttonUp.setOnClickListener(v -> changePickerInDirection(+1));
            buttonUp.setOnTouchListener(new AutoRepeatTouchListener());
            MaterialButton buttonDown = parentView.findViewById(R.id.presetDown);
            buttonDown.setOnClickListener(v -> changePickerInDirection(-1));
            buttonDown.setOnTouchListener(new AutoRepeatTouchListener());

            setPickerToCurrentPreset();
        }

        /**
         * Steps the picker and wraps around the 1..200000 range: 1 minus 1 gives 200000, and
         * 200000 plus 1 gives 1; text that is not valid counts as the current seed.
         */
        private void changePickerInDirection(int direction) {
            long newValue = getNewPickerValueIfValid() + direction;
            if (newValue < 1) {
                newValue = 200000;
            } else if (newValue > 200000) {
                newValue = 1;
            }
            picker.get().setText(String.valueOf(newValue));
            hideKeyboardForPicker();
        }

        /**
         * Returns true only when the picker was hidden and is now shown; the caller uses that to
         * detect a re-click.
         */
        private boolean showPresetPicker() {
            boolean switchingOn = presetPicker.get().getVisibility() != View.VISIBLE;
            if (switchingOn) {
                presetPicker.get().setVisibility(View.VISIBLE);
                updateSelectedPreset();
            }
            // the scroll down is (re-)done even when the picker was already visible
            scrollOptionsDown();
            return switchingOn;
        }

        /**
         * Only a visible picker writes its value into the seed; invalid text keeps the current
         * seed and resets the picker text.
         */
        private void hidePresetPickerWithApply() {
            if (presetPicker.get().getVisibility() != View.GONE) {
                presetPicker.get().setVisibility(View.GONE);
                hideKeyboardForPicker();
                initialGameState.seed = getNewPickerValueIfValid();
                updateSelectedPreset();
            }
        }

        /**
         * Any failure from the input method service is ignored, so hiding the keyboard cannot
         * interrupt the caller.
         */
        private void hideKeyboardForPicker(boolean clearPickerFocus) {
            try {
                InputMethodManager imm = (InputMethodManager) CardGameApplication.getAppContext().getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(picker.get().getWindowToken(), 0);
            } catch (Exception ignored) {
            }
            if (clearPickerFocus) {
                picker.get().clearFocus();
            }
        }

        private void hideKeyboardForPicker() {
            hideKeyboardForPicker(true);
        }

        /**
         * Lets any integer through so the user can keep typing, coloring it as an error outside
         * 1..200000, and rejects edits that leave no number. For example, typing "0" is accepted
         * but shown in the error color, typing "a" into "12" inserts nothing, and deleting the
         * only digit of "5" returns "5", which undoes the deletion.
         */
        class MinMaxInputFilter implements InputFilter {
            @Nullable
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String oldVal = dest.toString();
                String newVal = source.toString();
                // The error color is set first and reset to normal only after a parse within
                // range.
                picker.get().setTextColor(pickerColorError);
                try {
                    int input = Integer.parseInt(oldVal.substring(0, dstart) + newVal.substring(start, end) + oldVal.substring(dend));
                    if (input >= 1 && input <= 200000) {
                        picker.get().setTextColor(pickerColorNormal);
                    }
                    return null;
                } catch (Throwable ignored) {
                }
                // not a number: keep the replaced text
                return oldVal.substring(dstart, dend);
            }
        }

        private void setPickerToCurrentPreset() {
            picker.get().setText(String.valueOf(initialGameState.seed));
        }

        /**
         * Returns the picker's number when it is 1..200000; otherwise it resets the picker text to
         * the seed and returns the seed, so callers always get a value in range.
         */
        private long getNewPickerValueIfValid() {
            try {
                int i = Integer.parseInt(picker.get().getText().toString());
                if (i >= 1 && i <= 200000) {
                    return i;
                }
            } catch (Throwable ignored) {
            }
            setPickerToCurrentPreset();
            return initialGameState.seed;
        }

        /**
         * Fills the static state from the stored parameters and converts the stored difficulty to
         * the zero-based index.
         */
        private void loadPrefs() {
            initialGameState.loadParams();
            _difficultyLevel = initialGameState.difficultyLevel - 1;

            if (!D.pyramidGame) {
                initialGameState.pyramidSimple = false;
            }

            // Maps the stored enum to a button id; an unknown value is reported and falls back to
            // random.
            switch (initialGameState.presetMode) {
                case DIFFICULTY:
                    presetMode = R.id.radioByDifficulty;
                    break;
                case INCREMENTAL:
                    presetMode = R.id.radioIncremental;
                    break;
                case CUSTOM:
                    presetMode = R.id.radioPresetByNumber;
                    break;
                case RANDOM:
                    presetMode = R.id.radioRandomPreset;
                    break;
                default:
                    AdWhirlUtil.NonFatalError.collectReport("unexpected preset mode: " + initialGameState.presetMode);
                    presetMode = R.id.radioRandomPreset;
                    break;
            }

            // The non-short-circuit & means vegas holds only when the pref (default true) and the
            // stored flag are both true.
            _isLastGameScoringVegas = CardGameApplication.getAppPrefs().getBoolean("klondikescoringOn", true) & initialGameState.isVegas;
            initialGameState.isVegas = _isLastGameScoringVegas;

            // truncate the seed to the int range
            initialGameState.seed = (int) initialGameState.seed;
            prefsLoaded = true;
            // Refreshes the picker and label when loading happens after the options page exists.
            if (presetPicker.get() != null) {
                setPickerToCurrentPreset();
                updateSelectedPreset();
            }
        }

        /**
         * With skipSettingPreset the current state is stored as it is (replay and pause);
         * otherwise the button id is mapped back to PresetMode and the difficulty is stored
         * one-based.
         */
        private void storeParams(boolean seedTheGame, boolean skipSettingPreset) {
            if (skipSettingPreset) {
                initialGameState.storeParams(seedTheGame);
                return;
            }
            switch (presetMode) {
                case R.id.radioRandomPreset:
                    initialGameState.presetMode = PresetMode.RANDOM;
                    break;
                case R.id.radioPresetByNumber:
                    initialGameState.presetMode = PresetMode.CUSTOM;
                    break;
                case R.id.radioByDifficulty:
                    initialGameState.presetMode = PresetMode.DIFFICULTY;
                    break;
                case R.id.radioIncremental:
                    initialGameState.presetMode = PresetMode.INCREMENTAL;
                    break;
                default:
                    AdWhirlUtil.NonFatalError.collectReport("unexpected preset control: " + presetMode);
                    initialGameState.presetMode = PresetMode.RANDOM;
                    break;
            }
            initialGameState.difficultyLevel = _difficultyLevel + 1;
            initialGameState.storeParams(seedTheGame);
        }

        private boolean isCustomPresetMode() {
            return presetMode == R.id.radioPresetByNumber || presetMode == R.id.radioIncremental;
        }

        /**
         * When a game is in progress and the warning is not suppressed, a nonzero rating delta
         * replaces the deal group with a warning, and confirmDeal calls this again with false;
         * otherwise the chosen options are applied and the activity finishes.
         */
        private void handleNewGameButton(boolean showCustomDialogs) {
            if (CardGameApplication.solitaireStat.isGameInProgress() && showCustomDialogs
                    && !CardGameApplication.getAppPrefs().getBoolean("noRatingWarning", false)) {
                float delta = CardGameApplication.solitaireStat.getDeltaIfLost();
                if (delta != 0.0f) {
                    initBindings(warningGroup.get(), warningText, confirmDeal, cancelDeal);
                    TextView warning = warningGroup.get().findViewById(R.id.warningText);
                    // Only deltas of -0.001 or lower get the formatted message; for example,
                    // -0.0005 or a positive delta shows only the plain warning.
                    if (delta <= -0.001F) {
                        int resId = R.string.warningUnsolved;
                        String prefix = CardGameApplication.getAppContext().getString(resId);
                        resId = R.string.expectedRatingChange;
                        String mainMessage = CardGameApplication.getAppContext().getString(resId);
                        String message = prefix + mainMessage;
                        String finalMessage = String.format(message, delta);
                        // On wide screens the HTML line break becomes a space, and the buttons
                        // align below the text instead of the checkbox.
                        if (CardsParameters.cardsParameters.isWideScreen()) {
                            finalMessage = finalMessage.replace("<sub> </sub><br/>", " ");
                        }
                        warning.setText(Utils.fromHtmlCompat(finalMessage), TextView.BufferType.SPANNABLE);
                    }
                    else {
                        warning.setText(R.string.warningUnsolved);
                    }
                    final int alignTo = CardsParameters.cardsParameters.isWideScreen() ? R.id.warningText : R.id.checkDisableWarning;
                    ((RelativeLayout.LayoutParams) cancelDeal.get().getLayoutParams()).addRule(RelativeLayout.BELOW, alignTo);
                    ((RelativeLayout.LayoutParams) confirmDeal.get().getLayoutParams()).addRule(RelativeLayout.BELOW, alignTo);

                    warningGroup.get().setVisibility(View.VISIBLE);
                    reviewGroup.get().setVisibility(View.GONE);
                    dealGroup.get().setVisibility(View.GONE);

                    warningGroup.get().setAlpha(0.0f);
                    AnimatableLayout.go(warningGroup.get().animate().alpha(1));
                    return;
                }
            }

            if (presetPicker.get() != null) {
                hidePresetPickerWithApply();
            }
            // The game is seeded from the picker only in number or incremental modes outside
            // vegas.
            storeParams(isCustomPresetMode() && !initialGameState.isVegas, false);
            // Cleared so the next panel reloads what was just stored.
            prefsLoaded = false;
            // Result 15085 for number mode outside vegas, 15086 for every other mode.
            finishActivityWithResult(presetMode == R.id.radioPresetByNumber && !initialGameState.isVegas ? 15085 : 15086);
        }

        /**
         * Replay is refused after a vegas game with a positive score; otherwise the state is
         * stored without touching the preset and the activity finishes with 15085.
         */
        private void handleRestartButton() {
            if (_isLastGameScoringVegas && scores > 0) {
                // A local toast, not the activity's field, so onPause does not cancel it.
                Toast toast = Toast.makeText(CardGameApplication.getAppContext(), CardGameApplication.getAppContext().getText(R.string.disabledForVegas), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
                return;
            }
            prefsLoaded = false;
            storeParams(false, true);
            finishActivityWithResult(15085);
        }

        /**
         * Stores only after loadPrefs has run, so default state is not written over the saved
         * parameters.
         */
        void savePersistentState() {
            if (prefsLoaded) {
                storeParams(false, true);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The model is attached before inflateAsync, so the inflation callback finds the activity
        // and can set the content view.
        dialog = dialogCache.get();
        if (dialog != null) {
            dialog.attachActivity(this);
        }
        else {
            dialog = new NewGameV3ViewModel();
            dialogCache = new WeakReference<>(dialog);
            dialog.attachActivity(this);
            dialog.inflateAsync();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Options edited without dealing are saved on every pause.
        dialog.savePersistentState();
        if (toast != null) {
            toast.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        // Detaching removes the decor touch listener before the window goes away.
        dialog.detachActivity(this);
        super.onDestroy();
    }

    @SuppressLint("ShowToast")
    @Override
    public void onBackPressed() {
        if (CardGameApplication.solitaireStat.isGameInProgress()) {
            super.onBackPressed();
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(CardGameApplication.getAppContext(), this.getText(R.string.pressBackSecondTime), Toast.LENGTH_LONG);
        }
        View v = toast.getView();
        if (v != null && v.isShown()) {
            // second press while the toast is shown
            moveTaskToBack(true);
        }
        else {
            toast.show();
        }
    }
}
