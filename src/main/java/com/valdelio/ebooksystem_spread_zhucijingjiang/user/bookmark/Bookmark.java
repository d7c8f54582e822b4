/*
 * Describes one bookmark row of the user_data_bookmark table, mapped column by column for ORMLite
 * storage and field by field for Gson through matching JSON names, and offers a hand-built JSON
 * rendering. A new instance stamps its creation and update times at construction, and toJson reads
 * every field but changes none.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.user.bookmark;

import com.valdelio.ebooksystem_spread_zhucijingjiang.common.UserDataDef;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(tableName = "user_data_bookmark")
public class Bookmark implements Serializable{
	private static final long serialVersionUID = 1L;
	
	@SerializedName("book_id")
	@DatabaseField(columnName = "book_id")
	public String bookId = "";
	
	@SerializedName("user_id")
	@DatabaseField(columnName = "user_id")
	public String userId = "";
	
	/**
	 * Primary key of the table: saving with an id that is already stored replaces that row, and
	 * the default empty string is itself a key, so every bookmark left with it shares one row when
	 * saved.
	 */
	@SerializedName("bookmark_id")
	@DatabaseField(columnName = "bookmark_id", id = true)
	public String bookmarkId = ""; 
	
	@SerializedName("bookmark_name")
	@DatabaseField(columnName = "bookmark_name")
	public String bookmarkName = ""; //书签名
	
	@SerializedName("bookmark_content")
	@DatabaseField(columnName = "bookmark_content")
	public String bookmarkContent = ""; //书签内容
	
	/**
	 * The default is the plain bookmark type, not the unknown value that the managers treat as
	 * matching every type.
	 */
	@SerializedName("bookmark_type")
	@DatabaseField(columnName = "bookmark_type")
	public UserDataDef.BookmarkType bookmarkType = UserDataDef.BookmarkType.BOOKMARK_TYPE_BOOKMARK; //书签类型
	
	@SerializedName("target_id")
	@DatabaseField(columnName = "target_id")
	public String targetId = ""; //目标ID
	
	//创建时间
	@SerializedName("create_time")
	@DatabaseField(columnName = "create_time")
	public long createTime = -1;
	
	//更新时间
	@SerializedName("update_time")
	@DatabaseField(columnName = "update_time")
	public long updateTime = -1;
	
	public Bookmark() {
		// Whole seconds since the epoch: 12,345 ms becomes 12 by integer division, and the update
		// time starts equal to it.
		createTime = new Date().getTime() / 1000;
		updateTime = createTime;
	}
	
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		// Ids, target id, type name and both times are wrapped in quotes as they stand, so the
		// times come out as strings, for example "create_time":"12"; the type goes under the key
		// type, using the name its accessor returns.
		try {
			sb.append("{");
			
			sb.append("\"book_id\":").append("\"").append(this.bookId).append("\"");
			sb.append(",\"user_id\":").append("\"").append(this.userId).append("\"");

			sb.append(",\"bookmark_id\":").append("\"").append(this.bookmarkId).append("\"");
			// The name and the content go through Gson, which quotes and escapes them as JSON strings.
			sb.append(",\"bookmark_name\":").append(new Gson().toJson(this.bookmarkName));
			String jsonString = new Gson().toJson(bookmarkContent);
			sb.append(",\"bookmark_content\":").append(jsonString);
			
			sb.append(",\"target_id\":").append("\"").append(this.targetId).append("\"");

			sb.append(",\"type\":").append("\"").append(this.bookmarkType.getBookmarkTypeName()).append("\"");
			sb.append(",\"create_time\":").append("\"").append(this.createTime).append("\"");
			sb.append(",\"update_time\":").append("\"").append(this.updateTime).append("\"");

			sb.append("}");
		} catch (Exception e) {
			// An exception part-way leaves the text built so far, and that partial text is what
			// gets returned.
			e.printStackTrace();
		}
		return sb.toString();
	}
}
