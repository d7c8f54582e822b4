/*
 * Mutable record of a task's stage, status, progress and message; reset() restores start values
 * but sets msg to an initial text.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.knowledge.data.remote;

public class ProgressInfo {
	public static int STAGE_NONE = 1;
	public static int STAGE_OK = 2;
	public static int STAGE_FAIL = 3;
	public int stage = STAGE_NONE;
	public int status = 0;
	public int progress = 0;
	public String msg = "";
	
	public void reset() {
		stage = STAGE_NONE;
		status = 0;
		progress = 0;
		msg = "初始化";
	}
}
