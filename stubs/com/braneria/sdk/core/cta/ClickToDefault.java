// Stand-in for the Braneria ad SDK (its core is not in the project and is not rebuilt; no ad is ever served): any URL with a scheme, opened by the system.
package com.braneria.sdk.core.cta;

import android.content.Intent;
import android.net.Uri;

import com.braneria.sdk.core.AdModel;

public class ClickToDefault extends AbstractClickToAction {
    public ClickToDefault(String url) throws ParseActionException {
        super(url);
        if (Uri.parse(url).getScheme() == null) throw new ParseActionException("no scheme: " + url);
    }

    @Override
    public void perform(AdModel adModel) {
        try {
            adModel.getApplicationContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            adModel.onClickthroughFailure();
        }
    }
}
