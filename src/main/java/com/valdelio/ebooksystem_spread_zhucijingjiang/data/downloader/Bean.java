/*
 * Holds one download's record for ORMLite, which maps it to the download_bean table: source URL,
 * title, save path, progress counts, timestamps, a tag and free-form user data. Every constructor
 * stamps the current time into createTime, and a guid is created the first time one is asked for,
 * so a record has an identity even if none was given. Equality accepts a matching guid or a
 * matching title, and hashCode returns one constant to stay consistent with that.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.data.downloader;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

@DatabaseTable(tableName = "download_bean")
public class Bean implements Serializable {

	/**
	 * Stored in the status column; new beans start as BEAN_STATUS_OK.
	 */
	public enum BeanStatus {
		BEAN_STATUS_OK,
		BEAN_STATUS_FAIL,
	}

	/**
	 * Generated by the database on insert and 0 until then.
	 */
	@DatabaseField(generatedId = true)
	private int			    id;

	@DatabaseField(columnName = "download_url")
	private String			downloadUrl;

	@DatabaseField(columnName = "title")
	private String			title;

	/**
	 * Set by callers; nothing here derives it from completeSize and totalSize.
	 */
	@DatabaseField(columnName = "percent")
	private int			    percent;

	@DatabaseField(columnName = "guid")
	private String			guid;

	@DatabaseField(columnName = "complete_size")
	private long 		    completeSize;

	@DatabaseField(columnName = "save_path")
	private String			savePath;

	/**
	 * -1 marks a time not yet recorded. The constructors replace createTime with the current time,
	 * and start and end stay -1 until set.
	 */
	@DatabaseField(columnName = "create_time")
	private long			createTime			= -1;

	@DatabaseField(columnName = "start_time")
	private long			startTime			= -1;

	@DatabaseField(columnName = "end_time")
	private long			endTime				= -1;

	@DatabaseField(columnName = "tag")
	private String			tag					= null;

	@DatabaseField(columnName = "total_size")
	private long 		    totalSize;

	@DatabaseField(columnName = "status")
	private BeanStatus		status				= BeanStatus.BEAN_STATUS_OK;

	@DatabaseField(columnName = "user_data")
	private String			userData			= null;

	// needed by ormlite
	public Bean() {
		// ORMLite then overwrites this with the stored create_time when it loads a row.
		createTime = new Date().getTime();
	}

	public Bean(String downloadUrl, String title) {
		this.downloadUrl = downloadUrl;
		this.title = title;
		this.percent = 0;
		this.completeSize = 0;

		createTime = new Date().getTime();
	}

	public Bean(String guid, String downloadUrl, String title, int percent, long completeSize, long totalSize, String tag, String userData) {
		this.guid = guid;
		this.downloadUrl = downloadUrl;
		this.title = title;
		this.percent = percent;
		this.completeSize = completeSize;
		this.totalSize = totalSize;

		createTime = new Date().getTime();
		this.tag = tag;
		this.userData = userData;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (null == obj) {
			return false;
		}
		if (!(obj instanceof Bean)) {
			return false;
		}
		Bean other = (Bean) obj;
		// Two beans are equal when either their guids match or their titles match. getGuid assigns
		// a random guid if none is set; an unset title matches no title.
		return getGuid().equals(other.getGuid()) || (getTitle() != null && getTitle().equals(other.getTitle()));
	}

	@Override
	public int hashCode() {
		// Equal beans may share only the guid or only the title, so no field gives equal beans the
		// same hash; every bean hashes alike.
		return 0;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getPercent() {
		return percent;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getCompleteSize() {
		return completeSize;
	}

	public void setCompleteSize(long completeSize) {
		this.completeSize = completeSize;
	}

	/**
	 * The first call on a bean without a guid creates a random UUID that exists only in memory
	 * until saved. A row stored before any such call holds no guid, so each load of it draws a
	 * fresh one.
	 */
	public String getGuid() {
		if (null == guid) {
			guid = UUID.randomUUID().toString();
		}
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	/**
	 * A zero or negative totalSize counts as unfinished; otherwise 1024 of 1024 bytes is finished
	 * and 1023 of 1024 is not.
	 */
	public boolean isFinished() {
		if (totalSize > 0) {
			return completeSize == totalSize;
		}
		return false;
	}

	public String getSavePath() {
		return savePath;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public long getCreateTime() {
		return createTime;
	}

	/**
	 * Formats createTime in the device's default time zone as 14 digits, from year down to
	 * seconds.
	 */
	public String getCreateTimeStr() {
		Date date = new Date(createTime);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		return formatter.format(date);
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public BeanStatus getStatus() {
		return status;
	}

	public void setStatus(BeanStatus status) {
		this.status = status;
	}

	public String getUserData() {
		return userData;
	}

	public void setUserData(String userData) {
		this.userData = userData;
	}

}
