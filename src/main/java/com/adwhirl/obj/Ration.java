package com.adwhirl.obj;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad network of a placement: its type (1 AdMob, 22 Facebook), the unit key, and optional keys
 * by screen size ("alternatives": [{"width","height","key"}]).
 */
public class Ration {
    public int type;
    public String key;
    public int priority;
    public JSONArray alternatives;

    public static Ration fromJSON(JSONObject json) throws JSONException {
        Ration ration = new Ration();
        ration.type = json.getInt("type");
        ration.key = json.getString("key");
        ration.priority = json.optInt("priority", 0);
        ration.alternatives = json.optJSONArray("alternatives");
        return ration;
    }
}
