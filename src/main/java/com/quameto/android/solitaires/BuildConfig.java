package com.quameto.android.solitaires;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean IsCardBackPresent = Boolean.parseBoolean("true");
  public static final boolean IsFreecellDeck = Boolean.parseBoolean("false");
  public static final boolean IsAdware = Boolean.parseBoolean("true");
}
