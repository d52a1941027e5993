/*
 * Provides the Android side of the message channels between the native app and its Flutter UI.
 * Four data holders (ProductInfo, NewGameDialogParams, EndGameParams, PlatformColors) are turned
 * into string-keyed maps by toMap and rebuilt by fromMap. Per-API codecs extend
 * StandardMessageCodec so a holder travels as a one-byte type tag followed by that map.
 * ProductInfoApi, PlatformColorsApi and EndGameDelegate register native handlers that Flutter
 * calls, replying with a map holding "result" or "error" (built by wrapError). NavigationRouteApi
 * goes the other way: it sends messages to Flutter over channels it opens per call.
 */
package com.quameto.android.solitaires;

import android.util.Log;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Communication gate between platform and Flutter
 */
public class FlutterGate {

    /**
     * Holds the product details returned by ProductInfoApi.getProductInfo; it leaves the platform
     * only through ProductInfoApiCodec, which writes it as tag 128 followed by toMap's output.
     */
    public static class ProductInfo {
        private byte[] pngIcon;

        public void setPngIcon(byte[] setterArg) {
            this.pngIcon = setterArg;
        }

        private Double pngIconSize;

        public void setPngIconSize(Double setterArg) {
            this.pngIconSize = setterArg;
        }

        private String applicationName;

        public void setApplicationName(String setterArg) {
            this.applicationName = setterArg;
        }

        private String applicationVersion;

        public void setApplicationVersion(String setterArg) {
            this.applicationVersion = setterArg;
        }

        /**
         * Builds a fresh map on every call, with one entry per field under the field's own name,
         * null values included; fromMap must read the same keys, so renaming a key on one side
         * alone breaks the round trip.
         */
        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("pngIcon", pngIcon);
            toMapResult.put("pngIconSize", pngIconSize);
            toMapResult.put("applicationName", applicationName);
            toMapResult.put("applicationVersion", applicationVersion);
            return toMapResult;
        }

