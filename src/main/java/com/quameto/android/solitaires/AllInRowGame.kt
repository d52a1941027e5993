/*
 * Lays out an All-in-a-Row style solitaire: one home pile at the left of the top row, six tableau
 * piles filling the rest of that row from the right edge, and seven more piles in a second row.
 * The init block fixes 13 piles and 52 cards, onCreateDecks places the piles, and dealCardsToDecks
 * gives each pile four cards from the base deck. Cards only ever move onto the home pile, one
 * value up or down with 12 and 0 adjacent, and the game is won when all 52 cards are there.
 */
package com.quameto.android.solitaires

class AllInRowGame : CardGameActivity() {

    override fun onCreateDecks() {
        // Seven card widths plus eight equal gaps fill the screen; e.g. width 1080 and card 140
        // give (1080 - 980) / 8 = 12.
        val interval = (screenWidth - cardWidth * 7) / 8

        DECKS_GAP_X = interval
        DECKS_GAP_Y = (5 * kY).toInt()

        // Horizontal step between piles, one card plus one gap; 152 in the example above.
        val offsX = interval + cardWidth

        // Init homes decks
        homeDecks = arrayOfNulls(HOME_DECKS)
        dealtDecks = arrayOfNulls(DEALT_DECKS)

        val defaultDeckDirectionsCoeffs = 0.2f
        baseDeck = SolitaireDeckRef(0, 0, 0, this)
        baseDeck.setDeckDirections(defaultDeckDirectionsCoeffs, 0f, 0f, 0f)
        baseDeck._deckEnabled = false
        baseDeck._dragEnabled = false
        baseDeck._acceptsCards = false
        baseDeck._autoHomeEnabled = false
        // Neither base deck is added to allDecks, so neither is laid out or hit-tested with the
        // piles below.
        openedBaseDeck = SolitaireDeckRef(0, 0, 1, this)
        openedBaseDeck._deckEnabled = false
        openedBaseDeck._dragEnabled = false
        openedBaseDeck._acceptsCards = false

        run {
            var xStart: Int = DECKS_GAP_X
            val yStart: Int = DECKS_GAP_Y
            // The home pile sits at the left edge of the top row, type 2, and is the only deck
            // isCardAcceptable lets receive cards.
            val deck = SolitaireDeckRef(xStart, yStart, 2, this)
            deck.setDeckDirections(0f, 0f, 0.2f, 0f)

            deck.setDeckAttribute(2)
            deck._deckEnabled = true
            deck._dragEnabled = false
            deck._acceptsCards = true
            deck._autoHomeEnabled = false
            deck.allowLeftHanded()

            allDecks.add(deck)

            homeDecks!![0] = deck
            // Top-row piles start at the right edge and step left by 95% of offsX; in the example
            // x runs 928, 784, 640, 496, 352, 208.
            xStart = screenWidth - offsX
            for (i in 0..5) {
                val dealtDeck = SolitaireDeckRef(xStart, yStart, 3, this)
                dealtDeck.setDeckAttribute(0x10 or 0x1)
                dealtDeck.setDeckDirections(0f, 3.0f, 0f, 14f)
                dealtDeck._deckEnabled = true
                dealtDeck._dragEnabled = true
                dealtDeck._acceptsCards = true
                dealtDeck._autoHomeEnabled = true
                dealtDeck.allowLeftHanded()
                dealtDecks!![i] = dealtDeck
                xStart -= (offsX * 0.95).toInt()
            }

            // Add dealt decks.
            var d: Int = 5
            while (d >= 0) {
                allDecks.add(dealtDecks!![d])
                d--
            }
        }

        var xStart: Int = screenWidth - offsX

        // More vertical space between the rows in portrait orientation
        val deltaY = if (screenHeight > screenWidth) 35f else 14f
        val yStart: Int = (DECKS_GAP_Y * 2 + cardHeight + 3 * deltaY * kY).toInt()
        // Second row holds indices 6 to 12, again placed from the right edge leftwards.
        for (i in 6 until DEALT_DECKS) {
            val dealtDeck = SolitaireDeckRef(xStart, yStart, 3, this)
            dealtDeck.setDeckAttribute(0x10 or 0x1)
            dealtDeck.setDeckDirections(0f, 3.0f, 0f, 10f)
            dealtDeck._deckEnabled = true
            dealtDeck._dragEnabled = true
            dealtDeck._acceptsCards = true
            dealtDeck._autoHomeEnabled = true
            dealtDeck.allowLeftHanded()

            dealtDecks!![i] = dealtDeck

            xStart -= (offsX * 0.95).toInt()
        }

        // Add dealt decks.
        var d: Int = 12
        while (d >= 6) {
            allDecks.add(dealtDecks!![d])
            d--
        }
    }

