/*
 * Base activity for a family of spider-style solitaire games: it deals from the base deck onto the
 * dealt decks, decides which cards may be stacked or moved, sends finished runs to home decks and
 * picks a drop target when the player taps a card. A tap on the base deck goes through onBaseClick
 * to fineCardsDeal, which animates inside visualMoveTransaction and calls onFinalizeDeal only
 * after the last card lands. The methods share baseDeck, dealtDecks and homeDecks. initAnimation
 * writes the durations in D and sets _canAnimate, which every later timing and landing callback
 * here depends on.
 */
package com.quameto.android.solitaires;

import android.graphics.Color;
import android.graphics.Rect;
import android.widget.AbsoluteLayout;

public abstract class SpiderFamilyGame extends CardGameActivity
{
    /**
     * Puts the base deck back to state 0, then refuses the deal if any dealt deck is empty; the
     * empty check is skipped only when D.spiderGame and getPyramidSimple() are both true.
     * Otherwise one card goes to each dealt deck.
     */
    @Override
    public void onBaseClick(SolitaireDeckRef baseDeck) {
        int dealtIndex;

        baseDeck.setDeckState(0);
        for (dealtIndex = 0; dealtIndex < DEALT_DECKS; dealtIndex++) {
            if (!D.spiderGame || !gameStates.getPyramidSimple()) {
                // if at least one panel is empty, we cannot deal
                if (dealtDecks[dealtIndex].getTopCard() == null) {
                    emptyDecksRedBlink();
                    // No deal happens on this path, so the interaction lock is cleared here or the
                    // player could not act again.
                    _isInteractionDisabled = false;
                    return;
                }
            }
        }

        fineCardsDeal(DEALT_DECKS);
    }

    /**
     * Deals 54 cards round-robin, so card i goes to dealt deck i % DEALT_DECKS, and returns the
     * last card moved. The base deck is expected to hold at least 54 cards, because getTopCard is
     * used without a null check.
     */
    @Override
    public SolitaireCardRef dealCardsToDecks() {
        // When no fine deal is running, the pause is 0 and all cards start together; otherwise,
        // with the normal MOVE_DURATION of 300, each card starts 180 / DEALT_DECKS ms after the
        // previous one (integer truncation).
        int cardMovePause = fineDealInProgress ? (int) (D.MOVE_DURATION * 0.6 / DEALT_DECKS) : 0;
        long animationTime = 0;
        SolitaireCardRef card = null;
        for (int i = 0; i < 54; i++) {
            card = baseDeck.getTopCard();
            card.setAnimationTimeShift(animationTime);
            animationTime += cardMovePause;
            baseDeck.moveCard(card, dealtDecks[i % DEALT_DECKS], false);
        }

        return card;
    }

    @Override
    public void afterDealCardsFinished() {
        grayOutInaccessibleCards();
        updateGameUI(0);
    }

    /**
     * Deals up to cardsToDeal cards face up, capped by the size of the base deck, one per dealt
     * deck in order. A short base therefore fills only the first decks.
     */
    public void fineCardsDeal(int cardsToDeal) {
        int count = Math.min(cardsToDeal, baseDeck._cards.size());
        if (count < 1) { // should never happen
            collectReportWithDecks("Unexpected empty base on in-game Deal action");
            return;
        }
        playSound(8);
        visualMoveTransaction.start();
        long currentOffset = 0;
        final int lastCardIndex = count - 1;
        SolitaireCardRef card = null;
        for (int i = 0; i <= lastCardIndex; i++) {
            card = baseDeck.getTopCard();
            card.setAnimationTimeShift(currentOffset);
            // Cards with more than DEALT_DECKS cards still to go are spaced by MOVE_DURATION /
            // count, and the last DEALT_DECKS cards by 2 * MOVE_DURATION / DEALT_DECKS. A call
            // with count == DEALT_DECKS always takes the second branch; with MOVE_DURATION 300
            // and, say, 10 decks, each card starts 60 ms later.
            currentOffset += (count - i > DEALT_DECKS) ? (D.MOVE_DURATION / count) : (D.MOVE_DURATION * 2 / DEALT_DECKS);
            baseDeck.moveCard(card, dealtDecks[i % DEALT_DECKS]);
            card.setFacedUp(true);
        }
        // card is non-null here because count is at least 1; finalization waits for the last card
        // to land, so the move transaction stays open during the animation.
        if (_canAnimate) {
            card.executeOnLanding(this::onFinalizeDeal);
        } else {
            onFinalizeDeal();
        }
    }

