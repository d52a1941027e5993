// Stand-in for the Braneria ad SDK (its core is not in the project and is not rebuilt; no ad is ever served): a click URL that does not parse.
package com.braneria.sdk.core.cta;

public class ParseActionException extends Exception {
    public ParseActionException(String message) {
        super(message);
    }
}
