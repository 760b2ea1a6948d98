/*
 * Runnable that looks up AdIdInfoProvider.AdIdInfo for a Context and passes it to the owner
 * through reportResults. The owner receives a result whether or not the lookup succeeds.
 */
package com.startapp.android.publish.common.task;

import android.content.Context;

class ContextInfoTask implements Runnable {
    final AdIdInfoProvider owner;
    final Context context;


    ContextInfoTask(AdIdInfoProvider owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void run() {
        AdIdInfoProvider.AdIdInfo info;
        try {
            info = AdIdInfoProvider.getAdIdInfo(context);
        } catch (Exception e) {
            // Any exception is replaced by this fixed value, so the report below is always
            // reached.
            info = new AdIdInfoProvider.AdIdInfo("0", false, "");
        }

        owner.reportResults(info);
    }
}
