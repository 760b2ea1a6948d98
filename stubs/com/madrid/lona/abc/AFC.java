// Stand-in for the maker's ad kit, which no registry serves: it shows no ad.
package com.madrid.lona.abc;

import android.app.Activity;

public class AFC {

    public static void add(Activity activity) {
    }
}
