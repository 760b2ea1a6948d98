// Stand-in for the ad SDK's advertising-id provider, which no registry serves: it has no
// advertising id to give and keeps what it is told.
package com.startapp.android.publish.common.task;

import android.content.Context;

public class AdIdInfoProvider {
    private AdIdInfo adIdInfo;

    public static AdIdInfo getAdIdInfo(Context context) {
        return new AdIdInfo("0", false, "");
    }

    public void reportResults(AdIdInfo adIdInfo) {
        this.adIdInfo = adIdInfo;
    }

    public static class AdIdInfo {
        final String id;
        final boolean limitAdTracking;
        final String source;

        public AdIdInfo(String id, boolean limitAdTracking, String source) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
            this.source = source;
        }
    }
}
