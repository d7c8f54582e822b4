/*
 * Reads and writes KnowledgeMeta rows through the ORMLite DAO that AppSqliteHelper provides. Each
 * method gets the shared helper, and the query and update methods name columns such as data_id and
 * data_type as plain strings. Every method catches any exception and prints its stack trace
 * instead of throwing. Queries return null on a missing helper or a failed query and a possibly
 * empty list otherwise; save and delete return false on null or empty input, a missing helper or
 * an exception. setDataStatus builds on queryKnowledgeMetas to find the rows it then rewrites
 * column by column.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.local;

import android.content.Context;

import com.valdelio.ebooksystem_spread_zhucijingjiang.app.AppSqliteHelper;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.KnowledgeDataDef.DataCategory;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.KnowledgeDataDef.DataStatus;
import com.valdelio.ebooksystem_spread_zhucijingjiang.common.KnowledgeDataDef.DataType;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KnowledgeMetaStorageHelper {

    private final static String TAG = KnowledgeMetaStorageHelper.class.getSimpleName();

    /**
     * Cached for the process: the first non-null lookup is reused by every later call, whatever
     * Context those calls pass.
     */
    private static AppSqliteHelper sqliteHelper = null;

    private static AppSqliteHelper getSqliteHelper(Context context) {
        if (sqliteHelper == null) {
            // Taking the application context keeps the cached helper from holding on to an
            // Activity or other short-lived context.
            sqliteHelper = AppSqliteHelper.getInstance(context.getApplicationContext());
        }

        return sqliteHelper;
    }

    /**
     * Returns rows matching dataType and, when dataId is non-empty, also that id; null on failure.
     */
    public static List<KnowledgeMeta> queryKnowledgeMetas(Context context, String dataId, DataType dataType)
    {
        List<KnowledgeMeta> knowledgeMetas = null;

        try {
            AppSqliteHelper theSqliteHelper = getSqliteHelper(context);
            if (theSqliteHelper == null) {
                return knowledgeMetas;
            }

            Dao<KnowledgeMeta, Integer> knowledgeMetaDao = theSqliteHelper.getKnowledgeMetaDao();
            Map<String, Object> fieldValues = new HashMap<String, Object>();
            // A null or empty dataId drops the id filter, so the call returns every row of the
            // given type.
            if (dataId != null && !dataId.equals("")) {
                fieldValues.put("data_id", dataId);
            }

            fieldValues.put("data_type", dataType);
            // queryForFieldValues ANDs the entries, each compared for equality against the named
            // column.
            knowledgeMetas = knowledgeMetaDao.queryForFieldValues(fieldValues);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return knowledgeMetas;
    }

    public static List<KnowledgeMeta> queryKnowledgeMetasByCategory(Context context, DataCategory dataCategoryLevel1)
    {
        List<KnowledgeMeta> knowledgeMetas = null;

        try {
            // A null category returns null without touching the database.
            if (dataCategoryLevel1 == null || dataCategoryLevel1.equals("")) {
                return knowledgeMetas;
            }

            AppSqliteHelper theSqliteHelper = getSqliteHelper(context);
            if (theSqliteHelper == null) {
                return knowledgeMetas;
            }

            Dao<KnowledgeMeta, Integer> knowledgeMetaDao = theSqliteHelper.getKnowledgeMetaDao();
            Map<String, Object> fieldValues = new HashMap<String, Object>();
            fieldValues.put("data_category_level_1", dataCategoryLevel1);
            knowledgeMetas = knowledgeMetaDao.queryForFieldValues(fieldValues);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return knowledgeMetas;
    }

    public static List<KnowledgeMeta> queryKnowledgeMetasByConditions(Context context, Map<String, Object> conditions)
    {
        List<KnowledgeMeta> knowledgeMetas = null;

        try {
            AppSqliteHelper theSqliteHelper = getSqliteHelper(context);
            if (theSqliteHelper == null) {
                return knowledgeMetas;
            }

            Dao<KnowledgeMeta, Integer> knowledgeMetaDao = theSqliteHelper.getKnowledgeMetaDao();
            // A null or empty map returns the whole table; otherwise keys must be column names,
            // not field names, e.g. "data_category_level_1" rather than "dataCategoryLevel1".
            if (conditions != null && conditions.size() > 0) {
                knowledgeMetas = knowledgeMetaDao.queryForFieldValues(conditions);
            } else {
                knowledgeMetas = knowledgeMetaDao.queryForAll();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return knowledgeMetas;
    }


    public static boolean saveKnowledgeMeta(Context context, KnowledgeMeta knowledgeMeta)
    {
        boolean ret = false;
        try {
            if (knowledgeMeta == null) {
                return ret;
            }

            AppSqliteHelper theSqliteHelper = getSqliteHelper(context);
            if (theSqliteHelper == null) {
                return ret;
            }

            Dao<KnowledgeMeta, Integer> knowledgeMetaDao = theSqliteHelper.getKnowledgeMetaDao();
            // createOrUpdate inserts when no row has this data_id and otherwise overwrites every
            // column of that row with this object's values.
            knowledgeMetaDao.createOrUpdate(knowledgeMeta);
            ret = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return ret;
    }

    public static boolean saveKnowledgeMetas(Context context, List<KnowledgeMeta> knowledgeMetas)
    {
        boolean ret = false;
        try {
            if (knowledgeMetas == null || knowledgeMetas.size() <= 0) {
                return ret;
            }

            AppSqliteHelper theSqliteHelper = getSqliteHelper(context);
            if (theSqliteHelper == null) {
                return ret;
            }

            Dao<KnowledgeMeta, Integer> knowledgeMetaDao = theSqliteHelper.getKnowledgeMetaDao();
            // Null entries are skipped. Rows are saved one by one, so an exception on a later
            // element leaves earlier ones saved while the method returns false.
            for (KnowledgeMeta knowledgeMeta : knowledgeMetas) {
                if (knowledgeMeta != null) {
                    knowledgeMetaDao.createOrUpdate(knowledgeMeta);
                }
            }

            ret = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return ret;
    }


    public static boolean deleteKnowledgeMeta(Context context, KnowledgeMeta knowledgeMeta)
    {
        boolean ret = false;
        try {
            if (knowledgeMeta == null) {
                return ret;
            }

            AppSqliteHelper theSqliteHelper = getSqliteHelper(context);
            if (theSqliteHelper == null) {
                return ret;
            }

            Dao<KnowledgeMeta, Integer> knowledgeMetaDao = theSqliteHelper.getKnowledgeMetaDao();
            // Deletes the row whose data_id equals this object's id; the other field values play
            // no part.
            knowledgeMetaDao.delete(knowledgeMeta);
            ret = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return ret;
    }


    /**
     * Sets status and detail on every row found for dataId and dataType; with an empty dataId that
     * means every row of the type.
     */
    public static boolean setDataStatus(Context context, String dataId, DataType dataType,
                                        DataStatus newStatus, String statusDetail)
    {
        boolean ret = false;
        try {
            List<KnowledgeMeta> knowledgeMetas = KnowledgeMetaStorageHelper.queryKnowledgeMetas(context,
                    dataId, dataType);

            // No matching rows, or a failed query that returned null, counts as success since
            // there is nothing to change.
            if (knowledgeMetas == null || knowledgeMetas.size() <= 0) {
                ret = true;
                return ret;
            }

            AppSqliteHelper theSqliteHelper = getSqliteHelper(context);
            if (theSqliteHelper == null) {
                return ret;
            }

            Dao<KnowledgeMeta, Integer> knowledgeMetaDao = theSqliteHelper.getKnowledgeMetaDao();
            for (KnowledgeMeta theKnowledgeMeta : knowledgeMetas) {
                if (theKnowledgeMeta == null) {
                    continue;
                }

                // Skips rows already holding both values. A stored detail of null never counts as
                // equal, so such a row is rewritten even when the status matches.
                if (theKnowledgeMeta.getDataStatus() == newStatus &&
                        (theKnowledgeMeta.getDataStatusDetail() != null && theKnowledgeMeta.getDataStatusDetail().equals(statusDetail))) {
                    continue;
                }

                // Only the two status columns are written, so a row saved meanwhile by another
                // thread (e.g. the packaging task's new path and version) keeps its other fields.
                UpdateBuilder<KnowledgeMeta, Integer> updateBuilder = knowledgeMetaDao.updateBuilder();
                updateBuilder.updateColumnValue("data_status", newStatus);
                updateBuilder.updateColumnValue("data_status_detail", statusDetail);
                // The WHERE clause matches on data_id alone, not on data type.
                updateBuilder.where().eq("data_id", theKnowledgeMeta.getDataId());
                updateBuilder.update();
            }

            ret = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return ret;
    }
}
