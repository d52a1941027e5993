// Stand-in for the Braneria ad SDK (its core is not in the project and is not rebuilt; no ad is ever served): a size in MRAID's "width"/"height" (dips; 0 or less: the whole parent).
package com.braneria.sdk.core.mraid;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class AdDimension {
    private final int width;
    private final int height;

    public AdDimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("width", width);
        map.put("height", height);
        return map;
    }

    public static class Parser {
        public AdDimension parse(JSONObject json) {
            return new AdDimension(json.optInt("width", 0), json.optInt("height", 0));
        }
    }
}
