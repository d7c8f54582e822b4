package com.valdelio.ebooksystem_spread_zhucijingjiang.update.app;

/**
 * <code>UpdateStatus</code> represents the update status codes.
 */
public class UpdateStatus {

    /**
     * an update is available
     */
    public static final int YES = 1;

    /**
     * no update is available
     */
    public static final int NO = 2;

    /**
     * connection timeout , unavailable network
     */
    public static final int TIMEOUT = 4;

    /**
     * network status is not wifi
     */
    public static final int NONE_WIFI = 3;

    /**
     * server error or invalid response
     */
    public static final int SERVER_ERROR = 5;

}
