/*
 * Stores, lists and deletes download Bean records through the Bean DAO of the shared
 * AppSqliteHelper. Every operation locks on the BeanHelper class, so calls from different threads
 * run one at a time. Errors are printed and turned into a null list or false instead of being
 * thrown.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.data.downloader;

import android.content.Context;

import com.valdelio.ebooksystem_spread_zhucijingjiang.app.AppSqliteHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.List;

public class BeanHelper {

	private static final String		TAG					= BeanHelper.class.getSimpleName();

	/**
	 * Cached on first use from the caller's application context and reused by all later calls,
	 * whatever context they pass; it is only set while the class lock is held.
	 */
	private static AppSqliteHelper	sqliteHelper		= null;

	private static AppSqliteHelper getBeanSqliteHelper(Context context) {
		if (sqliteHelper == null) {
			sqliteHelper = AppSqliteHelper.getInstance(context.getApplicationContext());
		}
		return sqliteHelper;
	}

	public static List<Bean> queryBeans(Context context) {
		synchronized (BeanHelper.class) {
			List<Bean> beans = null;

			try {
				AppSqliteHelper theBeanSqliteHelper = getBeanSqliteHelper(context);

				if (theBeanSqliteHelper != null) {
					Dao<Bean, Integer> theBeanDao = theBeanSqliteHelper.getBeanDao();
					beans = theBeanDao.queryForAll();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return beans;
		}
	}

	/**
	 * dataId is matched against the title column, and results come newest first by create_time.
	 * Null or empty input returns null without touching the database.
	 */
	public static List<Bean> queryBeans(Context context, String dataId) {
		if (dataId == null || dataId.equals("")) {
			return null;
		}

		synchronized (BeanHelper.class) {
			List<Bean> beans = null;

			try {
				AppSqliteHelper theBeanSqliteHelper = getBeanSqliteHelper(context);

				if (theBeanSqliteHelper != null) {
					Dao<Bean, Integer> theBeanDao = theBeanSqliteHelper.getBeanDao();
					QueryBuilder<Bean, Integer> queryBuilder = theBeanDao.queryBuilder();
					queryBuilder.where().eq("title", dataId);
					queryBuilder.orderBy("create_time", false);
					beans = queryBuilder.query();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return beans;
		}
	}

	/**
	 * createOrUpdate inserts a bean whose id is not yet in the table and updates the matching row
	 * otherwise, so a new bean is stored under a generated id.
	 */
	public static boolean saveBean(Context context, Bean bean) {
		if (bean == null) {
			return false;
		}
		synchronized (BeanHelper.class) {
			try {
				AppSqliteHelper theBeanSqliteHelper = getBeanSqliteHelper(context);
				if (theBeanSqliteHelper != null) {
					Dao<Bean, Integer> theBeanDao = theBeanSqliteHelper.getBeanDao();
					theBeanDao.createOrUpdate(bean);
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * Deletes by the bean's id, so a bean that was never saved, with id 0, matches no row yet
	 * still returns true.
	 */
	public static boolean deleteBean(Context context, Bean bean) {
		if (bean == null) {
			return false;
		}
		synchronized (BeanHelper.class) {
			try {
				AppSqliteHelper theBeanSqliteHelper = getBeanSqliteHelper(context);
				if (theBeanSqliteHelper != null) {
					Dao<Bean, Integer> theBeanDao = theBeanSqliteHelper.getBeanDao();
					theBeanDao.delete(bean);
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	}

}
