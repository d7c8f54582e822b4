package com.valdelio.ebooksystem_spread_zhucijingjiang.update.app;

/**
 * Callback for getting update information.
 */
public interface UpdateListener {

    /**
     * Update has successfully returned.
     *
     * @param updateStatus see {@link UpdateStatus}.
     * @param updateInfo   see {@link UpdateResponse}.
     */
    public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
