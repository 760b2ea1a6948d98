// Stand-in for the maker's rate prompt, which no registry serves: it shows nothing and answers
// false, so Back closes the settings screen.
package com.madrid.lona.abc;

import android.app.Activity;

public class RateDialog {

    public static RateDialog build(Activity activity) {
        return new RateDialog();
    }

    public boolean showRate() {
        return false;
    }
}
