/*
 * Immutable event carrying a download's URL, a state code and a progress value, with getters only
 * and no behavior.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.data.downloader.Event;

public class DownloadStateChangeEvent {

    private String  url;
    private int     state;
    private int     progress;

    /**
     * Progress stays at its default of 0 with this constructor.
     */
    public DownloadStateChangeEvent(String url, int state){
       this.url = url;
       this.state = state;
    }

    public DownloadStateChangeEvent(String url, int state, int progress){
        this.state = state;
        this.progress = progress;
        this.url = url;
    }


    public int getProgress() {
        return progress;
    }

    public int getState() {
        return state;
    }

    public String getUrl() {
        return url;
    }
}
