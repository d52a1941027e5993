package com.quameto.android.solitaires;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.solitaire.klondike.MyAbsoluteLayout;
import com.quameto.android.solitaire.klondike.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The card table every game runs on. A game describes itself in its constructor (counts, suit map,
 * flags), builds its decks in onCreateDecks and gives its rules through the hooks below; the table
 * creates the cards, deals by the stored deal parameters, turns touches into moves, records each
 * move for undo and for the saved game (GameStates), keeps score, and ends the game.
 */
public abstract class CardGameActivity extends ActivityX implements CustomMenu.OnMenuItemSelectedListener,
		FlutterGate.EndGameDelegate {

	public static final String PREFIX = "klondike";

	// Overlays: card active, disabled ("d") and destination; empty deck active, destination and
	// keyboard-selected.
	static final PorterDuffColorFilter _cardColorFilter = new PorterDuffColorFilter(0x60FFEB3B, PorterDuff.Mode.SRC_ATOP);
	static final PorterDuffColorFilter _cardColorFilter_d = new PorterDuffColorFilter(0x70000000, PorterDuff.Mode.SRC_ATOP);
	static final PorterDuffColorFilter _cardColorFilter_dest = new PorterDuffColorFilter(0x6000E676, PorterDuff.Mode.SRC_ATOP);
	static final PorterDuffColorFilter _deckColorFilter = new PorterDuffColorFilter(0x90FFEB3B, PorterDuff.Mode.SRC_ATOP);
	static final PorterDuffColorFilter _deckColorFilter_dest = new PorterDuffColorFilter(0x9000E676, PorterDuff.Mode.SRC_ATOP);
	static final PorterDuffColorFilter _deckColorFilter_sel = new PorterDuffColorFilter(0x902979FF, PorterDuff.Mode.SRC_ATOP);

	static int menuButtonHeight;
	/** Seconds left before the menu hides itself; 0 means it stays. */
	static int hideMenuTimeout;

	// The game's description, set by its constructor before onCreate.
	public int DEALT_DECKS;
	public int SUITS_COUNT = 4;
	public int VALUES_COUNT = 13;
	public int HOME_DECKS;
	public int CARDS_COUNT;
	/** suitMap[cardSuit][topSuit]: may the card lie on the top card in a chain (clubs, diamonds, hearts, spades). */
	public boolean[][] suitMap = {
			{false, true, true, false},
			{true, false, false, true},
			{true, false, false, true},
			{false, true, true, false}};
	/** False for games without face-down cards: every card is dealt face up. */
	public boolean _isBackPresent = true;
	public boolean twistAnimationOnClick;
	/** A tap moves the card to its best destination. */
	public boolean _isClickAutoDrop;
	private boolean clickAutoDropByGame;
	public int DECKS_GAP_X;
	public int DECKS_GAP_Y;

	// Size of the deck area and of a card, in px; kY is px per dp.
	public int screenWidth;
	public int screenHeight;
	public int cardWidth;
	public int cardHeight;
	public float kY = 1f;

	public SolitaireDeckRef baseDeck;
	public SolitaireDeckRef openedBaseDeck;
	public SolitaireDeckRef[] homeDecks;
	public SolitaireDeckRef[] dealtDecks;
	/** Filled by onCreateDecks, left to right and top to bottom; its order gives the deck indexes. */
	public ArrayList<SolitaireDeckRef> allDecks = new ArrayList<>();
	public SolitaireDeckRef[] _allDecks = new SolitaireDeckRef[0];
	public SolitaireCardRef[] allCards;

	// The gesture in progress.
	public View clickedView;
	public SolitaireCardRef _takenCard;
	public SolitaireCardRef _draggingCard;
	public int _cardOriginX;
	public int _cardOriginY;
	public float _dragPointX;
	public float _dragPointY;
	public float _dragShiftsX;
	public float _dragShiftsY;
	public boolean _dragStarted;
	public boolean _isClickMode;
	public SolitaireDeckRef _clickDestinationDeck;
	private SolitaireCardRef touchedCard;
	private SolitaireCardRef lastTappedCard;
	private long lastTapTime;

	public boolean _canAnimate;
	public boolean _isPowerSaving;
	public boolean _autoMoveInProgress;
	public boolean _isInteractionDisabled;
	public boolean _isLeftHanded;
	public int _animationsCount;
	public boolean fineDealInProgress;
	public boolean _isTableBlockedByTour;
	final TransactionHelper visualMoveTransaction = new TransactionHelper(5000);
	public Random random = new Random();
	public CardGameApplication.SolitairePreferences prefs;

	public GameStates gameStates;
	public long _seed;
	public boolean _isScoringVegas;
	public int _rotationsCount;
	private int undoCount;
	private ArrayList<SolitaireAtomicMove> moveInProgress = new ArrayList<>();

	public MyCoordinatorLayout rootLayout;
	public ViewGroup mainLayout;
	TextView statusLine;
	Button menuButton;
	CustomMenu customMenu;
	AlertDialog endOfGameDialog;
	private SolitaireDeckRef selectedDeck;
	private boolean soundOn;

	public CardGameActivity() {
	}

	//////////////////////////////////////////////////////////////////////////
	// Hooks of the game
	//////////////////////////////////////////////////////////////////////////

	/** Creates baseDeck, openedBaseDeck, homeDecks and dealtDecks and adds them to allDecks. */
	public abstract void onCreateDecks();

	/** Index in src._cards, at or after startIndex, from which cards may go onto dest, or -1. */
	public abstract int onGetDropIndex(SolitaireDeckRef dest, SolitaireDeckRef src, int startIndex);

	public abstract boolean isCardAcceptable(SolitaireDeckRef dest, SolitaireCardRef card);

	protected abstract boolean isGameFinished();

	boolean checkForNoMoves() {
		return false;
	}

	/** Gives every card its suit and value, face down where the game has backs, on the waste. */
	public void onCreateAllCards() {
		for (int i = 0; i < CARDS_COUNT; i++) {
			openedBaseDeck.addCard(allCards[i].initCard((i / VALUES_COUNT) % SUITS_COUNT, i % VALUES_COUNT, !_isBackPresent));
		}
	}

	public void onDealCards() {
		fineDealInProgress = _canAnimate && BuildConfig.IsFineDealSupported && !prefs.getBoolean("fineDealDisabled", false);
		SolitaireCardRef last = dealCardsToDecks();
		if (_isBackPresent) {
			for (SolitaireDeckRef d : dealtDecks) {
				SolitaireCardRef top = d.getTopCard();
				if (top != null) top.setFacedUp(true, false);
			}
		}
		if (_canAnimate && last != null) {
			last.executeOnLanding(() -> {
				fineDealInProgress = false;
				afterDealCardsFinished();
			});
		} else {
			fineDealInProgress = false;
			afterDealCardsFinished();
		}
	}

	/** Deals from the stock to the piles; returns the last card dealt, or null. */
	public SolitaireCardRef dealCardsToDecks() {
		return null;
	}

	public void afterDealCardsFinished() {
		wasteCardsAndUpdateDecksSelections();
	}

	/** The card to pick up when card is touched (the bottom of the run to move), or null. */
	public SolitaireCardRef onGetBottomCard(SolitaireCardRef card) {
		return card;
	}

	public void onCardClick(SolitaireCardRef card) {
		faceUpCard(card);
	}

	/** Sends the card home when it is the top of its deck and a home takes it. */
	public void onCardDoubleClick(SolitaireCardRef card) {
		if (card._deckRef != null && card == card._deckRef.getTopCard() && tryCardToHome(card) != 0) {
			autoHomeMove();
		}
	}

	/** Turns the stock's top cards (deal by) onto the waste. */
	public void onBaseClick(SolitaireDeckRef base) {
		for (int i = 0; i < gameStates.getDealBy(); i++) {
			SolitaireCardRef card = base.getTopCard();
			if (card == null) break;
			base.moveCard(card, openedBaseDeck);
			card.setFacedUp(true);
		}
		openedBaseDeck.lineUpCards();
		finaliseMove(true);
	}

	/** The waste is back on the stock: turns it down and counts the redeal. */
	public void onEmptyBaseClick() {
		finishRedeal();
	}

	/** Moves the card home when a home takes it; returns 1 if it did. */
	public int tryCardToHome(SolitaireCardRef card) {
		return 0;
	}

	/** True when cards go home even without a move asking for it. */
	public boolean forceAutoPlacement() {
		return false;
	}

	public ArrayList<Integer> calculateAchievement(boolean isCheated, int undoCount, long points, int rounds, int moves, int seconds) {
		return new ArrayList<>();
	}

	boolean isCardsinChain(SolitaireCardRef current, SolitaireCardRef top) {
		return top._isFacedUp && current._isFacedUp && suitMap[current._suit][top._suit] && current._value == top._value - 1;
	}

	void splitDeck(SolitaireDeckRef src, SolitaireDeckRef dst) {
	}

	/** Takes the animation speed from the prefs; returns whether cards animate. */
	boolean initAnimation() {
		int animationVal = Integer.parseInt(prefs.getString("newAnimationPref", "2"));
		if (animationVal == 1) {
			D.MOVE_DURATION = 150;
			D.PS_AM_MOVE_DURATION = 50;
			D.AM_MOVE_DURATION = 100;
			D.FREECELL_SUPERMOVE_DURATION = 12;
			D.DEMO_MOVE_DURATION = 25;
		} else {
			D.MOVE_DURATION = 300;
			D.PS_AM_MOVE_DURATION = 100;
			D.AM_MOVE_DURATION = 200;
			D.FREECELL_SUPERMOVE_DURATION = 25;
			D.DEMO_MOVE_DURATION = 50;
		}
		return _canAnimate = !_isPowerSaving && animationVal > 0;
	}

	//////////////////////////////////////////////////////////////////////////
	// Life cycle
	//////////////////////////////////////////////////////////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lifecycleBlockFor("onCreate", () -> {
			prefs = CardGameApplication.getAppPrefs();
			clickAutoDropByGame = _isClickAutoDrop;
			readPreferences();
			initAnimation();
			SoundManager.initSounds();
			buildTable();
			InitialGameState params = new InitialGameState();
			params.loadParams();
			gameStates = new GameStates(params);
			createDecksAndCards();
			boolean firstStart = !prefs.contains("GameState_" + gameStates.getCurrentMode());
			if (prefs.getBoolean("newGameRequest", false) || !restoreGame()) {
				dealNewGame();
			}
			if (firstStart || getIntent().getBooleanExtra("NewGameDialogRequest", false)) {
				showNewGameDialog();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		lifecycleBlockFor("onResume", () -> {
			if (CardGameApplication.consumeModifiedState(64)) {
				readPreferences();
				initAnimation();
				applyTableColors();
			}
			boolean recoloured = CardGameApplication.consumeModifiedState(1);
			if (recoloured) {
				applyTableColors();
			}
			boolean resized = CardGameApplication.consumeModifiedState(4);
			if (resized) {
				resizeCards();
			}
			if (CardGameApplication.consumeModifiedState(2 | 16) || resized || recoloured) {
				applyCardsDesign();
				for (SolitaireCardRef card : allCards) card._imageView.invalidate();
			}
			if (CardGameApplication.consumeModifiedState(32 | 1024) || resized) {
				placeMenuButton();
				relayoutDecks();
			}
			if (CardGameApplication.consumeModifiedState(128)) {
				initSelectedDeck();
			}
			getHandler().postDelayedUnique(clockTick, 1000);
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		lifecycleBlockFor("onPause", () -> {
			getHandler().removeCallbacks(clockTick);
			saveGame();
			scheduleNotification();
		});
	}

	/**
	 * The game goes to the background: a reminder after the days of inactivity the config gives,
	 * with a text chosen from the game just saved (NotificationPublisher); none when it is off.
	 */
	private void scheduleNotification() {
		CardAppConfig config = CardGameApplication.getAppConfig();
		CardAppConfig.LocalNotificationsConfig reminders = config.getLocalNotificationsConfig();
		CardGameApplication.getAppPrefsEditor().putBoolean("localNotificationsConfig", reminders.enabled).apply();
		NotificationPublisher publisher = new NotificationPublisher(config.getMultiplayConfig().enabled);
		if (reminders.enabled) {
			long delay = reminders.daysOfInactivity * DateUtils.DAY_IN_MILLIS;
			publisher.storeNotificationTime(System.currentTimeMillis() + delay, delay);
		}
		publisher.scheduleNotification(this, !reminders.enabled);
	}

	@Override
	protected void onDestroy() {
		lifecycleBlockFor("onDestroy", () -> {
			SoundManager.cleanup();
			if (customMenu != null) customMenu.hide();
			// Lets the new-game overlay leave this table, so the next one can show it again.
			if (rootLayout != null) rootLayout.removeAllViews();
		});
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (NewGameView.newGameView.isActive() && checkGameInProgress()) {
			NewGameView.newGameView.hide();
		} else if ("1".equals(prefs.getString("BackButFun", "0"))) {
			loadUndo();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showMenu();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	private void readPreferences() {
		_isPowerSaving = prefs.getBoolean("powSave", false);
		_isLeftHanded = prefs.getBoolean("klondikeleftHanded", false);
		soundOn = prefs.getBoolean("soundOn", true) && !_isPowerSaving;
		int movingMode = Integer.parseInt(prefs.getString("cardsMovingMode", getString(R.string.default_moving_mode)));
		_isClickAutoDrop = clickAutoDropByGame
				|| (movingMode > 0 && BuildConfig.IsSmartModeSupported && prefs.getBoolean("klondikesmartTapMode", true));
	}

	/** The root holds the card plane, the status line, the menu button and the glass overlay. */
	private void buildTable() {
		kY = getResources().getDisplayMetrics().density;
		menuButtonHeight = (int) (48 * kY);
		updateMetrics();
		rootLayout = new MyCoordinatorLayout(this);
		mainLayout = new MyAbsoluteLayout(this);
		mainLayout.setOnTouchListener((v, event) -> onTableTouch(event));
		rootLayout.addView(mainLayout, new FrameLayout.LayoutParams(screenWidth,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));
		statusLine = new TextView(this);
		statusLine.setPadding((int) (8 * kY), 0, (int) (8 * kY), (int) (4 * kY));
		rootLayout.addView(statusLine, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		menuButton = new Button(this);
		menuButton.setText(R.string.menu);
		menuButton.setStateListAnimator(null);
		menuButton.setOnClickListener(v -> showMenu());
		rootLayout.addView(menuButton);
		placeMenuButton();
		rootLayout.addGlassOverlay();
		applyTableColors();
		setContentView(rootLayout);
		applyCardsDesign();
	}

	private void placeMenuButton() {
		boolean left = _isLeftHanded || prefs.getBoolean("forceMenuButtonL", false);
		menuButton.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				menuButtonHeight * (prefs.getBoolean("enlargeMenuButton", false) ? 3 : 2) / 2,
				Gravity.BOTTOM | (left ? Gravity.START : Gravity.END)));
	}

	/** The chosen background picture (a pattern, a photo or a download), else the solid colour. */
	private void applyTableColors() {
		Bitmap background = prefs.getBoolean("backgroundOn", true) ? MyBitmap.decodeFile(this, CardsParameters.cardsParameters.getCustomBackgroundFileName()) : null;
		if (background != null) rootLayout.setBackground(new BitmapDrawable(getResources(), background));
		else rootLayout.setBackgroundColor(prefs.getInt("klondikebackGroundColor", 0xff007000));
		statusLine.setTextColor(prefs.getInt("klondikestatusLineColor", Color.WHITE));
		// the status line and the screen kept on (noDim), both off in power save
		statusLine.setVisibility(prefs.getBoolean("statusLine", true) && !_isPowerSaving ? View.VISIBLE : View.GONE);
		rootLayout.setKeepScreenOn(prefs.getBoolean("noDim", false) && !_isPowerSaving);
	}

	private void updateMetrics() {
		CardsParameters cp = CardsParameters.cardsParameters;
		screenWidth = cp.getDecksAreaScreenWidth();
		screenHeight = cp.getScreenHeight();
		cardWidth = cp.getCardWidth();
		cardHeight = cp.getCardHeight();
	}

	/**
	 * Card faces from the built-in sheet nearest the card size, then from the sheets of the chosen
	 * card set saved at this size (generated or downloaded), and the chosen back.
	 */
	private void applyCardsDesign() {
		CardsParameters cp = CardsParameters.cardsParameters;
		Pair<Bitmap, Integer> builtIn = CardsParameters.loadBuiltInCardset(cardWidth);
		if (builtIn.first != null) cp.applyBuiltInCardset(builtIn.first, builtIn.second);
		new CardsetProvider.CardsetLoader(cardWidth, cardHeight, (w, h, sheets) -> {
			if (w != cardWidth || h != cardHeight) return false;
			cp.setCardsDesign(w, h, sheets);
			if (allCards != null) for (SolitaireCardRef card : allCards) card._imageView.invalidate();
			return true;
		}, null);
		boolean random = prefs.getBoolean("rndCardBack", false);
		int back = random ? new Random().nextInt(11) : cp.getCardBackIndex();
		// an own photo (crop.CropImage) until a back is chosen again
		Bitmap ownBack = random ? null : MyBitmap.decodeFile(this, cp.customCardsBackFileName);
		cp.setBackBitmap(ownBack != null ? RoundedBitmap.roundedBitmap.getRoundBorderedCustomBack(ownBack)
				: RoundedBitmap.roundedBitmap.getRoundedBack(back));
	}

	private void createDecksAndCards() {
		allDecks.clear();
		onCreateDecks();
		// Every deck gets an index, also a stock and waste that the game keeps out of its list.
		if (baseDeck != null && !allDecks.contains(baseDeck)) allDecks.add(baseDeck);
		if (openedBaseDeck != null && !allDecks.contains(openedBaseDeck)) allDecks.add(openedBaseDeck);
		_allDecks = allDecks.toArray(new SolitaireDeckRef[0]);
		for (int i = 0; i < _allDecks.length; i++) {
			SolitaireDeckRef deck = _allDecks[i];
			deck.setIndex(i);
			deck.initDeckView(mainLayout);
			deck.updateDeckBitmap();
			deck.setLeftHanded(_isLeftHanded);
			deck.requestDeckLayout();
		}
		allCards = new SolitaireCardRef[CARDS_COUNT];
		for (int i = 0; i < CARDS_COUNT; i++) {
			allCards[i] = new SolitaireCardRef(this);
			mainLayout.addView(allCards[i]._imageView);
		}
	}

	/** Builds the decks' geometry again (left-handed mode, card size) and moves the cards there. */
	private void relayoutDecks() {
		ArrayList<SolitaireDeckRef> live = allDecks;
		SolitaireDeckRef base = baseDeck, waste = openedBaseDeck;
		SolitaireDeckRef[] homes = homeDecks, dealt = dealtDecks;
		allDecks = new ArrayList<>();
		onCreateDecks();
		for (int i = 0; i < allDecks.size() && i < live.size(); i++) {
			allDecks.get(i).injectVisualAttributesTo(live.get(i));
		}
		allDecks = live;
		baseDeck = base;
		openedBaseDeck = waste;
		homeDecks = homes;
		dealtDecks = dealt;
		for (SolitaireDeckRef deck : _allDecks) {
			deck.setLeftHanded(_isLeftHanded);
			deck.requestDeckLayout();
		}
	}

	private void resizeCards() {
		rootLayout.setGuiUpdatePending(true);
		CardsParameters.cardsParameters.updateCardsMetrics();
		updateMetrics();
		mainLayout.getLayoutParams().width = screenWidth;
		for (SolitaireCardRef card : allCards) card._imageView.applyDimensions(cardWidth, cardHeight);
		for (SolitaireDeckRef deck : _allDecks) {
			if (deck._attributeImage != null) deck._attributeImage.applyDimensions(cardWidth, cardHeight);
			deck.updateDeckBitmap();
		}
		rootLayout.setGuiUpdatePending(false);
	}

	//////////////////////////////////////////////////////////////////////////
	// Deal, save and restore
	//////////////////////////////////////////////////////////////////////////

	/** Deals a new game by the stored deal parameters (the new-game dialog stores them). */
	void dealNewGame() {
		// A game left unsolved after the player's moves counts as lost.
		if (gameStates != null && !gameStates.gameFinished && gameStates.getMovesCount() > 0) {
			CardGameApplication.getSolitaireStat().onGameFinished(false);
		}
		// A deal replaced before its first move was never played: the new deal takes its place in the count.
		boolean replacesUntouchedDeal = gameStates != null && gameStates.getCurrentMove() != null
				&& !gameStates.gameFinished && gameStates.getMovesCount() == 0;
		InitialGameState params = new InitialGameState();
		params.loadParams();
		int bank = gameStates != null && gameStates.getCurrentMove() != null ? GameStates._bankValueNew : GameStates.loadCurrentBank();
		gameStates = new GameStates(params);
		GameStates.normalState = gameStates;
		_isScoringVegas = params.isVegas && gameStates._isScoringOn;
		GameStates._score = _isScoringVegas ? -52 : 0;
		GameStates._bankValueNew = bank + GameStates._score;
		gameStates.startGame(GameStates._score, GameStates._bankValueNew);
		_rotationsCount = 0;
		undoCount = 0;
		dealCards(params.seed);
		playSound(1);
		// The stored count is the number of games played plus one.
		CardGameApplication.getAppPrefsEditor()
				.putInt("klondikePlayed", prefs.getInt("klondikePlayed", 1) + (replacesUntouchedDeal ? 0 : 1))
				.remove("newGameRequest").apply();
		gameStates.saveState();
		updateGameUI(0);
	}

	/** Lays the cards out for the seed: the same seed always gives the same deal. */
	private void dealCards(long seed) {
		_seed = seed;
		random = new Random(seed);
		if (endOfGameDialog != null) endOfGameDialog.dismiss();
		for (SolitaireDeckRef deck : _allDecks) deck._cards.clear();
		for (SolitaireCardRef card : allCards) {
			card.setCardState(0);
			card._stuck = false;
			card._imageView.setInactive(false);
		}
		onCreateAllCards();
		while (!openedBaseDeck._cards.isEmpty()) {
			openedBaseDeck.moveCard(random.nextInt(openedBaseDeck._cards.size()), baseDeck, false);
		}
		for (SolitaireCardRef card : allCards) card.resetViewAppearance();
		onDealCards();
		createEmptyMoveInProgress();
		initSelectedDeck();
	}

	/** Deals the saved game's seed again and replays its moves; false when nothing is saved. */
	private boolean restoreGame() {
		GameStates saved = gameStates;
		saved.loadMoves();
		List<GameStates.MoveParameters> moves = saved.getCurrentMovesList();
		if (moves.isEmpty()) return false;
		GameStates.normalState = gameStates;
		_isScoringVegas = saved.isVegas && saved._isScoringOn;
		boolean canAnimate = _canAnimate;
		_canAnimate = false;
		dealCards(saved.seed);
		try {
			for (int i = 1; i < moves.size(); i++) {
				for (SolitaireAtomicMove move : moves.get(i)._atomicMoves) applyAtomicMove(move, false);
			}
		} catch (Throwable t) {
			// A saved game that does not fit its deal is dropped for a new deal.
			collectReportWithDecks("saved game does not replay: " + t);
			_canAnimate = canAnimate;
			return false;
		}
		for (SolitaireDeckRef deck : _allDecks) deck.lineUpCards();
		// What the game derives from the position (Cheops' open pyramid cards, greyed-out piles).
		wasteCardsAndUpdateDecksSelections();
		_canAnimate = canAnimate;
		restoreMoveState(saved.getCurrentMove());
		isGameFinished();
		updateGameUI(0);
		return true;
	}

	void saveGame() {
		if (gameStates == null) return;
		gameStates.saveState();
		// Read by the reminders (NotificationPublisher).
		CardGameApplication.getAppPrefsEditor()
				.putBoolean("Klondike", D.klondikeGame)
				.putBoolean("Vegas", _isScoringVegas)
				.putBoolean("GameFinished", gameStates.gameFinished)
				.putInt("HiScore", prefs.getInt(getHighScoreKey(), 0))
				.putInt("BankValue", GameStates._bankValueNew)
				.putInt("Moves", gameStates.getMovesCount())
				.apply();
	}

	private void restoreMoveState(GameStates.MoveParameters state) {
		GameStates._score = state._score;
		GameStates._bankValueNew = state._bankValueNew;
		_rotationsCount = state._rotations;
	}

	/** Plays a recorded move forwards, or backwards for undo, without recording it. */
	private void applyAtomicMove(SolitaireAtomicMove move, boolean reverse) {
		int fromDeck = reverse ? move._destDeckIndex : move._sourceDeckIndex;
		int fromCard = reverse ? move._destCardIndex : move._sourceCardIndex;
		int toDeck = reverse ? move._sourceDeckIndex : move._destDeckIndex;
		SolitaireDeckRef from = _allDecks[fromDeck];
		if (fromDeck == toDeck && move._sourceCardIndex == move._destCardIndex) {
			from._cards.get(fromCard).setFacedUp(reverse ? move._facedSource : move._facedDest, false);
		} else {
			from.moveCard(fromCard, _allDecks[toDeck], false);
			from.lineUpCards();
		}
	}

	public List<SolitaireAtomicMove> getMoveInProgress() {
		return moveInProgress;
	}

	/** Drops what the move in progress holds (e.g. the deal), so that it is not undone. */
	public void createEmptyMoveInProgress() {
		moveInProgress = new ArrayList<>();
	}

	//////////////////////////////////////////////////////////////////////////
	// Moves
	//////////////////////////////////////////////////////////////////////////

	public boolean checkGameInProgress() {
		return gameStates != null && !gameStates.gameFinished && !_isTableBlockedByTour;
	}

	public void finaliseMove(boolean autoHome) {
		finaliseMove(0, autoHome);
	}

	public void finaliseMove(int srcDeckType, int dstDeckType, boolean autoHome) {
		finaliseMove(getScoreForMove(srcDeckType, dstDeckType), autoHome);
	}

	/**
	 * Ends a user move: turns up uncovered cards, commits the move with its score as one undo
	 * step, then ends the game, reports no moves, or sends cards home when autoHome.
	 */
	public void finaliseMove(int scoreDelta, boolean autoHome) {
		wasteCardsAndUpdateDecksSelections();
		if (moveInProgress.isEmpty()) return;
		int turned = 0;
		for (SolitaireAtomicMove move : moveInProgress) {
			if (move._sourceDeckIndex == move._destDeckIndex && move._sourceCardIndex == move._destCardIndex
					&& move._facedDest && _allDecks[move._destDeckIndex]._deckType == 3) turned++;
		}
		addScores(scoreDelta + (_isScoringVegas ? 0 : 5 * turned));
		gameStates.commitMove(moveInProgress, GameStates._score, GameStates._bankValueNew, _rotationsCount);
		createEmptyMoveInProgress();
		if (gameStates.getMovesCount() == 1) CardGameApplication.getSolitaireStat().onGameStarted();
		playSound(0);
		updateGameUI(0);
		if (isGameFinished()) {
			onGameWon();
		} else if (checkForNoMoves()) {
			onNoMoves();
		} else if (autoHome || forceAutoPlacement()) {
			autoHomeMove();
		}
	}

	/** Standard: waste to pile 5, to home 10, home to pile -15. Vegas: 5 for each card home. */
	int getScoreForMove(int srcDeckType, int dstDeckType) {
		if (srcDeckType == dstDeckType) return 0;
		if (_isScoringVegas) return dstDeckType == 2 ? 5 : srcDeckType == 2 ? -5 : 0;
		if (dstDeckType == 2) return 10;
		if (srcDeckType == 2) return -15;
		return srcDeckType == 1 && dstDeckType == 3 ? 5 : 0;
	}

	public void addScores(int delta) {
		if (!gameStates._isScoringOn) return;
		GameStates._score += delta;
		if (_isScoringVegas) {
			GameStates._bankValueNew += delta;
		} else if (GameStates._score < 0) {
			GameStates._score = 0;
		}
		updateGameUI(0);
	}

	public void faceUpCard(SolitaireCardRef card) {
		SolitaireDeckRef deck = card._deckRef;
		if (card._isFacedUp || deck == null || deck._deckType != 3 || card != deck.getTopCard()) return;
		card.setFacedUp(true);
		finaliseMove(false);
	}

	/** Moves one card home as a whole move. */
	public void moveCardToHome(SolitaireDeckRef home, SolitaireCardRef card) {
		SolitaireDeckRef src = card._deckRef;
		src.moveCard(card, home);
		home.lineUpCards();
		if (src._deckType != 1) src.lineUpCards();
		finaliseMove(src._deckType, home._deckType, false);
	}

	/** Turns the waste back onto the stock; in Vegas only deal-by minus one times. */
	public void revertBase() {
		if (openedBaseDeck._cards.isEmpty() || (_isScoringVegas && _rotationsCount >= gameStates.getDealBy() - 1)) {
			onNoDestination(baseDeck);
			return;
		}
		SolitaireCardRef card;
		while ((card = openedBaseDeck.getTopCard()) != null) {
			openedBaseDeck.moveCard(card, baseDeck);
		}
		finishRedeal();
	}

	private void finishRedeal() {
		for (SolitaireCardRef card : baseDeck._cards) card.setFacedUp(!_isBackPresent);
		if (moveInProgress.isEmpty()) return;
		_rotationsCount++;
		baseDeck.lineUpCards();
		playSound(1);
		// Standard scoring takes 100 for a redeal by one, 20 by more.
		finaliseMove(_isScoringVegas ? 0 : gameStates.getDealBy() == 1 ? -100 : -20, false);
	}

	public void autoHomeMove() {
		autoHomeMove(true);
	}

	/**
	 * Sends home the top cards the game lets go (tryCardToHome). With animations each card flies
	 * on its own and the next step starts when it lands (CardAnimation); without, all go at once.
	 */
	public void autoHomeMove(boolean repeat) {
		boolean moved;
		do {
			moved = false;
			_autoMoveInProgress = _canAnimate;
			for (SolitaireDeckRef deck : _allDecks) {
				SolitaireCardRef top = deck.getTopCard();
				if (checkGameInProgress() && deck._autoHomeEnabled && top != null && top._isFacedUp && tryCardToHome(top) != 0) {
					moved = true;
					break;
				}
			}
		} while (moved && !_canAnimate);
		if (!moved) _autoMoveInProgress = false;
	}

	public boolean dropCards(SolitaireCardRef card) {
		if (!checkGameInProgress()) {
			_draggingCard = null;
			return true;
		}
		SolitaireDeckRef src = card._deckRef;
		SolitaireDeckRef dst = _isClickMode ? _clickDestinationDeck : getDestinationDeck(card, true);
		_draggingCard = null;
		for (SolitaireCardRef c : src._cards) c._imageView.applyHighlightFilter(0);
		if (dst != null && dst != src) {
			int start = Math.max(dst._destinationDropIndex, src._cards.indexOf(card));
			while (src._cards.size() > start) {
				src._cards.get(start).setCardState(0);
				src.moveCard(start, dst);
			}
			if (src._deckType != 1) src.lineUpCards();
			finaliseMove(src._deckType, dst._deckType, true);
		} else if (src._deckType == 1) {
			card.moveTo(_cardOriginX, _cardOriginY);
		} else {
			src.lineUpCards();
		}
		return true;
	}

	public boolean loadUndo() {
		if (!checkGameInProgress()) return false;
		GameStates.MoveParameters last = gameStates.removeLastMove();
		if (last == null) return false;
		for (int i = last._atomicMoves.size() - 1; i >= 0; i--) {
			applyAtomicMove(last._atomicMoves.get(i), true);
		}
		for (SolitaireDeckRef deck : _allDecks) deck.lineUpCards();
		grayOutInaccessibleCards();
		restoreMoveState(gameStates.getCurrentMove());
		createEmptyMoveInProgress();
		undoCount++;
		isGameFinished();
		playSound(2);
		updateGameUI(0);
		return true;
	}

	public void wasteCardsAndUpdateDecksSelections() {
		if (_isBackPresent && dealtDecks != null) {
			for (SolitaireDeckRef deck : dealtDecks) {
				SolitaireCardRef top = deck.getTopCard();
				if (top != null && !top._isFacedUp) top.setFacedUp(true);
			}
		}
		grayOutInaccessibleCards();
	}

	/** Dims the face-up cards of the piles that lie below the run that can move. */
	public void grayOutInaccessibleCards() {
		if (dealtDecks == null) return;
		boolean enabled = BuildConfig.IsGrayingOutPiles && prefs.getBoolean("grayOutPiles", false);
		for (SolitaireDeckRef deck : dealtDecks) {
			SolitaireCardRef chainStart = deck.getTopCard() == null ? null : getLastCardInChain(deck);
			boolean below = true;
			for (SolitaireCardRef card : deck._cards) {
				if (card == chainStart) below = false;
				boolean stuck = enabled && below && card._isFacedUp;
				if (card._stuck != stuck) {
					card._stuck = stuck;
					card._imageView.setInactive(stuck);
				}
			}
		}
	}

	/** The deepest card of the run that ends with the top card of a non-empty deck. */
	public SolitaireCardRef getLastCardInChain(SolitaireDeckRef deck) {
		int i = deck._cards.size() - 1;
		while (i > 0 && isCardsinChain(deck._cards.get(i), deck._cards.get(i - 1))) i--;
		return deck._cards.get(i);
	}

	/** Marks the decks that take the cards from startIndex on; returns the one a tap sends them to. */
	public SolitaireDeckRef markAvailableDestinations(SolitaireDeckRef src, int startIndex) {
		SolitaireDeckRef best = null;
		for (SolitaireDeckRef deck : _allDecks) {
			int index = (deck != src && deck._acceptsCards && deck._deckEnabled) ? onGetDropIndex(deck, src, startIndex) : -1;
			deck._destinationDropIndex = index;
			deck.setDeckState(index != -1 ? 2 : 0);
			// Home first, then a pile that has cards, then an empty one.
			if (index != -1 && (best == null || rankDestination(deck) > rankDestination(best))) best = deck;
		}
		if (best == null && _isClickAutoDrop) onNoDestination(src);
		return best;
	}

	private static int rankDestination(SolitaireDeckRef deck) {
		return deck._deckType == 2 ? 2 : deck._cards.isEmpty() ? 0 : 1;
	}

	/** The marked deck that the dragged card overlaps most, or null. */
	public SolitaireDeckRef getDestinationDeck(SolitaireCardRef card, boolean onlyMarked) {
		Rect cardRect = new Rect();
		Rect deckRect = new Rect();
		card._imageView.getScreenRect(cardRect);
		SolitaireDeckRef best = null;
		int bestArea = 0;
		for (SolitaireDeckRef deck : _allDecks) {
			if (deck == card._deckRef || !deck._acceptsCards || (onlyMarked && deck._destinationDropIndex == -1)) continue;
			deck.getRect(deckRect);
			if (deckRect.intersect(cardRect)) {
				int area = deckRect.width() * deckRect.height();
				if (area > bestArea) {
					bestArea = area;
					best = deck;
				}
			}
		}
		return best;
	}

	public void onNoDestination(SolitaireDeckRef src) {
		playSound(11);
		if (twistAnimationOnClick) src.blink(0xFFFF5252);
	}

	/** A touch during the staggered deal lands every card at once. */
	public void stopFineDeal() {
		fineDealInProgress = false;
		for (SolitaireCardRef card : allCards) {
			if (card._imageView.getAnimation() != null) {
				card._imageView.getAnimation().setStartOffset(0);
				card._imageView.getAnimation().setStartTime(0);
				card._imageView.invalidate();
			}
		}
	}

	/** Keyboard mode (pref keybMode) starts with the first deck selected. */
	public void initSelectedDeck() {
		resetSelection();
		if (prefs.getBoolean("keybMode", false) && _allDecks.length > 0) {
			selectedDeck = _allDecks[0];
			selectedDeck.addDeckSelectionFilter();
		}
	}

	public void resetSelection() {
		if (selectedDeck != null) selectedDeck.restoreDeckFilter();
		selectedDeck = null;
	}

	public void collectReportWithDecks(String message) {
		StringBuilder sb = new StringBuilder(message);
		for (SolitaireDeckRef deck : _allDecks) sb.append('\n').append(deck);
		AdWhirlUtil.NonFatalError.collectReport(sb.toString());
	}

	//////////////////////////////////////////////////////////////////////////
	// Touches
	//////////////////////////////////////////////////////////////////////////

	/** The card views record themselves in clickedView and pass the touch on to the plane. */
	private boolean onTableTouch(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				return onFingerDown(event);
			case MotionEvent.ACTION_MOVE:
				onFingerMove(event);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				onFingerUp(event.getActionMasked() == MotionEvent.ACTION_CANCEL);
				return true;
		}
		return true;
	}

	private boolean onFingerDown(MotionEvent event) {
		SolitaireImageView view = (SolitaireImageView) clickedView;
		clickedView = null;
		if (view == null || !checkGameInProgress()) return false;
		_dragPointX = event.getX();
		_dragPointY = event.getY();
		if (view._deckOnlyRef != null) {
			if (view._cardRef == D.EMPTY_BASE_REF) onEmptyBaseClick();
			return false;
		}
		SolitaireDeckRef deck = view._cardRef._deckRef;
		if (deck == null) return false;
		// A face-down stock card turns over; a face-up one (in a game without backs, Cheops) is
		// played like any other card.
		if (deck._deckType == 0 && !view._cardRef._isFacedUp) {
			onBaseClick(deck);
			return false;
		}
		touchedCard = view._cardRef;
		handleFingerDown(touchedCard);
		return true;
	}

	public void handleFingerDown(SolitaireCardRef card) {
		_takenCard = null;
		_clickDestinationDeck = null;
		if (card == null || !checkGameInProgress()) return;
		SolitaireCardRef bottom = onGetBottomCard(card);
		if (bottom == null || !bottom._deckRef._dragEnabled || !bottom._deckRef._deckEnabled) return;
		SolitaireDeckRef src = bottom._deckRef;
		_takenCard = bottom;
		AbsoluteLayout.LayoutParams p = bottom.getScreenPosition();
		_cardOriginX = p.x;
		_cardOriginY = p.y;
		_dragShiftsX = _dragPointX - p.x;
		_dragShiftsY = _dragPointY - p.y;
		src.takeCards(bottom);
		_clickDestinationDeck = markAvailableDestinations(src, src._cards.indexOf(bottom));
	}

	private void onFingerMove(MotionEvent event) {
		if (_takenCard == null) return;
		if (!_dragStarted) {
			float slop = ViewConfiguration.get(this).getScaledTouchSlop();
			if (Math.abs(event.getX() - _dragPointX) < slop && Math.abs(event.getY() - _dragPointY) < slop) return;
			_dragStarted = true;
			_draggingCard = _takenCard;
		}
		_dragPointX = event.getX();
		_dragPointY = event.getY();
		SolitaireDeckRef src = _takenCard._deckRef;
		src.lineUpCards();
		SolitaireDeckRef dst = getDestinationDeck(_draggingCard, false);
		if (dst != null) splitDeck(src, dst);
	}

	private void onFingerUp(boolean cancelled) {
		SolitaireCardRef taken = _takenCard;
		SolitaireCardRef touched = touchedCard;
		boolean dragged = _dragStarted;
		for (SolitaireDeckRef deck : _allDecks) deck.setDeckState(0);
		if (cancelled) {
			_draggingCard = null;
			if (taken != null) taken._deckRef.lineUpCards();
		} else if (dragged && taken != null) {
			_isClickMode = false;
			dropCards(taken);
		} else if (touched != null) {
			onTap(touched);
		}
		_takenCard = null;
		_draggingCard = null;
		_dragStarted = false;
		_isClickMode = false;
		_clickDestinationDeck = null;
		touchedCard = null;
	}

	/** A second tap on the same card soon after is a double tap; a tap in smart mode moves the card. */
	private void onTap(SolitaireCardRef card) {
		long now = SystemClock.uptimeMillis();
		boolean isDouble = card == lastTappedCard && now - lastTapTime < ViewConfiguration.getDoubleTapTimeout();
		lastTappedCard = null;
		if (isDouble) {
			onCardDoubleClick(card);
		} else if (_takenCard != null && _isClickAutoDrop && _clickDestinationDeck != null) {
			_isClickMode = true;
			dropCards(_takenCard);
		} else {
			lastTappedCard = card;
			lastTapTime = now;
			onCardClick(card);
		}
	}

	//////////////////////////////////////////////////////////////////////////
	// End of game
	//////////////////////////////////////////////////////////////////////////

	/** The key HighScoreTableFragment reads the best score of this kind of game under. */
	String getHighScoreKey() {
		String kind = _isScoringVegas ? "Vegas"
				: (D.pyramidGame || D.spiderGame) && gameStates.getPyramidSimple() ? "Simple" : "Standard";
		int by = D.klondikeGame || D.spideretteGame || D.gladiatorGame ? gameStates.getDealBy() : 1;
		return PREFIX + "HiScore" + kind + "By" + by + (prefs.getBoolean("klondiketimedGame", false) ? "Timed" : "");
	}

	private void onGameWon() {
		gameStates.gameFinished = true;
		playSound(3);
		int score = GameStates._score;
		String key = getHighScoreKey();
		boolean newHighScore = score > prefs.getInt(key, Integer.MIN_VALUE);
		SharedPreferences.Editor editor = CardGameApplication.getAppPrefsEditor();
		editor.putInt("klondikeWon", prefs.getInt("klondikeWon", 0) + 1);
		if (newHighScore) editor.putInt(key, score);
		editor.apply();
		CardGameApplication.getSolitaireStat().onGameFinished(true);
		saveGame();
		StringBuilder message = new StringBuilder(getString(R.string.score)).append(' ').append(score);
		if (newHighScore) message.append('\n').append(getString(R.string.newRecord));
		for (int achievement : calculateAchievement(false, undoCount, score, _rotationsCount,
				gameStates.getMovesCount(), (int) gameStates.gameTime)) {
			message.append('\n').append(getString(achievement));
		}
		showEndOfGameDialog(R.string.gameSolved, message.toString(), R.string.close, null);
		showEndGamePage(score, newHighScore ? score : prefs.getInt(key, score), newHighScore);
	}

	/** The end-of-game page (Flutter) over the table; its buttons come back to this table. */
	private void showEndGamePage(int score, int highScore, boolean newHighScore) {
		FlutterGate.EndGameParams params = new FlutterGate.EndGameParams();
		params.setScoresSectionEnabled(gameStates._isScoringOn);
		params.setRatingsSectionEnabled(false);
		params.setStatsSectionEnabled(false);
		params.setVegasSectionEnabled(_isScoringVegas);
		// The game has no share action.
		params.setShareButtonEnabled(false);
		params.setScore((long) score);
		params.setTime(gameStates.gameTime);
		params.setMoves((long) gameStates.getMovesCount());
		params.setHighScore((long) highScore);
		params.setIsNewHighScore(newHighScore);
		if (_isScoringVegas) {
			// The score is what the cards home gained less the bet of 52 taken at the deal.
			params.setVegasBet(52L);
			params.setVegasGained(score + 52L);
			params.setVegasEarned((long) score);
			params.setVegasBankValue((long) GameStates._bankValueNew);
		}
		FlutterGate.EndGameDelegate.setup(FlutterHelper.flutterHelper.getBinaryMessenger(), this);
		FlutterHelper.flutterHelper.showEndGamePage(this, params);
	}

	@Override
	public void onContinueButtonClick() {
		returnToTable();
		if (endOfGameDialog != null) endOfGameDialog.dismiss();
		showNewGameDialog();
	}

	@Override
	public void onShareButtonClick() {
	}

	@Override
	public void onBackButtonClick() {
		returnToTable();
	}

	/** Brings this table back to the front, closing the end-of-game page above it. */
	private void returnToTable() {
		startActivity(new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
	}

	private void onNoMoves() {
		playSound(7);
		showEndOfGameDialog(R.string.noMoves, getString(R.string.noMovesOffer), R.string.undo, this::loadUndo);
	}

	private void showEndOfGameDialog(int title, String message, int otherButton, Runnable otherAction) {
		if (endOfGameDialog != null) endOfGameDialog.dismiss();
		endOfGameDialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.new_g, (dialog, which) -> showNewGameDialog())
				.setNegativeButton(otherButton, (dialog, which) -> {
					if (otherAction != null) otherAction.run();
				})
				.show();
	}

	/** The new-game dialog deals through dealNewGame once it has stored the deal parameters. */
	void showNewGameDialog() {
		NewGameView.newGameView.onDeal = this::dealNewGame;
		// It may still stand on a table gone meanwhile (its layout inflates off the main thread).
		if (!NewGameView.newGameView.isActive() || NewGameView.newGameView.getAttachedActivity() != this) {
			NewGameView.newGameView.show(rootLayout);
		}
	}

	//////////////////////////////////////////////////////////////////////////
	// Status line, menu, sounds
	//////////////////////////////////////////////////////////////////////////

	/** Refreshes the status line: score (or the Vegas bank), moves and time. */
	public void updateGameUI(int what) {
		if (statusLine == null || gameStates == null) return;
		long time = gameStates.gameTime;
		String clock = String.format(java.util.Locale.US, "%d:%02d", time / 60, time % 60);
		statusLine.setText(getString(_isScoringVegas ? R.string.statusVegas : R.string.statusStandard,
				_isScoringVegas ? GameStates._bankValueNew : GameStates._score, gameStates.getMovesCount(), clock));
	}

	private final Runnable clockTick = new Runnable() {
		@Override
		public void run() {
			if (checkGameInProgress()) gameStates.gameTime++;
			updateGameUI(0);
			if (hideMenuTimeout > 0 && --hideMenuTimeout == 0 && customMenu != null) customMenu.hide();
			getHandler().postDelayedUnique(this, 1000);
		}
	};

	void showMenu() {
		if (customMenu == null) {
			customMenu = new CustomMenu(this, this, getLayoutInflater());
			customMenu.initBattery(kY, getResources());
		}
		if (customMenu.isShowing()) {
			customMenu.hide();
			return;
		}
		customMenu.loadMenuItems();
		Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery != null) {
			int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			float level = 100f * battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) / (scale > 0 ? scale : 100);
			int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
			customMenu.updateMenu(level, status == BatteryManager.BATTERY_STATUS_CHARGING, random);
		}
		customMenu.show(rootLayout);
	}

	@Override
	public void MenuItemSelectedEvent(CustomMenuItem menuItem) {
		switch (menuItem.getId()) {
			case CustomMenu.NEWGAME_MENU_ID:
				showNewGameDialog();
				break;
			case CustomMenu.UNDO_MENU_ID:
				loadUndo();
				break;
			case CustomMenu.OPTIONS_MENU_ID:
				launchActivity(new Intent(this, SettingsActivityV2.class), null);
				break;
			case CustomMenu.HELP_MENU_ID:
				launchActivity(new Intent(this, Help.class), null);
				break;
			case CustomMenu.EXIT_MENU_ID:
				finish();
				break;
		}
	}

	public void playSound(int id) {
		if (soundOn) SoundManager.playSound(id);
	}
}
