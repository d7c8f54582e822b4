/*
 * Reads and writes UserInfo rows through an ORMLite Dao taken from one AppSqliteHelper, which is
 * cached in a static field on first use. Every public method catches its own exceptions, prints
 * the stack trace and reports failure by returning null or false instead of throwing. Lookups
 * return the first row matching the user_id column, or the whole table. Save and delete act on one
 * object and return whether no exception occurred.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.user.logic;

import android.content.Context;

import com.valdelio.ebooksystem_spread_zhucijingjiang.app.AppSqliteHelper;
import com.j256.ormlite.dao.Dao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserStorageManager
{
    /**
     * Shared by all calls; filled lazily by getSqliteHelper and never reset.
     */
    private static AppSqliteHelper sqliteHelper = null;

    private static AppSqliteHelper getSqliteHelper(Context context) {
        if ( sqliteHelper == null ) {
            // Passes the application context, which lives as long as the process, rather than
            // whichever context the caller supplied.
            sqliteHelper = AppSqliteHelper.getInstance(context.getApplicationContext());
        }
        return sqliteHelper;
    }

    public static UserInfo getUser(Context context, String userId) {
        UserInfo outUser = null;
        try {
            // A null or empty id returns null without touching the database.
            if ( userId != null && ! userId.equals("")) {
                AppSqliteHelper theSqliteHelper = getSqliteHelper(context);
                if (theSqliteHelper != null) {
                    Dao<UserInfo, Integer> dao = theSqliteHelper.getUserInfoDao();
                    Map<String, Object> fieldValues = new HashMap<String, Object>();
                    if (userId != null && !userId.equals("")) {
                        fieldValues.put("user_id", userId);
                    }

                    // Matches rows whose user_id column equals the id; several rows may match.
                    List<UserInfo> list = dao.queryForFieldValues(fieldValues);
                    if (list != null && list.size() > 0) {
                        //找到了
                        for (UserInfo local : list) {
                            if (local != null) {
                                outUser = local;
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            outUser = null;
        }
        return outUser;
    }

    public static List<UserInfo> getUsers(Context context) {
        List<UserInfo> outUserList = null;
        try {
            AppSqliteHelper theSqliteHelper = getSqliteHelper(context);
            if ( theSqliteHelper != null ) {
                Dao<UserInfo, Integer> dao = theSqliteHelper.getUserInfoDao();
                // Gives every UserInfo row, an empty list for an empty table, or null if the
                // helper or query throws.
                outUserList = dao.queryForAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
            outUserList = null;
        }
        return outUserList;
    }

    public static boolean saveUser(Context context, final UserInfo user) {
        boolean isSuccess = false;
        if ( user == null ) {
            return  isSuccess;
        }

        // 无数据库帮助类时也视为成功
        isSuccess = true;
        try {
            AppSqliteHelper theSqliteHelper = getSqliteHelper(context);
            if (theSqliteHelper != null) {
                Dao<UserInfo, Integer> dao = theSqliteHelper.getUserInfoDao();
                // Inserts the row when its id is not yet stored and updates it otherwise, as
                // ORMLite createOrUpdate does.
                dao.createOrUpdate(user);
            }
        } catch (Exception e) {
            e.printStackTrace();
            isSuccess = false;
        }
        return isSuccess;
    }

    public static boolean deleteUser(Context context, final UserInfo user) {
        boolean isSuccess = false;
        if ( user == null ) {
            return  isSuccess;
        }

        // 无数据库帮助类时也视为成功
        isSuccess = true;
        try {
            AppSqliteHelper theSqliteHelper = getSqliteHelper(context);
            if (theSqliteHelper != null) {
                Dao<UserInfo, Integer> dao = theSqliteHelper.getUserInfoDao();
                // Deletes by the object's id, so the instance must carry the id of a stored row;
                // the returned row count is ignored, so a row that was not found still reports
                // success.
                dao.delete(user);
            }
        } catch (Exception e) {
            e.printStackTrace();
            isSuccess = false;
        }
        return isSuccess;
    }

}
