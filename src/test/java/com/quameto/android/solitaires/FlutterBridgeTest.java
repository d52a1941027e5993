/*
 * Exercises FlutterHelper's pigeon channels, with the test acting as the Dart side on the engine's
 * messenger. For routes from Java to Dart, dartRoute records each message with its reply callback,
 * and the Java side starts FlutterActivityIntegrated only once acknowledge answers that reply. For
 * calls from Dart to Java, callJava sends on a channel, idles the main looper so the handler and
 * its reply run, and returns the decoded reply or its raw bytes. Every handler the test registers
 * is removed after each test.
 */
package com.quameto.android.solitaires;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.quameto.android.solitaire.klondike.KlondikeActivity;
import com.quameto.android.solitaire.klondike.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The Flutter pages and the Java handlers, with the test playing the Dart side on the engine's
 * messenger: it answers the navigation messages and sends what the pages send, encoded as Dart
 * encodes them.
 */
public class FlutterBridgeTest extends TableTestSupport {

	/**
	 * Indices taken by card(suit, value). winKlondike leaves out the king of spades so that a
	 * single move can complete the game.
	 */
	private static final int SPADES = 3, KING = 12;
	/**
	 * Prefix of every pigeon channel name used here.
	 */
	private static final String PIGEON = "dev.flutter.pigeon.";

	/** Dart's codec as the test reads it: the pigeon classes (tags 128, 129) arrive as their map or list. */
	private static final StandardMessageCodec DART_CODEC = new StandardMessageCodec() {
		@Override
		protected Object readValueOfType(byte type, ByteBuffer buffer) {
			// Any other tag falls through to the standard codec.
			return type == (byte) 128 || type == (byte) 129 ? readValue(buffer) : super.readValueOfType(type, buffer);
		}
	};

	/**
	 * Channels given a Dart-side handler during a test, so that leaveDart can unregister them.
	 */
	private final List<String> dartChannels = new ArrayList<>();

