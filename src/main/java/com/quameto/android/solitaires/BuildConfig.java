package com.quameto.android.solitaires;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean IsCardBackPresent = Boolean.parseBoolean("true");
  public static final boolean IsFreecellDeck = Boolean.parseBoolean("false");
  public static final boolean IsAdware = Boolean.parseBoolean("true");
  public static final boolean DifficultyLevelsAvailable = Boolean.parseBoolean("false");
  public static final boolean IsSmartModeSupported = Boolean.parseBoolean("true");
  public static final boolean IsSqueezingPiles = Boolean.parseBoolean("false");
  public static final boolean IsGrayingOutPiles = Boolean.parseBoolean("false");
  public static final boolean IsFineDealSupported = Boolean.parseBoolean("false");
}
