/*
 * Reads the brace-enclosed list after a colon in a URL-like string into a PropertiesMap. Entries
 * are separated by '|' and split on ':', so "app:{a:1|b:x:y}" yields a="1" and b="x:y".
 */
package com.braneria.sdk.utils;

import com.braneria.sdk.core.cta.PropertiesMap;

public class UrlUtil {

    private UrlUtil() {}

    public static PropertiesMap parseProperties(String url) {
        PropertiesMap returnValue = new PropertiesMap();
        // Looking for {key1:value1|key2:value2}
        if (url.matches(".*:\\{.*\\}")) {
            String propString = url.substring(url.indexOf("{") + 1, url.indexOf("}"));
            String[] values = propString.split("\\|");
            for (int i = 0; i < values.length; i++) {
                String property = values[i].trim();
                // split drops trailing empty strings, so "k:" becomes just ["k"] and is skipped
                // like an entry with no colon.
                String[] propValues = property.split(":");
                String key = propValues[0];

                // Value may have :'s in them, so we need to concatenate the values into the second part
                if (propValues.length > 2) {
                    String value = "";
                    for (int j = 1; j < propValues.length - 1; j++) {
                        value += propValues[j] + ":";
                    }
                    value += propValues[propValues.length - 1];
                    propValues[1] = value;
                }
                if (propValues.length >= 2) {
                    returnValue.put(key, propValues[1].trim());
                }
            }
        }
        return returnValue;
    }
}