    /**
     * Closes the transaction opened in fineCardsDeal, then refreshes state. autoHomeMove runs last
     * so it sees the final layout after the deal.
     */
    private void onFinalizeDeal() {
        visualMoveTransaction.end();
        finaliseMove(false);
        afterDealCardsFinished();
        initSelectedDeck();
        autoHomeMove(false);
    }

    private void emptyDecksRedBlink() {
        for (SolitaireDeckRef deck : dealtDecks)
            if (deck.getTopCard() == null)
                deck.blink(Color.RED);
    }

    @Override
    boolean isCardsinChain(SolitaireCardRef current, SolitaireCardRef top) {
        // True when top is face up and current has the same suit and is exactly one lower, e.g.
        // top 5 and current 4.
        return top._isFacedUp && current._suit == top._suit && current._value == top._value - 1;
    }

    /**
     * On a deck of type 3, walks upward from the start of the top chain and returns the first
     * card, the deck's top card excluded, that another enabled accepting deck would take. If no
     * such card exists it returns the top card, and it returns null when the chain start is not
     * found in the deck. Any other deck type returns the card unchanged.
     */
    @Override
    public SolitaireCardRef onGetBottomCard(SolitaireCardRef card) {
        final SolitaireDeckRef deck = card._deckRef;
        int type = deck._deckType;
        if (type != 3)
            return card;
        final SolitaireCardRef bottomCard = getLastCardInChain(deck);
        int start = deck._cards.indexOf(bottomCard);
        if (start < 0)
            return null;
        // i is incremented before the count check, so the loop stops right after reading the
        // deck's top card, and that card is never tested against other decks.
        for (int count = deck._cards.size(), i = start; ; ) {
            card = deck._cards.get(i);
            if (count == ++i)
                break;
            for (final SolitaireDeckRef d : _allDecks) {
                if (d == deck || !d._acceptsCards || !d._deckEnabled)
                    continue;
                if (isCardAcceptable(d, card))
                    return card;
            }
        }
        return card;
    }

    /**
     * Returns the index of the first card from firstDragIndex upward that dst accepts, or -1 when
     * none does or when the scan throws, in which case a report is collected.
     */
    @Override
    public int onGetDropIndex(SolitaireDeckRef dst, SolitaireDeckRef src, int firstDragIndex) {
        int pos = -1;
        try {
            for (int i = firstDragIndex, count = src._cards.size(); i < count; i++) {
                if (dst.isCardAcceptable(src._cards.get(i))) {
                    pos = i;
                    break;
                }
            }
        } catch (Throwable tr) {
            collectReportWithDecks("onGetDropIndex Failed. startIndex: " + firstDragIndex + ", src:" + src + ", dst:" + dst);
        }
        return pos;
    }

