/*
 * Holds the four strings of one update record (version code, name, description and download URL)
 * and is Serializable so UpdateAgent can hand it to UpdateAlertActivity as an Intent extra.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.update.app;

import java.io.Serializable;

/**
 * Information of available update.
 */
public class UpdateResponse implements Serializable {
    /**
     * A fixed serialVersionUID keeps the extra readable across compatible changes to this class.
     */
    private static final long serialVersionUID = -9038614604722832068L;
    private String versionCode = "";
    private String versionName = "";
    private String versionDesc = "";
    private String versionURL = "";

    /**
     * Stores the arguments as given, so a null argument replaces that field's empty-string
     * default.
     */
    public UpdateResponse(String versionCode, String versionName, String versionDesc, String versionURL) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.versionDesc = versionDesc;
        this.versionURL = versionURL;
    }

    /**
     * @return version code.
     */
    public String getVersionCode() {
        return this.versionCode;
    }

    /**
     * @return version name.
     */
    public String getVersionName() {
        return this.versionName;
    }

    /**
     * @return version description.
     */
    public String getVersionDesc() {
        return this.versionDesc;
    }

    /**
     * @return version download url.
     */
    public String getVersionURL(){
        return this.versionURL;
    }
}
