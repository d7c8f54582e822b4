/*
 * Gson-mapped list of local data ids and their current versions, serialized under "data" with each
 * item as "id" and "version".
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.remote;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class DataUpdateRequestInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	@SerializedName("data")
	public List<DataInfo> datas = null;
	public class DataInfo implements Serializable {		
		@SerializedName("id")
		public String dataId = "";
		
		@SerializedName("version")
		public String curVersion = "";
	}
}
