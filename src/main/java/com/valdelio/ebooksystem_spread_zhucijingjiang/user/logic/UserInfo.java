/*
 * User profile persisted by ORMLite in the user_info table and filled from server JSON by Gson.
 * Every field starts as an empty string instead of null.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.user.logic;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "user_info")
public class UserInfo implements Serializable {



    private static final long serialVersionUID = 1L;



    public UserInfo() {

        userId = "";
        username = "";
        nickname = "";
        avatar = "";
        password = "";
        email = "";
        mobile = "";
        balance = "";
    }



    /**
     * The primary key. It has no SerializedName, so Gson reads it under the field name userId.
     */
    @DatabaseField(columnName = "user_id", id = true)
    public String userId;

    @SerializedName("user_name")
    @DatabaseField(columnName = "user_name")
    public String username;

    @SerializedName("nick_name")
    @DatabaseField(columnName = "nick_name")
    public String nickname;

    @SerializedName("avatar_src")
    @DatabaseField(columnName = "avatar_src")
    public String avatar;

    /**
     * The JSON key pwd maps to the column password; the JSON and column names differ here.
     */
    @SerializedName("pwd")
    @DatabaseField(columnName = "password")
    public String password;

    @SerializedName("mobile")
    @DatabaseField(columnName = "mobile")
    public String mobile;

    @SerializedName("email")
    @DatabaseField(columnName = "email")
    public String email;

    /**
     * The JSON key surplus_score is stored in the balance column.
     */
    @SerializedName("surplus_score")
    @DatabaseField(columnName = "balance")
    public String balance;



}
