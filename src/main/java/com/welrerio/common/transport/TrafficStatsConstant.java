package com.welrerio.common.transport;

/**
 * Traffic tags used to tag sockets for traffic statistics.
 */
public class TrafficStatsConstant {
    /**
     * This tag used in RESTful HTTP access.
     */
    public static final int TRAFFIC_TAG_HTTP_RESET_ACCESS = 0xA0AA;

    /**
     * This tag used in http url connection.
     */
    public static final int TRAFFIC_TAG_HTTP_URL_CONNECTION = 0xA0AB;

    /**
     * This tag used in sync.
     */
    public static final int TRAFFIC_TAG_SYNC = 0xA0AC;
}
