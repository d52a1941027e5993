package com.quameto.android.solitaire.klondike;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
