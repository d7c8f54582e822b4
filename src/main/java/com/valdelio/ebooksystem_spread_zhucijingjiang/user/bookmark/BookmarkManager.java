/*
 * Applies the current user to bookmark reads, writes and deletes before handing them to the
 * storage helper. Queries turn each non-empty argument into an equality filter and always add the
 * current user's id, delete reuses that query and removes each match, and save fills an empty
 * owner id from the current user.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.user.bookmark;

import android.content.Context;

import com.valdelio.ebooksystem_spread_zhucijingjiang.common.UserDataDef;
import com.valdelio.ebooksystem_spread_zhucijingjiang.user.logic.UserInfo;
import com.valdelio.ebooksystem_spread_zhucijingjiang.user.logic.UserManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookmarkManager {
	/**
	 * Returns the matching rows, or null when building the filter or the query fails; a null or
	 * empty string argument and the unknown type each leave that column unfiltered.
	 */
	public static List<Bookmark> queryBookmarks(Context context, String bookId, String bookmarkId, UserDataDef.BookmarkType bookmarkType, String targetId){
		List<Bookmark> bookmarkList = null;
		
		try {
			Map<String, Object> fieldValues = new HashMap<String, Object>();
			if(bookId != null && ! bookId.equals("")){
				fieldValues.put("book_id", bookId);
			}
			if(bookmarkId != null && ! bookmarkId.equals("")){
				fieldValues.put("bookmark_id", bookmarkId);
			}
			if(bookmarkType != UserDataDef.BookmarkType.BOOKMARK_TYPE_UNKNOWN){
				fieldValues.put("bookmark_type", bookmarkType);
			}
			if(targetId != null && ! targetId.equals("")){
				fieldValues.put("target_id", targetId);
			}
			// When nobody is signed in the filter becomes user_id equals the empty string, so only
			// rows saved without an owner are found.
			String userId = "";
			UserManager um = UserManager.getInstance(context);
			UserInfo userInfo = um.getCurUser(context);
			if(userInfo != null){
				userId = userInfo.userId;
			}
			fieldValues.put("user_id", userId);
			
			bookmarkList = BookmarkStorageHelper.queryBookmarks(context, fieldValues);
		} catch (Exception e){
			e.printStackTrace();
		}
		
		return bookmarkList;
	}

	public static boolean saveBookmark(Context context, Bookmark bookmark){
		boolean ret = false;
		
		if(bookmark == null){
			return ret;
		}
		// The caller's object is changed in place; with no signed-in user the id stays as it was.
		if(bookmark.userId == null || bookmark.userId.equals("")){
			UserManager um = UserManager.getInstance(context);
			UserInfo userInfo = um.getCurUser(context);
			if(userInfo != null){
				bookmark.userId = userInfo.userId;
			}
		}
		
		ret = BookmarkStorageHelper.saveBookmark(context, bookmark);
		return ret;
	}
	
	/**
	 * bookId may be null or empty to match any book; the type and target filters are switched off.
	 */
	public static boolean deleteBookmark(Context context, String bookId, String bookmarkId){
		boolean ret = false;
		
		if(bookmarkId == null || bookmarkId.equals("")){
			return ret;
		}
		
		// Finding nothing to delete counts as success; a failed query does not.
		List<Bookmark> bookmarkList = queryBookmarks(context, bookId, bookmarkId, UserDataDef.BookmarkType.BOOKMARK_TYPE_UNKNOWN, null);
		ret = bookmarkList != null;
		if(bookmarkList != null && bookmarkList.size() > 0) {
			// Each match is deleted in turn, and the returned flag is the result of the last
			// delete that ran.
			for(Bookmark bookmark : bookmarkList){
				if(bookmark != null){
					ret = BookmarkStorageHelper.deleteBookmark(context, bookmark);
				}
			}
		}
		
		return ret;
	}
}
