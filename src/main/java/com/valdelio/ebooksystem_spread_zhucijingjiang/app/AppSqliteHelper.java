/*
 * ORMLite open helper for the app's single SQLite database. On first creation it makes the tables
 * for seven entity classes. On a version change, onUpgrade applies the migration steps the stored
 * version still lacks. One process-wide instance comes from getInstance(). Each DAO getter builds
 * its DAO on first use and reuses it until close() clears them all.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valdelio.ebooksystem_spread_zhucijingjiang.data.downloader.Bean;
import com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local.KnowledgeMeta;
import com.valdelio.ebooksystem_spread_zhucijingjiang.user.bookmark.Bookmark;
import com.valdelio.ebooksystem_spread_zhucijingjiang.user.collection.Collection;
import com.valdelio.ebooksystem_spread_zhucijingjiang.user.data.general.UserData;
import com.valdelio.ebooksystem_spread_zhucijingjiang.user.logic.UserInfo;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class AppSqliteHelper extends OrmLiteSqliteOpenHelper {
	
	private static final String DATABASE_NAME = "ebooksystem.db";
	/**
	 * Raising this number makes ORMLite call onUpgrade with the version stored on the device;
	 * every new step there needs its own oldVersion guard.
	 */
	private static final int DATABASE_VERSION = 5;
	private static final String TAG=AppSqliteHelper.class.getSimpleName();
	
	/**
	 * Created on the first getInstance call; the context passed then is kept, and later contexts
	 * are ignored.
	 */
	private static AppSqliteHelper INSTANCE=null;
	private Dao<Bean, Integer> beanDao = null;
	private Dao<KnowledgeMeta, Integer> knowledgeMetaDao = null;
	private Dao<UserInfo, Integer> userInfoDao = null;
	private Dao<AppState, Integer> appStateDao = null;
	private Dao<Bookmark, Integer> bookmarkDao = null;
	private Dao<Collection, Integer> collectionDao = null;
	private Dao<UserData, Integer> userDataDao = null;
	
	private AppSqliteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	public static AppSqliteHelper getInstance(Context context)
	{
		if(INSTANCE==null)
		{
			INSTANCE=new AppSqliteHelper(context);
		}
		
		return INSTANCE;
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, Bean.class);
			TableUtils.createTable(connectionSource, KnowledgeMeta.class);
			TableUtils.createTable(connectionSource, UserInfo.class);
			TableUtils.createTable(connectionSource, AppState.class);
			TableUtils.createTable(connectionSource, Bookmark.class);
			TableUtils.createTable(connectionSource, Collection.class);
			TableUtils.createTable(connectionSource, UserData.class);
			
		} catch (SQLException e) {
			Log.e(TAG,"创建数据库失败",e);
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		
		// 通过修改DATABASE_VERSION版本号来触发升级
		Dao<KnowledgeMeta, Integer> dao=null;
		try {
			dao = getKnowledgeMetaDao();
		} catch (SQLException e) {
			Log.e(TAG,"更新数据库失败",e);
			e.printStackTrace();
		}
		
		if(dao!=null)
		{
			// 第1次升级: knowledge_meta表增加create_time列
			if( oldVersion <= 1)
			{
				try {
					String command="ALTER TABLE knowledge_meta ADD create_time INTEGER DEFAULT 0";
					// Existing rows take create_time 0.
					dao.executeRawNoArgs(command);
				} catch (SQLException e) {
					Log.e(TAG,"更新数据库失败",e);
					e.printStackTrace();
				}
			}

			// 第2次升级: 创建UserData表
			if(oldVersion <= 2)
			{
				try {
					// Each step has its own try, so a failed step is logged and the later steps
					// still run.
					TableUtils.createTable(connectionSource, UserData.class);
				} catch (SQLException e) {
					Log.e(TAG,"更新数据库失败",e);
					e.printStackTrace();
				}
				
			}			
			
			// 第3次升级: download_bean表增加user_data列
			if( oldVersion  <= 3)
			{
				try {
					// Runs through the knowledge_meta DAO even though it alters download_bean,
					// since raw SQL is not tied to the DAO's table; existing rows get an empty
					// string.
					String command="ALTER TABLE download_bean ADD user_data TEXT DEFAULT ''";
					dao.executeRawNoArgs(command);
				} catch (SQLException e) {
					Log.e(TAG,"更新数据库失败",e);
					e.printStackTrace();
				}
			}
			
		}
		
		
	}
	
	@Override
	public void close() {
		
		super.close();
		// The DAOs are cleared so that after the database is reopened each getter fetches a new
		// one rather than reusing one bound to the closed connection.
		beanDao = null;
		knowledgeMetaDao = null;
		userInfoDao = null;
		appStateDao = null;
		collectionDao = null;
		userDataDao = null;
		bookmarkDao = null;
		
	}

	/**
	 * Each getter follows the same rule: getDao runs on the first call, and the cached DAO is
	 * returned after that until close().
	 */
	public Dao<Bean, Integer> getBeanDao() throws SQLException {
		if(beanDao == null)
		{
			beanDao = getDao(Bean.class);
		}
		return beanDao;
	}
	
	public Dao<KnowledgeMeta, Integer> getKnowledgeMetaDao() throws SQLException {
		if(knowledgeMetaDao == null)
		{
			knowledgeMetaDao = getDao(KnowledgeMeta.class);
		}
		return knowledgeMetaDao;
	}
	
	public Dao<UserInfo, Integer> getUserInfoDao() throws SQLException {
		if(userInfoDao == null)
		{
			userInfoDao = getDao(UserInfo.class);
		}
		return userInfoDao;
	}
	
	public Dao<AppState, Integer> getAppStateDao() throws SQLException {
		if(appStateDao == null)
		{
			appStateDao = getDao(AppState.class);
		}
		return appStateDao;
	}
	
	public Dao<Bookmark, Integer> getBookmarkDao() throws SQLException
	{
		if(bookmarkDao==null)
		{
			bookmarkDao=getDao(Bookmark.class);
		}
		return bookmarkDao;
	}

    public Dao<Collection, Integer> getCollectionDao() throws SQLException
    {
        if(collectionDao==null)
        {
            collectionDao=getDao(Collection.class);
        }
        return collectionDao;
    }
	
    public Dao<UserData, Integer> getUserDataDao() throws SQLException
    {
        if(userDataDao == null)
        {
            userDataDao = getDao(UserData.class);
        }
        return userDataDao;
    }
    
}
