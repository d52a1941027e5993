/*
 * Holds debug overrides for an ad request as a chainable set of flags: each with-method stores its
 * flag, and for strategy, creative and IP also a value, then returns this so calls can be chained.
 * The is- and get- methods read them back, and the debug format is fixed at construction.
 */
package com.braneria.sdk.core;

public class DebugAdRequest {
    /**
     * Shared default for the string values, so getters return an empty string rather than null
     * until a with-method sets one.
     */
    private final static String EMPTY_STRING = "";
    private final String debugFormat;
    private boolean overrideDebug;
    private boolean overrideBudget;
    private boolean overrideFrequencyCapPass;
    private boolean overrideGeo;
    private boolean overrideGps;
    private boolean overrideStrategyId;
    private String strategyId;
    private boolean overrideCreativeId;
    private String creativeId;
    private boolean overrideIp;
    private String ip;

    /**
     * Every override starts off, so a fresh instance requests nothing beyond the defaults.
     */
    public DebugAdRequest() {
        overrideDebug = false;
        overrideBudget = false;
        overrideFrequencyCapPass = false;
        overrideGeo = false;
        overrideGps = false;
        overrideStrategyId = false;
        strategyId = EMPTY_STRING;
        overrideCreativeId = false;
        creativeId = EMPTY_STRING;
        overrideIp= false;
        ip = EMPTY_STRING;
        // Final and set only here, so every instance reports the same format and no method changes
        // it.
        debugFormat = "html";
    }
    
    /**
     * Treats null and the empty string alike when checking a value.
     */
    private boolean isNullOrEmpty(String param) {
        return param == null || param.equals(EMPTY_STRING);
    }

    public String getCreativeId() {
        return creativeId;
    }

    public String getDebugFormat() {
        return debugFormat;
    }

    public String getIp() {
        return ip;
    }

    public String getStrategyId() {
        return strategyId;
    }
    
    public boolean isOverrideBudget() {
        return overrideBudget;
    }

    public boolean isOverrideCreativeId() {
        return overrideCreativeId;
    }

    public boolean isOverrideDebug() {
        return overrideDebug;
    }

    public boolean isOverrideFrequencyCapPass() {
        return overrideFrequencyCapPass;
    }

    public boolean isOverrideGeo() {
        return overrideGeo;
    }

    public boolean isOverrideGps() {
        return overrideGps;
    }

    public boolean isOverrideIp() {
        return overrideIp;
    }

    public boolean isOverrideStrategyId() {
        return overrideStrategyId;
    }
    
    public DebugAdRequest withBudget(boolean override) {
        overrideBudget = override;
        return this;
    }
    
    /**
     * Flag and id are stored together as given; the id is kept even when override is false, and
     * null is stored unchanged.
     */
    public DebugAdRequest withCreativeId( boolean override, String id ) {
        overrideCreativeId = override;
        creativeId = id;
        return this;
    }
    
    public DebugAdRequest withDebug(boolean override) {
        overrideDebug = override;
        return this;
    }
    
    public DebugAdRequest withFrequencyCapPass(boolean override) {
        overrideFrequencyCapPass = override;
        return this;
    }
    
    public DebugAdRequest withGeo(boolean override) {
        overrideGeo = override;
        return this;
    }
    
    public DebugAdRequest withGps(boolean override) {
        overrideGps = override;
        return this;
    }
    
    /**
     * Same pairing as the creative id: the address is stored whether or not the override flag is
     * on.
     */
    public DebugAdRequest withIp( boolean override, String ipAddress ) {
        overrideIp = override;
        ip = ipAddress;
        return this;
    }
    
    /**
     * Stores the strategy id with its flag; passing false does not clear a previously set id, it
     * is simply replaced by the argument.
     */
    public DebugAdRequest withStrategyId( boolean override, String id ) {
        overrideStrategyId = override;
        strategyId = id;
        return this;
    }
}