    override fun dealCardsToDecks(): SolitaireCardRef? {
        var card: SolitaireCardRef? = null
        // 13 piles times 4 cards uses all 52 cards; the last card moved is returned, or null when
        // there are no piles.
        for (i in 0 until DEALT_DECKS) {
            for (j in 0..3) {
                card = baseDeck.getTopCard()
                baseDeck.moveCard(card, dealtDecks!![i], false)
            }
        }

        return card
    }

    override fun afterDealCardsFinished() {
        wasteCardsAndUpdateDecksSelections()
        createEmptyMoveInProgress()
    }

    override fun onGetDropIndex(destination: SolitaireDeckRef, source: SolitaireDeckRef, startIndex: Int): Int {
        try {
            // Scans the source pile from its top card down to startIndex and returns the first
            // index the destination accepts; e.g. with 4 cards and startIndex 1 it tries 3, 2,
            // then 1, and gives -1 if none fits or startIndex is past the top.
            var i = source._cards.size - 1
            if (startIndex <= i) {
                var cardRef: SolitaireCardRef?
                while (true) {
                    cardRef = source._cards.get(i)
                    if (destination.isCardAcceptable(cardRef)) {
                        break
                    }
                    if (i == startIndex) {
                        return -1
                    }
                    i--
                }
                return i
            }
        } catch (t: Throwable) {
            // Any failure during the scan is reported with the deck state and treated as no valid
            // drop.
            collectReportWithDecks("onGetDropIndex Failed. startIndex: " + startIndex + ", src:" + source + ", dst:" + destination)
        }
        return -1
    }

    override fun checkForNoMoves(): Boolean {
        // Moves remain only while some pile's top card fits on the home pile; empty piles are
        // skipped.
        var endOfMove = true
        for (i in 0 until DEALT_DECKS) {
            val deckRef = dealtDecks!![i]
            val cardRef = deckRef.getTopCard()
            if (cardRef != null && homeDecks!![0].isCardAcceptable(cardRef)) {
                endOfMove = false
                break
            }
        }
        return endOfMove
    }

    override fun isGameFinished(): Boolean {
        return (CARDS_COUNT == homeDecks!![0]._cards.size)
    }

    public override fun isCardAcceptable(deckRef: SolitaireDeckRef, cardRef: SolitaireCardRef): Boolean {
        val topCardRef: SolitaireCardRef? = deckRef.getTopCard()

        val value = cardRef._value
        // An empty home pile gives -1 here and then accepts any top card through the final return.
        val topCardValue: Int = if (topCardRef != null) topCardRef._value else -1
        when (deckRef._deckType) {
            // Decks of any other type fall through to false, so tableau piles never receive cards.
            2 -> {
                // Only the top card of its pile may go home.
                if (cardRef !== cardRef._deckRef.getTopCard()) return false
                // One step up or down, wrapping between the lowest and the highest value
                if ((topCardValue == value + 1)
                    || (topCardValue == value - 1)
                    || ((topCardValue == 12) && (value == 0))
                    || ((topCardValue == 0) && (value == 12))
                ) {
                    return true
                }

                // Reached when the value is not adjacent; true only if the home pile is still
                // empty.
                return topCardRef == null
            }
        }

        return false
    }

    override fun onCardDoubleClick(card: SolitaireCardRef) {
        val deckRef = card._deckRef
        // Only a card on a tableau pile whose move home is legal goes home on double click; every
        // other case falls back to a single click.
        if (deckRef._deckType == 3) {
            if (isCardAcceptable(homeDecks!![0], card)) {
                if (deckRef._dragEnabled) {
                    deckRef.moveCard(card, homeDecks!![0])
                    homeDecks!![0].lineUpCards()
                    finaliseMove(10, true)
                    super.onCardDoubleClick(card)
                    return
                }
            }
        }
        onCardClick(card)
    }

    init {
        // Init Cards properties
        DEALT_DECKS = 13
        SUITS_COUNT = 4
        VALUES_COUNT = 13
        HOME_DECKS = 1
        CARDS_COUNT = SUITS_COUNT * VALUES_COUNT

        _isBackPresent = false
        _isClickAutoDrop = true
    }
}
