/*
 * Holds a placement's rations sorted by ascending priority and hands them out one at a time in a
 * round-robin. parseHint stores a one-shot preferred type and a set of skipped types.
 * getNextRation consumes the preferred type first, then walks the cycle from the cursor, reporting
 * each skipped ration to the caller's callback. Both mutating methods are synchronized, so the
 * hint and cursor state stay consistent across threads.
 */
package com.adwhirl;

import com.adwhirl.obj.Extra;
import com.adwhirl.obj.Ration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntConsumer;

/**
 * The rations of one placement, served in turn by priority. The optimizer's hint may name the
 * provider to serve next ("providerId") and providers to skip ("disabled"); a skipped ration is
 * reported as failed.
 */
public class AdPlacementInfo {
    private final List<Ration> rations;
    private final Extra extra;
    /**
     * Cursor into rations for the next round-robin pick, kept within range by the modulo.
     */
    private int next;
    private int hintedType = -1;
    private final Set<Integer> disabledTypes = new HashSet<>();

    private AdPlacementInfo(List<Ration> rations, Extra extra) {
        this.rations = Collections.unmodifiableList(rations);
        this.extra = extra;
    }

    static AdPlacementInfo fromJSON(JSONObject placement) throws JSONException {
        JSONArray array = placement.getJSONArray("rations");
        List<Ration> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(Ration.fromJSON(array.getJSONObject(i)));
        }
        // Lower priority values come first, and the list sort is stable, so equal priorities keep
        // their JSON order.
        list.sort((a, b) -> Integer.compare(a.priority, b.priority));
        return new AdPlacementInfo(list, Extra.fromJSON(placement.optJSONObject("extra")));
    }

    public List<Ration> getRationsList() {
        return rations;
    }

    public Extra getExtra() {
        return extra;
    }

    public synchronized Ration getNextRation(IntConsumer onFail) {
        if (hintedType >= 0) {
            int type = hintedType;
            // The hint is cleared before the search, so it steers only one pick, even when no
            // ration has that type.
            hintedType = -1;
            for (Ration r : rations) {
                if (r.type == type && !disabledTypes.contains(type)) return r;
            }
        }
        // At most one full lap: e.g. with types [1,22,1], next at 0 and type 1 disabled, it
        // reports 1, returns 22 and leaves next at 2.
        for (int i = 0; i < rations.size(); i++) {
            Ration r = rations.get(next);
            next = (next + 1) % rations.size();
            if (!disabledTypes.contains(r.type)) return r;
            onFail.accept(r.type);
        }
        // All disabled: serve in turn anyway rather than none.
        Ration r = rations.get(next);
        next = (next + 1) % rations.size();
        return r;
    }

    public synchronized void parseHint(JSONObject hint) {
        hintedType = hint.optInt("providerId", -1);
        JSONArray disabled = hint.optJSONArray("disabled");
        if (disabled != null) {
            // The disabled set is replaced only when the hint carries the array, so a hint without
            // it keeps the earlier set. Entries that cannot be read as ints become -1, which
            // matches no type.
            disabledTypes.clear();
            for (int i = 0; i < disabled.length(); i++) {
                disabledTypes.add(disabled.optInt(i, -1));
            }
        }
    }
}
