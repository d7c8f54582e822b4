// Stand-in for the Umeng update SDK's com.umeng.update.UpdateResponse: what an update check hands
// to UmengUpdateListener.
package com.umeng.update;

public class UpdateResponse {

    public final boolean hasUpdate;

    public UpdateResponse(boolean hasUpdate) {
        this.hasUpdate = hasUpdate;
    }
}
