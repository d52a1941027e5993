package com.quameto.android.solitaire.klondike;

/**
 * The Activity for Klondike card game
 * 
 *
 */
public class KlondikeActivity extends StubActivity
{

}
