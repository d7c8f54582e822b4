/*
 * Static helpers that load, save and delete AppState rows through the shared AppSqliteHelper.
 * Errors are printed and turned into a null or false return.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.app;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppStateStorageHelper {
	
	private static AppSqliteHelper sqliteHelper = null;
	
	private static AppSqliteHelper getSqliteHelper(Context context) {
		if(sqliteHelper == null) {
			// Uses the application context, so the shared helper never holds on to a short-lived
			// activity.
			sqliteHelper = AppSqliteHelper.getInstance(context.getApplicationContext());
		}
		return sqliteHelper;
	}
	
	public static AppState getCurAppState(Context context) {
		return getAppState(context, AppState.CUR_STATE_ID);
	}
	
	/**
	 * A null or empty id returns null without opening the database. Otherwise it queries by
	 * state_id and returns the first non-null row, or null when no row matches or an exception
	 * occurs.
	 */
	public static AppState getAppState(Context context, String stateId) {
		AppState appState = null;
		if(stateId == null || stateId.equals("")) {
			return appState;
		}
		try {
			AppSqliteHelper sqliteHelper = getSqliteHelper(context);
			if(sqliteHelper != null) {
				Dao<AppState, Integer> appStateDao = sqliteHelper.getAppStateDao();
				Map<String, Object> qMap = new HashMap<String, Object>();
				if(stateId != null && !stateId.equals(""))
					qMap.put("state_id", stateId);
				
				List<AppState> stateList = appStateDao.queryForFieldValues(qMap);
				if(stateList != null && stateList.size()>0) {
					// 取第一个非空的记录
					for(AppState as : stateList) {
						if(as != null) {
							appState = as;
							break;
						}
					}
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return appState;
	}

	public static boolean saveAppState(Context context, AppState appState) {
		boolean ret = true;
		if(appState == null)
			return false;
		try {
			AppSqliteHelper sqliteHelper = getSqliteHelper(context);
			if(sqliteHelper != null) {
				Dao<AppState, Integer> appStateDao = sqliteHelper.getAppStateDao();
				// Inserts the row or replaces the existing one with the same stateId.
				appStateDao.createOrUpdate(appState);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			ret = false;
		}
		return ret;		
	}
	
	/**
	 * Returns false for null input or on an exception, and true even when no row matched.
	 */
	public static boolean deleteAppState(Context context, AppState appState) {
		boolean ret = true;
		if(appState == null)
			return false;
		try {
			AppSqliteHelper sqliteHelper = getSqliteHelper(context);
			if(sqliteHelper != null) {
				Dao<AppState, Integer> appStateDao = sqliteHelper.getAppStateDao();
				appStateDao.delete(appState);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			ret = false;
		}
		return ret;
	}
}
