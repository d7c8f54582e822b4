/*
 * Gson model of a user-related server reply, with an outer envelope and a nested data object.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.user.logic;

import com.google.gson.annotations.SerializedName;

public class ServerResponseForUser {




    @SerializedName("encrypt_method")
    public int encryptMethod;

    @SerializedName("encrypt_key_type")
    public int encryptKeyType;

    @SerializedName("user_name")
    public String userName;

    @SerializedName("device_id")
    public String deviceId;

    /**
     * The "data" payload as raw text, kept apart from the parsed data_obj below.
     */
    @SerializedName("data")
    public String dataStr;

    @SerializedName("data_obj")
    public ServerResponseData data;



    /**
     * Gson uses this no-argument constructor, so keys missing from the JSON keep these -1 and null
     * values, which callers can test for.
     */
    public ServerResponseForUser() {

        encryptMethod = -1;
        encryptKeyType = -1;

        userName = null;
        deviceId = null;
        dataStr = null;
        data = null;
    }



    public static class ServerResponseData {

        @SerializedName("status")
        public int status;

        @SerializedName("msg")
        public String message;

        @SerializedName("public_key")
        public String publicKey;

        /**
         * The JSON key surplus_score maps to this balance field and is kept as a string.
         */
        @SerializedName("surplus_score")
        public String balance;



        public ServerResponseData() {

            status = -1;
            message = null;
            publicKey = null;
            balance = null;
        }

    }



}
