/*
 * Holds the state of one multiplayer game and saves it to app-private files: both players'
 * nicknames, ratings and scores, their avatars, the move counters, the result and a countdown
 * deadline for each player. MultiplayBar reads it through getters and listens for the intents
 * broadcastMessage sends. saveState writes the object itself with Java serialization to model.ser
 * and the move history as a JSON string to moves.ser. loadObject reads either file back, and
 * deserializeDelayedMoves turns the moves string into the history again. The bitmaps and the
 * connection flag are transient, so a restored instance starts without avatars and disconnected.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.adwhirl.util.AdWhirlUtil;
import com.google.android.gms.common.images.ImageManager;
import com.quameto.android.solitaire.klondike.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultiplayData implements ImageManager.OnImageLoadedListener, Serializable {
    private String LocalPlayerNick;
    private int LocalPlayerRating;
    private int LocalPlayerRatingDelta;
    /**
     * Score at which the local timer was last restarted; MultiplayBar.resetLocalTimer compares
     * against it so that only a higher score restarts the countdown.
     */
    private int lastTimerResetLocalScores;
    private int LocalPlayerScores;
    private String RemotePlayerNick;
    private int RemotePlayerRating;
    private int RemotePlayerRatingDelta;
    private int RemotePlayerScores;
    private String playerUri;
    /**
     * Not serialized; after a restore it stays null until onImageLoaded sets it.
     */
    private transient Bitmap LocalPlayerAvatar;
    private transient Bitmap remoteAvatar;
    private int dealBy;
    private long presetNumber;
    private String peerId;
    private boolean isPairingFinished = false;
    /**
     * Transient with an initializer: after Java deserialization this is null until
     * deserializeDelayedMoves or addMoveToHistory sets it.
     */
    private transient JSONArray delayedMoves = new JSONArray();
    private int multiplayStartTimer = -1; //timer to show start game
    private int timePerMove = 120; // in sec - default value is 2 min
    private int moveNumber = -1; //sequence number for moves
    private String gameResult = "";
    private String resultDetails = "";
    /**
     * Absolute deadlines in whole epoch seconds, formed from getSystemTime plus a duration, so
     * they are written and restored by saveState unchanged.
     */
    private final long[] finishTime = new long[2]; //index 0 local, 1 remote; finish time in sec.
    private transient boolean connected = false;
    private int currentState = INITIALISING;
    /**
     * Together with moveNumber this drives getHistorySendingProcess.
     */
    private int lastSentMoveNumber = -1;
    private boolean doNotDestroyAD = false;

    public void setDoNotDestroyAD(boolean doNotDestroyAD) {
        this.doNotDestroyAD = doNotDestroyAD;
    }

    public void setLocalPlayerScores(int LocalPlayerScores) {
        this.LocalPlayerScores = LocalPlayerScores;
    }

    public void setLocalPlayerRating(int LocalPlayerRating) {
        this.LocalPlayerRating = LocalPlayerRating;
    }

    private void setLocalPlayerAvatar(Bitmap LocalPlayerAvatar) {
        this.LocalPlayerAvatar = LocalPlayerAvatar;
    }


    private void setTimerFinishTime(int i, long finishTimeMs) {
        this.finishTime[i] = finishTimeMs;
    }

    public void setRemotePlayerScores(int RemotePlayerScores) {
        this.RemotePlayerScores = RemotePlayerScores;
    }

    public void setRemotePlayerRating(int RemotePlayerRating) {
        this.RemotePlayerRating = RemotePlayerRating;
    }

    public void setTimePerMove(int sec) {
        this.timePerMove = sec;
    }
    public void setRemotePlayerNick(String nick) {
        RemotePlayerNick = nick;
    }
    public void setContestantGhosts(SolitaireCardRef[] mGhostCards) { }
    public void setContestantCards(JSONArray cards) {
        throw new IllegalStateException("Unsupported legacy code");
    }
    
    /**
     * Recreates the array if it is null, which it is after deserialization, then appends the move
     * and saves both files at once.
     */
    public void addMoveToHistory(JSONObject moveData) {
        if (delayedMoves == null) {
            delayedMoves = new JSONArray();
        }
        delayedMoves.put(moveData);
        saveState();
    }

    /**
     * Null or empty input keeps the current history; unparseable JSON is reported and the current
     * history is kept as well.
     */
    public void deserializeDelayedMoves(String snapshot) {
        if (snapshot == null || snapshot.isEmpty()) return;
        try {
            delayedMoves = new JSONArray(snapshot);
        }
        catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport("JSON parsing failed: " + snapshot, e);
        }
    }

    /**
     * Returns null instead of throwing when the index is out of range or the history is null. With
     * three stored moves, index 3 gives null and a report.
     */
    public JSONObject getMoveFromHistory(int nextMove) {
        JSONObject res=null;
        try {
            res = delayedMoves.getJSONObject(nextMove);
        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport("failure for index: " + nextMove, e);
        }
        return res;
    }

    /**
     * Turns remaining durations into absolute deadlines. At time 1000 with 90 and 60 seconds left,
     * the finish times become 1090 and 1060.
     */
    public void synchronizeTimers(long localFinishTimeSec, long remoteFinishTimeSec) {
        setTimerFinishTime(0, getSystemTime() + localFinishTimeSec);
        setTimerFinishTime(1, getSystemTime() + remoteFinishTimeSec);
    }

        /**
         * Gives the local player a full move period from now: with the default timePerMove of 120
         * at time 1000, the deadline becomes 1120. The remote deadline is left alone.
         */
        public void resetLocalTimer () {
        setTimerFinishTime(0, getSystemTime() + timePerMove);
    }
    
    public void setMoveNumber(int moveNumber) {
        this.moveNumber = moveNumber;
    }

    public void setRemotePlayerRatingDelta (int ratingDelta) {
        RemotePlayerRatingDelta=ratingDelta;
    }
    public void setLocalPlayerRatingDelta (int ratingDelta) {
        LocalPlayerRatingDelta=ratingDelta;
    }

    /**
     * Null is ignored, so the result stays a non-null string for MultiplayBar's switch.
     */
    public void setGameResult(String result) {
        if (result != null) {
            gameResult = result;
        }
    }

    /**
     * Null is ignored for the same reason as in setGameResult.
     */
    public void setResultDetails(String resultDetails) {
        if (resultDetails != null) {
            this.resultDetails = resultDetails;
        }
    }
    
    public void setPresetNumber(long presetNumber) {
        this.presetNumber = presetNumber;
    }

    public void setRemoteAvatar(Bitmap remoteAvatar) {
        this.remoteAvatar = remoteAvatar;
    }
    public Bitmap getRemoteAvatar() {
        return remoteAvatar;
    }

    public int getDealBy() {
        return dealBy;
    }

    public long getPresetNumber() {
        return presetNumber;
    }

    public int getRemotePlayerRating() {
        return RemotePlayerRating;
    }

    public int getLocalPlayerRating() {
        return LocalPlayerRating;
    }

    public String getRemotePlayerNick() {
        return RemotePlayerNick;
    }
    public String getLocalPlayerNick() {
        return LocalPlayerNick;
    }
    public Bitmap getLocalPlayerAvatar() {
        return LocalPlayerAvatar;
    }

    public long getTimerFinishTime(int i) {
        return finishTime[i];
    }

    public int getMoveNumber() {
        return moveNumber;
    }
    public int getRemotePlayerScores() {
        return RemotePlayerScores;
    }
    public int getLocalPlayerScores() {
        return LocalPlayerScores;
    }

    public String getPeerId() {
        return peerId;
    }

    public int getRemotePlayerRatingDelta () {
        return RemotePlayerRatingDelta;
    }
    public int getLocalPlayerRatingDelta () {
        return LocalPlayerRatingDelta;
    }

    public boolean getIsPairingFinished () {
        return isPairingFinished;
    }

    public void setMultiplayStartTimer (int sec) {
        multiplayStartTimer = sec;
    }

    public int getMultiplayStartTimer () {
        return multiplayStartTimer;
    }

    public void setIsPairingFinished (boolean isFinished) {
        isPairingFinished = isFinished;
    }

    public String getGameResult() {
        return gameResult;
    }

    public String getResultDetails() {
        return resultDetails;
    }

    public boolean getDoNotDestroyAD() {
        return doNotDestroyAD;
    }
    /**
     * model.ser is written first and moves.ser second. The history is transient in the first file,
     * so without the second write it would be lost on reload.
     */
    public void saveState() {
        saveObject("model.ser", this);
        //Delayed moves are saved separately as simple string
        if (delayedMoves != null) {
            saveObject("moves.ser", delayedMoves.toString());
        }
    }

    /**
     * Overwrites the named private file. Any failure is reported as non-fatal rather than thrown,
     * so the caller cannot tell whether the save worked.
     */
    private void saveObject(String name, Object model) {
        FileOutputStream fos = null;
        ObjectOutputStream os = null;
        try {
            fos = CardGameApplication.getAppContext().openFileOutput(name, Context.MODE_PRIVATE);
            os = new ObjectOutputStream(fos);
            os.writeObject(model);
            os.close();
            fos.close();
        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport(e);
        } finally {
            try { if (os != null) os.close(); } catch (Throwable e) { }
            try { if (fos != null) fos.close(); } catch (Throwable e) { }
        }
    }

    /**
     * Returns null both when the file does not exist and when reading or deserializing fails, so
     * callers must treat null as no saved state. The result has to be cast to MultiplayData for
     * model.ser or to String for moves.ser.
     */
    public static Object loadObject(String name) {
        FileInputStream fin = null;
        ObjectInputStream is = null;
        Object res = null;
        if (!CardGameApplication.getAppContext().getFileStreamPath(name).exists()) {
            return null;
        }
        try {
            fin = CardGameApplication.getAppContext().openFileInput(name);
            is = new ObjectInputStream(fin);
            // Streams are also closed in the finally block if reading throws.
            res = is.readObject();
            is.close();
            fin.close();
        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport(e);
        } finally {
            try { if (is != null) is.close(); } catch (Throwable e) { }
            try { if (fin != null) fin.close(); } catch (Throwable e) { }
        }
        return res;
    }

    /**
     * Starts an asynchronous load of the avatar at playerUri, with camera_crop_width as the
     * placeholder resource; the image arrives in onImageLoaded. Without a URI nothing happens.
     */
    public void loadLocalAvatar() {
        if (playerUri==null) {
            return;
        }
        ImageManager mgr = ImageManager.create(CardGameApplication.getAppContext());
        try {
            mgr.loadImage(this, Uri.parse(playerUri), R.drawable.camera_crop_width);
        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport(e);
        }
    }

    @Override
    public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
        if (drawable == null) {
            return;
        }
        setLocalPlayerAvatar(Utils.drawableToBitmap(drawable));
        broadcastMessage("game Local Avatar Changed");
    }

    /**
     * The action matches the filter MultiplayBar registers, and the event text goes in the "event"
     * extra it reads.
     */
    private void broadcastMessage(String message) {
        Log.d("MultiplayData", "Broadcasting model change");
        Intent intent = new Intent(AVATAR_NOTIFICATION);
        intent.putExtra("event", message);
        CardGameApplication.getLbm().sendBroadcast(intent);
    }

    public void setConnected(boolean b) {
        connected = b;
    }

    public boolean getConnected () {
        return connected;
    }

    public void setCurrentGameState (int state) {
        currentState = state;
    }

    public int getCurrentGameState () {
        return currentState;
    }

    /**
     * True unless moveNumber is exactly one past lastSentMoveNumber. With both at their starting
     * value of -1 it is true; with move 5 and last sent 4 it is false.
     */
    public boolean getHistorySendingProcess () {
        return (moveNumber != lastSentMoveNumber+1);
    }

    public int getlastSentMoveNumber() {
        return lastSentMoveNumber;
    }

    public void setlastSentMoveNumber(int lastSentMoveNumber) {
        this.lastSentMoveNumber = lastSentMoveNumber;
    }

    public int getLastResetLocalScores () {return lastTimerResetLocalScores;}

    /**
     * Whole seconds since the epoch, the unit every finishTime value uses.
     */
    public long getSystemTime() {
        return System.currentTimeMillis()/1000;
    }

    public void setlastTimerResetLocalScores(int lastTimerResetLocalScores) {
        this.lastTimerResetLocalScores = lastTimerResetLocalScores;
    }

    /**
     * Values for currentState, which starts as INITIALISING; MultiplayBar compares against
     * AUTHORISING and GAME_FINISHED.
     */
    final static int INITIALISING = 100;
    final static int AUTHORISING = 102;
    final static int GAME_FINISHED = 103;


    final static String AVATAR_NOTIFICATION = "com.quameto.solitaires.MultiplayerModelData.changed";

}
