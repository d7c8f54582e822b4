/*
 * One entry of the server's version list, one JSON line each. Every field defaults to empty; an
 * empty app_version_high means the app has no upper version limit.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.remote;

import com.google.gson.annotations.SerializedName;

public class KnowledgeDataRemoteInfo {
	@SerializedName("data_id")
	public String dataId = "";
	
	@SerializedName("data_version")
	public String dataVersionLatest = "";
	
	@SerializedName("app_version_low")
	public String appVersionMin = "";
	
	@SerializedName("app_version_high")
	public String appVersionMax = "";
	
	@SerializedName("update_info")
	public String updateInfo = "";
}
