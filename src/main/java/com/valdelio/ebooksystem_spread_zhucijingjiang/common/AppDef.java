/*
 * Builds the plugin download path from the application's external files directory; the plugins
 * directory itself is not created here.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.common;

import com.valdelio.ebooksystem_spread_zhucijingjiang.app.App;

import java.io.File;

/**
 * App-wide directories.
 */
public final class AppDef {

    /**
     * Root of downloaded plugins: "plugins" in the app's external files directory, e.g.
     * ".../Android/data/<package>/files/plugins". No trailing separator. The system
     * DownloadManager saves plugin files below it.
     */
    public static String appExternalDirForPlugins() {
        // The path is rebuilt on every call, so it always follows the current external files
        // directory.
        File externalFilesDir = App.getInstance().getExternalFilesDir(null);
        return externalFilesDir.getAbsolutePath() + File.separator + "plugins";
    }
}
