/*
 * Checks the multiplayer pairing and finish screens, and the model kept by MultiplayerController,
 * under Robolectric. Tests set fields on the controller's model, then send the broadcast the
 * screens listen for through CardGameApplication's local broadcast manager. They then read views,
 * result codes and the finishing state. The @Before method drops the controller singleton, so each
 * test, and each mid-test call of newProcess, gets a fresh controller. The persistence tests use
 * this to check that the model, its saved file and its moves file carry over a restart.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.quameto.android.solitaire.klondike.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;

/** The multiplayer screens as the model's broadcasts drive them, and the model kept across starts. */
@RunWith(RobolectricTestRunner.class)
public class MultiplayTest {

	@Before
	public void newProcess() throws Exception {
		// the controller is a process-wide singleton
		Field instance = MultiplayerController.class.getDeclaredField("instance");
		// The field is private, so reflection opens it before setting it to null.
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** The broadcast the controller sends on a change of the model. */
	private static void broadcast(String event) {
		Intent intent = new Intent(MultiplayData.AVATAR_NOTIFICATION).putExtra("event", event);
		CardGameApplication.getLbm().sendBroadcast(intent);
		// Idling the main looper runs the receivers before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void pairingShowsBothPlayersCountsDownAndReturnsTheDeal() {
		MultiplayPairing pairing = Robolectric.buildActivity(MultiplayPairing.class).setup().get();
		// Before any broadcast, the screen asks the player to check the connection and hides the
		// player info.
		assertEquals(pairing.getString(R.string.checkConnection), text(pairing, R.id.pairingProgressMessage));
		assertEquals(View.GONE, pairing.findViewById(R.id.pairingInfo).getVisibility());

		// the server's game start, as the controller stores it
		MultiplayData model = MultiplayerController.getInstance().getModel();
		model.setLocalPlayerRating(1510);
		model.setRemotePlayerRating(1490);
		model.setRemotePlayerNick("Ann");
		model.setPresetNumber(4242L);
		model.setCurrentGameState(MultiplayData.AUTHORISING);
		// On the start broadcast, with the model in AUTHORISING, the screen shows both players'
		// names and ratings from the model.
		broadcast("game Started");

		assertEquals(View.VISIBLE, pairing.findViewById(R.id.pairingReady).getVisibility());
		assertEquals(View.VISIBLE, pairing.findViewById(R.id.pairingInfo).getVisibility());
		assertEquals(pairing.getString(R.string.you), text(pairing, R.id.leftPlayerName));
		assertEquals("Ann", text(pairing, R.id.rightPlayerName));
		assertEquals("1510", text(pairing, R.id.leftPlayerRating));
		assertEquals("1490", text(pairing, R.id.rightPlayerRating));
		assertFalse(pairing.isFinishing());

		// One second later, the screen finishes itself and returns the preset number under
		// parameter_long and a deal-by of 0 under MPDealBy.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(pairing.isFinishing());
		assertEquals(0x1345, shadowOf(pairing).getResultCode());
		assertEquals(4242L, shadowOf(pairing).getResultIntent().getLongExtra("parameter_long", -1));
		assertEquals(0, shadowOf(pairing).getResultIntent().getIntExtra("MPDealBy", -1));
	}

	@Test
	public void pairingFollowsTheConnectionAndCloses() {
		MultiplayPairing pairing = Robolectric.buildActivity(MultiplayPairing.class).setup().get();
		// Once the model is set connected and the change is broadcast, the progress message turns
		// to relax.
		MultiplayerController.getInstance().getModel().setConnected(true);
		broadcast("Connection Status Changed");
		assertEquals(pairing.getString(R.string.relax), text(pairing, R.id.pairingProgressMessage));

		// Cancel before an opponent is found
		pairing.findViewById(R.id.pairingButton).performClick();
		assertTrue(pairing.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(pairing).getResultCode());

		// a game the server ends closes the screen
		MultiplayPairing other = Robolectric.buildActivity(MultiplayPairing.class).setup().get();
		// The abnormal-finish broadcast closes a pairing screen that is still open.
		broadcast("game Finished Abnormal");
		assertTrue(other.isFinishing());
	}

	@Test
	public void finishShowsTheOutcomeAndLeavingResetsTheState() {
		MultiplayData model = MultiplayerController.getInstance().getModel();
		// A finished, won game with both ratings, deltas and scores, which the finish screen reads
		// when it is created.
		model.setCurrentGameState(MultiplayData.GAME_FINISHED);
		model.setGameResult("PlayerWon");
		model.setLocalPlayerRating(1522);
		model.setLocalPlayerRatingDelta(12);
		model.setRemotePlayerNick("Ann");
		model.setRemotePlayerRating(1478);
		model.setRemotePlayerRatingDelta(-12);
		model.setLocalPlayerScores(640);
		model.setRemotePlayerScores(515);

		ActivityController<MultiplayFinish> c = Robolectric.buildActivity(MultiplayFinish.class).setup();
		MultiplayFinish finish = c.get();
		assertEquals(finish.getString(R.string.multiplay_win), finish.getSupportActionBar().getTitle().toString());
		assertEquals("Ann", text(finish, R.id.rightPlayerNick));
		assertEquals("1522", text(finish, R.id.leftRatingValue));
		// Each delta shows a mark followed by its absolute value, and the loss of 12 is drawn in
		// red.
		assertEquals("\u25B212", text(finish, R.id.leftRatingDiff));
		assertEquals("\u25BC12", text(finish, R.id.rightRatingDiff));
		assertEquals(finish.getColor(android.R.color.holo_red_light), ((TextView) finish.findViewById(R.id.rightRatingDiff)).getCurrentTextColor());
		assertEquals("640", text(finish, R.id.leftPointsValue));
		assertEquals("515", text(finish, R.id.rightPointsValue));

		// Pausing the finish screen resets the state to INITIALISING and saves the model to
		// model.ser, which is read back directly.
		c.pause();
		assertEquals(MultiplayData.INITIALISING, ((MultiplayData) MultiplayData.loadObject("model.ser")).getCurrentGameState());
	}

	@Test
	public void theModelAndItsMovesOutliveTheProcess() throws Exception {
		MultiplayerController controller = MultiplayerController.getInstance();
		controller.getModel().setCurrentGameState(MultiplayData.AUTHORISING);
		controller.getModel().setPresetNumber(77L);
		// One three-byte move and one undo enter the move history.
		controller.sendMove(ByteBuffer.wrap(new byte[] {1, 2, 3}));
		controller.sendUndoMove(1);

		newProcess();
		MultiplayData model = MultiplayerController.getInstance().getModel();
		assertEquals(77L, model.getPresetNumber());
		assertEquals(MultiplayData.AUTHORISING, model.getCurrentGameState());
		// The new controller restores the preset, the state and both history entries.
		assertEquals(1, model.getMoveNumber());
		JSONObject move = model.getMoveFromHistory(0);
		// Entry 0 is a game-moves message carrying the three bytes in text form under PlayerMoves;
		// entry 1 carries the undo count.
		assertEquals("JMultiplayClientMessageGameMoves", move.getString("Type"));
		assertEquals("AQID", move.getString("PlayerMoves"));
		assertEquals(1, model.getMoveFromHistory(1).getInt("UndoCount"));
	}

	@Test
	public void aModelRestoredWithoutItsMovesFileTakesNewMoves() throws Exception {
		// a saved game whose moves file is gone still records the next move
		MultiplayData saved = MultiplayerController.getInstance().getModel();
		saved.setCurrentGameState(MultiplayData.AUTHORISING);
		saved.saveState();
		// delete returns true only if moves.ser existed, so saveState wrote it.
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "moves.ser").delete());

		newProcess();
		// The restored model still records a move, placing it at index 0.
		MultiplayerController.getInstance().sendMove(ByteBuffer.wrap(new byte[] {1, 2, 3}));
		JSONObject move = MultiplayerController.getInstance().getModel().getMoveFromHistory(0);
		assertEquals("AQID", move.getString("PlayerMoves"));
	}

	@Test
	public void aMalformedServerAddressLeavesTheControllerDisconnected() {
		// a server address the socket cannot use still gives a controller, not connected
		System.setProperty("multiplayer.server", "https://multiplayer example:8090/");
		try {
			// getInstance builds the controller here, after the property is set, because @Before
			// dropped the previous one.
			assertFalse(MultiplayerController.getInstance().getModel().getConnected());
		} finally {
			// Cleared in finally, so no later test builds a controller with this address.
			System.clearProperty("multiplayer.server");
		}
	}
}
