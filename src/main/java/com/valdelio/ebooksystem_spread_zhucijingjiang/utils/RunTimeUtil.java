/*
 * Builds a bracketed class-method-line tag naming the code that called it.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.utils;

public class RunTimeUtil {
    public static String getRunTimeInfo() {
    	StringBuffer sb = new StringBuffer();
    	StackTraceElement[] stacks = new Throwable().getStackTrace();
    	sb.append("[").append(stacks[1].getClassName());
    	sb.append("-").append(stacks[1].getMethodName());
    	sb.append("-").append(stacks[1].getLineNumber());
    	sb.append("]");
    	return sb.toString();
    }
}