        /**
         * Rebuilds a ProductInfo from a decoded map; a missing key leaves the field null, while a
         * value of another type throws ClassCastException at its cast.
         */
        static ProductInfo fromMap(Map<String, Object> map) {
            ProductInfo fromMapResult = new ProductInfo();
            Object pngIcon = map.get("pngIcon");
            // StandardMessageCodec decodes byte lists as byte[], so the plain cast matches what
            // the codec produces.
            fromMapResult.pngIcon = (byte[]) pngIcon;
            Object pngIconSize = map.get("pngIconSize");
            fromMapResult.pngIconSize = (Double) pngIconSize;
            Object applicationName = map.get("applicationName");
            fromMapResult.applicationName = (String) applicationName;
            Object applicationVersion = map.get("applicationVersion");
            fromMapResult.applicationVersion = (String) applicationVersion;
            return fromMapResult;
        }
    }

    /**
     * Carries the configuration name and restart flag; NavigationRouteApiCodec gives this type tag
     * 129.
     */
    public static class NewGameDialogParams {
        private String configurationName;

        public void setConfigurationName(String setterArg) {
            this.configurationName = setterArg;
        }

        private Boolean enableRestart;

        public void setEnableRestart(Boolean setterArg) {
            this.enableRestart = setterArg;
        }

        /**
         * Puts both fields under their own names, nulls included, mirroring the keys fromMap
         * reads.
         */
        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("configurationName", configurationName);
            toMapResult.put("enableRestart", enableRestart);
            return toMapResult;
        }

        /**
         * Missing keys give null fields; a Boolean or String of another type fails with
         * ClassCastException.
         */
        static NewGameDialogParams fromMap(Map<String, Object> map) {
            NewGameDialogParams fromMapResult = new NewGameDialogParams();
            Object configurationName = map.get("configurationName");
            fromMapResult.configurationName = (String) configurationName;
            Object enableRestart = map.get("enableRestart");
            fromMapResult.enableRestart = (Boolean) enableRestart;
            return fromMapResult;
        }
    }

    /**
     * Carries everything the end-game page shows: section enabled and pending flags, score and
     * timing figures, rating and rank changes, puzzle statistics and Vegas amounts.
     * NavigationRouteApi sends it to Flutter under tag 128 of NavigationRouteApiCodec.
     */
    public static class EndGameParams {
        private Boolean scoresSectionEnabled;

        public void setScoresSectionEnabled(Boolean setterArg) {
            this.scoresSectionEnabled = setterArg;
        }

        private Boolean ratingsSectionEnabled;

        public void setRatingsSectionEnabled(Boolean setterArg) {
            this.ratingsSectionEnabled = setterArg;
        }

        private Boolean statsSectionEnabled;

        public void setStatsSectionEnabled(Boolean setterArg) {
            this.statsSectionEnabled = setterArg;
        }

        private Boolean vegasSectionEnabled;

        public void setVegasSectionEnabled(Boolean setterArg) {
            this.vegasSectionEnabled = setterArg;
        }

        private Boolean ratingSectionPending;

        public void setRatingSectionPending(Boolean setterArg) {
            this.ratingSectionPending = setterArg;
        }

        private Boolean statsSectionPending;

        public void setStatsSectionPending(Boolean setterArg) {
            this.statsSectionPending = setterArg;
        }

        private Boolean scoresSectionPending;

        public void setScoresSectionPending(Boolean setterArg) {
            this.scoresSectionPending = setterArg;
        }

        private Boolean vegasSectionPending;

        public void setVegasSectionPending(Boolean setterArg) {
            this.vegasSectionPending = setterArg;
        }

        private Boolean shareButtonEnabled;

        public void setShareButtonEnabled(Boolean setterArg) {
            this.shareButtonEnabled = setterArg;
        }

        /**
         * Whole-number fields are Long so values beyond the 32-bit range fit; fromMap widens
         * smaller decoded Integer values into this type.
         */
        private Long score;

        public void setScore(Long setterArg) {
            this.score = setterArg;
        }

        private Long time;

        public void setTime(Long setterArg) {
            this.time = setterArg;
        }

        private Long timeBonus;

        public void setTimeBonus(Long setterArg) {
            this.timeBonus = setterArg;
        }

        private Long highScore;

        public void setHighScore(Long setterArg) {
            this.highScore = setterArg;
        }

        private Boolean isNewHighScore;

        public void setIsNewHighScore(Boolean setterArg) {
            this.isNewHighScore = setterArg;
        }

        private Long total;

        public void setTotal(Long setterArg) {
            this.total = setterArg;
        }

        private Long moves;

        public void setMoves(Long setterArg) {
            this.moves = setterArg;
        }

        private Double playerRating;

        public void setPlayerRating(Double setterArg) {
            this.playerRating = setterArg;
        }

        private Double puzzleRating;

        public void setPuzzleRating(Double setterArg) {
            this.puzzleRating = setterArg;
        }

        private Double playerRatingInc;

        public void setPlayerRatingInc(Double setterArg) {
            this.playerRatingInc = setterArg;
        }

        private Double puzzleRatingInc;

        public void setPuzzleRatingInc(Double setterArg) {
            this.puzzleRatingInc = setterArg;
        }

        private Double playerRankRelative;

        public void setPlayerRankRelative(Double setterArg) {
            this.playerRankRelative = setterArg;
        }

        private Double playerSeasonRankRelative;

        public void setPlayerSeasonRankRelative(Double setterArg) {
            this.playerSeasonRankRelative = setterArg;
        }

        private Long playerRank;

        public void setPlayerRank(Long setterArg) {
            this.playerRank = setterArg;
        }

        private Long playerSeasonRank;

        public void setPlayerSeasonRank(Long setterArg) {
            this.playerSeasonRank = setterArg;
        }

        private Long playerGlobalRankInc;

        public void setPlayerGlobalRankInc(Long setterArg) {
            this.playerGlobalRankInc = setterArg;
        }

        private Long playerSeasonRankInc;

        public void setPlayerSeasonRankInc(Long setterArg) {
            this.playerSeasonRankInc = setterArg;
        }

        private String seasonPrefix;

        public void setSeasonPrefix(String setterArg) {
            this.seasonPrefix = setterArg;
        }

        private Long preset;

        public void setPreset(Long setterArg) {
            this.preset = setterArg;
        }

        private Long attempted;

        public void setAttempted(Long setterArg) {
            this.attempted = setterArg;
        }

        private Long solved;

        public void setSolved(Long setterArg) {
            this.solved = setterArg;
        }

        private Long bestMoves;

        public void setBestMoves(Long setterArg) {
            this.bestMoves = setterArg;
        }

        private Long bestTime;

        public void setBestTime(Long setterArg) {
            this.bestTime = setterArg;
        }

        private Long difficultyLevel;

        public void setDifficultyLevel(Long setterArg) {
            this.difficultyLevel = setterArg;
        }

        private Long vegasBet;

        public void setVegasBet(Long setterArg) {
            this.vegasBet = setterArg;
        }

        private Long vegasGained;

        public void setVegasGained(Long setterArg) {
            this.vegasGained = setterArg;
        }

        private Long vegasEarned;

        public void setVegasEarned(Long setterArg) {
            this.vegasEarned = setterArg;
        }

        private Long vegasBankValue;

        public void setVegasBankValue(Long setterArg) {
            this.vegasBankValue = setterArg;
        }

        /**
         * Writes every field, null ones too, so the receiver always sees the full key set; adding
         * a field means adding it here, in fromMap and on the Flutter side with the same key.
         */
        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("scoresSectionEnabled", scoresSectionEnabled);
            toMapResult.put("ratingsSectionEnabled", ratingsSectionEnabled);
            toMapResult.put("statsSectionEnabled", statsSectionEnabled);
            toMapResult.put("vegasSectionEnabled", vegasSectionEnabled);
            toMapResult.put("ratingSectionPending", ratingSectionPending);
            toMapResult.put("statsSectionPending", statsSectionPending);
            toMapResult.put("scoresSectionPending", scoresSectionPending);
            toMapResult.put("vegasSectionPending", vegasSectionPending);
            toMapResult.put("shareButtonEnabled", shareButtonEnabled);
            toMapResult.put("score", score);
            toMapResult.put("time", time);
            toMapResult.put("timeBonus", timeBonus);
            toMapResult.put("highScore", highScore);
            toMapResult.put("isNewHighScore", isNewHighScore);
            toMapResult.put("total", total);
            toMapResult.put("moves", moves);
            toMapResult.put("playerRating", playerRating);
            toMapResult.put("puzzleRating", puzzleRating);
            toMapResult.put("playerRatingInc", playerRatingInc);
            toMapResult.put("puzzleRatingInc", puzzleRatingInc);
            toMapResult.put("playerRankRelative", playerRankRelative);
            toMapResult.put("playerSeasonRankRelative", playerSeasonRankRelative);
            toMapResult.put("playerRank", playerRank);
            toMapResult.put("playerSeasonRank", playerSeasonRank);
            toMapResult.put("playerGlobalRankInc", playerGlobalRankInc);
            toMapResult.put("playerSeasonRankInc", playerSeasonRankInc);
            toMapResult.put("seasonPrefix", seasonPrefix);
            toMapResult.put("preset", preset);
            toMapResult.put("attempted", attempted);
            toMapResult.put("solved", solved);
            toMapResult.put("bestMoves", bestMoves);
            toMapResult.put("bestTime", bestTime);
            toMapResult.put("difficultyLevel", difficultyLevel);
            toMapResult.put("vegasBet", vegasBet);
            toMapResult.put("vegasGained", vegasGained);
            toMapResult.put("vegasEarned", vegasEarned);
            toMapResult.put("vegasBankValue", vegasBankValue);
            return toMapResult;
        }

        /**
         * Rebuilds the object key by key; Boolean, Double and String fields are cast directly,
         * while whole-number fields go through the Integer-or-Long check below.
         */
        static EndGameParams fromMap(Map<String, Object> map) {
            EndGameParams fromMapResult = new EndGameParams();
            Object scoresSectionEnabled = map.get("scoresSectionEnabled");
            fromMapResult.scoresSectionEnabled = (Boolean) scoresSectionEnabled;
            Object ratingsSectionEnabled = map.get("ratingsSectionEnabled");
            fromMapResult.ratingsSectionEnabled = (Boolean) ratingsSectionEnabled;
            Object statsSectionEnabled = map.get("statsSectionEnabled");
            fromMapResult.statsSectionEnabled = (Boolean) statsSectionEnabled;
            Object vegasSectionEnabled = map.get("vegasSectionEnabled");
            fromMapResult.vegasSectionEnabled = (Boolean) vegasSectionEnabled;
            Object ratingSectionPending = map.get("ratingSectionPending");
            fromMapResult.ratingSectionPending = (Boolean) ratingSectionPending;
            Object statsSectionPending = map.get("statsSectionPending");
            fromMapResult.statsSectionPending = (Boolean) statsSectionPending;
            Object scoresSectionPending = map.get("scoresSectionPending");
            fromMapResult.scoresSectionPending = (Boolean) scoresSectionPending;
            Object vegasSectionPending = map.get("vegasSectionPending");
            fromMapResult.vegasSectionPending = (Boolean) vegasSectionPending;
            Object shareButtonEnabled = map.get("shareButtonEnabled");
            fromMapResult.shareButtonEnabled = (Boolean) shareButtonEnabled;
            Object score = map.get("score");
            // StandardMessageCodec decodes a whole number that fits in 32 bits as Integer and a
            // larger one as Long, so both must be accepted. The null test must come first because
            // this conditional unboxes its branches: with 42 decoded as Integer the int branch is
            // widened to long and boxed back, giving 42L, and a null would throw
            // NullPointerException on unboxing.
            fromMapResult.score = (score == null) ? null : (score instanceof Integer) ? (Integer) score : (Long) score;
            Object time = map.get("time");
            fromMapResult.time = (time == null) ? null : (time instanceof Integer) ? (Integer) time : (Long) time;
            Object timeBonus = map.get("timeBonus");
            fromMapResult.timeBonus = (timeBonus == null) ? null : (timeBonus instanceof Integer) ? (Integer) timeBonus : (Long) timeBonus;
            Object highScore = map.get("highScore");
            fromMapResult.highScore = (highScore == null) ? null : (highScore instanceof Integer) ? (Integer) highScore : (Long) highScore;
            Object isNewHighScore = map.get("isNewHighScore");
            fromMapResult.isNewHighScore = (Boolean) isNewHighScore;
            Object total = map.get("total");
            fromMapResult.total = (total == null) ? null : (total instanceof Integer) ? (Integer) total : (Long) total;
            Object moves = map.get("moves");
            fromMapResult.moves = (moves == null) ? null : (moves instanceof Integer) ? (Integer) moves : (Long) moves;
            Object playerRating = map.get("playerRating");
            // Decimal values decode as Double, so no widening is needed; a whole number sent in
            // this slot would fail this cast.
            fromMapResult.playerRating = (Double) playerRating;
            Object puzzleRating = map.get("puzzleRating");
            fromMapResult.puzzleRating = (Double) puzzleRating;
            Object playerRatingInc = map.get("playerRatingInc");
            fromMapResult.playerRatingInc = (Double) playerRatingInc;
            Object puzzleRatingInc = map.get("puzzleRatingInc");
            fromMapResult.puzzleRatingInc = (Double) puzzleRatingInc;
            Object playerRankRelative = map.get("playerRankRelative");
            fromMapResult.playerRankRelative = (Double) playerRankRelative;
            Object playerSeasonRankRelative = map.get("playerSeasonRankRelative");
            fromMapResult.playerSeasonRankRelative = (Double) playerSeasonRankRelative;
            Object playerRank = map.get("playerRank");
            fromMapResult.playerRank = (playerRank == null) ? null : (playerRank instanceof Integer) ? (Integer) playerRank : (Long) playerRank;
            Object playerSeasonRank = map.get("playerSeasonRank");
            fromMapResult.playerSeasonRank = (playerSeasonRank == null) ? null : (playerSeasonRank instanceof Integer) ? (Integer) playerSeasonRank : (Long) playerSeasonRank;
            Object playerGlobalRankInc = map.get("playerGlobalRankInc");
            fromMapResult.playerGlobalRankInc = (playerGlobalRankInc == null) ? null : (playerGlobalRankInc instanceof Integer) ? (Integer) playerGlobalRankInc : (Long) playerGlobalRankInc;
            Object playerSeasonRankInc = map.get("playerSeasonRankInc");
            fromMapResult.playerSeasonRankInc = (playerSeasonRankInc == null) ? null : (playerSeasonRankInc instanceof Integer) ? (Integer) playerSeasonRankInc : (Long) playerSeasonRankInc;
            Object seasonPrefix = map.get("seasonPrefix");
            fromMapResult.seasonPrefix = (String) seasonPrefix;
            Object preset = map.get("preset");
            fromMapResult.preset = (preset == null) ? null : (preset instanceof Integer) ? (Integer) preset : (Long) preset;
            Object attempted = map.get("attempted");
            fromMapResult.attempted = (attempted == null) ? null : (attempted instanceof Integer) ? (Integer) attempted : (Long) attempted;
            Object solved = map.get("solved");
            fromMapResult.solved = (solved == null) ? null : (solved instanceof Integer) ? (Integer) solved : (Long) solved;
            Object bestMoves = map.get("bestMoves");
            fromMapResult.bestMoves = (bestMoves == null) ? null : (bestMoves instanceof Integer) ? (Integer) bestMoves : (Long) bestMoves;
            Object bestTime = map.get("bestTime");
            fromMapResult.bestTime = (bestTime == null) ? null : (bestTime instanceof Integer) ? (Integer) bestTime : (Long) bestTime;
            Object difficultyLevel = map.get("difficultyLevel");
            fromMapResult.difficultyLevel = (difficultyLevel == null) ? null : (difficultyLevel instanceof Integer) ? (Integer) difficultyLevel : (Long) difficultyLevel;
            Object vegasBet = map.get("vegasBet");
            fromMapResult.vegasBet = (vegasBet == null) ? null : (vegasBet instanceof Integer) ? (Integer) vegasBet : (Long) vegasBet;
            Object vegasGained = map.get("vegasGained");
            fromMapResult.vegasGained = (vegasGained == null) ? null : (vegasGained instanceof Integer) ? (Integer) vegasGained : (Long) vegasGained;
            Object vegasEarned = map.get("vegasEarned");
            fromMapResult.vegasEarned = (vegasEarned == null) ? null : (vegasEarned instanceof Integer) ? (Integer) vegasEarned : (Long) vegasEarned;
            Object vegasBankValue = map.get("vegasBankValue");
            fromMapResult.vegasBankValue = (vegasBankValue == null) ? null : (vegasBankValue instanceof Integer) ? (Integer) vegasBankValue : (Long) vegasBankValue;
            return fromMapResult;
        }
    }

    /**
     * Holds the colour values sent to Flutter by PlatformColorsApi, each as a Long;
     * PlatformColorsApiCodec tags it 128.
     */
    public static class PlatformColors {
        private Long dominantColor;

        public void setDominantColor(Long setterArg) {
            this.dominantColor = setterArg;
        }

        private Long colorPrimary;

        public void setColorPrimary(Long setterArg) {
            this.colorPrimary = setterArg;
        }

        private Long colorPrimaryDefault;

        public void setColorPrimaryDefault(Long setterArg) {
            this.colorPrimaryDefault = setterArg;
        }

        private Long colorPrimaryDarker;

        public void setColorPrimaryDarker(Long setterArg) {
            this.colorPrimaryDarker = setterArg;
        }

        private Long colorPrimaryLight;

        public void setColorPrimaryLight(Long setterArg) {
            this.colorPrimaryLight = setterArg;
        }

        private Long colorPrimaryDark;

        public void setColorPrimaryDark(Long setterArg) {
            this.colorPrimaryDark = setterArg;
        }

        private Long colorAccent;

        public void setColorAccent(Long setterArg) {
            this.colorAccent = setterArg;
        }

        private Long colorText;

        public void setColorText(Long setterArg) {
            this.colorText = setterArg;
        }

        private Long colorTextTitle;

        public void setColorTextTitle(Long setterArg) {
            this.colorTextTitle = setterArg;
        }

        private Long dialogPanelGradientStart;

        public void setDialogPanelGradientStart(Long setterArg) {
            this.dialogPanelGradientStart = setterArg;
        }

        private Long dialogPanelGradientEnd;

        public void setDialogPanelGradientEnd(Long setterArg) {
            this.dialogPanelGradientEnd = setterArg;
        }

        private Long menuGradientStart;

        public void setMenuGradientStart(Long setterArg) {
            this.menuGradientStart = setterArg;
        }

        private Long menuGradientEnd;

        public void setMenuGradientEnd(Long setterArg) {
            this.menuGradientEnd = setterArg;
        }

        /**
         * Emits one entry per colour under the field's name, nulls included, matching the keys
         * fromMap reads.
         */
        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("dominantColor", dominantColor);
            toMapResult.put("colorPrimary", colorPrimary);
            toMapResult.put("colorPrimaryDefault", colorPrimaryDefault);
            toMapResult.put("colorPrimaryDarker", colorPrimaryDarker);
            toMapResult.put("colorPrimaryLight", colorPrimaryLight);
            toMapResult.put("colorPrimaryDark", colorPrimaryDark);
            toMapResult.put("colorAccent", colorAccent);
            toMapResult.put("colorText", colorText);
            toMapResult.put("colorTextTitle", colorTextTitle);
            toMapResult.put("dialogPanelGradientStart", dialogPanelGradientStart);
            toMapResult.put("dialogPanelGradientEnd", dialogPanelGradientEnd);
            toMapResult.put("menuGradientStart", menuGradientStart);
            toMapResult.put("menuGradientEnd", menuGradientEnd);
            return toMapResult;
        }

        /**
         * Each colour accepts Integer or Long from the codec and always stores a Long, or null
         * when the key is absent.
         */
        static PlatformColors fromMap(Map<String, Object> map) {
            PlatformColors fromMapResult = new PlatformColors();
            Object dominantColor = map.get("dominantColor");
            // Same null-first Integer-or-Long widening as in EndGameParams; a value that fits in
            // 32 bits arrives as Integer and is widened here.
            fromMapResult.dominantColor = (dominantColor == null) ? null : (dominantColor instanceof Integer) ? (Integer) dominantColor : (Long) dominantColor;
            Object colorPrimary = map.get("colorPrimary");
            fromMapResult.colorPrimary = (colorPrimary == null) ? null : (colorPrimary instanceof Integer) ? (Integer) colorPrimary : (Long) colorPrimary;
            Object colorPrimaryDefault = map.get("colorPrimaryDefault");
            fromMapResult.colorPrimaryDefault = (colorPrimaryDefault == null) ? null : (colorPrimaryDefault instanceof Integer) ? (Integer) colorPrimaryDefault : (Long) colorPrimaryDefault;
            Object colorPrimaryDarker = map.get("colorPrimaryDarker");
            fromMapResult.colorPrimaryDarker = (colorPrimaryDarker == null) ? null : (colorPrimaryDarker instanceof Integer) ? (Integer) colorPrimaryDarker : (Long) colorPrimaryDarker;
            Object colorPrimaryLight = map.get("colorPrimaryLight");
            fromMapResult.colorPrimaryLight = (colorPrimaryLight == null) ? null : (colorPrimaryLight instanceof Integer) ? (Integer) colorPrimaryLight : (Long) colorPrimaryLight;
            Object colorPrimaryDark = map.get("colorPrimaryDark");
            fromMapResult.colorPrimaryDark = (colorPrimaryDark == null) ? null : (colorPrimaryDark instanceof Integer) ? (Integer) colorPrimaryDark : (Long) colorPrimaryDark;
            Object colorAccent = map.get("colorAccent");
            fromMapResult.colorAccent = (colorAccent == null) ? null : (colorAccent instanceof Integer) ? (Integer) colorAccent : (Long) colorAccent;
            Object colorText = map.get("colorText");
            fromMapResult.colorText = (colorText == null) ? null : (colorText instanceof Integer) ? (Integer) colorText : (Long) colorText;
            Object colorTextTitle = map.get("colorTextTitle");
            fromMapResult.colorTextTitle = (colorTextTitle == null) ? null : (colorTextTitle instanceof Integer) ? (Integer) colorTextTitle : (Long) colorTextTitle;
            Object dialogPanelGradientStart = map.get("dialogPanelGradientStart");
            fromMapResult.dialogPanelGradientStart = (dialogPanelGradientStart == null) ? null : (dialogPanelGradientStart instanceof Integer) ? (Integer) dialogPanelGradientStart : (Long) dialogPanelGradientStart;
            Object dialogPanelGradientEnd = map.get("dialogPanelGradientEnd");
            fromMapResult.dialogPanelGradientEnd = (dialogPanelGradientEnd == null) ? null : (dialogPanelGradientEnd instanceof Integer) ? (Integer) dialogPanelGradientEnd : (Long) dialogPanelGradientEnd;
            Object menuGradientStart = map.get("menuGradientStart");
            fromMapResult.menuGradientStart = (menuGradientStart == null) ? null : (menuGradientStart instanceof Integer) ? (Integer) menuGradientStart : (Long) menuGradientStart;
            Object menuGradientEnd = map.get("menuGradientEnd");
            fromMapResult.menuGradientEnd = (menuGradientEnd == null) ? null : (menuGradientEnd instanceof Integer) ? (Integer) menuGradientEnd : (Long) menuGradientEnd;
            return fromMapResult;
        }
    }

    /**
     * The codec used by ProductInfoApi.
     */
    private static class ProductInfoApiCodec extends StandardMessageCodec {
        /**
         * One shared instance is enough because the codec keeps no state; the private constructor
         * keeps callers on this instance.
         */
        public static final ProductInfoApiCodec INSTANCE = new ProductInfoApiCodec();

        private ProductInfoApiCodec() {
        }

        @Override
        protected Object readValueOfType(byte type, ByteBuffer buffer) {
            // The tag byte was already read by the base codec; only tags not handled by
            // StandardMessageCodec's own types need a case here.
            switch (type) {
                // Writing 128 through stream.write keeps the low eight bits, 0x80, which reads
                // back as the signed byte -128, equal to (byte)128, so the write and read sides
                // match.
                case (byte)128:
                    // After the tag, the payload is an ordinary map, decoded by the base readValue
                    // and then converted with fromMap.
                    return ProductInfo.fromMap((Map<String, Object>) readValue(buffer));

                default:
                    return super.readValueOfType(type, buffer);

            }
        }
        /**
         * Because the base codec writes map and list entries through this same overridable method,
         * a ProductInfo nested inside the reply map also gets its tag.
         */
        @Override
        protected void writeValue(ByteArrayOutputStream stream, Object value) {
            if (value instanceof ProductInfo) {
                // Tag and payload order must match readValueOfType: one byte first, then the map.
                stream.write(128);
                // Recursing into writeValue lets the base codec encode the map and each of its
                // values, including the byte[] icon.
                writeValue(stream, ((ProductInfo) value).toMap());
            } else
            {
                // All other values, such as the reply map, strings and numbers, use the standard
                // encoding unchanged.
                super.writeValue(stream, value);
            }
        }
    }

    /**
     * Implemented natively and called from Flutter to obtain product details; setup binds an
     * implementation to its channel.
     */
    public interface ProductInfoApi {
        ProductInfo getProductInfo();

        /** The codec used by ProductInfoApi. */
        static MessageCodec<Object> getCodec() {
            // Handler replies go through this codec, so a ProductInfo result is encoded with its
            // tag.
            return ProductInfoApiCodec.INSTANCE;
        }

        /**Sets up an instance of `ProductInfoApi` to handle messages through the `binaryMessenger`. */
        static void setup(BinaryMessenger binaryMessenger, ProductInfoApi api) {
            {
                // The channel name and codec must match the ones used on the Flutter side or
                // messages will not reach this handler.
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(
                                binaryMessenger, "dev.flutter.pigeon.ProductInfoApi.getProductInfo", getCodec());
                // A non-null api installs a handler; null removes any handler already on that
                // channel name.
                if (api != null) {
                    channel.setMessageHandler(
                            (message, reply) -> {
                                // Replies always use this map shape: a "result" entry on success
                                // or an "error" entry built by wrapError.
                                Map<String, Object> wrapped = new HashMap<>();
                                try {
                                    // Called on whatever thread the messenger delivers the message
                                    // on; the returned object may be null and is sent as is.
                                    ProductInfo output = api.getProductInfo();
                                    wrapped.put("result", output);
                                }
                                catch (Error | RuntimeException exception) {
                                    // Errors and runtime exceptions from the implementation become
                                    // an error map instead of escaping the handler; getProductInfo
                                    // declares no checked exceptions, so nothing else can be
                                    // thrown.
                                    wrapped.put("error", wrapError(exception));
                                }
                                // The reply is sent once on both paths, so the Flutter caller
                                // always receives an answer.
                                reply.reply(wrapped);
                            });
                } else {
                    // Clearing the handler here is how a previous registration is undone, for
                    // example when the engine is detached.
                    channel.setMessageHandler(null);
                }
            }
        }
    }

    /**
     * The codec used by PlatformColorsApi.
     */
    private static class PlatformColorsApiCodec extends StandardMessageCodec {
        /**
         * Stateless shared instance, as with ProductInfoApiCodec; tag 128 means PlatformColors
         * only within this codec.
         */
        public static final PlatformColorsApiCodec INSTANCE = new PlatformColorsApiCodec();

        private PlatformColorsApiCodec() {
        }

        @Override
        protected Object readValueOfType(byte type, ByteBuffer buffer) {
            // Only tag 128 is handled here; other tags fall back to the standard decoding.
            switch (type) {
                case (byte)128:
                    // The map that follows the tag is decoded normally and then converted,
                    // widening colour values to Long.
                    return PlatformColors.fromMap((Map<String, Object>) readValue(buffer));

                default:
                    return super.readValueOfType(type, buffer);

            }
        }
        @Override
        protected void writeValue(ByteArrayOutputStream stream, Object value) {
            // A PlatformColors value, including one nested in the reply map, is written as tag 128
            // followed by its map.
            if (value instanceof PlatformColors) {
                stream.write(128);
                writeValue(stream, ((PlatformColors) value).toMap());
            } else
            {
                super.writeValue(stream, value);
            }
        }
    }

    /**
     * Implemented natively and called from Flutter to fetch the colour set; works like
     * ProductInfoApi.
     */
    public interface PlatformColorsApi {
        PlatformColors getPlatformColors();

        /** The codec used by PlatformColorsApi. */
        static MessageCodec<Object> getCodec() {
            // Returns the shared codec so reply values of type PlatformColors are tagged.
            return PlatformColorsApiCodec.INSTANCE;
        }

        /**Sets up an instance of `PlatformColorsApi` to handle messages through the `binaryMessenger`. */
        static void setup(BinaryMessenger binaryMessenger, PlatformColorsApi api) {
            {
                // Binds to the getPlatformColors channel name, which both sides must spell
                // identically.
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(
                                binaryMessenger, "dev.flutter.pigeon.PlatformColorsApi.getPlatformColors", getCodec());
                // Null api unregisters the handler; non-null installs one that ignores the message
                // body.
                if (api != null) {
                    channel.setMessageHandler(
                            (message, reply) -> {
                                Map<String, Object> wrapped = new HashMap<>();
                                try {
                                    // The implementation's result, possibly null, is placed in the
                                    // reply map under "result".
                                    PlatformColors output = api.getPlatformColors();
                                    wrapped.put("result", output);
                                }
                                catch (Error | RuntimeException exception) {
                                    // Failures are reported to Flutter through the error map
                                    // rather than thrown across the channel.
                                    wrapped.put("error", wrapError(exception));
                                }
                                // Exactly one reply per message, on success and failure alike.
                                reply.reply(wrapped);
                            });
                } else {
                    // Removes the handler so Flutter calls on this channel no longer reach native
                    // code.
                    channel.setMessageHandler(null);
                }
            }
        }
    }

    /**
     * Handles follow up action of End Game page.
     */
    public interface EndGameDelegate {
        /**
         * User clicks on continue button.
         */
        void onContinueButtonClick();

        /**
         * User clicks on share button.
         */
        void onShareButtonClick();

        /**
         * User clicks on back button.
         */
        void onBackButtonClick();

        /** The codec used by EndGameDelegate. */
        static MessageCodec<Object> getCodec() {
            // No custom types cross these channels, so a plain codec is enough; a new instance is
            // made on each call, which works because it holds no state.
            return new StandardMessageCodec();
        }

        /**Sets up an instance of `EndGameDelegate` to handle messages through the `binaryMessenger`. */
        static void setup(BinaryMessenger binaryMessenger, EndGameDelegate api) {
            {
                // Each delegate method has its own channel, so setup registers three handlers;
                // passing null clears all three.
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(
                                binaryMessenger, "dev.flutter.pigeon.EndGameDelegate.onContinueButtonClick", getCodec());
                if (api != null) {
                    channel.setMessageHandler(
                            (message, reply) -> {
                                Map<String, Object> wrapped = new HashMap<>();
                                try {
                                    // The callback returns nothing, so success is reported as a
                                    // "result" entry with a null value.
                                    api.onContinueButtonClick();
                                    // The key is present even though its value is null, keeping
                                    // the reply shape the same as for value-returning methods.
                                    wrapped.put("result", null);
                                }
                                catch (Error | RuntimeException exception) {
                                    // An exception from the click handler is turned into an error
                                    // map sent back to Flutter.
                                    wrapped.put("error", wrapError(exception));
                                }
                                reply.reply(wrapped);
                            });
                } else {
                    channel.setMessageHandler(null);
                }
            }
            {
                // Second channel, for the share button, with the same reply and error handling as
                // the first.
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(
                                binaryMessenger, "dev.flutter.pigeon.EndGameDelegate.onShareButtonClick", getCodec());
                if (api != null) {
                    channel.setMessageHandler(
                            (message, reply) -> {
                                Map<String, Object> wrapped = new HashMap<>();
                                try {
                                    // Runs the native share action; the result entry is again null
                                    // on success.
                                    api.onShareButtonClick();
                                    wrapped.put("result", null);
                                }
                                catch (Error | RuntimeException exception) {
                                    wrapped.put("error", wrapError(exception));
                                }
                                reply.reply(wrapped);
                            });
                } else {
                    channel.setMessageHandler(null);
                }
            }
            {
                // Third channel, for the back button, following the same pattern.
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(
                                binaryMessenger, "dev.flutter.pigeon.EndGameDelegate.onBackButtonClick", getCodec());
                if (api != null) {
                    channel.setMessageHandler(
                            (message, reply) -> {
                                Map<String, Object> wrapped = new HashMap<>();
                                try {
                                    // Runs the native back-button handling before the reply is
                                    // sent.
                                    api.onBackButtonClick();
                                    wrapped.put("result", null);
                                }
                                catch (Error | RuntimeException exception) {
                                    wrapped.put("error", wrapError(exception));
                                }
                                reply.reply(wrapped);
                            });
                } else {
                    // Unregistering here, as in the two blocks above, means setup(messenger, null)
                    // detaches every button handler.
                    channel.setMessageHandler(null);
                }
            }
        }
    }

    /**
     * The codec used by NavigationRouteApi.
     */
    private static class NavigationRouteApiCodec extends StandardMessageCodec {
        /**
         * Shared stateless codec for the calls NavigationRouteApi sends to Flutter; its tags 128
         * and 129 are separate from those of the other codecs because each codec is used only on
         * its own channels.
         */
        public static final NavigationRouteApiCodec INSTANCE = new NavigationRouteApiCodec();

        private NavigationRouteApiCodec() {
        }

        @Override
        protected Object readValueOfType(byte type, ByteBuffer buffer) {
            // Two custom tags are recognised: 128 for EndGameParams and 129 for
            // NewGameDialogParams; any other tag uses the standard decoding.
            switch (type) {
                case (byte)128:
                    return EndGameParams.fromMap((Map<String, Object>) readValue(buffer));

                // 129 written by stream.write reads back as the signed byte -127, which (byte)129
                // also equals.
                case (byte)129:
                    return NewGameDialogParams.fromMap((Map<String, Object>) readValue(buffer));

                default:
                    return super.readValueOfType(type, buffer);

            }
        }
        @Override
        protected void writeValue(ByteArrayOutputStream stream, Object value) {
            // The instanceof checks pick the tag; the order does not matter because the two
            // classes are unrelated.
            if (value instanceof EndGameParams) {
                stream.write(128);
                writeValue(stream, ((EndGameParams) value).toMap());
            } else 
            if (value instanceof NewGameDialogParams) {
                // Writes tag 129 before the map so readValueOfType picks
                // NewGameDialogParams.fromMap.
                stream.write(129);
                writeValue(stream, ((NewGameDialogParams) value).toMap());
            } else
            {
                super.writeValue(stream, value);
            }
        }
    }

    /**
     * Represents Flutter messages that can be called from Java.
     */
    public static class NavigationRouteApi {
        /**
         * The messenger every outgoing call uses to open its channel; it is set once in the
         * constructor.
         */
        private final BinaryMessenger binaryMessenger;
        /**
         * No messages are sent until one of the navigate methods is called.
         */
        public NavigationRouteApi(BinaryMessenger argBinaryMessenger){
            this.binaryMessenger = argBinaryMessenger;
        }
        /**
         * Callback invoked when Flutter answers a call.
         */
        public interface Reply<T> {
            void reply(T reply);
        }
        /** The codec used by NavigationRouteApi. */
        static MessageCodec<Object> getCodec() {
            // Returns the shared codec so EndGameParams arguments are tagged.
            return NavigationRouteApiCodec.INSTANCE;
        }

        /**
         * Asks Flutter to show the card-sets page; a new channel object is made for each call.
         */
        public void navigateToCardsetsPage(Reply<Void> callback) {
            // Only the name and codec matter to the messenger, so building a fresh channel object
            // per call reaches the same Flutter handler each time.
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(
                            binaryMessenger, "dev.flutter.pigeon.NavigationRouteApi.navigateToCardsetsPage", getCodec());
            // Sends a null message since the call takes no arguments.
            channel.send(
                    null,
                    channelReply -> {
                        // The reply content is not inspected; the callback always receives null
                        // once Flutter answers.
                        callback.reply(null);
                    });
        }

        /**
         * Asks Flutter to show the credits page, with the same null message and reply handling.
         */
        public void navigateToCreditsPage(Reply<Void> callback) {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(
                            binaryMessenger, "dev.flutter.pigeon.NavigationRouteApi.navigateToCreditsPage", getCodec());
            channel.send(
                    null,
                    channelReply -> {
                        callback.reply(null);
                    });
        }

        /**
         * Asks Flutter to open the end-game page with the given parameters.
         */
        public void navigateToEndGame(EndGameParams argParams, Reply<Void> callback) {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(
                            binaryMessenger, "dev.flutter.pigeon.NavigationRouteApi.navigateToEndGame", getCodec());
            // Arguments travel as a positional list; here it holds one element, which the codec
            // writes as tag 128 followed by EndGameParams.toMap.
            channel.send(
                    new ArrayList<>(Collections.singletonList(argParams)),
                    channelReply -> {
                        // Completion is signalled with null whatever Flutter sends back.
                        callback.reply(null);
                    });
        }

        /**
         * Sends a fresh EndGameParams to the end-game update channel, packaged as a one-element
         * argument list like navigateToEndGame.
         */
        public void navigateToEndGameUpdate(EndGameParams argParams, Reply<Void> callback) {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(
                            binaryMessenger, "dev.flutter.pigeon.NavigationRouteApi.navigateToEndGameUpdate", getCodec());
            // The list holds the single parameter object, encoded by NavigationRouteApiCodec.
            channel.send(
                    new ArrayList<>(Collections.singletonList(argParams)),
                    channelReply -> {
                        // The callback gets null once any reply arrives.
                        callback.reply(null);
                    });
        }
    }
    /**
     * Turns a caught throwable into the error map sent to Flutter. For new
     * IllegalStateException("x") it gives message "java.lang.IllegalStateException: x", code
     * "IllegalStateException" and details starting "Cause: null, Stacktrace: ".
     */
    private static Map<String, Object> wrapError(Throwable exception) {
        Map<String, Object> errorMap = new HashMap<>();
        // toString gives the class name plus the exception's message, or just the class name when
        // the message is null.
        errorMap.put("message", exception.toString());
        // The simple class name, without the package, serves as the error code.
        errorMap.put("code", exception.getClass().getSimpleName());
        // The cause is concatenated as text, so a missing cause appears as "null";
        // Log.getStackTraceString supplies the full stack trace.
        errorMap.put(
                "details", "Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception));
        return errorMap;
    }
}
