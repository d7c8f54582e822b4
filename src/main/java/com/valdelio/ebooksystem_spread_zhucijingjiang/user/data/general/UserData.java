/*
 * Stores one user-scoped setting or record as a string value, identified by a user id, five keys
 * k1 to k5 and a type, with creation and update times in milliseconds. ORMLite maps it to table
 * user_data_general and Gson maps it to JSON with the same snake_case names. The primary key is
 * derived rather than chosen: each setter of the seven identifying fields rebuilds it, and getId
 * rebuilds it again before returning. setField lets callers assign any column by its column name.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.user.data.general;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "user_data_general")
public class UserData {
	
	/**
	 * Primary key built by calcId as userId#k1#k2#k3#k4#k5#type; for example userId "u1", k1
	 * "book", type "note" and other keys empty give "u1#book#####note".
	 */
	@SerializedName("id")
	@DatabaseField(columnName = "id", id = true)
	private String id;
	
	@SerializedName("user_id")
	@DatabaseField(columnName = "user_id", index = true)
	private String userId = "";
	
	@SerializedName("k1")
	@DatabaseField(columnName = "k1", index = true)
	private String k1 = "";
	
	@SerializedName("k2")
	@DatabaseField(columnName = "k2", index = true)
	private String k2 = "";
	
	@SerializedName("k3")
	@DatabaseField(columnName = "k3", index = true)
	private String k3 = "";
	
	@SerializedName("k4")
	@DatabaseField(columnName = "k4", index = true)
	private String k4 = "";
	
	@SerializedName("k5")
	@DatabaseField(columnName = "k5", index = true)
	private String k5 = "";
	
	@SerializedName("type")
	@DatabaseField(columnName = "type", index = true)
	private String type = "";
	
	/**
	 * Not part of the key, so setValue leaves id alone and changing the value updates the same
	 * row.
	 */
	@SerializedName("value")
	@DatabaseField(columnName = "value")
	private String value = "";
	
	/**
	 * Defaults to construction time; updateTime starts equal to it because field initializers run
	 * in declaration order.
	 */
	@SerializedName("create_time")
	@DatabaseField(columnName = "create_time", index = true)
	private long createTime = new Date().getTime();
	
	@SerializedName("update_time")
	@DatabaseField(columnName = "update_time", index = true)
	private long updateTime = createTime;

	public String getK1() {
		return k1;
	}

	public void setK1(String k1) {
		this.k1 = k1;
		calcId();
	}

	public String getK2() {
		return k2;
	}

	public void setK2(String k2) {
		this.k2 = k2;
		calcId();
	}

	public String getK3() {
		return k3;
	}

	public void setK3(String k3) {
		this.k3 = k3;
		calcId();
	}

	public String getK4() {
		return k4;
	}

	public void setK4(String k4) {
		this.k4 = k4;
		calcId();
	}

	public String getK5() {
		return k5;
	}

	public void setK5(String k5) {
		this.k5 = k5;
		calcId();
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
		calcId();
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
		calcId();
	}
	
	/**
	 * A null field is joined as an empty string, so null and "" give the same id.
	 */
	private void calcId(){
		StringBuilder sb = new StringBuilder();
		sb.append(userId != null? userId: "").append("#")
		.append(k1 != null? k1: "").append("#")
		.append(k2 != null? k2: "").append("#")
		.append(k3 != null? k3: "").append("#")
		.append(k4 != null? k4: "").append("#")
		.append(k5 != null? k5: "").append("#")
		.append(type != null? type: "");
		id = sb.toString();
	}

	/**
	 * Recomputing here means a value given to setId or read from JSON or the database is replaced
	 * by the one derived from the current key fields.
	 */
	public String getId() {
		calcId();
	
		return id;
	}

	/**
	 * The assigned id holds only until the next key setter or getId call.
	 */
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * Matches column names case-insensitively and calls the matching setter, so key columns also
	 * refresh id. It returns false for an unknown name. Any exception is caught and also gives
	 * false, such as a null fieldName or non-numeric text for create_time or update_time.
	 */
	public boolean setField(String fieldName, String fieldValue){
        boolean ret = true;

        try {
            if (fieldName.equalsIgnoreCase("id")) {
                setId(fieldValue);

            } else
            if (fieldName.equalsIgnoreCase("user_id")) {
                setUserId(fieldValue);

            } else
                if (fieldName.equalsIgnoreCase("k1")) {
                    setK1(fieldValue);

                } else
                    if (fieldName.equalsIgnoreCase("k2")) {
                        setK2(fieldValue);

                    } else
                        if (fieldName.equalsIgnoreCase("k3")) {
                            setK3(fieldValue);

                        } else
                            if (fieldName.equalsIgnoreCase("k4")) {
                            	setK4(fieldValue);

                            } else
                                if (fieldName.equalsIgnoreCase("k5")) {
                                	setK5(fieldValue);

                                } else
                                    if (fieldName.equalsIgnoreCase("type")) {
                                    	setType(fieldValue);

                                    } else
                                        if (fieldName.equalsIgnoreCase("value")) {
                                        	setValue(fieldValue);

                                        } else
                                            if (fieldName.equalsIgnoreCase("create_time")) {
                                            	// Long.parseLong throws NumberFormatException for
                                            	// text like "abc", which the catch below turns into
                                            	// false.
                                            	long longVal = Long.parseLong(fieldValue);
                                            	setCreateTime(longVal);

                                            } else
                                                if (fieldName.equalsIgnoreCase("update_time")) {
                                                	long longVal = Long.parseLong(fieldValue);
                                                	setUpdateTime(longVal);

                                                } else {
                                                    ret = false;
                                                }

        } catch(Exception e){
            e.printStackTrace();
            ret = false;
        }


        return ret;
    }
}
