/*
 * Shows the end-of-match summary for a multiplayer game. onCreate fetches the shared model from
 * MultiplayerController, loadValues turns its numbers and game result into display strings,
 * colours and resource ids kept in static fields, and updateFormData pushes those into the views
 * that findViews located. The static fields outlive the activity, so a value the model does not
 * supply (a null nick, an unrecognised result) keeps whatever an earlier screen left there.
 * Leaving the screen resets the model's game state to INITIALISING and saves it.
 */
package com.quameto.android.solitaires;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quameto.android.solitaire.klondike.R;

public class MultiplayFinish extends AppCompatActivity {

    /**
     * These defaults show only until a non-null nick arrives; because the field is static, a later
     * game with a null nick shows the previous game's name rather than this default.
     */
    private static String leftPlayerName = "You";
    private static String rightPlayerName = "Opponent";
    private static String leftPlayerRating = "?";
    private static String rightPlayerRating = "?";
    private static String leftPlayerRatingDiff = "?";
    private static String rightPlayerRatingDiff = "?";
    private static String leftPoints = "?";
    private static String rightPoints = "?";
    /**
     * A null avatar makes updateFormData draw a tinted placeholder icon instead of a bitmap.
     */
    private static Bitmap leftAvatar = null;
    private static Bitmap rightAvatar = null;
    /**
     * These hold colour resource ids, not colour values; updateFormData resolves them through
     * getResources().getColor.
     */
    private static int leftRatingDiffColor = 0;
    private static int rightRatingDiffColor = 0;

    /**
     * Both stay 0 until a recognised game result is loaded, and otherwise keep the ids of the last
     * recognised result.
     */
    private static int iconResource;
    private static int gameResultResource;

    private ImageView _leftAvatar;
    private ImageView _rightAvatar;
    private TextView _leftPlayerName;
    private TextView _rightPlayerName;
    private TextView _leftPlayerRating;
    private TextView _rightPlayerRating;
    private TextView _leftPlayerRatingDiff;
    private TextView _rightPlayerRatingDiff;
    private ImageView _gameResultIcon;
    private TextView _leftPoints;
    private TextView _rightPoints;

    private MultiplayData model;
    private ActionBar _actionBar;

    public MultiplayFinish() {
        super();
    }

    /**
     * Must run after model is set; it only writes the static fields and touches no views, so
     * updateFormData has to follow to show anything.
     */
    private void loadValues() {
        leftAvatar = model.getLocalPlayerAvatar();
        rightAvatar = model.getRemoteAvatar();

        if(model.getLocalPlayerNick() != null)
            leftPlayerName = model.getLocalPlayerNick();
        if(model.getRemotePlayerNick() != null)
            rightPlayerName = model.getRemotePlayerNick();

        leftPlayerRating = String.valueOf(model.getLocalPlayerRating());;
        rightPlayerRating = String.valueOf(model.getRemotePlayerRating());

        int diff = model.getLocalPlayerRatingDelta();
        int rightDiff = model.getRemotePlayerRatingDelta();
        // Up/down triangle followed by the absolute rating change
        if(diff != 0)
            leftPlayerRatingDiff = Character.toString((char)(diff > 0 ? 0x25B2 : 0x25BC)) + Math.abs(diff);
        else
            leftPlayerRatingDiff = "";
        // Formatted the same way as the left side: for example a delta of -12 gives the down
        // triangle followed by 12, and a delta of 0 gives an empty string.
        if(rightDiff != 0)
            rightPlayerRatingDiff = Character.toString((char)(rightDiff > 0 ? 0x25B2 : 0x25BC)) + Math.abs(rightDiff);
        else
            rightPlayerRatingDiff = "";

        // A zero delta counts as a gain here, so it gets green even though its text is empty; only
        // negative deltas turn red.
        leftRatingDiffColor = diff >= 0 ? android.R.color.holo_green_dark : android.R.color.holo_red_light;
        rightRatingDiffColor = rightDiff >= 0 ? android.R.color.holo_green_dark : android.R.color.holo_red_light;

        leftPoints = String.valueOf(model.getLocalPlayerScores());
        rightPoints = String.valueOf(model.getRemotePlayerScores());

        // Switching on a String throws NullPointerException if the result is null; any other
        // unmatched text leaves the icon and title ids unchanged.
        switch(model.getGameResult()) {
            case "Draw":
                iconResource = R.drawable.ic_multiplay_draw;
                gameResultResource = R.string.multiplay_draw;
                break;
            case "PlayerWon":
                iconResource = R.drawable.ic_multiplay_win;
                gameResultResource = R.string.multiplay_win;
                break;
            case "PlayerLost":
                iconResource = R.drawable.ic_multiplay_lost;
                gameResultResource = R.string.multiplay_lost;
                break;
        }
    }

