// Stand-in for the Braneria ad SDK (its core is not in the project and is not rebuilt; no ad is ever served): Base64 decoding.
package com.braneria.sdk.utils;

import java.io.IOException;

public final class Base64 {
    public static byte[] decode(String text) throws IOException {
        try {
            return java.util.Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
