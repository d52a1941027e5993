// Stand-in for the Google Mobile Ads SDK (not rebuilt; no ad is ever served): the answer to a load.
package com.google.android.gms.ads;

public class ResponseInfo {
    private final String responseId;

    public ResponseInfo(String responseId) {
        this.responseId = responseId;
    }

    public String getResponseId() {
        return responseId;
    }
}
