/*
 * A Serializable value object for a recharge request, whose fields Gson writes under snake_case
 * keys; the constructor gives every field a non-null default.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.user.logic;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ChargeInfo implements Serializable {



    private static final long serialVersionUID = 1L;



    public ChargeInfo() {

        username = "";
        cardId = "";
        // Defaults to "1" when the caller sets no other type.
        rechargeType = "1";
    }



    @SerializedName("user_name")
    public String username;

    @SerializedName("card_id")
    public String cardId;

    @SerializedName("recharge_type")
    public String rechargeType;





}
