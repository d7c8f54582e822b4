/*
 * Scopes collection reads, writes and deletes to the current user before passing them to the
 * storage helper. Queries build an equality filter from each non-empty argument plus the current
 * user's id, delete removes every row that query returns, and save fills an empty owner id from
 * the current user.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.user.collection;

import android.content.Context;

import com.valdelio.ebooksystem_spread_zhucijingjiang.common.UserDataDef;
import com.valdelio.ebooksystem_spread_zhucijingjiang.user.logic.UserInfo;
import com.valdelio.ebooksystem_spread_zhucijingjiang.user.logic.UserManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectionManager {
	
	/**
	 * Returns null when the filter or the query fails; null or empty strings and the unknown type
	 * leave their columns unfiltered, and with no signed-in user user_id is matched against the
	 * empty string.
	 */
	public static List<Collection> queryCollections(Context context, String bookId, String collectionId, UserDataDef.CollectionType collectionType, String contentQueryId){
		List<Collection> collectionList = null;
		
		try {
			Map<String, Object> fieldValues = new HashMap<String, Object>();
			if(bookId != null && ! bookId.equals("")){
				fieldValues.put("book_id", bookId);
			}
			if(collectionId != null && ! collectionId.equals("")){
				fieldValues.put("collection_id", collectionId);
			}
			if(collectionType != UserDataDef.CollectionType.COLLECTION_TYPE_UNKNOWN){
				fieldValues.put("collection_type", collectionType);
			}
			if(contentQueryId != null && ! contentQueryId.equals("")){
				fieldValues.put("content_query_id", contentQueryId);
			}
			String userId = "";
			UserManager um = UserManager.getInstance(context);
			UserInfo userInfo = um.getCurUser(context);
			if(userInfo != null){
				userId = userInfo.userId;
			}
			fieldValues.put("user_id", userId);
			
			collectionList = CollectionStorageHelper.query(context, fieldValues);
			
		} catch (Exception e){
			e.printStackTrace();
		} 
		
		return collectionList;
	}

	public static boolean saveCollection(Context context, Collection collection){
		boolean ret = false;
		
		if(collection == null){
			return ret;
		}
		// Changes the caller's object in place; if no user is signed in the id stays as it was.
		if(collection.userId == null || collection.userId.equals("")){
			UserManager um = UserManager.getInstance(context);
			UserInfo userInfo = um.getCurUser(context);
			if(userInfo != null){
				collection.userId = userInfo.userId;
			}
		}
		
		ret = CollectionStorageHelper.save(context, collection);
		
		return ret;
	}
	
	/**
	 * Every id is optional: with all three null or empty, the query matches all of the current
	 * user's collections and each one is deleted.
	 */
	public static boolean deleteCollection(Context context, String bookId, String collectionId, String contentQueryId){
		// Finding nothing to delete counts as success; a failed query or any failed delete does not.
		List<Collection> collectionList = queryCollections(context, bookId, collectionId, UserDataDef.CollectionType.COLLECTION_TYPE_UNKNOWN, contentQueryId);
		boolean ret = collectionList != null;
		if(collectionList != null && collectionList.size() > 0){
			for(Collection collection : collectionList) {
				if(collection != null){
					// delete runs before the && so every match is still attempted after an earlier
					// failure.
					ret = CollectionStorageHelper.delete(context, collection) && ret;
				}
			}
		}
		
		return ret;
	}
}
