/*
 * Holds the player on a waiting screen while a multiplayer opponent is found, then counts down to
 * the deal. Model events arrive as local broadcasts while the screen is resumed. A "game Started"
 * event switches the layout to its ready state and starts a one-second countdown kept in the
 * model, and each tick either reposts itself or, at zero, closes the screen with the deal
 * parameters as its result. The button and the back key close the screen the same way: with that
 * result once pairing has finished, and with no result otherwise. The countdown Handler is static,
 * so a tick posted by one instance is cancelled by the next call to setup1secTimer from any
 * instance.
 */
package com.quameto.android.solitaires;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.solitaire.klondike.R;

public class MultiplayPairing extends AppCompatActivity {

    /**
     * Shared across instances and set back to null whenever the countdown is not running, so a
     * non-null value means a tick may be pending.
     */
    private static Handler _secTimerHandler = null;

    private Button _pairingButton;
    private TextView _leftPlayerName;
    private TextView _rightPlayerName;
    private TextView _leftPlayerRating;
    private TextView _rightPlayerRating;
    private TextView _pairingProgressMessage;
    private TextView _multiplayDealBy;
    private ImageView _leftAvatar;
    private ImageView _rightAvatar;
    private View _pairingReadyMessage;
    private View _pairingProgress;
    private View _pairingInfo;
    private MultiplayData model;

    /**
     * Registered in onResume and unregistered in onPause and onStop, so events are handled only
     * while the screen is in the foreground.
     */
    private final BroadcastReceiver modelChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = -1;
            // Get extra data included in the Intent
            String eventName = intent.getStringExtra("event");
            // A null event name throws from this switch; an unknown name leaves type at -1, which
            // the second switch ignores.
            switch(eventName) {
                case"game Finished Abnormal": type = 0; break;
                case"game Finished Normal": type = 1; break;
                case"game Started": type = 2; break;
                case"game Local Avatar Changed": type = 3; break;
                case"game Remote Avatar Changed": type = 4; break;
                case"Connection Status Changed": type = 5; break;
            }
            
