/*
 * Lists the app's channel types as enum constants, each pairing a display label with a string
 * code: "-1" for the unknown type and "0" through "4" for the five named ones.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.common;

/**
 * Channel definition
 *
 */
public class ChannelDef {

    public static enum ChannelTypes {
        /**
         * Channels type.
         *
         */
        CHANNEL_TYPE_UNKNOWN("未知", "-1"), CHANNEL_TYPE_LOCAL("我的书包", "0"), CHANNEL_TYPE_DISCOVERY("发现", "1"), CHANNEL_TYPE_QA("问答", "2"), CHANNEL_TYPE_SCAN("扫一扫", "3"), CHANNEL_TYPE_PERSONAL_CENTER("我", "4");

        /**
         * These defaults are always replaced by the constructor.
         */
        private String channelTypeName = "";
        private String channelTypeValue = "";

        private ChannelTypes(String channelTypeName, String channelTypeValue) {
            this.channelTypeName = channelTypeName;
            this.channelTypeValue = channelTypeValue;
        }

        public String channelTypeName() {
            return channelTypeName;
        }

        /**
         * The code is a String, not a number, so comparisons must use strings, e.g. "2" for
         * CHANNEL_TYPE_QA.
         */
        public String channelTypeValue() {
            return channelTypeValue;
        }
    }

}
