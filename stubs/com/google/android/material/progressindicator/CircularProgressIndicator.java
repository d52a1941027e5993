// Stand-in for Material Components' CircularProgressIndicator (material 1.3+, whose resources
// Debian's aapt cannot build; the build uses material 1.2.1, which lacks it): a round progress bar.
package com.google.android.material.progressindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class CircularProgressIndicator extends ProgressBar {

    public CircularProgressIndicator(Context context) {
        super(context);
    }

    public CircularProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the progress; a determinate value ends the indeterminate spin. */
    public void setProgressCompat(int progress, boolean animated) {
        if (isIndeterminate()) setIndeterminate(false);
        setProgress(progress, animated);
    }
}