    /**
     * Returns 1 when a full run was moved home and 0 otherwise. The card is treated as the deck's
     * top card, and the 12 cards beneath it must read 1 to 12 in order downward, all face up and
     * of its suit. For example, in a 15-card deck the loop checks indices 13 down to 2.
     */
    @Override
    public int tryCardToHome(SolitaireCardRef card) {
        if (card._value != 0) {
            // not an ace
            return 0;
        }
        final SolitaireDeckRef deck = card._deckRef;
        int pos = deck._cards.size();
        if (pos < VALUES_COUNT) {
            return 0;
        }

        // check for the cards in a row below the ace on top
        int suit = card._suit;
        pos--;
        for (int i = 1; i <= 12; i++) {
            card = deck._cards.get(--pos);
            if (card._value != i || card._suit != suit || !card._isFacedUp)
                return 0;
        }

        int homeDeck = findTargetHomeDeck(suit);

        if (homeDeck == -1) {
            collectReportWithDecks("Unable to find empty home deck");
            return 0;
        }

        playSound(9);
        long animationTime = 0;
        for (int i = 0; i < VALUES_COUNT; i++) {
            card = deck.getTopCard();
            if (card == null) {
                collectReportWithDecks("topCard null unexpected");
                return 1;
            }
            card.setAnimationTimeShift(animationTime);
            // Each card in the run starts 2 * MOVE_DURATION / DEALT_DECKS after the previous one;
            // the long literal keeps the product in long arithmetic.
            animationTime += 2L * D.MOVE_DURATION / DEALT_DECKS;
            deck.moveCard(card, homeDecks[homeDeck]);
        }
        finaliseMove(getScoreOnSuitComplete(), false);
        return 1;
    }

