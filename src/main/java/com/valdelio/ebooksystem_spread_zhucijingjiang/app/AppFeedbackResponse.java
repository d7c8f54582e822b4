/*
 * Holds the error code and message of a feedback reply; the code defaults to "-1" and the message
 * to null until the setters run.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.app;

public class AppFeedbackResponse {
    
    private String errorCode = "-1";
    private String errorMsg = null;
    
    public void setErrorCode(String s)
    {
        errorCode = s;
    }
    
    public String GetErrorCode()
    {
        return errorCode;
    }
    
    public void setErrorMsg(String s)
    {
        errorMsg=s;
    }
    
    public String getErrorMsg()
    {
        return errorMsg;
    }
    
}
