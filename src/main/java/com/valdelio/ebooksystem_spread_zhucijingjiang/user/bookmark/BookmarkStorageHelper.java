/*
 * Wraps the app's ORMLite bookmark DAO with query, single and batch save, and delete calls that
 * turn every exception into a null or false result. All of them share one lazily created database
 * helper held in a static field.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.user.bookmark;

import android.content.Context;

import com.valdelio.ebooksystem_spread_zhucijingjiang.app.AppSqliteHelper;
import com.j256.ormlite.dao.Dao;

import java.util.List;
import java.util.Map;

public class BookmarkStorageHelper {
	private static AppSqliteHelper sqliteHelper = null;
	/**
	 * Created on first use from the application context and reused for every later call, whichever
	 * context is passed then.
	 */
	private static AppSqliteHelper getSqliteHelper(Context context) {
		if(sqliteHelper == null){
			sqliteHelper = AppSqliteHelper.getInstance(context.getApplicationContext());
		}
		
		return sqliteHelper;
	}
	
	/**
	 * 查询
	 * @param fieldValues
	 * @return Bookmark
	 */
	public static List<Bookmark> queryBookmarks(Context context, Map<String,Object> fieldValues){
		List<Bookmark> bookmarkList = null;
		
		try { 	
			AppSqliteHelper theSqliteHelper = getSqliteHelper(context);
			if(theSqliteHelper != null) {
				Dao<Bookmark, Integer> dao = theSqliteHelper.getBookmarkDao();
				// ORMLite matches rows whose columns equal every entry in the map, joined with
				// AND; keys must be column names such as book_id.
				bookmarkList = dao.queryForFieldValues(fieldValues);	
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return bookmarkList;
	}
	
	/**
	 * 保存
	 * @param bookmark
	 */
	public static boolean saveBookmark(Context context, Bookmark bookmark) {
		boolean ret = false;
		
		if(bookmark == null){
			return ret;
		}
		
		try {
			AppSqliteHelper  theSqliteHelper = getSqliteHelper(context);
			if(theSqliteHelper != null) {
                Dao<Bookmark, Integer> dao = theSqliteHelper.getBookmarkDao();
    			// Inserts when no row has this bookmark_id and updates that row otherwise.
    			dao.createOrUpdate(bookmark);
    			ret = true;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * 批量保存
	 * @param bookmarkList
	 */
	public static boolean saveBookmarks(Context context, List<Bookmark> bookmarkList) {
		boolean ret = false;
		
		if(bookmarkList == null || bookmarkList.size() <= 0){
			return ret;
		}
		
		try {	
			AppSqliteHelper  theSqliteHelper = getSqliteHelper(context);	
			
			if(theSqliteHelper != null) {
                Dao<Bookmark, Integer> dao = theSqliteHelper.getBookmarkDao();
                
    			// Null entries are skipped; an exception stops the loop, leaving earlier entries
    			// written, and the method then returns false.
    			for(Bookmark bookmark : bookmarkList){
    				if(bookmark != null){
    					dao.createOrUpdate(bookmark);
    				}
    			}
    			
    			ret = true;
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * 删除一个
	 */
	public static boolean deleteBookmark(Context context, Bookmark bookmark){
		boolean ret = false;
		
		if(bookmark == null){
			return ret;
		}
		
		try {	
			AppSqliteHelper  theSqliteHelper = getSqliteHelper(context);	
			
			if(theSqliteHelper != null) {
                Dao<Bookmark, Integer> dao = theSqliteHelper.getBookmarkDao();
    			// Deletes by the bookmark_id key; true is returned even when no row matched, since
    			// the deleted count is not checked.
    			dao.delete(bookmark);
    			ret = true;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}	
}
