// Stand-in for the Braneria ad SDK (its core is not in the project and is not rebuilt; no ad is ever served): what a click on an ad does, by its URL.
package com.braneria.sdk.core.cta;

import com.braneria.sdk.core.AdModel;
import com.braneria.sdk.utils.UrlUtil;

public abstract class AbstractClickToAction {
    protected final String url;

    protected AbstractClickToAction(String url) throws ParseActionException {
        if (url == null || url.isEmpty()) throw new ParseActionException("empty click URL");
        this.url = url;
    }

    protected PropertiesMap parseProperties(String url) {
        return UrlUtil.parseProperties(url);
    }

    public abstract void perform(AdModel adModel);
}
