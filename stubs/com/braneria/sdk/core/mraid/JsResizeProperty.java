// Stand-in for the Braneria ad SDK (its core is not in the project and is not rebuilt; no ad is ever served): MRAID resize properties (dips).
package com.braneria.sdk.core.mraid;

import org.json.JSONException;
import org.json.JSONObject;

public class JsResizeProperty {
    private final int width;
    private final int height;
    private final int offsetX;
    private final int offsetY;

    private JsResizeProperty(int width, int height, int offsetX, int offsetY) {
        this.width = width;
        this.height = height;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public static class Parser {
        public JsResizeProperty parse(JSONObject json) throws JSONException {
            return new JsResizeProperty(json.getInt("width"), json.getInt("height"), json.getInt("offsetX"), json.getInt("offsetY"));
        }
    }
}