            switch(type) {
                // Both kinds of game end close the screen without a result, so the caller sees the
                // pairing as cancelled.
                case 0:
                case 1:
                    finishWithCancel();
                    break;
                // Flags pairing as finished and starts the countdown before refreshing names,
                // ratings and avatars.
                case 2:
                    setMultiplayPairingReady(true);
                    updateFormData();
                    break;
                case 3:
                case 4:
                case 5:
                    updateFormData();
                    break;
            }
        }
    };

    /**
     * One countdown tick. For example, with the timer at 1 the decrement gives 0 and finishWithOK
     * closes the screen; updateButton's call to setup1secTimer then finds 0 and posts no further
     * tick.
     */
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            model.setMultiplayStartTimer(model.getMultiplayStartTimer() - 1);
            if(model.getMultiplayStartTimer() <= 0)
                finishWithOK();
            updateButton();
        }
    };

    /**
     * Reads everything fresh from the model each time, so it can be called after any event; a null
     * or empty nick falls back to the localized you or opponent string.
     */
    private void updateFormData() {

        String ln = model.getLocalPlayerNick();
        String rn = model.getRemotePlayerNick();
        String lr = String.valueOf(model.getLocalPlayerRating());
        String rr = String.valueOf(model.getRemotePlayerRating());
        int db = model.getDealBy();

        if(model.getConnected()) {
            _pairingProgressMessage.setText(R.string.relax);
        } else {
            _pairingProgressMessage.setText(R.string.checkConnection);
        }

        if(ln != null && !ln.isEmpty()) {
            _leftPlayerName.setText(ln);
        } else {
            _leftPlayerName.setText(R.string.you);
        }
        if(rn != null && !rn.isEmpty()) {
            _rightPlayerName.setText(rn);
        } else {
            _rightPlayerName.setText(R.string.opponent);
        }
        if(!lr.isEmpty()) {
            _leftPlayerRating.setText(lr);
        } else {
            _leftPlayerRating.setText("?");
        }
        if(!rr.isEmpty()) {
            _rightPlayerRating.setText(rr);
        } else {
            _rightPlayerRating.setText("?");
        }
        _multiplayDealBy.setText(getString(R.string.dealby) + " " + db);

        // Only a real bitmap clears the tint; without one, the placeholder and tint set in
        // onCreate stay.
        if(model.getLocalPlayerAvatar() != null) {
            _leftAvatar.clearColorFilter();
            _leftAvatar.setImageBitmap(model.getLocalPlayerAvatar());
        }

        if(model.getRemoteAvatar() != null) {
            _rightAvatar.clearColorFilter();
            _rightAvatar.setImageBitmap(model.getRemoteAvatar());
        }
    }

    @TargetApi(13)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiplay_pairing);
        model = MultiplayerController.getInstance().getModel();

        _pairingReadyMessage = findViewById(R.id.pairingReady);
        _pairingProgressMessage = findViewById(R.id.pairingProgressMessage);
        _pairingProgress = findViewById(R.id.pairingProgress);
        _pairingInfo = findViewById(R.id.pairingInfo);
        _leftAvatar = findViewById(R.id.leftAvatar);

        // A local bitmap, if present, is shown later by updateFormData from onResume; the opponent
        // always starts with the red-tinted placeholder.
        if(model.getLocalPlayerAvatar() == null) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
            _leftAvatar.setColorFilter(filter);
            _leftAvatar.setImageResource(R.drawable.ic_multiplay_person);
        }
        _rightAvatar = findViewById(R.id.rightAvatar);
        PorterDuffColorFilter filter = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
        _rightAvatar.setImageResource(R.drawable.ic_multiplay_person);
        _rightAvatar.setColorFilter(filter);
        _leftPlayerName = findViewById(R.id.leftPlayerName);
        _rightPlayerName = findViewById(R.id.rightPlayerName);
        _leftPlayerRating = findViewById(R.id.leftPlayerRating);
        _rightPlayerRating = findViewById(R.id.rightPlayerRating);
        _multiplayDealBy = findViewById(R.id.multiplayDialBy);
        _pairingButton = findViewById(R.id.pairingButton);

        // Zeroing the timer first lets setup1secTimer cancel any pending tick and drop the
        // handler, so no tick fires after the screen starts to finish.
        _pairingButton.setOnClickListener(v -> {
            model.setMultiplayStartTimer(0);
            setup1secTimer();
            if(model.getIsPairingFinished())
                finishWithOK();
            else
                finishWithCancel();
        });
    }

    /**
     * Once pairing is done the label carries the remaining seconds, yet the button is visible only
     * while pairing is still in progress, when it reads cancel. Every call also re-arms or stops
     * the countdown.
     */
    private void updateButton() {
        _pairingButton.setText(model.getIsPairingFinished() ? getString(R.string.dealBut) + " (" + model.getMultiplayStartTimer() + ")" : getString(R.string.cancel));
        _pairingButton.setVisibility(model.getIsPairingFinished() ? View.INVISIBLE : View.VISIBLE);
        setup1secTimer();
    }

    private void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    private void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * Clearing all queued messages first keeps at most one tick pending, so repeated calls from
     * updateButton do not speed up the countdown.
     */
    private void setup1secTimer() {
        if(_secTimerHandler != null)
            _secTimerHandler.removeCallbacksAndMessages(null);

        if(model.getMultiplayStartTimer() > 0) {
            if(_secTimerHandler == null)
                _secTimerHandler = new Handler();
            _secTimerHandler.postDelayed(timerRunnable, 1000);
        } else
            _secTimerHandler = null;
    }

    @TargetApi(13)
    private void setMultiplayPairingReady(boolean state) {
        if(state) {
            showView(_pairingReadyMessage);
            hideView(_pairingProgressMessage);
            hideView(_pairingProgress);
            showView(_pairingInfo);

            // The flag still holds its old value here, so only the first switch into the ready
            // state starts the countdown at 1; a repeat call from onResume keeps the timer the
            // model already holds.
            if(!model.getIsPairingFinished())
                model.setMultiplayStartTimer(1);
        } else {
            hideView(_pairingReadyMessage);
            showView(_pairingProgressMessage);
            showView(_pairingProgress);
            hideView(_pairingInfo);

            // This also stops the countdown, since setup1secTimer posts nothing when the timer is
            // 0.
            model.setMultiplayStartTimer(0);
        }

        // Set after the timer so that updateButton below sees both the new flag and the new timer
        // value.
        model.setIsPairingFinished(state);

        updateButton();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back is consumed here; every other key returns false so the framework handles it.
        boolean result = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if(model.getIsPairingFinished())
                finishWithOK();
            else
                finishWithCancel();
            break;
        default:
            result = false;
            break;
        }
        return result;
    }

    public void onResume() {

        // Resyncs the layout and timer from the model, because events sent while paused were
        // missed.
        CardGameApplication.getLbm().registerReceiver(modelChangeReceiver, new IntentFilter("com.quameto.solitaires.MultiplayerModelData.changed"));
        setMultiplayPairingReady(model.getIsPairingFinished());
        updateFormData();

        super.onResume();
    }

    public void onStop() {

        // Failures are reported as non-fatal and swallowed so the lifecycle continues; onPause,
        // which runs before onStop, has already unregistered the receiver.
        try {
                CardGameApplication.getLbm().unregisterReceiver(modelChangeReceiver);
        } catch(Throwable t) {
            AdWhirlUtil.NonFatalError.collectReport("LBM unregister failed", t);
        }

        // Stops the countdown while the screen is not visible; onResume restarts it through
        // setMultiplayPairingReady.
        if(_secTimerHandler != null)
            _secTimerHandler.removeCallbacks(timerRunnable);

        super.onStop();
    }

    public void onPause() {
        try {
            CardGameApplication.getLbm().unregisterReceiver(modelChangeReceiver);
        } catch(Throwable t) {
            AdWhirlUtil.NonFatalError.collectReport("LBM unregister failed", t);
        }
        super.onPause();
    }

    /**
     * Saves the model before handing back the deal-by count and preset number as extras, with
     * result code 0x1345.
     */
    private void finishWithOK() {
        Intent intent = new Intent();
        model.saveState();
        intent.putExtra("MPDealBy", model.getDealBy());
        intent.putExtra("parameter_long", model.getPresetNumber());
        setResult(0x1345, intent);
        finish();
    }

    /**
     * No setResult call is made, so the caller receives RESULT_CANCELED.
     */
    private void finishWithCancel() {
        finish();
    }
}
