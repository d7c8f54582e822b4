/*
 * Gson target for a meta-request reply: encryption settings, a status code, separate messages for
 * the user and for logs, user and session ids and a raw data string. It also holds a list of
 * per-item MetaInfo records whose fields are all strings.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.remote;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Server response for meta requests, mapped from json by gson annotations.
 * 
 */
public class ServerResponseForMeta {
	@SerializedName("encrypt_method")
	public int encryptMethod = -1;

	@SerializedName("encrypt_key_type")
	public int encryptKeyType = -1;

	@SerializedName("status")
	public int status = -1;

	@SerializedName("msg")
	public String messageForUser = null;

	@SerializedName("msg_log")
	public String messageForDeveloper = null;

	@SerializedName("g_user_id")
	public String userId = null;

	@SerializedName("session_id")
	public String sessionId = null;

	/**
	 * Kept as an unparsed string, as in the data reply.
	 */
	@SerializedName("data")
	public String dataStr = null;

	/**
	 * Meta info list; not mapped by a json name.
	 */
	public List<MetaInfo> metaInfoList = null;
	
	
	
	///////////////////////////////////////////////////////////////////////////
	//// JSON Object define part /////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////
	public class MetaInfo {
		@SerializedName("is_permissioned")
		public String isPermissioned = null;

		@SerializedName("data_id")
		public String dataId = null;

		@SerializedName("data_version")
		public String dataVersion = null;

		@SerializedName("data_category")
		public String dataCategory = null;

		@SerializedName("data_type")
		public String dataReadType = null;

		/**
		 * The item's "complete_book_id" value lands in hostDataId and "data_type" in dataReadType;
		 * the Java names differ from the keys.
		 */
		@SerializedName("complete_book_id")
		public String hostDataId = null;

		@SerializedName("data_meta")
		public String dataMeta = null;

		@SerializedName("cover_src")
		public String coverUrl = null;
	}
	

}