    /**
     * The suit is not used: this returns the highest-index empty home deck, or -1 when every home
     * deck holds cards.
     */
    public int findTargetHomeDeck(int suit) {
        for (int i = HOME_DECKS - 1; i >= 0; --i) {
            if (homeDecks[i]._cards.size() == 0) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean forceAutoPlacement() {
        return true;
    }

    /**
     * Finished means the home decks together hold exactly CARDS_COUNT cards. As a side effect it
     * resets every home card's state to 0, including when checkForNoMoves calls it.
     */
    @Override
    public boolean isGameFinished() {
        int homeDeckCardsCount = 0;
        for (SolitaireDeckRef homeDeck : homeDecks) {
            homeDeckCardsCount += homeDeck._cards.size();
        }

        if (homeDeckCardsCount != CARDS_COUNT) {
            return false;
        }

        uncolorizeHomeDecksAttributes();

        return true;
    }

    private void uncolorizeHomeDecksAttributes() {
        for (SolitaireDeckRef homeDeck : homeDecks) {
            for (SolitaireCardRef card : homeDeck._cards) {
                card.setCardState(0);
            }
        }
    }

    /**
     * Only decks of type 3 accept cards. An empty one takes any card; otherwise the top card must
     * be exactly one higher, whatever the suit, so a 7 accepts any 6.
     */
    @Override
    public boolean isCardAcceptable(final SolitaireDeckRef deck, final SolitaireCardRef card) {
        // right deck
        int deckType = deck._deckType;
        if (deckType != 3) {
            return false;
        }

        final SolitaireCardRef topCard = deck.getTopCard();
        // right value (if top card found)
        int topValue = topCard != null ? topCard._value : -1;

        return topCard == null || topValue == card._value + 1;
    }
    @Override
    public void handleFingerDown(SolitaireCardRef card) {
        if (card != null) {
            if (checkGameInProgress()) {
                final SolitaireDeckRef deck = card._deckRef;
                if (deck != null) {
                    // Touching a face-down or stuck card on a type-3 deck does not pick it up; it
                    // cycles _squeezeMode 0, 1, 2, 0 and lays the cards out again.
                    if (deck._deckType == 3 && (!card._isFacedUp || card.isStuck())) {
                        deck._squeezeMode++;
                        if (deck._squeezeMode > 2)
                            deck._squeezeMode = 0;
                        deck.lineUpCards(true);
                    } else
                        super.handleFingerDown(card);
                }
            }
        }
    }
    @Override
    public SolitaireDeckRef markAvailableDestinations(SolitaireDeckRef deck, int startIndex) {
        // highlight moves, if allowed
        SolitaireDeckRef choosenDeck = null;
        // twistAnimationOnClick is set to _isClickAutoDrop as a side effect. The automatic choice
        // runs only for a click-to-drop that is not a drag, and every other case goes to the
        // parent's manual handling.
        if (((twistAnimationOnClick = _isClickAutoDrop) == true) && !_dragStarted) {
            int freeDecksCount = 0;
            // Empty dealt decks and decks of type 4 count as free, and freeDecksCount steers both
            // passes below.
            for (SolitaireDeckRef d : dealtDecks) {
                if (d._cards.size() == 0 || d._deckType == 4)
                    ++freeDecksCount;
            }

            int sourceCardValue = deck._cards.get(startIndex)._value;
            int srcIndex;
            boolean source;

            // first pass looks for a same-suit destination and counts other-suit ones,
            // second pass falls back to empty or any higher decks
            boolean secondPass = false, foundSpecial = false;
            int otherSuitCount = 0;
            int bestChainEndValue = 0, bestTopValue = 0;
            // The first pass prefers a same-suit deck. It favours a deck whose chain ends at a
            // king when the moving top card is an ace; otherwise it takes the deck with the
            // highest chain end, and ties go to the higher top card. Other-suit candidates are
            // only counted. The second pass takes an empty deck when there were no
            // other-suit candidates, or the last deck with a higher top card when no deck is free.
            for (int iter = 0; iter < 2; iter++) {
                for (SolitaireDeckRef d : _allDecks) {
                    // Every deck gets its _destinationDropIndex written on each pass: the drop
                    // index, or -1 for the source deck and for decks that do not accept cards.
                    srcIndex = (d != deck && d._acceptsCards) ? onGetDropIndex(d, deck, startIndex) : -1;
                    source = srcIndex != -1;
                    d._destinationDropIndex = srcIndex;
                    if (source) { // show possible drops
                        if (secondPass) {
                            if (d._deckType != 4 && ((freeDecksCount > 0 && otherSuitCount == 0 && d.getTopCard() == null && choosenDeck == null) || ((otherSuitCount == 1 || choosenDeck != null) && freeDecksCount == 0 && d.getTopCard()._value > sourceCardValue))) {
                                choosenDeck = d;
                            }
                        } else if (d._deckType != 4) {
                            // The suit comparison uses the source deck's top card, not the card at
                            // startIndex.
                            if (d.getTopCard() != null && deck.getTopCard()._suit != d.getTopCard()._suit) {
                                otherSuitCount++;
                            } else if (d.getTopCard() != null) {
                                int destFullComboValue = getLastCardInChain(d)._value;
                                int destTopValue = d.getTopCard()._value;
                                SolitaireCardRef srcFullCombo = getLastCardInChain(deck);
                                if (destFullComboValue == 12 && deck.getTopCard()._value == 0) {
                                    foundSpecial = true;
                                    choosenDeck = d;
                                } else if (foundSpecial == false && (destFullComboValue > bestChainEndValue || (destFullComboValue == bestChainEndValue && destTopValue > bestTopValue)) && (freeDecksCount == 0 || destTopValue > srcFullCombo._value || deck._cards.indexOf(srcFullCombo) == 0)) {
                                    choosenDeck = d;
                                    bestTopValue = destTopValue;
                                    bestChainEndValue = destFullComboValue;
                                }
                            }
                        }
                        d.setDeckState(2);
                    } else {  // no move possible
                    d.setDeckState(0);
                }
            }
            // && binds tighter than ||, so the loop stops when the chosen deck's top is higher
            // than the moving card, when the ace-on-king case was found, or after the second pass.
            // A first-pass pick with top 9 for a moving 8 ends the search there.
            if (choosenDeck != null && choosenDeck.getTopCard() != null && choosenDeck.getTopCard()._value > sourceCardValue || foundSpecial || secondPass)
                break;
            secondPass = true;
        }
    } else // manual move
    return super.markAvailableDestinations(deck, startIndex);
        // With no target, onNoDestination is called for the source deck and null is returned.
        if (choosenDeck == null) {
            onNoDestination(deck);
        }
        return choosenDeck;
}

/**
 * For each non-empty dealt deck, takes the card onGetBottomCard picks from its top and asks
 * whether any other dealt deck has a drop index for it.
 */
boolean checkForMovesInDealt() {
    boolean hasMoves = false;
    for (SolitaireDeckRef srcDeck : dealtDecks) {
        final SolitaireCardRef topCard = srcDeck.getTopCard();

        if (topCard == null) {
            continue;
        }

        for (SolitaireDeckRef dstDeck : dealtDecks) {
            if (srcDeck != dstDeck && -1 != onGetDropIndex(dstDeck, srcDeck, srcDeck._cards.indexOf(onGetBottomCard(topCard)))) {
                hasMoves = true;
                break;
            }
        }
    }
    return hasMoves;
}

@Override
boolean checkForNoMoves() {
    boolean hasMove = checkForMovesInDealt();

    if (baseDeck._cards.size() > 0) {
        final boolean movesFound = hasMove;
        // While the base deck still has cards a deal is always possible, so moves are reported.
        // Half a second later the base deck is shown in state 1 if the dealt decks themselves have
        // no move.
        getHandler().postDelayed(()-> baseDeck.setDeckState(movesFound ? 0  : 1), 500);
        hasMove = true;
    }

    // A game with no moves left that is already finished does not count as stuck.
    if (!hasMove && isGameFinished()) {
        return false;
    }

    return !hasMove;
}

/**
 * Only for a drop onto an empty type-3 deck from a source of at least two cards. The cards then
 * get the highlight filter 0x7FFFC700 from _takenCard upward, and lower cards have their filter
 * cleared.
 */
@Override
void splitDeck(SolitaireDeckRef srcDeck, SolitaireDeckRef dst) {
    int selCard = srcDeck._cards.indexOf(_takenCard);
    if (dst._deckType == 3 && dst._cards.size() == 0) {
        // calc how many cards can be moved
        if (srcDeck._cards.size() >= 2) {
            for (SolitaireCardRef c : srcDeck._cards) {
                // The loop keeps overwriting _takenCard, so the last card in list order at or
                // after the selected index that overlaps the target becomes the card taken.
                if (isCardOnTopOfDeck(dst, c) && srcDeck._cards.indexOf(c) >= selCard)
                    _takenCard = c;
            }
            for (SolitaireCardRef c : srcDeck._cards) {
                if (c.isStuck())
                    continue;
                c._imageView.applyHighlightFilter(srcDeck._cards.indexOf(c) >= srcDeck._cards.indexOf(_takenCard) ? 0x7FFFC700 : 0x0);
                c._imageView.invalidate();
            }
        }
    }
}

    /**
     * Tests the target deck's rectangle against the card's rectangle shifted down by one card
     * height. A card at y = 100 with cardHeight 50 is tested over y 150 to 200. Rect.intersect
     * also shrinks r1 to the overlap.
     */
    private boolean isCardOnTopOfDeck(SolitaireDeckRef deck, SolitaireCardRef card) {
        Rect r1 = new Rect();
        AbsoluteLayout.LayoutParams p = card._imageView._params;
        Rect r2 = new Rect(p.x, p.y + cardHeight, cardWidth + p.x, cardHeight * 2 + p.y);
        deck.getRect(r1);
        return r1.intersect(r2);
    }

    @Override
    boolean initAnimation() {

        // parseInt throws NumberFormatException if the stored preference is not a number.
        int animationVal = Integer.parseInt(prefs.getString("newAnimationPref", "2"));

        if (animationVal == 1) {  // fast animation
            D.MOVE_DURATION = 150;
            D.PS_AM_MOVE_DURATION = 50;
            D.AM_MOVE_DURATION = 100;
            D.FREECELL_SUPERMOVE_DURATION = 12;
            D.DEMO_MOVE_DURATION = 25;
        } else {  // normal animation
            D.MOVE_DURATION = 300;
            D.PS_AM_MOVE_DURATION = 100;
            D.AM_MOVE_DURATION = 200;
            D.FREECELL_SUPERMOVE_DURATION = 25;
            D.DEMO_MOVE_DURATION = 50;
        }

        // A preference of 0 keeps the normal durations but turns animation off, as does power
        // saving; the result is also stored in _canAnimate.
        return _canAnimate = !_isPowerSaving && animationVal > 0;
    }

    /**
     * Returns the score that tryCardToHome passes to finaliseMove for a completed run; it is 0
     * here.
     */
    public int getScoreOnSuitComplete() {
        return 0;
    }
}
