// Stand-in for the Braneria ad SDK (its core is not in the project and is not rebuilt; no ad is ever served): why no ad came.
package com.braneria.sdk;

public enum GSAdErrorCode {
    NO_FILL
}
