package com.adwhirl.obj;

import org.json.JSONObject;

/**
 * Banner settings of a placement: background colour (0-255 each) and seconds between rotations.
 */
public class Extra {
    public int bgRed;
    public int bgGreen;
    public int bgBlue;
    public int cycleTime = 30;

    public static Extra fromJSON(JSONObject json) {
        Extra extra = new Extra();
        if (json != null) {
            extra.bgRed = json.optInt("bgRed", 0);
            extra.bgGreen = json.optInt("bgGreen", 0);
            extra.bgBlue = json.optInt("bgBlue", 0);
            extra.cycleTime = json.optInt("cycleTime", 30);
        }
        return extra;
    }
}
