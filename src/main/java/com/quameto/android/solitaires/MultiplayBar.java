/*
 * Shows the two players of a multiplayer game in a RelativeLayout bar: avatars, nicknames,
 * ratings, a countdown wheel for each side and a message overlay for the result or a connection
 * error. All values come from the shared MultiplayData model obtained from MultiplayerController.
 * The bar redraws when the model broadcasts an event through CardGameApplication.getLbm(). Callers
 * push the local score with setPlayerScores, which triggers update; update refreshes the text, and
 * checkForMessages then picks the overlay. The receiver registered in the constructor stays
 * registered until unregisterReciever is called, so the owner should call it, and removeMpTimers,
 * when the bar is discarded.
 */
package com.quameto.android.solitaires;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.solitaire.klondike.R;

public class MultiplayBar extends RelativeLayout {

    private final int _maxScores;
    /**
     * Selects the compact layout; when true, avatars are never shown, no countdown wheels are
     * created and result text uses a space instead of a line break.
     */
    private final boolean _collapsed;
    /**
     * The same model instance the controller holds, so values set elsewhere show up on the next
     * refresh.
     */
    private final MultiplayData multiplayData;
    private final View rootView;
    /**
     * Both are non-null only in the expanded layout with D.MULTIPLAY set; removeMpTimers sets them
     * back to null.
     */
    private CountDownTimer mpLeftTimer, mpRightTimer;

    public MultiplayBar(Context context, boolean collapsed, int scoresLimit) {
        super(context);
        multiplayData = MultiplayerController.getInstance().getModel();

        // Register model changed broadcast reciever
        IntentFilter filter = new IntentFilter(MultiplayData.AVATAR_NOTIFICATION);
        // modelChangeReceiver is set by a field initializer, so it already exists here even though
        // it is declared below the constructor. It hears only intents whose action is
        // MultiplayData.AVATAR_NOTIFICATION.
        CardGameApplication.getLbm().registerReceiver(modelChangeReceiver, filter);

        _maxScores = scoresLimit;
        _collapsed = collapsed;
        // With attachToRoot true the layout is added as a child of this bar and the bar itself is
        // returned, so every later findViewById searches this bar's children.
        rootView = LayoutInflater.from(context).inflate(_collapsed ? R.layout.multiplay_collapsed : R.layout.multiplay, this, true);

        // Shows whatever avatars the model already holds; later changes arrive through the
        // receiver.
        showLocalAvatar();
        showRemoteAvatar();
        showOpponentCards(false);
        if (D.MULTIPLAY) {
            //init timers
            if (!_collapsed) {
                // Each wheel reads its deadline from the model on demand: index 0 is the local
                // player and index 1 the remote one. The value is the absolute time in whole
                // seconds that MultiplayData stores.
                mpLeftTimer = new WheelProgressBar(getContext()) {

                    @Override
                    public long setTimerFinishTimeMs() {
                        return multiplayData.getTimerFinishTime(0);
                    }

                };
                RelativeLayout leftCountdown = (RelativeLayout) rootView.findViewById(R.id.leftCountdown);
                leftCountdown.addView(mpLeftTimer);
                mpRightTimer = new WheelProgressBar(getContext()) {

                    @Override
                    public long setTimerFinishTimeMs() {
                        return multiplayData.getTimerFinishTime(1);
                    }

                };
                RelativeLayout rightCountdown = (RelativeLayout) rootView.findViewById(R.id.rightCountdown);
                rightCountdown.addView(mpRightTimer);
            }
        }
    }

    /**
     * Nothing is done unless both timers exist; after removal they are nulled, so a second call
     * does nothing.
     */
    public void removeMpTimers() {
        if (mpLeftTimer==null||mpRightTimer==null) {
            return;
        }
        RelativeLayout leftCountdown = (RelativeLayout) rootView.findViewById(R.id.leftCountdown);
        leftCountdown.removeView(mpLeftTimer);
        RelativeLayout rightCountdown = (RelativeLayout) rootView.findViewById(R.id.rightCountdown);
        rightCountdown.removeView(mpRightTimer);
        mpLeftTimer = null;
        mpRightTimer = null;
    }

    /**
     * The score goes into the shared model first, then the bar refreshes; showCards is passed
     * through to update.
     */
    public void setPlayerScores(int scores, boolean showCards) {
        multiplayData.setLocalPlayerScores(scores);
        update(showCards);
    }

    /**
     * Restarts the local countdown only when the given score is higher than the score recorded at
     * the previous reset. With 40 recorded, a call with 45 resets the timer and records 45, while
     * a second call with 45 does nothing. An equal or lower score never extends the time.
     */
    public void resetLocalTimer(int maxScorses) {
        int LastResetLocalScores = multiplayData.getLastResetLocalScores();
        //Reset timer for remaining scores if a score has been earned.
        if (maxScorses > LastResetLocalScores) {
            multiplayData.resetLocalTimer();
            multiplayData.setlastTimerResetLocalScores(maxScorses);
        }
    }

    private void setEmptyAttribute(ImageView attribute) {
        final PorterDuffColorFilter rfilter = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        attribute.setImageResource(R.drawable.symbol2);
        attribute.setColorFilter(rfilter);
    }

    private void showOpponentCards(boolean show) {
        throw new IllegalStateException("Unsupported legacy code");
    }

