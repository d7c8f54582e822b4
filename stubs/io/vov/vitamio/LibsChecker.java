// Stand-in for the Vitamio SDK's io.vov.vitamio.LibsChecker: checks that the player's native
// libraries are installed before playback.
package io.vov.vitamio;

import android.app.Activity;

public class LibsChecker {

    /**
     * Playback is handed to Android's own media player, which needs no extra libraries, so the
     * check always passes.
     */
    public static boolean checkVitamioLibs(Activity activity) {
        // Vitamio's own check returns false and starts its set-up activity while its native
        // libraries are not yet in place; this one never reads the activity.
        return true;
    }
}
