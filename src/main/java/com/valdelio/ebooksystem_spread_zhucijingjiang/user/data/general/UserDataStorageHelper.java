/*
 * Runs raw SQL and ORMLite DAO calls against the user-data table, all through a single
 * AppSqliteHelper kept in a static field and obtained on first use. getUserData runs a raw query
 * and turns each result row into a UserData by passing column name and text value pairs to
 * setField. The save and delete methods use the DAO directly, or run a raw statement. Failures are
 * caught and printed, and the caller gets null or false.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.user.data.general;

import android.content.Context;

import com.valdelio.ebooksystem_spread_zhucijingjiang.app.AppSqliteHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import java.util.LinkedList;
import java.util.List;

public class UserDataStorageHelper {

    /**
     * Cached across all calls and shared by every method here; filled lazily by getSqliteHelper.
     */
    private static AppSqliteHelper sqliteHelper = null;



    /**
     * Only the first call's Context matters: its application context builds the helper, and later
     * calls reuse the cached instance whatever Context they pass.
     */
    private static AppSqliteHelper getSqliteHelper(Context context) {

        if (sqliteHelper == null)
            sqliteHelper = AppSqliteHelper.getInstance(context.getApplicationContext());

        return sqliteHelper;
    }



    /**
     * Returns null, never an empty list, when the SQL is null or empty, nothing matches, no row
     * maps, or an exception occurs, so callers must null-check.
     */
    public static List<UserData> getUserData(Context context, String sqlStr) {

        if (sqlStr == null || sqlStr.equals(""))
            return null;

        try {

            List<UserData> ret = null;
            AppSqliteHelper sqliteHelper = getSqliteHelper(context);
            Dao<UserData, Integer> userDataDao;

            if (sqliteHelper == null) {
                return ret;
            }

            userDataDao = sqliteHelper.getUserDataDao();

            GenericRawResults<String[]> queryResult = userDataDao.queryRaw(sqlStr);

            if (queryResult == null ) {
                return ret;
            }

            List<String[]> list = queryResult.getResults();

            if (list == null || list.size() <= 0)
                return ret;

            String[] fieldList = queryResult.getColumnNames();

            if (fieldList == null)
                return ret;

            if (fieldList.length <= 0)
                return ret;

            // Rows whose cell count differs from the column count are skipped, so each cell lines
            // up with its column name by index.
            for (int i = 0; i < list.size(); ++i) {

                String[] item = list.get(i);

                if (item == null || item.length <= 0)
                    continue;

                if (item.length != fieldList.length)
                    continue;

                boolean ok = true;
                UserData userData = new UserData();

                for (int index = 0; index < fieldList.length; ++index) {

                    String field = fieldList[index];
                    String iValue = item[index];
                    boolean iRet;

                    // A null cell is passed as an empty string, e.g. columns [id, name] and row
                    // ["3", null] give setField("id","3") then setField("name","").
                    if (iValue == null)
                        iValue = "";

                    iRet = userData.setField(field, iValue);

                    // If setField rejects any column, the whole row is dropped rather than kept
                    // half-filled.
                    if (iRet == false) {
                        ok = false;
                        break;
                    }
                }

                if (ok == false)
                    continue;

                // The list is created only when the first row maps, which is why zero usable rows
                // yield null.
                if (ret == null)
                    ret = new LinkedList<>();

                ret.add(userData);
            }

            return ret;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }



    public static boolean saveUserData(Context context, UserData userData) {

        boolean ret = true;

        // The do/while(false) lets each failure check leave through break and reach the single
        // return.
        do {
            if (userData == null) {
                ret = false;
                break;
            }

            try {
                AppSqliteHelper sqliteHelper = getSqliteHelper(context);
                Dao<UserData, Integer> dao;

                if (sqliteHelper == null) {
                    break;
                }

                dao = sqliteHelper.getUserDataDao();
                // createOrUpdate inserts or updates the row, depending on the entity's id.
                dao.createOrUpdate(userData);

            } catch (Exception e) {
                e.printStackTrace();
                ret = false;
                break;
            }

        } while (false);

        return ret;
    }



    public static boolean deleteUserData(Context context, UserData userData) {

        boolean ret = true;

        do {
            if (userData == null) {
                ret = false;
                break;
            }

            try {
                AppSqliteHelper sqliteHelper = getSqliteHelper(context);
                Dao<UserData, Integer> dao;

                if (sqliteHelper == null) {
                    break;
                }

                dao = sqliteHelper.getUserDataDao();
                dao.delete(userData);

            } catch (Exception e) {
                e.printStackTrace();
                ret = false;
                break;
            }

        } while (false);

        return ret;
    }



    /**
     * An empty or null statement counts as success and runs nothing.
     */
    public static boolean deleteUserData(Context context, String sqlStr) {

        if (sqlStr == null || sqlStr.equals(""))
            return true;

        boolean ret = true;

        do {
            try {
                AppSqliteHelper sqliteHelper = getSqliteHelper(context);
                Dao<UserData, Integer> dao;
                int deleteResult;

                if (sqliteHelper == null) {
                    break;
                }

                dao = sqliteHelper.getUserDataDao();

                deleteResult = dao.executeRaw(sqlStr);

                // Success means at least one row changed; a valid statement that matches no rows
                // returns false.
                ret = (deleteResult > 0);

            } catch (Exception e) {

                e.printStackTrace();
                ret = false;

                break;
            }

        } while (false);

        return ret;
    }





}
