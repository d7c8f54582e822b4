/*
 * Gson target for a data-request reply. Top-level fields carry the encryption method and key type,
 * user, platform, app version, device id and a raw data string. Two nested objects hold data info
 * with its download and key fields, and update info with a list of per-item Detail records giving
 * current and latest versions, download url, zip checksum, size and release time.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.remote;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import java.util.List;

/**
 * Server response for data requests, mapped from json by gson annotations.
 * 
 */
public class ServerResponseForData {
	/**
	 * -1 is the value kept when the reply has no "encrypt_method" key, since gson leaves the
	 * initializer in place; encryptKeyType works the same way.
	 */
	@SerializedName("encrypt_method")
	public int encryptMethod = -1;

	@SerializedName("encrypt_key_type")
	public int encryptKeyType = -1;

	@SerializedName("user_name")
	public String userName = null;

	@SerializedName("app_platform")
	public String appPlatform = null;

	@SerializedName("app_version")
	public String appVersion = null;

	@SerializedName("device_id")
	public String deviceId = null;

	/**
	 * The "data" value is kept as a plain string; gson does no further parsing of its contents.
	 */
	@SerializedName("data")
	public String dataStr = null;

	/**
	 * Filled from the nested "data_info_obj" object, and stays null if that key is absent.
	 */
	@SerializedName("data_info_obj")
	public DataInfo dataInfo = null;

	@SerializedName("update_info_obj")
	public UpdateInfo updateInfo = null;
	
	private class DataInfo {
		@SerializedName("status")
		public int status = -1;

		@SerializedName("msg")
		public String message = null;

		@SerializedName("need_update_app")
		public String isNeedUpdateApp = "0";

		@SerializedName("id")
		public String dataId = null;

		@SerializedName("version")
		public String dataVersion = null;

		@SerializedName("download_url")
		public String downloadUrl = null;

		@SerializedName("data_encrypt_key")
		public String decryptKey = null;

		@SerializedName("update_info")
		public String updateInfo = null;
		
		@SerializedName("release_time")
		public long releaseTime = -1;
	}
	
	public class UpdateInfo {
		@SerializedName("status")
		public int status = -1;
		
		@SerializedName("msg")
		public String message = null;
		
		/**
		 * Here "update_info" is a JSON array of Detail objects, while DataInfo and Detail map the
		 * same key to a plain string; each class binds its key names separately.
		 */
		@SerializedName("update_info")		
		public List<Detail> details = null;	
		
		public class Detail {
			@SerializedName("need_update_app")
			public String needUpdateApp = null;

			@SerializedName("data_id")
			public String dataId = null;

			/**
			 * 当前 data 版本
			 */
			@SerializedName("data_version_cur")
			public String curVersion = null;

			/**
			 * 服务端 最新版本信息
			 */
			@SerializedName("data_version_latest")
			public String latestVersion = null;

			@SerializedName("download_url")
			public String downloadUrl = null;

			@SerializedName("data_encrypt_key")
			public String decryptKey = null; 

			@SerializedName("zip_md5")
			public String zipMd5 = null;

			@SerializedName("data_size")
			@DatabaseField(columnName="data_size")
			public long dataSize = 0;
			
			/**
			 * 数据更新类型
			 */
			@SerializedName("need_update_data")
			public String updateType = null;

			/**
			 * 数据更新信息
			 */
			@SerializedName("update_info")
			public String updateInfo = null;
			
			@SerializedName("data_release_time")
			public long releaseTime = -1;
		}
	}
}
