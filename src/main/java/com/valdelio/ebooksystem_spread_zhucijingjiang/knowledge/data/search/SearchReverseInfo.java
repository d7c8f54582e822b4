/*
 * Gson target for a search reply: the "query" value lands in searchId, and each result item holds
 * a data id and an English name.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.search;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Search result data-structure.
 *
 */
public class SearchReverseInfo {
	@SerializedName("query")
	public String searchId = null;
	
	@SerializedName("search_result") public List<SearchResultItem> searchResults = null;
	public class SearchResultItem {
		@SerializedName("id") public String dataId = null;
		@SerializedName("data_name_en") public String dataNameEn = null;
	}

}
