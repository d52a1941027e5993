// Stand-in for the Braneria ad SDK (its core is not in the project and is not rebuilt; no ad is ever served): a place and size in MRAID's "x"/"y"/"width"/"height".
package com.braneria.sdk.core.mraid;

import java.util.HashMap;
import java.util.Map;

public class AdPosition {
    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public AdPosition(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("x", x);
        map.put("y", y);
        map.put("width", width);
        map.put("height", height);
        return map;
    }
}
