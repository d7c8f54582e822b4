/*
 * ORMLite entity for the app_state table, keyed by the string state_id and holding the current
 * user id and study type. CUR_STATE_ID names the row read by getCurAppState.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.app;

import com.valdelio.ebooksystem_spread_zhucijingjiang.common.StudyDef;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "app_state")
public class AppState {
	public static final String CUR_STATE_ID = "cur_state";
	
	@DatabaseField(columnName="state_id", id=true)
	public String stateId = "";
	
	@DatabaseField(columnName="cur_user_id")
	public String curUserId = "";
	
	@DatabaseField(columnName="cur_study_type")
	public StudyDef.StudyType curStudyType = StudyDef.StudyType.STUDY_TYPE_UNKNOWN;
}