    @SuppressWarnings("ConstantConditions")
    public void update(boolean showCards) {
        TextView rightRating = (TextView) rootView.findViewById(R.id.rightRating),
                leftRating = (TextView) rootView.findViewById(R.id.leftRating),
                rightNick = (TextView) rootView.findViewById(R.id.rightNic),
                leftNick = (TextView) rootView.findViewById(R.id.leftNic);
        // A missing rightNic view stops the whole refresh, including the message check, while
        // missing rating views are skipped one at a time.
        if (rightNick == null) return;
        if (rightRating != null) rightRating.setText(multiplayData.getRemotePlayerRating() + "");
        if (leftRating != null) leftRating.setText(multiplayData.getLocalPlayerRating() + "");
        
        String remoteNick = multiplayData.getRemotePlayerNick();
        String localNick = multiplayData.getLocalPlayerNick();

        // A null or empty nickname leaves the text shown before in place rather than blanking it.
        if (remoteNick != null && !remoteNick.isEmpty()) rightNick.setText(remoteNick);
        if (localNick != null && !localNick.isEmpty()) leftNick.setText(localNick);
        showOpponentCards(showCards);
        checkForMessages();
    }

    /**
     * Sets the overlay from the model state. In GAME_FINISHED it shows the result and its reason
     * in yellow. In AUTHORISING it shows a red connection error while disconnected and hides the
     * overlay once connected. In any other state the overlay is left as it is.
     */
    private void checkForMessages () {
        if (multiplayData.getCurrentGameState() == MultiplayData.GAME_FINISHED) {
            String resString="";
            // gameResult is never null, because MultiplayData.setGameResult ignores null, so this
            // string switch cannot fail on it. An unrecognised value leaves resString empty.
            switch(multiplayData.getGameResult()) {
                case "PlayerWon":
                resString = getContext().getString(R.string.playerWon," \uD83D\uDC4D");
                break;
                case "PlayerLost":
                resString = getContext().getString(R.string.playerLost);
                break;
                case "Draw":
                resString = getContext().getString(R.string.draw);
                break;
            }
            // For an unknown result nothing new is shown, and the overlay keeps whatever it showed
            // before.
            if (resString.isEmpty()) return;
            // The collapsed bar keeps the result and the reason on one line; the expanded bar puts
            // the reason on a second line.
            resString += _collapsed?" ":"\n";
            // An unknown detail value appends nothing, so only the result and the separator are
            // shown.
            switch (multiplayData.getResultDetails()){
                case "GameSolved":
                  resString += getContext().getString(R.string.gameSolved);
                    break;
                case "GameAborted":
                    resString += getContext().getString(R.string.game_aborted);
                    break;
                case "OpponentResigned":
                    resString += getContext().getString(R.string.opponent_resigned);
                    break;
                case "PlayerResigned":
                    resString += getContext().getString(R.string.player_resigned);
                    break;
                case "VictoryClaimed":
                    resString += getContext().getString(R.string.victory_claimed);
                    break;
            }
            if (!resString.isEmpty()) {
                showMessage (resString, Color.YELLOW);
            }
            else {
                showMessage("", Color.TRANSPARENT);
            }
        }
        if (multiplayData.getCurrentGameState() == MultiplayData.AUTHORISING) {
            if (!multiplayData.getConnected()) {
                showMessage (getContext().getString(R.string.connection_error), Color.RED);
            }
            else {
                showMessage ("", Color.TRANSPARENT);
            }
        }
    }

    /**
     * An empty message hides the overlay with INVISIBLE, which keeps its layout space. Otherwise
     * the text and colour are set, and bringToFront draws the overlay above the other children.
     */
    private void showMessage (String message, int color) {
        TextView messageView = (TextView) rootView.findViewById(R.id.MessageOverlay);
        if (message.isEmpty()) {
            messageView.setVisibility(View.INVISIBLE);
        }
        else {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(message);
            messageView.setTextColor(color);
            messageView.bringToFront();
        }
    }

    /**
     * The collapsed layout has no avatars. A null bitmap leaves the current image, so the layout's
     * default stays until the model loads one.
     */
    private void showLocalAvatar() {
        if (_collapsed) return;
        ImageView userAvatar = (ImageView) rootView.findViewById(R.id.leftAvatar);
        Bitmap userAvatarBitmap = multiplayData.getLocalPlayerAvatar();
        if (userAvatarBitmap == null) return;
        userAvatar.setImageBitmap(userAvatarBitmap);
    }

    private void showRemoteAvatar() {
        if (_collapsed) return;
        Bitmap userAvatarBitmap = multiplayData.getRemoteAvatar();
        if (userAvatarBitmap == null) return;
        ImageView userAvatar = (ImageView) rootView.findViewById(R.id.rightAvatar);
        userAvatar.setImageBitmap(userAvatarBitmap);
    }

    /**
     * Dispatches on the "event" extra, whose values must match the strings
     * MultiplayData.broadcastMessage sends. Avatar events redraw at once. State and move events
     * post update(true) to this view's message queue so it runs on the UI thread. Connection and
     * finish events only recheck the overlay, and other values are ignored.
     */
    private final BroadcastReceiver modelChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!D.MULTIPLAY) return;
            String modelChange = intent.getStringExtra("event");
            switch (modelChange) {
                case "game Local Avatar Changed":
                    showLocalAvatar();
                    break;
                case "game Remote Avatar Changed":
                    showRemoteAvatar();
                    break;
                case "game State Changed":
                case "game User Move":
                    post(new Runnable() {
                        @Override
                        public void run() {
                            update(true);
                        }
                    });
                    break;
                case "Connection Status Changed":
                case "game Finished Normal":
                    checkForMessages();
                    break;
                default:
            }
        }
    };
    /**
     * Failures are reported as non-fatal and swallowed, so calling this during teardown does not
     * throw.
     */
    public void unregisterReciever () {
        try {
            CardGameApplication.getLbm().unregisterReceiver(modelChangeReceiver);
        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport("LBM unregister failed", e);
        }

    }
}
