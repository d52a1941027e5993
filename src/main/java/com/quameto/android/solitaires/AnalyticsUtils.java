package com.quameto.android.solitaires;

import java.util.HashMap;
import java.util.Map;

/** Names of the settings' choices as analytics reports them, by the stored value or position. */
class AnalyticsUtils {
    /** By newAnimationPref. */
    static final Map<Integer, String> animations = new HashMap<>();
    /** By the card size shift, -2 to 2. */
    static final Map<Integer, String> cardsSizes = new HashMap<>();
    /** By the card back entry: choose one, random, own photo. */
    static final Map<Integer, String> cardBacksType = new HashMap<>();

    static {
        animations.put(0, "No animation");
        animations.put(1, "Fast animation");
        animations.put(2, "Normal animation");
        cardsSizes.put(-2, "Smallest");
        cardsSizes.put(-1, "Small");
        cardsSizes.put(0, "Normal");
        cardsSizes.put(1, "Large");
        cardsSizes.put(2, "Largest");
        cardBacksType.put(0, "Chosen back");
        cardBacksType.put(1, "Random back");
        cardBacksType.put(2, "Own photo");
    }
}