    private void updateFormData() {
        // The placeholder is tinted with the app's primary colour for the local player and red for
        // the opponent, so the two sides differ without pictures.
        if(leftAvatar == null) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
            _leftAvatar.setColorFilter(filter);
            _leftAvatar.setImageResource(R.drawable.ic_multiplay_person);
        } else {
            _leftAvatar.setImageBitmap(leftAvatar);
        }

        if(rightAvatar == null) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
            _rightAvatar.setImageResource(R.drawable.ic_multiplay_person);
            _rightAvatar.setColorFilter(filter);
        } else {
            _rightAvatar.setImageBitmap(rightAvatar);
        }

        _leftPlayerName.setText(leftPlayerName);
        _rightPlayerName.setText(rightPlayerName);
        _leftPlayerRating.setText(leftPlayerRating);
        _rightPlayerRating.setText(rightPlayerRating);
        _leftPlayerRatingDiff.setText(leftPlayerRatingDiff);
        _leftPlayerRatingDiff.setTextColor(getResources().getColor(leftRatingDiffColor));
        _rightPlayerRatingDiff.setText(rightPlayerRatingDiff);
        _rightPlayerRatingDiff.setTextColor(getResources().getColor(rightRatingDiffColor));
        _leftPoints.setText(leftPoints);
        _rightPoints.setText(rightPoints);
        // If no result was ever recognised, both ids are 0 here.
        _gameResultIcon.setImageResource(iconResource);
        _actionBar.setTitle(gameResultResource);
    }

    /**
     * Must run after setContentView and setSupportActionBar in onCreate, since the ids live in
     * that layout and getSupportActionBar only reflects the toolbar once it is installed.
     */
    private void findViews() {
        _actionBar = getSupportActionBar();
        _leftAvatar = findViewById(R.id.leftPlayerIcon);
        _rightAvatar = findViewById(R.id.rightPlayerIcon);
        _leftPlayerName = findViewById(R.id.leftPlayerNick);
        _rightPlayerName = findViewById(R.id.rightPlayerNick);
        _leftPlayerRating = findViewById(R.id.leftRatingValue);
        _rightPlayerRating = findViewById(R.id.rightRatingValue);
        _leftPlayerRatingDiff = findViewById(R.id.leftRatingDiff);
        _rightPlayerRatingDiff = findViewById(R.id.rightRatingDiff);
        _gameResultIcon = findViewById(R.id.gameResultIcon);
        _leftPoints = findViewById(R.id.leftPointsValue);
        _rightPoints = findViewById(R.id.rightPointsValue);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiplay_finish);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        findViews();
        // The close icon replaces the usual up arrow; this depends on findViews having already set
        // _actionBar.
        _actionBar.setHomeAsUpIndicator(R.drawable.ic_close);
        _actionBar.setDisplayHomeAsUpEnabled(true);

        // The model is the one instance the controller hands out, so values written here and in
        // clearGameState are seen by the rest of the multiplayer code.
        model = MultiplayerController.getInstance().getModel();

        loadValues();
        updateFormData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, not only when the screen is closed, so the model is reset as soon
        // as the summary loses the foreground.
        clearGameState();
    }

    private void clearGameState() {
        // Saving after the reset makes the persisted copy carry the INITIALISING state as well as
        // the in-memory model.
        model.setCurrentGameState(MultiplayData.INITIALISING);
        model.saveState();
    }
}
