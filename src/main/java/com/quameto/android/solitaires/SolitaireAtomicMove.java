/*
 * Records one card move as deck and card indices at the source and the destination, together with
 * the face-up flag at each end.
 */
package com.quameto.android.solitaires;

public class SolitaireAtomicMove {
	int _sourceDeckIndex = 0;
	int _destDeckIndex = 0;
	int _sourceCardIndex = 0;
	int _destCardIndex = 0;
	boolean _facedSource = false;
	boolean _facedDest = false;
	public SolitaireAtomicMove() {
	}
	/**
	 * The parameters come source-first (deck, card, face flag), then destination, which is a
	 * different order from the fields.
	 */
	public SolitaireAtomicMove(int _sourceDeckIndex, int _sourceCardIndex, boolean _facedSource, 
			int _destDeckIndex, int _destCardIndex, boolean _facedDest) {
		super();
		this._sourceDeckIndex = _sourceDeckIndex;
		this._destDeckIndex = _destDeckIndex;
		this._sourceCardIndex = _sourceCardIndex;
		this._destCardIndex = _destCardIndex;
		this._facedSource = _facedSource;
		this._facedDest = _facedDest;
	}	
}
