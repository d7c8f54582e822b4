/*
 * Describes one saved collection entry of the user_data_collection table, mapped for ORMLite by
 * column name and for Gson by the same JSON names, with a hand-built JSON rendering. A new
 * instance records its creation time at construction.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.user.collection;

import com.valdelio.ebooksystem_spread_zhucijingjiang.common.UserDataDef;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * 收藏数据
 *
 */
@DatabaseTable(tableName = "user_data_collection")
public class Collection implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	@SerializedName("book_id")
	@DatabaseField(columnName = "book_id")
	public String bookId = "";
	
	@SerializedName("user_id")
	@DatabaseField(columnName = "user_id")
	public String userId = "";
	
	/**
	 * Primary key: saving another entry with the same id, including the default empty string,
	 * overwrites the stored row.
	 */
	@SerializedName("collection_id")
	@DatabaseField(columnName = "collection_id", id = true)
	public String collectionId = ""; //记录ID唯一标识
	
	@SerializedName("content_query_id")
	@DatabaseField(columnName = "content_query_id")
	public String contentQueryId = "";
	
	@SerializedName("collection_content")
	@DatabaseField(columnName = "collection_content")
	public String collectionContent = ""; //收藏内容
	
	/**
	 * Starts as the unknown type, which the query code treats as no type filter.
	 */
	@SerializedName("collection_type")
	@DatabaseField(columnName = "collection_type")
	public UserDataDef.CollectionType collectionType = UserDataDef.CollectionType.COLLECTION_TYPE_UNKNOWN; //内容类型
	
	//创建时间
	@SerializedName("create_time")
	@DatabaseField(columnName = "create_time")
	public long createTime = -1;
	
	public Collection() {
		createTime = new Date().getTime() / 1000; //创建时间，s为单位
	}
	
	/**
	 * Writes collectionContent under the key content and the type under type, while every other
	 * key keeps its column name; values other than the content are quoted as they stand, so the
	 * time comes out as text such as "12". An exception part-way returns what was built until
	 * then.
	 */
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		try {
			sb.append("{");
			
			sb.append("\"book_id\":").append("\"").append(this.bookId).append("\"");
			sb.append(",\"user_id\":").append("\"").append(this.userId).append("\"");

			sb.append(",\"collection_id\":").append("\"").append(this.collectionId).append("\"");
			sb.append(",\"content_query_id\":").append("\"").append(this.contentQueryId).append("\"");
			String jsonString = new Gson().toJson(collectionContent);
			sb.append(",\"content\":").append(jsonString);

			sb.append(",\"type\":").append("\"").append(this.collectionType.getCollectionTypeName()).append("\"");
			sb.append(",\"create_time\":").append("\"").append(this.createTime).append("\"");
			
			sb.append("}");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
}
