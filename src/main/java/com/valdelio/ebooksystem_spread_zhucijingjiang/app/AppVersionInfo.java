/*
 * Holds a version-check reply as strings: an error code, a message, and the version's number, name
 * and description. Fields stay null until set, except the code.
 */
package com.valdelio.ebooksystem_spread_zhucijingjiang.app;

public class AppVersionInfo {
    /**
     * An instance that was never filled still reports "-1".
     */
    private String errorCode = "-1";
    private String errorMsg = null;
    private String versionNum = null;
    private String versionName = null;
    private String versionDes = null;
    
    public AppVersionInfo()
    {
        
    }
    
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
        errorMsg = s;
    }
    
    public String getErrorMsg()
    {
        return errorMsg;
    }
    
    public void setVersionNum(String s)
    {
        versionNum = s;
    }
    
    public String getVersionNum()
    {
        return versionNum;
    }
    
    public void setVersionName(String s)
    {
        versionName = s;
    }
    
    public String getVersionName()
    {
        return versionName;
    }
    
    public void setVersionDes(String s)
    {
        versionDes = s;
    }
    
    public String getVersionDes()
    {
        return versionDes;
    }

}