	/**
	 * Sending on this messenger reaches the Java handlers, and handlers set on it receive what
	 * Java sends towards Dart.
	 */
	private static BinaryMessenger dart() {
		return FlutterHelper.flutterHelper.getFlutterEngine().getDartExecutor().getDartMessenger();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The Dart page of this route: it keeps each message and its reply, for the test to answer. */
	private List<Object[]> dartRoute(String method) {
		List<Object[]> received = new ArrayList<>();
		dartChannels.add(PIGEON + "NavigationRouteApi." + method);
		// The handler never replies by itself. Java's send therefore stays unanswered until
		// acknowledge is called, which lets a test check that no page starts before Dart answers.
		new BasicMessageChannel<>(dart(), PIGEON + "NavigationRouteApi." + method, DART_CODEC)
				.setMessageHandler((message, reply) -> received.add(new Object[]{message, reply}));
		return received;
	}

	@SuppressWarnings("unchecked")
	private static void acknowledge(Object[] received) {
		((BasicMessageChannel.Reply<Object>) received[1]).reply(null);
		// The Java side starts its page when it gets the reply, and idling runs that work before
		// the next check.
		idle();
	}

	/** Sends an empty message from Dart to the Java handler of the channel and returns the reply. */
	private static Object callJava(String channel, StandardMessageCodec codec) {
		// A value other than null marks an unanswered call, so it cannot be mistaken for a null
		// reply.
		Object[] reply = {"no reply"};
		new BasicMessageChannel<>(dart(), PIGEON + channel, codec).send(null, r -> reply[0] = r);
		idle();
		return reply[0];
	}

	/** Sends these bytes from Dart to the Java handler of the channel and returns the reply's bytes. */
	private static byte[] callJava(String channel, byte[] message) {
		ByteBuffer[] reply = new ByteBuffer[1];
		// A null message is sent with no payload.
		dart().send(PIGEON + channel, message == null ? null : ByteBuffer.allocateDirect(message.length).put(message), r -> reply[0] = r);
		idle();
		// If no reply arrived, reply[0] is still null here and this line throws a
		// NullPointerException.
		byte[] bytes = new byte[reply[0].remaining()];
		reply[0].get(bytes);
		return bytes;
	}

	@After
	public void leaveDart() {
		// Setting a null handler unregisters the channel on the shared engine messenger.
		for (String channel : dartChannels) dart().setMessageHandler(channel, null);
	}

	private Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Takes the next started intent, checks that it targets FlutterActivityIntegrated, and builds
	 * that activity from it. A page that finished itself during setup fails the final check.
	 */
	private void assertFlutterPageStarted() {
		Intent intent = nextStarted();
		assertEquals(FlutterActivityIntegrated.class.getName(), intent.getComponent().getClassName());
		FlutterActivityIntegrated page = Robolectric.buildActivity(FlutterActivityIntegrated.class, intent).setup().get();
		assertFalse(page.isFinishing());
	}

	/**
	 * Clears the table and puts the other 51 cards on their suits' home decks, then places the
	 * king of spades on the waste. The tap on it is then the single move that completes the game.
	 */
	private void winKlondike() {
		start(KlondikeActivity.class);
		clearTable();
		for (int suit = 0; suit < 4; suit++) {
			for (int value = 0; value < 13; value++) {
				if (suit != SPADES || value != KING) put(card(suit, value), game.homeDecks[suit], true);
			}
		}
		tap(put(card(SPADES, KING), game.openedBaseDeck, true));
		// Idling lets the end-of-game steps run, including the route message sent to Dart.
		idle();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aWinOpensTheEndPageOnItsAcknowledgementAndThePageButtonsReachTheTable() throws InterruptedException {
		List<Object[]> endGame = dartRoute("navigateToEndGame");
		winKlondike();

		assertEquals(1, endGame.size());
		// Pigeon sends the arguments as a list, and its first element is the parameters map.
		// Numbers arrive as Long, hence the 10L and 1L.
		Map<String, Object> params = (Map<String, Object>) ((List<Object>) endGame.get(0)[0]).get(0);
		assertEquals(10L, params.get("score"));
		assertEquals(1L, params.get("moves"));
		assertEquals(game.gameStates.gameTime, params.get("time"));
		assertEquals(10L, params.get("highScore"));
		assertEquals(true, params.get("isNewHighScore"));
		assertEquals(false, params.get("vegasSectionEnabled"));
		assertEquals(false, params.get("shareButtonEnabled"));
		assertNull(params.get("vegasBet"));
		// the win's own steps stay: the count, the high score, the dialog
		assertTrue(game.gameStates.gameFinished);
		assertEquals(1, prefs().getInt("klondikeWon", 0));
		assertEquals(game.getString(R.string.gameSolved), shadowOf(game.endOfGameDialog).getTitle().toString());

		// Before Dart acknowledges the route, no page may start.
		assertNull("the page waits for Dart", nextStarted());
		acknowledge(endGame.get(0));
		assertFlutterPageStarted();

		// back: the table comes to the front over the page, with no new game
		// {"result": null}
		assertArrayEquals(new byte[]{13, 1, 7, 6, 'r', 'e', 's', 'u', 'l', 't', 0}, callJava("EndGameDelegate.onBackButtonClick", (byte[]) null));
		Intent table = nextStarted();
		assertEquals(KlondikeActivity.class.getName(), table.getComponent().getClassName());
		// The flags must match exactly, CLEAR_TOP together with SINGLE_TOP, so the existing table
		// comes to the front rather than a new one being created.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, table.getFlags());
		assertFalse(NewGameView.newGameView.isActive());

		// continue: the table, then its new-game dialog
		Map<String, Object> answer = (Map<String, Object>) callJava("EndGameDelegate.onContinueButtonClick", StandardMessageCodec.INSTANCE);
		assertTrue(answer.containsKey("result"));
		assertFalse(answer.containsKey("error"));
		assertEquals(KlondikeActivity.class.getName(), nextStarted().getComponent().getClassName());
		// The new-game dialog shows after posted work, so this polls rather than asserting at
		// once.
		waitFor(NewGameView.newGameView::isActive);
		assertTrue(NewGameView.newGameView.isActive());
		// The dialog must be attached to the same table instance, which shows that no new activity
		// was made.
		assertEquals(game, NewGameView.newGameView.getAttachedActivity());
		assertFalse(game.endOfGameDialog.isShowing());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aVegasWinSendsTheBetWhatTheCardsGainedAndTheBank() {
		// Vegas scoring starts here with a bank of 100. The expected values below fit earned =
		// gained - bet, 5 - 52 = -47, and bank = 100 + (-47) = 53.
		prefs().edit().putBoolean("klondikescoringVegas", true).putInt("GameState_bank", 100).commit();
		List<Object[]> endGame = dartRoute("navigateToEndGame");
		winKlondike();

		Map<String, Object> params = (Map<String, Object>) ((List<Object>) endGame.get(0)[0]).get(0);
		assertEquals(true, params.get("vegasSectionEnabled"));
		assertEquals(-47L, params.get("score"));
		assertEquals(52L, params.get("vegasBet"));
		assertEquals(5L, params.get("vegasGained"));
		assertEquals(-47L, params.get("vegasEarned"));
		assertEquals(53L, params.get("vegasBankValue"));
	}

	@Test
	public void theCardsetsAndCreditsPagesOpenOnTheirAcknowledgement() {
		start(KlondikeActivity.class);
		// Both routes are registered before either show call. Each one gets exactly one message
		// with a null argument, and nothing starts until it is acknowledged.
		List<Object[]> cardsets = dartRoute("navigateToCardsetsPage"), credits = dartRoute("navigateToCreditsPage");
		FlutterHelper.flutterHelper.showCardsetsPage(game);
		FlutterHelper.flutterHelper.showCreditsPage(game);
		idle();
		assertNull(nextStarted());
		for (List<Object[]> route : List.of(cardsets, credits)) {
			assertEquals(1, route.size());
			assertNull(route.get(0)[0]);
			acknowledge(route.get(0));
			assertFlutterPageStarted();
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void thePlatformColoursCarryTheDominantColourOnlyWhenAdaptiveColoursHaveABase() {
		FlutterHelper.flutterHelper.getNavigationRouteApi();
		CardGameApplication.getAppPrefsEditor().putBoolean("extractColorsFromBackground", true).apply();
		Map<String, Object> colors = (Map<String, Object>) ((Map<String, Object>) callJava(
				"PlatformColorsApi.getPlatformColors", DART_CODEC)).get("result");
		// Extraction is on, but no adaptiveColorBase is stored, so there is no dominant colour.
		// The other colours come from RuntimeColoring as Long values, hence the casts.
		assertNull(colors.get("dominantColor"));
		assertEquals((long) RuntimeColoring.runtimeColoring.colorPrimary, colors.get("colorPrimary"));
		assertEquals((long) RuntimeColoring.runtimeColoring.menuGradientEnd, colors.get("menuGradientEnd"));

		// This literal is a negative int in Java, so (long) sign-extends it, and the reply must
		// carry that same negative long.
		CardGameApplication.getAppPrefsEditor().putInt("adaptiveColorBase", 0xFF102A80).apply();
		colors = (Map<String, Object>) ((Map<String, Object>) callJava(
				"PlatformColorsApi.getPlatformColors", DART_CODEC)).get("result");
		assertEquals((long) 0xFF102A80, colors.get("dominantColor"));

		// With extraction off, the stored base is ignored and the dominant colour is null again.
		CardGameApplication.getAppPrefsEditor().putBoolean("extractColorsFromBackground", false).apply();
		colors = (Map<String, Object>) ((Map<String, Object>) callJava(
				"PlatformColorsApi.getPlatformColors", DART_CODEC)).get("result");
		assertNull(colors.get("dominantColor"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@SuppressWarnings("unchecked")
	public void theProductInfoGivesTheNameVersionAndIconInDp() {
		FlutterHelper.flutterHelper.getNavigationRouteApi();
		Map<String, Object> info = (Map<String, Object>) ((Map<String, Object>) callJava(
				"ProductInfoApi.getProductInfo", DART_CODEC)).get("result");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), info.get("applicationName"));
		assertEquals("18.01", info.get("applicationVersion"));
		byte[] png = (byte[]) info.get("pngIcon");
		Bitmap icon = BitmapFactory.decodeByteArray(png, 0, png.length);
		// The icon size is given in dp, as pixel width divided by display density. For example, a
		// 144 px wide icon at density 3 gives 48.0, and the check allows a difference of up to
		// 0.01.
		assertEquals(icon.getWidth() / Resources.getSystem().getDisplayMetrics().density, (Double) info.get("pngIconSize"), 0.01);
		assertTrue(icon.getWidth() > 0);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@SuppressWarnings("unchecked")
	public void theCardsetGenerationGetsTheMetricsAndTheSheetsItWroteBecomeTheTablesCards() throws Exception {
		start(KlondikeActivity.class);
		FlutterHelper.flutterHelper.showCardsetsPage(game);
		// The table is paused and stopped as if the cardsets page had covered it, and it is
		// restarted below once the sheets are written.
		controller.pause().stop();
		CardsParameters cards = CardsParameters.cardsParameters;
		int cardW = game.cardWidth, cardH = game.cardHeight;
		List<Object> metrics = (List<Object>) ((List<Object>) callJava(
				"flutter_module.CardsetGeneratorApi.requestCardsMetrics", DART_CODEC)).get(0);
		// The metrics list holds the card width at index 0, the border width for the card height
		// at 1, the file path prefix at 2 and the rounding radius as a double at 3.
		assertEquals((long) cardW, metrics.get(0));
		assertEquals((long) RoundedBitmap.roundedBitmap.getBorderWidth(cardH), metrics.get(1));
		assertEquals((double) cards.getRoundingRadius(), metrics.get(3));

		// Dart writes the sheets under the prefix, then reports the set {label "x", no error}.
		int count = CardsParameters.getSheetsCountForWidth(cardW);
		for (int i = 0; i < count; i++) {
			// Each sheet is the column count times 4 card widths wide and 7 card heights tall. All
			// are filled with one colour, so loading can be checked by one pixel.
			Bitmap sheet = Bitmap.createBitmap(CardsParameters.getSheetColumnsCountForWidth(cardW) * 4 * cardW, 7 * cardH, Bitmap.Config.ARGB_8888);
			sheet.eraseColor(0xFF00C000);
			// The file name is the prefix alone for a single sheet, or the prefix plus "-i" when
			// there are several.
			try (FileOutputStream out = new FileOutputStream(metrics.get(2) + (count > 1 ? "-" + i : "") + ".png")) {
				sheet.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		assertArrayEquals(new byte[]{12, 1, 0}, callJava("flutter_module.CardsetGeneratorApi.notifyGenerationFinished",
				new byte[]{12, 1, (byte) 129, 12, 2, 7, 1, 'x', 0}));
		// back from the page, the table takes them up
		controller.restart().resume();
		// Waits for the last sheet to load with the fill colour, then checks each sheet's pixel,
		// so every written sheet must have been taken up.
		waitFor(() -> cards.getSheetByIndex(count - 1) != null && cards.getSheetByIndex(count - 1).getPixel(1, 1) == 0xFF00C000);
		for (int i = 0; i < count; i++) assertEquals(0xFF00C000, cards.getSheetByIndex(i).getPixel(1, 1));
	}
}
