// Stand-in for the Braneria ad SDK (its core is not in the project and is not rebuilt; no ad is ever served): the properties of a click URL; an absent one reads as "".
package com.braneria.sdk.core.cta;

import java.util.HashMap;

public class PropertiesMap extends HashMap<String, String> {
    @Override
    public String get(Object key) {
        String value = super.get(key);
        return value == null ? "" : value;
    }
}
