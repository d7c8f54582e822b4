/*
 * Wraps the app's ORMLite collection DAO with query, single and list save, and delete calls, each
 * reporting failure as null or false instead of throwing. One database helper, created on first
 * use, is kept in a static field and shared by all of them.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.user.collection;

import android.content.Context;

import com.valdelio.ebooksystem_spread_zhucijingjiang.app.AppSqliteHelper;
import com.j256.ormlite.dao.Dao;

import java.util.List;
import java.util.Map;

public class CollectionStorageHelper {
	private static AppSqliteHelper sqliteHelper = null;
	/**
	 * The helper is built from the application context once; later calls reuse it whatever context
	 * they pass.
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
	 * @return Collection
	 */
	public static List<Collection> query(Context context, Map<String,Object> fieldValues){
		List<Collection> collectionList = null;
		
		try { 	
			AppSqliteHelper  theSqliteHelper = getSqliteHelper(context);
			if(theSqliteHelper != null) {
                Dao<Collection, Integer> dao = theSqliteHelper.getCollectionDao();
                // Returns rows whose columns equal every map entry combined with AND; map keys are
                // column names such as content_query_id.
                collectionList = dao.queryForFieldValues(fieldValues);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return collectionList;
	}
	
	/**
	 * 保存
	 * @param collection
	 */
	public static boolean save(Context context, Collection collection) {
		boolean ret = false;
		
		if(collection == null){
			return ret;
		}
		
		try {	
			AppSqliteHelper  theSqliteHelper = getSqliteHelper(context);
			if(theSqliteHelper != null) {
                Dao<Collection, Integer> dao = theSqliteHelper.getCollectionDao();
    			// Inserts a new row when collection_id is not stored yet and updates the existing
    			// row otherwise.
    			dao.createOrUpdate(collection);
    			ret = true;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * 保存
	 * @param collectionList
	 */
	public static boolean save(Context context, List<Collection> collectionList) {
		boolean ret = false;
		
		if(collectionList == null || collectionList.size() <= 0){
			return ret;
		}
		
		try {	
			AppSqliteHelper  theSqliteHelper = getSqliteHelper(context);
			if(theSqliteHelper != null) {
                Dao<Collection, Integer> dao = theSqliteHelper.getCollectionDao();
                
    			// Null entries are skipped; an exception ends the loop with earlier entries
    			// already written and false returned.
    			for(Collection collection : collectionList){
    				if(collection != null){
    					dao.createOrUpdate(collection);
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
	public static boolean delete(Context context, Collection collection){
		boolean ret = false;
		
		if(collection == null){
			return ret;
		}
		
		try {	
			AppSqliteHelper  theSqliteHelper = getSqliteHelper(context);
			if(theSqliteHelper != null) {
                Dao<Collection, Integer> dao = theSqliteHelper.getCollectionDao();
    			// Removes the row with this collection_id; the count of deleted rows is ignored,
    			// so true comes back even if nothing matched.
    			dao.delete(collection);
    			ret = true;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}	
}
